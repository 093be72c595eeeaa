/*
 * Stand-in for the store's in-app billing service (IInAppBillingService of the store app
 * com.android.vending), which the checkout library binds with the intent
 * com.android.vending.billing.InAppBillingService.BIND. There is no store on these machines.
 * It knows the products of seed.json ("products"), holds no purchases and answers every purchase
 * unpaid: getBuyIntent reports that nothing was bought. Nothing here makes a user premium.
 * The host binds it for that intent (TestServer.billing()); the app's manifest knows nothing of it.
 */
package de.zenverio.freizeitparkcheck.server;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3;
    private static final String IN_APP = "inapp";

    private final ObjectMapper json = new ObjectMapper();
    private final List<Map<String, Object>> products;

    public StandInBillingService() {
        try (InputStream in = StandInBillingService.class.getResourceAsStream("/seed.json")) {
            products = (List<Map<String, Object>>) json.readValue(in, Map.class).get("products");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only in-app products are supported here, unlike the Play Store service, which also
        // answers OK for subscriptions ("subs") where the device supports them.
        return IN_APP.equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    /** The store's details of the asked ids that it knows; unknown ids are left out. */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        List<String> asked = skus.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (Map<String, Object> product : products) {
            // Any type other than "inapp" gives an empty details list, where the Play Store would
            // return the app's subscription details.
            if (IN_APP.equals(type) && asked != null && asked.contains(product.get("productId"))) {
                Map<String, Object> detail = new LinkedHashMap<>(product);
                detail.put("type", type);
                try {
                    details.add(json.writeValueAsString(detail));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** No purchases are held. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return result;
    }

    /** Nothing can be paid here: the purchase ends without one. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The Play Store answers OK with a BUY_INTENT pending intent that opens its purchase
        // screen; here the bundle holds only RESPONSE_CODE 1, so no screen opens and no purchase
        // data follows.
        return response(USER_CANCELED);
    }

    /**
     * This and every method below answer BILLING_UNAVAILABLE (3) whatever is asked, where the Play
     * Store would consume, replace, list or acknowledge purchases.
     */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSubscriptionManagementIntent(int apiVersion, String packageName, String sku, String type, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchasesExtraParams(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle consumePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getSkuDetailsExtraParams(int apiVersion, String packageName, String type, Bundle skus, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle acknowledgePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
