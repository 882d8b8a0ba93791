package com.valteno.android.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.networking.WDTUrlCallback;
import com.valteno.android.store.events.WDTEventStoreError;
import com.valteno.android.store.events.WDTEventStoreMultipleProductsConsumed;
import com.valteno.android.store.events.WDTEventStoreProductActivated;
import com.valteno.android.store.events.WDTEventStorePurchaseCompleted;
import com.valteno.android.store.events.WDTEventStoreQueryPurchasesCompleted;
import com.valteno.android.store.events.WDTEventStoreSetupCompleted;
import com.valteno.android.store.events.WDTEventStoreSingleProductConsumed;
import com.valteno.android.store.events.WDTEventStoreSubscriptionExpired;
import com.valteno.android.utils.WDTCryptoUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTStringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

/**
 * <p>
 * An in-app store manager class built on the in-app billing v3 service.
 * </p>
 */
public class WDTStoreManager {

    /**
     * <p>
     * Namespace key used for storing the email address used for in-app restoration at a later date.
     * </p>
     */
    private static final String STORE_EMAIL_IDENTIFIER = "email";

    /**
     * <p>
     * Namespace key used for storing the subscription expiration dates.
     * </p>
     */
    final private static String STORE_SUBSEXPIRY_IDENTIFIER = "subscriptionStateDictionary";

    /**
     * <p>
     * Namespace key used for storing a JSON representation of the restore request sent to the server. It includes
     * the email address and the associated request ID.
     * </p>
     */
    final private static String STORE_RESTORE_IDENTIFIER = "iaprestore";

    private WeakReference<OkHttpClient> httpClientRef;

    /**
     * <p>
     * Holds the Base64 encoded public key that will be used to verify receipts.
     * </p>
     */
    private String publicKey;

    private HashMap<String, Long> subscriptionStates;

    /**
     * Whether in-app subscriptions are supported.
     */
    private boolean subscriptionsSupported;

    private boolean debugLogging = true;

    private Context context;
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;

    private String productIdentifierPrefix;

    // Tells us whether setup was completed successfully.
    private boolean setUp = false;

    private List<String> inAppIds;
    private List<String> subscriptionIds;

    // Are we in the middle of an async operation?
    // (e.g. if true, we have called a method and are waiting for its result.)
    private boolean asyncInProgress = false;

    // What action are we performing asynchronously? (Only used for logging and error reporting.)
    private String asyncOperation = "";

    // Request code we use when purchasing an item.
    private int purchaseRequestCode;

    // Type of the in-app item being purchased ("inapp" or "subs").
    private String purchaseItemType;

    // Most recent error.
    private WDTStoreResult lastError;

    private WDTStoreInventory inventory;
    private boolean inventoryRefreshed;

    private String authorizationKey;

    public WDTStoreManager(Context inContext, String inBase64PublicKey) {
        context = inContext.getApplicationContext();
        publicKey = inBase64PublicKey;
        inventoryRefreshed = false;
        productIdentifierPrefix = inContext.getPackageName();

        if (debugLogging)
            logDebug("Store Manager created.");

        loadSubscriptionStates();
    }

    private OkHttpClient httpClient() {
        return (httpClientRef != null) ? httpClientRef.get() : null;
    }

    public void setProductIdentifierPrefix(String inPrefix) {
        productIdentifierPrefix = inPrefix;
    }

    public void setStoreProducts(OkHttpClient inHttpClient, List<String> inInAppIds, List<String> inSubscriptionIds) {
        httpClientRef = new WeakReference<>(inHttpClient);

        inAppIds = toFullIdentifiers(inInAppIds);
        subscriptionIds = toFullIdentifiers(inSubscriptionIds);

        if ((inventory == null) && setUp && !asyncInProgress) {
            refreshInventoryAsync(true, inAppIds, subscriptionIds);
        }
    }

    private List<String> toFullIdentifiers(List<String> identifiers) {
        if (identifiers == null) {
            return null;
        } else {
            List<String> fullIdentifiers = new ArrayList<>();
            for (String identifier : identifiers) {
                fullIdentifiers.add(getFullProductIdentifier(identifier));
            }

            return fullIdentifiers;
        }

    }

    /**
     * Returns the last error registered by the store manager API.
     *
     * @return Most-recently posted store error.
     */
    public WDTStoreResult getLastError() {
        return lastError;
    }

    //region Setup

    /**
     * Starts the service and also starts looking for products and so on.
     */
    public void startService() {
        if (setUp) {
            throw new IllegalStateException("Store Manager is already set up.");
        }

        lastError = null;

        if (debugLogging) {
            logDebug("Starting in-app billing setup.");
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (debugLogging) {
                    logDebug("Billing service disconnected.");
                }
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (debugLogging) {
                    logDebug("Billing service connected.");
                }
                billingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    if (debugLogging) {
                        logDebug("Checking for in-app billing 3 support.");
                    }

                    // check for in-app billing 3 support
                    int response = billingService.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                        lastError = new WDTStoreResult(response, "Error checking for billing v3 support.");
                        subscriptionsSupported = false;
                        return;
                    } else {
                        //region Logging
                        if (debugLogging) {
                            logDebug("In-app billing version 3 supported for " + packageName);
                        }
                        //endregion

                    }

                    // check for subscriptions support
                    response = billingService.isBillingSupported(3, packageName, "subs");
                    if (response == 0) {
                        subscriptionsSupported = true;
                    }

                    setUp = true;
                } catch (RemoteException e) {
                    lastError = new WDTStoreResult(-1001,
                            "RemoteException while setting up in-app billing.");
                    e.printStackTrace();
                    return;
                }
                onSetupFinished();
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(serviceIntent, 0);

