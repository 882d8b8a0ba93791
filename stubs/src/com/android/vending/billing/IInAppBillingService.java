/*
 * Stand-in for the Play Store's in-app billing AIDL interface (billing v3), with the members the store
 * manager calls. The Stub serves callers in the same process, as the billing stand-in service
 * (stubs.billing.BillingService) runs in the app's own process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int inApiVersion, String inPackageName, String inType) throws RemoteException;

	Bundle getSkuDetails(int inApiVersion, String inPackageName, String inType, Bundle inSkusBundle) throws RemoteException;

	Bundle getBuyIntent(int inApiVersion, String inPackageName, String inSku, String inType, String inDeveloperPayload) throws RemoteException;

	Bundle getPurchases(int inApiVersion, String inPackageName, String inType, String inContinuationToken) throws RemoteException;

	int consumePurchase(int inApiVersion, String inPackageName, String inPurchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder inBinder) {
			return (inBinder == null) ? null : (IInAppBillingService) inBinder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
