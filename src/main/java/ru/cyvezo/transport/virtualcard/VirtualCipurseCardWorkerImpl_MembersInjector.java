/*
 * Sets the two DAO fields of an already constructed VirtualCipurseCardWorkerImpl, either from
 * stored providers through injectMembers or from supplied values through the static inject
 * methods, which the factory calls directly.
 */
package ru.cyvezo.transport.virtualcard;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao;
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao;

public final class VirtualCipurseCardWorkerImpl_MembersInjector implements MembersInjector<VirtualCipurseCardWorkerImpl> {
  private final Provider<CardProfileDao> cardProfileDaoProvider;

  private final Provider<BleVCardTicketDao> cardTicketDaoProvider;

  public VirtualCipurseCardWorkerImpl_MembersInjector(Provider<CardProfileDao> cardProfileDaoProvider, Provider<BleVCardTicketDao> cardTicketDaoProvider) {
      this.cardProfileDaoProvider = cardProfileDaoProvider;
      this.cardTicketDaoProvider = cardTicketDaoProvider;
  }

  /**
   * Fills the card profile DAO first and then the ticket DAO, and resolves each provider once per
   * call.
   */
  public void injectMembers(VirtualCipurseCardWorkerImpl instance) {
      injectCardProfileDao(instance, (CardProfileDao)this.cardProfileDaoProvider.get());
      injectCardTicketDao(instance, (BleVCardTicketDao)this.cardTicketDaoProvider.get());
  }

  public static MembersInjector<VirtualCipurseCardWorkerImpl> create(
      Provider<CardProfileDao> cardProfileDaoProvider, Provider<BleVCardTicketDao> cardTicketDaoProvider) {
    return new VirtualCipurseCardWorkerImpl_MembersInjector(cardProfileDaoProvider, cardTicketDaoProvider);
  }

  /**
   * Assigns the field directly, so the field has to be accessible from this package, and a null
   * value is stored as given.
   */
  public static void injectCardProfileDao(VirtualCipurseCardWorkerImpl instance,
      CardProfileDao cardProfileDao) {
    instance.cardProfileDao = cardProfileDao;
  }

  public static void injectCardTicketDao(VirtualCipurseCardWorkerImpl instance,
      BleVCardTicketDao cardTicketDao) {
    instance.cardTicketDao = cardTicketDao;
  }
}
