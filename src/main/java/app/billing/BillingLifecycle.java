package app.billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.talnora.util.TalnoRaUtil;

public class BillingLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {
  private static volatile BillingLifecycle instance;
  private static final String TAG = "BillingLifecycle" ;
  // The Application instance is kept here, not an Activity.
  private Application application;
  // Billing client, connection, cached data
  private BillingClient billingClient;
  // Stores the subscription purchases list from the most recent query.
  public MutableLiveData<List<Purchase>> subsPurchases = new MutableLiveData<>();
  // Stores the in-app purchases list from the most recent query.
  public MutableLiveData<List<Purchase>> inAppPurchases = new MutableLiveData<>();
  // Live data of subscription product details. Exposed so that views can observe changes.
  public MutableLiveData<Map<String, com.android.billingclient.api.ProductDetails>> subsProductDetails = new MutableLiveData<>();

  // Live data of in-app product details. Exposed so that views can observe changes.
  public MutableLiveData<Map<String, com.android.billingclient.api.ProductDetails>> inAppProductDetails = new MutableLiveData<>();

  private boolean subsProcessed = false;
  private boolean inAppProcessed = false;

  private boolean adsOffSubFound = false;
  private boolean fullVersionFound = false;

  private BillingLifecycle(Application app) {
    this.application = app;
  }

  public static BillingLifecycle getInstance(Application app) {
    if (instance == null) {
      synchronized (BillingLifecycle.class) {
        if (instance == null) {
          instance = new BillingLifecycle (app);
        }
      }
    }
    return instance;
  }

