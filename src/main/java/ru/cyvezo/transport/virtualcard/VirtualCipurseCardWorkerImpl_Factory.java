/*
 * Builds VirtualCipurseCardWorkerImpl for dependency injection: the object comes from its
 * no-argument constructor, and then the members injector sets its card profile DAO and ticket DAO
 * fields.
 */
package ru.cyvezo.transport.virtualcard;

import javax.inject.Provider;

import dagger.internal.Factory;

import ru.cyvezo.transport.cache.blevcardticket.BleVCardTicketDao;
import ru.cyvezo.transport.cache.cardprofile.CardProfileDao;

public final class VirtualCipurseCardWorkerImpl_Factory implements Factory<VirtualCipurseCardWorkerImpl> {
   private final Provider<CardProfileDao> cardProfileDaoProvider;
   private final Provider<BleVCardTicketDao> cardTicketDaoProvider;

   public VirtualCipurseCardWorkerImpl_Factory(Provider<CardProfileDao> cardProfileDaoProvider,
         Provider<BleVCardTicketDao> cardTicketDaoProvider) {
      this.cardProfileDaoProvider = cardProfileDaoProvider;
      this.cardTicketDaoProvider = cardTicketDaoProvider;
   }

   @Override
   public VirtualCipurseCardWorkerImpl get() {
      // Each get call makes a fresh instance and asks both providers again, whereas newInstance
      // alone leaves both DAO fields unset.
      VirtualCipurseCardWorkerImpl instance = newInstance();
      VirtualCipurseCardWorkerImpl_MembersInjector.injectCardProfileDao(instance, cardProfileDaoProvider.get());
      VirtualCipurseCardWorkerImpl_MembersInjector.injectCardTicketDao(instance, cardTicketDaoProvider.get());
      return instance;
   }

   /**
    * Only stores the providers, so nothing is resolved until get is called.
    */
   public static VirtualCipurseCardWorkerImpl_Factory create(
      Provider<CardProfileDao> cardProfileDaoProvider,
      Provider<BleVCardTicketDao> cardTicketDaoProvider) {
    return new VirtualCipurseCardWorkerImpl_Factory(cardProfileDaoProvider, cardTicketDaoProvider);
   }

   public static VirtualCipurseCardWorkerImpl newInstance() {
      return new VirtualCipurseCardWorkerImpl();
   }
}
