/*
 * Creates a BleVirtualCardScanner and a BleClient from the application context, not an activity
 * context, and exposes both as final fields for as long as the view model lives.
 */
package ru.cyvezo.transport.fragment;

import app.session.BleClient;
import app.session.BleVirtualCardScanner;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import ru.cyvezo.transport.App;

public final class BlePayVirtualCardViewModel extends ViewModel {
   public final BleVirtualCardScanner bleHelper;
   public final BleClient cardHelper;

   public BlePayVirtualCardViewModel() {
      Context appContext = App.getAppContext();
      this.bleHelper = new BleVirtualCardScanner(appContext);
      Context cardContext = App.getAppContext();
      this.cardHelper = new BleClient(cardContext);
   }
}