  private void logAcknowledgementStatus(List<Purchase> purchases) {
    int ack_yes = 0;
    int ack_no  = 0;
    for (Purchase purchase : purchases) {
      if (purchase.isAcknowledged()) {
        ack_yes++;
      } else {
        ack_no++;
      }
    }
    Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
        " unacknowledged=" + ack_no);
  }

  private void processPurchases(List<Purchase> purchasesList, String type) {
    if (null != purchasesList ) {
      Log.d(TAG, "processPurchases: " + purchasesList.size() +
          " purchase(s) of type " + type) ;
    } else {
      Log.d(TAG, "processPurchases: with no purchases of type " + type);
    }

    if (purchasesList != null) {
      // Only the first matching purchase is handled.
      boolean subscriptionFound = false;
      for (Purchase purchase : purchasesList) {
        if (subscriptionFound) { break; }
        List<String> skuList = purchase.getProducts();
        for (String sku : skuList) {
          // Purchase state 1: purchased
          if (sku.equals("talnora.annual_ads_off") &&
              purchase.getPurchaseState() == 1) {
            Log.d(TAG, "processPurchases: No ads sub purchase activated");
            TalnoRaUtil.setShowAds(this.application, "false");
            adsOffSubFound = true;
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
              acknowledgePurchase(purchase.getPurchaseToken());
            }
            // Grant entitlement to the user
            subsPurchases.setValue(purchasesList);
            subscriptionFound = true;
            logAcknowledgementStatus(purchasesList);
            break;
          } else if (sku.equals("talnora.full_version") &&
              purchase.getPurchaseState() == 1) {
            Log.d(TAG, "processPurchases: No ads inapp purchase activated");
            TalnoRaUtil.setShowAds(this.application, "false");
            fullVersionFound = true;
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
              acknowledgePurchase(purchase.getPurchaseToken());
            }
            // Grant entitlement to the user
            inAppPurchases.setValue(purchasesList);
            subscriptionFound = true;
            logAcknowledgementStatus(purchasesList);
            break;
          }
        }
      }
    }
    // Each product type is reported separately; ads are switched back on only
    // once both types were processed without finding a purchase.
    if (type != null) {
      if (type.equals("subs")) {
        subsProcessed = true;
        if (inAppProcessed) {
          if (adsOffSubFound || fullVersionFound) {
            Log.d(TAG, "processPurchases: processed all and full version was found, last " + type);
          } else {
            TalnoRaUtil.setShowAds(this.application, "true");
            Log.d(TAG, "processPurchases: processed all and full version NOT found, last " + type);
          }
        }
        Log.d(TAG, "processPurchases: processed " + type);
      } else if (type.equals("inapp")) {
        inAppProcessed = true;
        if (subsProcessed) {
          if (adsOffSubFound || fullVersionFound) {
            Log.d(TAG, "processPurchases: processed all and full version was found, last " + type);
          } else {
            TalnoRaUtil.setShowAds(this.application, "true");
            Log.d(TAG, "processPurchases: processed all and full version NOT found, last " + type);
          }
        }
        Log.d(TAG, "processPurchases: processed " + type);
      }
    }
  }

  @Override
  public void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
    if (null == billingResult) {
      Log.wtf(TAG, "onProductDetailsResponse: null BillingResult");
      return;
    }
    int responseCode = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    switch (responseCode) {
      case 0:
        Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage +
            " " + productDetailsList.toString());
        if (productDetailsList.size() > 0) {
          Map<String, com.android.billingclient.api.ProductDetails> productDetailsMap = new HashMap<>();
          for (com.android.billingclient.api.ProductDetails productDetailsItem : productDetailsList) {
            productDetailsMap.put(productDetailsItem.getProductId(), productDetailsItem);
          }
          String resultsType = productDetailsList.get(0).getProductType();
          if (resultsType.equals("subs")) {
            subsProductDetails.setValue(productDetailsMap);
          } else if (resultsType.equals("inapp")) {
            inAppProductDetails.setValue(productDetailsMap);
          }
        }
        int expectedProductDetailsCount = 1;
        if (productDetailsList.size() == expectedProductDetailsCount) {
          Log.i(TAG, "onProductDetailsResponse: Found " + productDetailsList.size() + " ProductDetails");
        } else {
          Log.e(TAG, "onProductDetailsResponse: Expected " + expectedProductDetailsCount +
              ", Found " + productDetailsList.size() + " ProductDetails. Check to" +
              " see if the products you requested are correctly published " +
              "in the Google Play Console.");
        }
        break;
      case -1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " +
            debugMessage);
        break;
      case 1:
        Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " +
            debugMessage);
        break;
      default:
        Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " +
            debugMessage);
    }
  }

  @Override
  public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult,
                           List<Purchase> purchases) {
    if (null == billingResult) {
      Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
      return;
    }
    int responseCode = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
    switch (responseCode) {
      case 0:
        if (null != purchases) {
          processPurchases(purchases, null);
        } else {
          Log.d(TAG, "onPurchasesUpdated: null purchase list");
          processPurchases(null, null);
        }
        break;
      case 1:
        Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
        break;
      case 7:
        Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
        break;
      case 5:
        Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
            "does not recognize the configuration. If you are just getting started, " +
            "make sure you have configured the application correctly in the " +
            "Google Play Console. The product ID must match and the APK you " +
            "are using must be signed with release keys."
        );
        break;
    }
  }

  /**
   * Creates the billing client and starts the connection.
   *
   * @param owner .
   */
  @Override
  public void onCreate(LifecycleOwner owner) {
    Log.d(TAG, "ON_CREATE");
    // Create a new BillingClient in onCreate().
    // Since the BillingClient can only be used once, we need to create a new instance
    // after ending the previous connection to the Google Play Store in onDestroy().
    billingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build();
    if (!billingClient.isReady()) {
      Log.d(TAG, "BillingClient: Start connection...");
      billingClient.startConnection(this);
    }
  }

  /**
   * This is a callback from start connection, so in here one
   * really starts to get the purchase status.
   */
  @Override
  public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
    int response = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    Log.d(TAG, "onBillingSetupFinished: " + response + " " + debugMessage);

    if (response == 0) {
      // The billing client is ready.
      // Query for ads subscription product details and purchases.
      queryProductDetails("subs");
      queryProductDetails("inapp");

      subsProcessed = false;
      inAppProcessed = false;
      adsOffSubFound = false;
      fullVersionFound = false;
      queryPurchases("subs");
      queryPurchases("inapp");
    }
  }

  @Override
  public void onDestroy(LifecycleOwner owner) {
    Log.d(TAG, "ON_DESTROY");
    if (billingClient.isReady()) {
      Log.d(TAG, "BillingClient can only be used once -- closing connection");
      // BillingClient can only be used once.
      // After calling endConnection(), we must create a new BillingClient.
      billingClient.endConnection();
    }
  }

  /**
   * Called when the billing service connection is lost.
   */
  @Override
  public void onBillingServiceDisconnected() {
    Log.d(TAG, "onBillingServiceDisconnected");
  }

  /**
   * Acknowledges the purchase with the given token.
   *
   * @param purchaseToken .
   */
  public void acknowledgePurchase(final String purchaseToken) {
    Log.d(TAG, "acknowledgePurchase");
    com.android.billingclient.api.AcknowledgePurchaseParams params =
        com.android.billingclient.api.AcknowledgePurchaseParams
            .newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();
    billingClient.acknowledgePurchase(params, billingResult -> {
          int response = billingResult.getResponseCode();
          String debugMessage = billingResult.getDebugMessage();
          Log.d(TAG, "acknowledgePurchase: " + response + " " + debugMessage);
        }
    );
  }

  /**
   * Launches the purchase activity with standard responses.
   *
   * @param activity .
   * @param flowParams .
   *
   * @return .
   */
  public int launchBillingFlow(
          Activity activity,         // Launch UI
          com.android.billingclient.api.BillingFlowParams flowParams)  // Params
  {
    Log.i(TAG, "launchBillingFlow: ");
    if (!billingClient.isReady()) {
      Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
    }
    com.android.billingclient.api.BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
    int responseCode = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
    return responseCode;
  }

  /**
   * Call the query parts of the Billing API
   *
   * @param productType subs or inapp
   */
  public void queryProductDetails(final String productType) {
    Log.d(TAG, "queryProductDetails");
    String sku = null;
    if (productType.equals("subs")) {
      sku = "talnora.annual_ads_off";
    } else {
      sku = "talnora.full_version";
    }
    com.google.common.collect.ImmutableList<QueryProductDetailsParams.Product> productList = com.google.common.collect.ImmutableList.of(
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(productType)
            .build()
    );
    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
        .setProductList(productList)
        .build();
    billingClient.queryProductDetailsAsync(params, this);
  }

  /**
   * Queries the purchases of the given type; the result goes to processPurchases.
   *
   * @param productType subs or inapp
   */
  public void queryPurchases(String productType) {
    if (!billingClient.isReady()) {
      Log.e(TAG, "queryPurchases: BillingClient is not ready");
    }
    Log.d(TAG, "queryPurchases: " + productType);
    BillingLifecycle lifecycleClass = this;
    billingClient.queryPurchasesAsync(com.android.billingclient.api.QueryPurchasesParams.newBuilder()
        .setProductType(productType)
        .build(), (billingResult, purchases) -> lifecycleClass.processPurchases(purchases, productType));
  }
}