        // Only bind when a billing service is available on the device.
        if (!list.isEmpty()) {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void onSetupFinished() {
        WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
            @Override
            public void run() {
                if (lastError == null) {
                    WDTEventStoreSetupCompleted.postEvent();
                } else {
                    reportError();
                }
            }
        });

        boolean hasInAppProducts = (inAppIds != null) && !inAppIds.isEmpty();
        boolean hasSubscriptions = (subscriptionIds != null) && !subscriptionIds.isEmpty();

        if (hasInAppProducts || hasSubscriptions) {
            try {
                refreshInventoryAsync(true, inAppIds, subscriptionIds);
            } catch (IllegalStateException e) {
                // Store Manager is dead :(
            }
        }
    }

    private void reportError() {
        if (lastError != null) {
            WDTEventStoreError.postEvent(lastError);
        }
    }

    public void stopService() {
        if (debugLogging)
            logDebug("Disposing.");

        setUp = false;
        if (serviceConnection != null) {
            try {
                if (debugLogging)
                    logDebug("Unbinding from service.");

                if (context != null) {
                    context.unbindService(serviceConnection);
                }
            } catch (IllegalArgumentException e) {
                // An illegal argument happens when we attempt to unbind a service that is already unbound.
            } finally {
                serviceConnection = null;
                billingService = null;
            }
        }
    }
    //endregion

    //region Product Identifiers
    /**
     * Produces a product identifier that will be recognizable as valid by the store manager. Product identifiers we use internally
     * are of the form '&lt;prefix&gt;.ExampleProduct'. If some code introduced a product identifier of 'ExampleProduct' this
     * would expand it so that it remained valid. For example:
     *
     * getFullProductIdentifier("ExampleProduct") >> "&lt;prefix&gt;.exampleproduct"
     * @param inProductId Raw identifier not necessarily starting with the prefix.
     * @return The full and valid product identifier.
     */
    public String getFullProductIdentifier(String inProductId) {

        String result = inProductId;

        /*
        Technically we are ensuring the following:
        1. That a product identifier with a name space that isn't ours isn't just trimmed down to the last item.
        2. That we don't have double-names.
         */

        if ((productIdentifierPrefix != null) && (inProductId != null)) {
            String shortName = productIdentifierPrefix.toLowerCase(Locale.US);
            result = inProductId.toLowerCase(Locale.US);

            if (!result.startsWith(shortName) && !result.startsWith(".")) {
                result = ".".concat(result);
            }

            if (!result.startsWith(shortName)) {
                result = productIdentifierPrefix.concat(result).toLowerCase(Locale.US);
            }
        }

        return result;

    }

    /**
     * Reverses the full product identifier to produce the reference or short, customized product identifier.
     * @param inProductId The full product identifier.
     * @return The reference product identifier used internally.
     */
    public String getReferenceProductIdentifier(String inProductId) {

        if (inProductId.startsWith(productIdentifierPrefix)) {
            inProductId = WDTStringUtils.substringFrom(inProductId, productIdentifierPrefix.concat("."), false);
        } else if (inProductId.startsWith(".")) {
            inProductId = inProductId.substring(1);
        }

        return inProductId;

    }

    //endregion

    //region Product Management

    /**
     * Gets information about a given product.
     *
     * @param inProductId The product identifier as you know it (a full store id is not needed).
     * @return The product information object. Null if there is no inventory yet.
     */
    public WDTProductInfo getProductInfo(String inProductId) {
        if (inventory == null) {
            return null;
        } else {
            return inventory.getSkuDetails(getFullProductIdentifier(inProductId));
        }
    }

    /**
     * Gets a list of store inventory details as an object.
     *
     * @return An object holding details about all the products retrieved by the store manager.
     */
    public WDTStoreInventory getInventory() {
        return inventory;
    }

    /**
     * Indicates whether in-app subscriptions are available and supported. When this is available, you will
     * be able to launch in-app subscription flows.
     *
     * @return True if subscriptions are supported.
     */
    public boolean areSubscriptionsSupported() {
        return subscriptionsSupported;
    }
    //endregion

    /**
     * <p>
     * Launches the purchase flow for a one-time in-app item. This is simply an alias for passing "inapp" as the inItemType
     * parameter to the launchPurchaseFlow() method.
     * </p>
     *
     * @param inActivity The activity that launched the purchase flow.
     * @param inSku The identifier of the product to be purchased, either short or with the product identifier prefix.
     * @param inRequestCode The request code will be used as the purchase request code when calling {@link android.app.Activity#onActivityResult(int, int, Intent)} after a successful purchase.
     */
    public void launchPurchaseFlow(Activity inActivity, String inSku, int inRequestCode) {
        try {
            launchPurchaseFlow(inActivity, inSku, inRequestCode, "");
        } catch (IllegalStateException e) {
            // Store Manager is dead :(
        }
    }

    /**
     * <p>
     * Launches the purchase flow for a one-time in-app item. This is simply an alias for passing "inapp" as the inItemType
     * parameter to the launchPurchaseFlow() method.
     * </p>
     *
     * @param inActivity The activity that launched the purchase flow.
     * @param inSku The identifier of the product to be purchased, either short or with the product identifier prefix.
     * @param inRequestCode The request code will be used as the purchase request code when calling {@link android.app.Activity#onActivityResult(int, int, Intent)} after a successful purchase.
     * @param inDeveloperPayload A custom string that is sent with the purchase.
     */
    public void launchPurchaseFlow(Activity inActivity, String inSku, int inRequestCode, String inDeveloperPayload) {
        try {
            launchPurchaseFlow(inActivity, inSku, "inapp", inRequestCode, inDeveloperPayload);
        } catch (IllegalStateException e) {
            // Store Manager is dead :(
        }
    }

    /**
     * <p>
     * Launches the purchase flow for a subscription. This is simply an alias for passing "subs" as the inItemType parameter
     * to the launchPurchaseFlow() method.
     * </p>
     *
     * @param inActivity The activity that launched the purchase flow.
     * @param inSku The identifier of the product to be purchased, either short or with the product identifier prefix.
     * @param inRequestCode The request code will be used as the purchase request code when calling {@link android.app.Activity#onActivityResult(int, int, Intent)} after a successful purchase.
     */
    public void launchSubscriptionPurchaseFlow(Activity inActivity, String inSku, int inRequestCode) {
        try {
            launchSubscriptionPurchaseFlow(inActivity, inSku, inRequestCode, "");
        } catch (IllegalStateException e) {
            // Store Manager is dead :(
        }
    }

    /**
     * <p>
     * Launches the purchase flow for a subscription. This is simply an alias for passing "subs" as the inItemType parameter
     * to the launchPurchaseFlow() method.
     * </p>
     *
     * @param inActivity The activity that launched the purchase flow.
     * @param inSku The identifier of the product to be purchased, either short or with the product identifier prefix.
     * @param inRequestCode The request code will be used as the purchase request code when calling {@link android.app.Activity#onActivityResult(int, int, Intent)} after a successful purchase.
     * @param inDeveloperPayload A custom string that is sent with the purchase.
     */
    public void launchSubscriptionPurchaseFlow(Activity inActivity, String inSku, int inRequestCode, String inDeveloperPayload) {
        try {
            launchPurchaseFlow(inActivity, inSku, "subs", inRequestCode, inDeveloperPayload);
        } catch (IllegalStateException e) {
            // Store Manager is dead :(
        }
    }

    /**
     * <p>
     * Launches the purchase flow. The inItemType can use either "inapp" or "subs" and
     * will fail if subscriptions are not available. {link: #areSubscriptionsSupported()}. All purchases require a response to an activity that receives a callback to
     * {@link Activity#onActivityResult(int, int, Intent)} where it is handled by using {@link #handleActivityResult(int, int, Intent)}.
     * </p>
     *
     * @param inActivity The activity that launched the purchase flow.
     * @param inSku The identifier of the product to be purchased, either short or with the product identifier prefix.
     * @param inItemType One of the options described in the directions for this method;
     * @param inRequestCode The request code will be used as the purchase request code when calling {@link android.app.Activity#onActivityResult(int, int, Intent)} after a successful purchase.
     * @param inDeveloperPayload A custom string that is sent with the purchase.
     */
    public void launchPurchaseFlow(Activity inActivity, String inSku, String inItemType, int inRequestCode, String inDeveloperPayload) {
        if (billingService == null) {
            lastError = new WDTStoreResult(-1001, "The store could not be initialized.");
            reportError();
            return;
        }

        ensureSetUp("launchPurchaseFlow");
        beginAsyncOperation("launchPurchaseFlow");

        inSku = getFullProductIdentifier(inSku);

        // Make sure we have everything we need.
        lastError = null;

        // Make sure the product is enabled.
        if (inItemType.equals("subs") && !subscriptionsSupported) {
            lastError = new WDTStoreResult(-1009, "Subscriptions are not available.");
            reportError();
        } else {
            try {
                if (debugLogging) {
                    logDebug("Constructing buy intent for " + inSku + ", item type: " + inItemType);
                }
                Bundle purchaseIntent = billingService.getBuyIntent(3, context.getPackageName(), inSku, inItemType, inDeveloperPayload);
                int purchaseIntentResponseSuccess = responseCodeFromBundle(purchaseIntent);
                if (purchaseIntentResponseSuccess != 0) {
                    if (debugLogging) {
                        logError("Unable to buy item, Error response: " + getResponseDesc(purchaseIntentResponseSuccess));
                    }

                    lastError = new WDTStoreResult(purchaseIntentResponseSuccess, "Unable to buy item");
                    reportError();
                } else {
                    PendingIntent pendingIntent = purchaseIntent.getParcelable("BUY_INTENT");
                    if (debugLogging) {
                        logDebug("Launching buy intent for " + inSku + ". Request code: " + inRequestCode);
                    }
                    purchaseRequestCode = inRequestCode;
                    purchaseItemType = inItemType;
                    inActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            inRequestCode, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
            } catch (IntentSender.SendIntentException e) {
                if (debugLogging) {
                    logError("SendIntentException while launching purchase flow for sku " + inSku);
                }

                lastError = new WDTStoreResult(-1004, "Failed to send intent.");
                reportError();
            } catch (RemoteException e) {
                if (debugLogging) {
                    logError("RemoteException while launching purchase flow for sku " + inSku);
                }

                lastError = new WDTStoreResult(-1001,
                        "Remote exception while starting purchase flow");
                reportError();
            }
        }
    }

    /**
     * Handles an activity result that's part of the purchase flow in in-app billing. Synchronous. When you call launchPurchaseFlow
     * the system will call onActivityResult for this activity, which you should then pass to this method. This method
     * returns a boolean indicating whether it was indeed an activity result related to billing or not.
     *
     * @param requestCode The requestCode as you received it in onActivityResult.
     * @param resultCode The resultCode as you received it in onActivityResult.
     * @param data The data intent as you received it in onActivityResult.
     * @return Returns true if this was related to the Store Manager and was handled. Otherwise it returns false and you should handle the intent yourself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Was it a result from purchase flow?
        if (requestCode == purchaseRequestCode) {

            ensureSetUp("handleActivityResult");

            // Passes, because this was a result from purchase flow. We know this.
            endAsyncOperation();


            // Was the result weird?
            if (debugLogging) {
                logDebug("Store handleActivityResult: " + requestCode + "  resultCode: " + resultCode);
            }

            // Null data? Big problem because we need to get the response code.
            if (data == null) {
                if (debugLogging) {
                    logError("Null data in IAB activity result.");
                }
                lastError = new WDTStoreResult(-1002, "Null data in IAB result");
                reportError();
            } else { // data is not null
                int purchaseResponse = responseCodeFromIntent(data);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == Activity.RESULT_OK && purchaseResponse == 0) {
                    if (debugLogging) {
                        logDebug("Successful result from purchase activity.");
                        logDebug("Purchase data: " + purchaseData);
                        logDebug("Data signature: " + dataSignature);
                        logDebug("Extras: " + data.getExtras());
                        logDebug("Expected item type: " + purchaseItemType);
                    }

                    if (purchaseData == null || dataSignature == null) {
                        if (debugLogging) {
                            logError("BUG: either purchaseData or dataSignature is null.");
                            logDebug("Extras: " + data.getExtras().toString());
                        }

                        lastError = new WDTStoreResult(-1008,
                                "IAB returned null purchaseData or dataSignature");
                        reportError();
                    } else {
                        WDTStorePurchase purchase = new WDTStorePurchase(purchaseItemType, purchaseData, dataSignature);
                        String sku = purchase.productId();

                        // Verify signature.
                        if (!WDTStoreSecurity.verifyPurchase(publicKey, purchaseData, dataSignature)) {
                            if (debugLogging) {
                                logError("Purchase signature verification FAILED for sku " + sku);
                            }

                            lastError = new WDTStoreResult(-1003,
                                    "Signature verification failed for sku " + sku);
                            reportError();
                        } else {
                            if (debugLogging) {
                                logDebug("Purchase signature successfully verified.");
                            }

                            addPurchase(purchase, inventory);
                        }
                    }
                } else { // Not successful
                    if (resultCode == Activity.RESULT_OK) {
                        // Result code was OK, but in-app billing response was not OK.
                        if (debugLogging)
                            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(purchaseResponse));

                        lastError = new WDTStoreResult(purchaseResponse, "Problem purchasing item.");
                        reportError();
                    } else {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            // Purchase canceled.
                            if (debugLogging) {
                                logDebug("Purchase canceled - Response: " + getResponseDesc(purchaseResponse));
                            }

                            lastError = new WDTStoreResult(-1005, "User canceled.");
                            reportError();
                        } else {
                            // Purchase failed.
                            if (debugLogging) {
                                logError("Purchase failed. Result code: " + Integer.toString(resultCode)
                                        + ". Response: " + getResponseDesc(purchaseResponse));
                            }

                            lastError = new WDTStoreResult(-1006, "Unknown purchase response.");
                            reportError();
                        }
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Queries the owned items and, if requested, the product details, and stores the result as the current inventory.
     *
     * @throws WDTStoreException If there's a problem with the query or parsing the data received from the query.
     */
    private WDTStoreInventory queryInventory(boolean inQuerySkuDetails, List<String> inInAppSkus, List<String> inSubscriptionSkus)
            throws WDTStoreException {
        ensureSetUp("queryInventory");
        try {
            WDTStoreInventory newInventory = new WDTStoreInventory();
            int response = queryOwnedItems(newInventory, "inapp");
            if (response != 0) {
                throw new WDTStoreException(response, "Error refreshing inventory (querying owned items).");
            }

            if (inQuerySkuDetails) {
                response = querySkuDetails("inapp", newInventory, inInAppSkus);
                if (response != 0) {
                    throw new WDTStoreException(response, "Error refreshing inventory (querying prices of items).");
                }
            }

            if (subscriptionsSupported) {
                response = queryOwnedItems(newInventory, "subs");
                if (response != 0) {
                    throw new WDTStoreException(response, "Error refreshing inventory (querying owned subscriptions).");
                }

                if (inQuerySkuDetails) {
                    response = querySkuDetails("subs", newInventory, inSubscriptionSkus);
                    if (response != 0) {
                        throw new WDTStoreException(response,
                                "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }

            inventory = newInventory;
            return newInventory;
        } catch (RemoteException e) {
            throw new WDTStoreException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new WDTStoreException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Refreshes the inventory on a background thread and posts {@link WDTEventStoreQueryPurchasesCompleted} when done.
     */
    private void refreshInventoryAsync(final boolean inQuerySkuDetails, final List<String> inInAppSkus,
            final List<String> inSubscriptionSkus) {
        ensureSetUp("queryInventory");
        beginAsyncOperation("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                new WDTStoreResult(0, "Inventory refresh successful.");
                try {
                    queryInventory(inQuerySkuDetails, inInAppSkus, inSubscriptionSkus);
                    inventoryRefreshed = true;
                } catch (WDTStoreException e) {
                    e.getResult();
                }

                endAsyncOperation();
                expireMissingSubscriptions();
                WDTEventStoreQueryPurchasesCompleted.postEvent();
            }
        }).start();
    }

    /**
     * Refreshes the owned purchases if there is no inventory yet, otherwise posts {@link WDTEventStoreQueryPurchasesCompleted}
     * right away.
     */
    public void restorePurchases() {
        if ((inventory == null) && setUp &&!asyncInProgress) {
            try {
                refreshInventoryAsync(false, inAppIds, subscriptionIds);
            } catch (IllegalStateException e) {
                // Store Manager is dead :(
            }
        } else {
            if (inventory != null) {
                WDTEventStoreQueryPurchasesCompleted.postEvent();
            }
        }
    }

    /**
     * Consumes an in-app purchase. Interesting things to note:
     * - You must call this from a background thread.
     * - Only items of type "inapp" can be consumed.
     *
     * @param inPurchases The purchase to consume.
     * @throws WDTStoreException If the purchase can't be consumed.
     */
    void consume(WDTStorePurchase inPurchases) throws WDTStoreException {
        ensureSetUp("consume");

        String itemType = inPurchases.itemType();
        if (!itemType.equals("inapp")) {
            throw new WDTStoreException(-1010,
                    "Items of type '" + itemType + "' can't be consumed.");
        }

        try {
            String token = inPurchases.token();
            String productId = inPurchases.productId();
            if (token == null || token.equals("")) {
                if (debugLogging) {
                    logError("Can't consume " + productId + ". No token.");
                }

                throw new WDTStoreException(-1007, "PurchaseInfo is missing token for sku: " + productId + " " + inPurchases);
            }

            if (debugLogging) {
                logDebug("Consuming sku: " + productId + ", token: " + token);
            }
            int response = billingService.consumePurchase(3, context.getPackageName(), token);
            if (response == 0) {
                if (debugLogging) {
                    logDebug("Successfully consumed sku: " + productId);
                }
            } else {
                if (debugLogging) {
                    logDebug("Error consuming consuming sku " + productId + ". " + getResponseDesc(response));
                }

                throw new WDTStoreException(response, "Error consuming sku " + productId);
            }
        } catch (RemoteException e) {
            throw new WDTStoreException(-1001,
                    "Remote exception while consuming. PurchaseInfo: " + inPurchases, e);
        }
    }

    /**
     * Consumes the given purchase asynchronously. When the purchase is consumed (or fails) the
     * {@link WDTEventStoreSingleProductConsumed} event is posted.
     *
     * @param inPurchases The purchase you want to consume.
     */
    public void consumeAsync(WDTStorePurchase inPurchases) {
        ensureSetUp("consume");
        List<WDTStorePurchase> purchaseList = new ArrayList<>();
        purchaseList.add(inPurchases);

        consumeInBackground(purchaseList, true);
    }

    /**
     * Consume all the purchases in the collection asynchronously. When all the consumption is finished
     * {@link WDTEventStoreMultipleProductsConsumed} is posted.
     *
     * @param inPurchases The purchases to be consumed.
     */
    public void consumeAsync(List<WDTStorePurchase> inPurchases) {
        ensureSetUp("consume");
        consumeInBackground(inPurchases, false);
    }

    /**
     * Gets a human-readable description of an IAB response or internal store manager response code. Useful for logs or
     * whatever.
     *
     * @param code A response code such as 6.
     * @return A string describing the result. For the preceding code, the description would be "6:Error"
     */
    public static String getResponseDesc(int code) {

        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");

        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/" +
                "-1006:Unknown purchase response/" +
                "-1007:Missing token/" +
                "-1008:Unknown error/" +
                "-1009:Subscriptions not available/" +
                "-1010:Invalid consumption attempt").split("/");

        if (code <= -1000) {
            int index = -1000 - code;
            if (index >= 0 && index < iabhelperMsgs.length) {
                return iabhelperMsgs[index];
            } else {
                return String.valueOf(code) + ":Unknown Store Manager Error";
            }
        } else {
            if (code >= 0 && code < iabMsgs.length) {
                return iabMsgs[code];
            } else {
                return String.valueOf(code) + ":Unknown";
            }
        }
    }

    /**
     * <p>
     * Raises an error if setup is not performed before a method that requires setup is called. This makes it clear right away
     * that the issue is that the store is not set up.
     * </p>
     * @param inOperation The name of the operation being performed, which we can use to help find out what is crashing.
     */
    void ensureSetUp(String inOperation) {
        if (!setUp) {
            if (debugLogging) {
                logError("Illegal state for operation (" + inOperation + "): Store Manager is not set up.");
            }

            throw new IllegalStateException("Store Manager is not set up. Can't perform operation: " + inOperation);
        }
    }

    /**
     * Extracts the response code from a bundle based on whether it is an integer or a long value and then returns that value.
     *
     * @param inBundle The bundle containing the response code.
     * @return The response code interpreted as an integer.
     */
    private int responseCodeFromBundle(Bundle inBundle) {

        Object responseCode = inBundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            if (debugLogging) {
                logDebug("Bundle with null response code, assuming OK (known issue)");
            }

            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode);
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            if (debugLogging) {
                logError("Unexpected type for bundle response code.");
                logError(responseCode.getClass().getName());
            }
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Converts an response code to an integer value. We do this because the bundle might return different types and so we always communicate the
     * response code as an integer.
     *
     * @param inIntent The intent containing the response code that we want to convert to an integer.
     * @return The response code as an integer.
     */
    private int responseCodeFromIntent(Intent inIntent) {
        Object responseCode = inIntent.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
            if (debugLogging) {
                logError("Intent with no response code, assuming OK (known issue)");
            }
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode);
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            if (debugLogging) {
                logError("Unexpected type for intent response code.");
                logError(responseCode.getClass().getName());
            }
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * <p>
     * Queries the owned items of the given type, page by page, and adds every purchase whose signature verifies to the inventory.
     * </p>
     *
     * @return The response code of the query, or -1003 if any purchase failed verification or the service is not connected.
     */
    private int queryOwnedItems(WDTStoreInventory inInventoryToPopulate, String inItemType) throws JSONException, RemoteException {
        int queryResult = 0;

        if (billingService != null) {
            if (debugLogging) {
                logDebug("Querying owned items, item type: " + inItemType);
                logDebug("Package name: " + context.getPackageName());
            }

            boolean verificationFailed = false;
            String continueToken = null;

            do {
                if (debugLogging) {
                    logDebug("Calling getPurchases with continuation token: " + continueToken);
                }
                Bundle ownedItemsResponse = billingService.getPurchases(3, context.getPackageName(), inItemType, continueToken);

                int response = responseCodeFromBundle(ownedItemsResponse);
                if (debugLogging) {
                    logDebug("Owned items response: " + String.valueOf(response));
                }

                if (response != 0) {
                    if (debugLogging) {
                        logDebug("getPurchases() failed: " + getResponseDesc(response));
                    }
                    return response;
                } else if (!ownedItemsResponse.containsKey("INAPP_PURCHASE_ITEM_LIST")
                        || !ownedItemsResponse.containsKey("INAPP_PURCHASE_DATA_LIST")
                        || !ownedItemsResponse.containsKey("INAPP_DATA_SIGNATURE_LIST")) {

                    if (debugLogging) {
                        logError("Bundle returned from getPurchases() doesn't contain required fields.");
                    }
                    return -1002;
                }

                ArrayList<String> skus = ownedItemsResponse.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItemsResponse.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItemsResponse.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = skus.get(i);
                    if (WDTStoreSecurity.verifyPurchase(publicKey, purchaseData, signature)) {

                        if (debugLogging) {
                            logDebug("Purchase verification succeeded for: " + sku);
                        }
                        addPurchase(new WDTStorePurchase(inItemType, purchaseData, signature), inInventoryToPopulate);
                    } else {
                        if (debugLogging)
                            logWarn("Purchase verification **FAILED**. Not adding item.");
                        verificationFailed = true;
                    }

                    if (debugLogging) {
                        logDebug("   Purchase data: " + purchaseData);
                        logDebug("   Signature: " + signature);
                    }
                }

                continueToken = ownedItemsResponse.getString("INAPP_CONTINUATION_TOKEN");
                if (debugLogging) {
                    logDebug("Continuation token: " + continueToken);
                }
            } while (!TextUtils.isEmpty(continueToken));

            if (verificationFailed) {
                queryResult = -1003;
            }
        } else {
            queryResult = -1003;
        }

        return queryResult;
    }

    private void addPurchase(WDTStorePurchase inPurchase, WDTStoreInventory inInventory) {
        if (inInventory != null) {
            String sku = inPurchase.productId();
            inInventory.addPurchase(inPurchase);

            if (!markProductRecorded(sku)) {
                WDTEventStorePurchaseCompleted.postEvent(inPurchase);
            }
        }
    }

    private boolean markProductRecorded(String inSku) {
        String key = WDTCryptoUtils.encryptMD5(inSku);
        boolean recorded = WDTPrefs.booleanForKeyWithDefault(key, false);

        if (!recorded) {
            WDTPrefs.setBooleanForKey(true, key);
            WDTPrefs.commitSynchronously();
        }

        return recorded;
    }

    //region Query Subscriptions
    private void expireSubscription(String inItemId) {
        String key = WDTCryptoUtils.encryptMD5(inItemId);
        boolean unreset = WDTPrefs.booleanForKeyWithDefault(key, false);

        if (unreset) {
            WDTPrefs.setBooleanForKey(false, key);
            WDTPrefs.synchronize();

            WDTEventStoreSubscriptionExpired.postEvent(inItemId);
        }
    }

    //endregion

    /**
     * <p>
     * Finds out if a purchase has been marked as purchased by inspecting the local, encrypted values. Note, that if the key isn't added properly then no matter
     * what the purchase state, it will come out as unpurchased.
     * </p>
     * @param inProductIdentifier The product identifier of the product you're looking to see if it's purchased. You don't need to concatenate the store prefix.
     * @return True if it's marked as purchased.
     */
    public boolean isProductPurchased(String inProductIdentifier) {
        inProductIdentifier = getFullProductIdentifier(inProductIdentifier);
        String encrypt = WDTCryptoUtils.encryptMD5(inProductIdentifier);
        boolean result = WDTPrefs.booleanForKeyWithDefault(encrypt, false);

        if (debugLogging) {

            if (result) {
                logDebug(String.format("Purchase query successful for %s, encrypt %s", inProductIdentifier, encrypt));
            } else {
                logDebug(String.format("Purchase query failed for %s, encrypt %s", inProductIdentifier, encrypt));
            }
        }

        return result;
    }

    //region Utility
    private int querySkuDetails(String inItemType, WDTStoreInventory inInventory, List<String> inProducts)
            throws RemoteException, JSONException {

        if (debugLogging)
            logDebug("Querying SKU details.");

        ArrayList<String> skuList = new ArrayList<>();
        if (inProducts != null)
            skuList.addAll(inProducts);

        if (skuList.size() == 0) {
            if (debugLogging)
                logDebug("query details: nothing to do because there are no SKUs.");
            return 0;
        }

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), inItemType, query);

        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int response = responseCodeFromBundle(skuDetails);

            if (response != 0) {
                if (debugLogging)
                    logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                return response;
            }

            if (debugLogging)
                logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
            return -1002;
        }

        List<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        if ((responseList != null) && (responseList.size() > 0)) {
            for (String thisResponse : responseList) {
                WDTProductInfo productInfo = new WDTProductInfo(inItemType, thisResponse);

                if (debugLogging) {
                    logDebug("Got sku details: " + productInfo);
                }

                inInventory.addSkuDetails(productInfo);
            }
        }

        return 0;
    }

    private void consumeInBackground(final List<WDTStorePurchase> inPurchases, final boolean inSingle) {
        beginAsyncOperation("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<WDTStoreResult> results = new ArrayList<>();

                for (WDTStorePurchase p : inPurchases) {
                    try {
                        consume(p);
                        results.add(new WDTStoreResult(0, "Successful consume of sku " + p.productId()));
                    } catch (WDTStoreException e) {
                        results.add(e.getResult());
                    }

                }

                endAsyncOperation();

                if (inSingle)
                    WDTEventStoreSingleProductConsumed.postEvent();

                if (!inSingle)
                    WDTEventStoreMultipleProductsConsumed.postEvent();

            }
        }).start();
    }
    //endregion

    /**
     * If an operation is in progress then this indicates an error. When we launch an operation this is where we note this. When the operation has completed
     * the endAsyncOperation() method will reset it.
     *
     * @param inOperation The name of the operation so that we can track it.
     */
    private void beginAsyncOperation(String inOperation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + inOperation + ") because another async operation(" +
                    asyncOperation + ") is in progress.");
        }

        asyncOperation = inOperation;
        asyncInProgress = true;
        if (debugLogging) {
            logDebug("Starting async operation: " + inOperation);
        }
    }

    /**
     * Some asynchronous operation has finished.
     */
    private void endAsyncOperation() {
        if (debugLogging) {
            logDebug("Ending async operation: " + asyncOperation);
        }
        asyncOperation = "";
        asyncInProgress = false;
    }

    //region Subscription Expiration Tracking
    private void loadSubscriptionStates() {
        String jsonString = WDTPrefs.decryptStringForKey(STORE_SUBSEXPIRY_IDENTIFIER);
        if (jsonString != null) {
            subscriptionStates = (HashMap<String, Long>) WDTGsonUtils.deserialize(jsonString, new TypeToken<HashMap<String, Long>>(){}.getType());
        }

        if (subscriptionStates == null) {
            subscriptionStates = new HashMap<>();
        }

        expireStaleSubscriptions();
    }

    private void expireStaleSubscriptions() {
        // Expire any subscriptions that are expired.
        boolean needsSave = false;
        Set<String> skuSet = new HashSet<>(subscriptionStates.keySet());
        for (String sku : skuSet) {
            Long wdtDateMillis = subscriptionStates.get(sku);
            WDTDate subscriptionDate = (wdtDateMillis != null) ? new WDTDate(wdtDateMillis, TimeZone.getTimeZone("UTC")) : null;

            if ((subscriptionDate == null) || subscriptionDate.isPast()) {
                subscriptionStates.remove(sku);
                expireSubscription(sku);
                needsSave = true;
            }
        }

        if (needsSave)
            saveSubscriptionStates();

    }

    private void expireMissingSubscriptions() {
        // Expire known subscriptions that are neither in the inventory nor restored with an expiration date.
        if (inventoryRefreshed && (subscriptionIds != null)) {
            for (String sku : subscriptionIds) {
                if (!inventory.hasPurchase(sku) && (!subscriptionStates.containsKey(sku))) {
                    expireSubscription(sku);
                }
            }
        }
    }

    public void setAuthorizationKey(String inAuthKey) {
        if (inAuthKey != null)
            authorizationKey = String.format("Basic %s", inAuthKey);
    }
    //endregion

    public interface WDTRestorePurchaseCallback {
        public void onResponse(JsonObject inJson, IOException inException);
    }

    //region In-App Server JSON Request Preparation
    private boolean checkRestorePreconditions(final WDTRestorePurchaseCallback inCallback) {
        final boolean noNetwork = (httpClient() == null);
        final boolean noAuthKey = (authorizationKey == null);
        boolean errorOccurred = noAuthKey || noNetwork;

        if (errorOccurred && (inCallback != null)) {
            WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
                @Override
                public void run() {
                    String message = null;

                    if (noNetwork)
                        message = "A network connection occurred.";

                    if (noAuthKey)
                        message = "The authorization key is not set.";

                    IOException exception = new IOException(message);
                    inCallback.onResponse(null, exception);
                }
            });
        }

        return errorOccurred;
    }

    private JsonObject buildEmailRestoreJson(String inEmail, String inProductId) {
        JsonObject json = null;
        String uuidString = WDTDeviceUtils.getDeviceId(context);
        String deviceName = WDTDeviceUtils.getDeviceName();

        if ((inEmail != null) && (uuidString != null)) {
            json = new JsonObject();
            json.addProperty("email", inEmail);
            json.addProperty("requestId", uuidString);
            json.addProperty("deviceName", deviceName);

            if (WDTStringUtils.isValid(inProductId))
                json.addProperty("productId", inProductId);
        }

        return json;
    }

    private JsonObject buildRedeemJson(String inActivationCode, WDTRestorePurchaseCallback inCallback) {
        JsonObject json = null;
        String uuidString = WDTDeviceUtils.getDeviceId(context);
        String email = null;
        JsonObject restoreObject = WDTPrefs.jsonMapForKey(STORE_RESTORE_IDENTIFIER);

        if (restoreObject != null) {
            email = WDTGsonUtils.stringForKey(restoreObject, "email");
            json = restoreObject;
        }

        if ((uuidString != null) && (email != null) && (inActivationCode != null)) {
            json.addProperty("email", email);
            json.addProperty("requestId", uuidString);
            json.addProperty("activationCode", inActivationCode);
        } else if (inCallback != null) {
            inCallback.onResponse(null, new IOException("Could not redeem activation code."));

            json = null;
        }

        return json;
    }

    private Request buildRequest(String inMethod, JsonObject inJsonObject) {
        Request request = null;

        if ((authorizationKey != null) && (inJsonObject != null)) {
            String appName = WDTPlatformUtils.getPackageName();

            String requestUrl = String.format("%s/%s/%s",
                    "https://api.store.example/v1/apps",
                    appName, inMethod);

            Request.Builder builder = new Request.Builder().url(requestUrl);
            builder.addHeader("Content-type", "application/json");
            builder.addHeader("Authorization", authorizationKey);

            byte[] payload = inJsonObject.toString().getBytes();
            builder.post(RequestBody.create(WDTHttpHelper.CONTENT_JSON, payload));
            request = builder.build();
        }

        return request;
    }

    public void requestSubscriptionRestore(final String inEmail, String inProductId, final WDTRestorePurchaseCallback inCallback) {
        inProductId = getFullProductIdentifier(inProductId);
        storeEmail(inEmail);

        if (!checkRestorePreconditions(inCallback)) {
            final JsonObject json = buildEmailRestoreJson(inEmail, inProductId);

            if (json != null) {
                // Store the restore request so the redeem step can reuse it.
                WDTPrefs.setJsonMapForKey(json, STORE_RESTORE_IDENTIFIER);
                WDTPrefs.synchronize();

                OkHttpClient httpClient = httpClient();
                Request request = buildRequest("iapredeem", json);
                WDTUrlCallback callback = new WDTUrlCallback(true) {
                    @Override
                    public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                        JsonObject jsonObjectResponse = WDTGsonUtils.jsonObjectFromData(inData);

                        if (inCallback != null)
                            inCallback.onResponse(jsonObjectResponse, null);
                    }

                    @Override
                    public void onFailure(Call inCall, Response inResponse, IOException inException) {
                        if (inCallback != null)
                            inCallback.onResponse(null, inException);
                    }
                };

                httpClient.newCall(request).enqueue(callback);
            }
        }
    }

    public void redeemActivationCode(String inActivationCode, final WDTRestorePurchaseCallback inCallback) {

        if (!checkRestorePreconditions(inCallback)) {
            final JsonObject json = buildRedeemJson(inActivationCode, inCallback);

            if (json != null) {
                // We can immediately remove the stored restore request because we won't need it again.
                WDTPrefs.removeKey(STORE_RESTORE_IDENTIFIER);
                WDTPrefs.synchronize();

                OkHttpClient httpClient = httpClient();
                Request request = buildRequest("iapredeemconfirm", json);
                WDTUrlCallback callback = new WDTUrlCallback(true) {
                    @Override
                    public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                        JsonObject jsonObjectResponse = WDTGsonUtils.jsonObjectFromData(inData);
                        IOException exception = applyRedeemedProducts(jsonObjectResponse);

                        if (inCallback != null)
                            inCallback.onResponse(jsonObjectResponse, exception);
                    }

                    @Override
                    public void onFailure(Call inCall, Response inResponse, IOException inException) {
                        if (inCallback != null)
                            inCallback.onResponse(null, inException);
                    }
                };

                httpClient.newCall(request).enqueue(callback);
            }
        }
    }

    private IOException applyRedeemedProducts(JsonObject inProductDict) {
        IOException exception = null;

        WDTDateFormatter formatter = new WDTDateFormatter("yyyy-MM-dd HH:mm:ss", null);
        JsonArray products = inProductDict.getAsJsonArray("products");

        for (int i = 0; i < products.size(); i++) {
            JsonObject productObj = WDTGsonUtils.objectFromArrayAtIndex(products, i);
            Set<Map.Entry<String, JsonElement>> entrySet = productObj.entrySet();

            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String productId = entry.getKey();
                String dateString = WDTGsonUtils.stringForKey(productObj, productId);

                if (dateString != null) {
                    WDTDate date = formatter.dateFromString(dateString);
                    if ((date == null) || !date.isFuture()) {
                        exception = new IOException("Subscription restore expired.");
                    } else {
                        markProductRecorded(productId);
                        storeExpiration(productId, date);
                        WDTEventStoreProductActivated.postEvent(productId);
                    }
                } else {
                    markProductRecorded(productId);
                    WDTEventStoreProductActivated.postEvent(productId);
                }
            }
        }

        return exception;
    }
    //endregion

    private void storeExpiration(String productId, WDTDate expirationDate) {
        Long wdtDateMillis = subscriptionStates.get(productId);
        WDTDate endDate = (wdtDateMillis != null) ? new WDTDate(wdtDateMillis, TimeZone.getTimeZone("UTC")) : null;

        if ((endDate == null) || !endDate.equals(expirationDate)) {
            HashMap<String, Long> newExpiration = (HashMap<String, Long>) subscriptionStates.clone();
            if ((expirationDate != null) && (productId != null))
                newExpiration.put(productId, expirationDate.timeInMillis());

            subscriptionStates = newExpiration;
            saveSubscriptionStates();
        }
    }

    private void saveSubscriptionStates() {
        if (subscriptionStates != null) {
            WDTPrefs.encryptStringForKey(subscriptionStates.toString(), STORE_SUBSEXPIRY_IDENTIFIER);
            WDTPrefs.synchronize();
        }
    }

    public WDTDate subscriptionExpiration(String productId) {
        productId = getFullProductIdentifier(productId);
        Long endDate = subscriptionStates.get(productId);
        return (endDate != null) ? new WDTDate(endDate, TimeZone.getTimeZone("UTC")) : null;
    }

    private void storeEmail(String inEmail) {
        if ((inEmail != null) && !inEmail.equals(emailAddress())) {
            WDTPrefs.encryptStringForKey(inEmail, STORE_EMAIL_IDENTIFIER);
            WDTPrefs.synchronize();
        }
    }

    public String emailAddress() {
        return WDTPrefs.decryptStringForKey(STORE_EMAIL_IDENTIFIER);
    }


    //region Logging
    private void logDebug(String msg) {
        Log.d("WDTStoreManager", msg);
    }

    /** Logs an error. */
    private void logError(String msg) {
        WDTDebugUtils.logError(msg);
    }

    /** Logs a warning. */
    private void logWarn(String msg) {
        WDTDebugUtils.logWarn(msg);
    }
    //endregion
}
