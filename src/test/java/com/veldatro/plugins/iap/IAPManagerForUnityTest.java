/*
 * Robolectric tests that drive IAPManagerForUnity as Unity would and read its JSON replies from
 * the logged Unity messages. Before each test the manager's static client and product caches are
 * reset, and the BillingClient's static catalogue is refilled with one in-app and one subscription
 * product while its owned list is emptied. A fresh RSA key pair plays the store: its public half
 * goes into the manifest meta-data that IAPVerification reads, and purchase() signs owned
 * purchases with the private half, so verification can be made to pass or fail.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.veldatro.plugins.UnityMessages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerForUnityTest {

    private static final String UNITY = "RGBillingClient";

    private Activity activity;
    private KeyPair storeKeys;

    @Before
    public void setUp() throws Exception {
        // The manager's client and product sets are static and would otherwise carry over between
        // tests.
        ReflectionHelpers.setStaticField(RGIAPManager.class, "billingClient", null);
        ReflectionHelpers.setStaticField(RGIAPManager.class, "globalSkuHashSet", new HashSet<SkuDetails>());
        ReflectionHelpers.setStaticField(IAPManagerForUnity.class, "skuDetailsMap", new HashMap<String, RGSkuDetails>());
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
        // Prices are also given in micros, so $0.99 is 990000.
        BillingClient.catalogue.add(product("coins", "inapp", "$0.99", 990000));
        BillingClient.catalogue.add(product("vip", "subs", "$4.99", 4990000));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        storeKeys = generator.generateKeyPair();
        // Java's standard Base64 encoder gives the plain encoding that Android's Base64.DEFAULT
        // decodes, and getEncoded gives the X.509 bytes that verifySignature rebuilds the key
        // from.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("rg_iap_public_key",
                        Base64.getEncoder().encodeToString(storeKeys.getPublic().getEncoded()));
    }

    private static SkuDetails product(String id, String type, String price, long micros) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", id).put("type", type).put("price", price)
                .put("price_amount_micros", micros).put("title", id + " title").put("description", id + " description").toString());
    }

    /**
     * Signs exactly as verifySignature checks, with SHA1withRSA over the UTF-8 bytes of the JSON;
     * purchaseState 0 is the state IAPVerification counts as purchased, so a purchase signed with
     * storeKeys is fully valid.
     */
    private static Purchase purchase(String id, String token, PrivateKey signer) throws Exception {
        String json = new JSONObject().put("orderId", "order-" + id).put("packageName", "com.veldatro.plugins")
                .put("productId", id).put("purchaseTime", 1500000000000L).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /**
     * Only the newest message to the method counts, so earlier replies in the same test don't
     * interfere.
     */
    private static JSONObject lastMessage(String method) throws Exception {
        return new JSONObject(UnityMessages.last(UNITY, method));
    }

    /**
     * Fails the test unless the reply lists exactly one purchase; purchaseList is itself a JSON
     * string inside the message.
     */
    private static JSONObject onlyPurchase(JSONObject message) throws Exception {
        JSONArray purchases = new JSONArray(message.getString("purchaseList"));
        assertEquals(1, purchases.length());
        return purchases.getJSONObject(0);
    }

    @Test
    public void querySkuDetailsSendsEveryQueriedProductOfBothTypes() throws Exception {
        // gems is queried but isn't in the catalogue, so only the two known products come back,
        // each once.
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\",\"vip\":\"subs\",\"gems\":\"inapp\"}");

        JSONObject message = lastMessage("OnQuerySKUDetailsNativeCompleteListener");
        assertEquals("0", message.getString("responseCode"));
        assertEquals("OK", message.getString("responseMessage"));
        JSONArray details = new JSONArray(message.getString("skuDetails"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < details.length(); i++) {
            ids.add(details.getJSONObject(i).getString("productId"));
        }
        assertEquals(2, ids.size());
        assertTrue(ids.contains("coins") && ids.contains("vip"));
    }

    @Test
    public void failedQueryNamesItsOwnResponse() throws Exception {
        // Setting a client from newBuilder(activity).build() with no further call makes the query
        // answer with RESPONSE_BILLING_NOT_INITIALIZE and that constant's name as message.
        ReflectionHelpers.setStaticField(RGIAPManager.class, "billingClient", BillingClient.newBuilder(activity).build());

        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\"}");

        JSONObject message = lastMessage("OnQuerySKUDetailsNativeCompleteListener");
        assertEquals(String.valueOf(RGIAPManager.RESPONSE_BILLING_NOT_INITIALIZE), message.getString("responseCode"));
        assertEquals("BILLING_NOT_INITIALIZE", message.getString("responseMessage"));
    }

    @Test
    public void purchaseThatNobodyPaysEndsCanceledAndNotPurchased() throws Exception {
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\"}");

        IAPManagerForUnity.purchaseItem(activity, "coins", "INAPP");
        // No reply yet: the purchase result arrives only after the main looper runs.
        assertNull(UnityMessages.last(UNITY, "OnPurchaseCompleteNativeListener"));
        shadowOf(getMainLooper()).idle();

        JSONObject message = lastMessage("OnPurchaseCompleteNativeListener");
        assertEquals("USER_CANCELED", message.getString("responseCode"));
        JSONObject purchase = onlyPurchase(message);
        assertEquals("coins", purchase.getString("productId"));
        assertFalse(purchase.getBoolean("isPurchased"));
    }

    @Test
    public void productNotInTheCatalogueIsUnavailable() throws Exception {
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\"}");

        // ghost is not among the queried products, so the purchase fails at once as unavailable,
        // still with one purchase entry for it.
        IAPManagerForUnity.purchaseItem(activity, "ghost", "INAPP");

        JSONObject message = lastMessage("OnPurchaseCompleteNativeListener");
        assertEquals("ITEM_UNAVAILABLE", message.getString("responseCode"));
        assertFalse(onlyPurchase(message).getBoolean("isPurchased"));
    }

    @Test
    public void ownedPurchaseIsValidOnlyWhenTheStoreSignatureHolds() throws Exception {
        BillingClient.owned.add(purchase("coins", "token-coins", storeKeys.getPrivate()));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // vip is signed with a key other than the store's, so its signature check fails.
        BillingClient.owned.add(purchase("vip", "token-vip", generator.generateKeyPair().getPrivate()));
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\",\"vip\":\"subs\"}");

        IAPManagerForUnity.purchaseItem(activity, "coins", "INAPP");
        JSONObject message = lastMessage("OnPurchaseCompleteNativeListener");
        // Buying an owned product answers at once, without idling the looper, with
        // ITEM_ALREADY_OWNED and the verified purchase.
        assertEquals("ITEM_ALREADY_OWNED", message.getString("responseCode"));
        JSONObject signed = onlyPurchase(message);
        assertTrue(signed.getBoolean("isPurchased"));
        assertTrue(signed.getBoolean("isSignatureValid"));
        assertTrue(signed.getBoolean("isValidPurchase"));
        // purchaseInfo is the signed JSON parsed back, so its orderId is the one purchase() wrote.
        assertEquals("order-coins", signed.getJSONObject("purchaseInfo").getString("orderId"));

        IAPManagerForUnity.purchaseItem(activity, "vip", "SUBS");
        JSONObject forged = onlyPurchase(lastMessage("OnPurchaseCompleteNativeListener"));
        assertFalse(forged.getBoolean("isSignatureValid"));
        assertFalse(forged.getBoolean("isValidPurchase"));
        // IAPVerification parses the JSON only after a good signature, so the forged purchase
        // carries no purchaseInfo.
        assertFalse(forged.has("purchaseInfo"));
    }

    @Test
    public void consumingRemovesAnOwnedItemOnce() throws Exception {
        BillingClient.owned.add(purchase("coins", "token-coins", storeKeys.getPrivate()));
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\"}");

        IAPManagerForUnity.consumeProduct(activity, "coins", "token-coins");
        assertEquals("true", lastMessage("OnConsumeCompleteNativeListener").getString("isConsumed"));

        // Consuming the same token a second time finds nothing owned.
        IAPManagerForUnity.consumeProduct(activity, "coins", "token-coins");
        JSONObject notOwned = lastMessage("OnConsumeCompleteNativeListener");
        assertEquals("false", notOwned.getString("isConsumed"));
        assertEquals("ITEM_NOT_OWNED", notOwned.getString("responseMessage"));
    }

    @Test
    public void alreadyPurchasedItemsAreReported() throws Exception {
        BillingClient.owned.add(purchase("coins", "token-coins", storeKeys.getPrivate()));
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\"}");

        // This call takes no context; the test reads its answer from the Unity message.
        IAPManagerForUnity.isItemAlreadyPurchased("coins", "INAPP");
        assertTrue(lastMessage("OnQueryAlreadyPurchasedItemNativeListener").getBoolean("isPurchased"));
        IAPManagerForUnity.isItemAlreadyPurchased("vip", "SUBS");
        assertFalse(lastMessage("OnQueryAlreadyPurchasedItemNativeListener").getBoolean("isPurchased"));

        // getAlreadyPurchasedItems returns the owned purchases as a JSON array and also sends that
        // same array to Unity, as the last assertion checks.
        JSONArray owned = new JSONArray(IAPManagerForUnity.getAlreadyPurchasedItems(activity, "INAPP"));
        assertEquals(1, owned.length());
        assertEquals("token-coins", owned.getJSONObject(0).getString("purchaseToken"));
        assertEquals(owned.toString(), new JSONArray(UnityMessages.last(UNITY, "OnQueryAlreadyPurchasedItemNativeListener")).toString());
    }

    @Test
    public void managerKeepsQueriedProductsAndGivesPurchaseHistory() throws Exception {
        BillingClient.owned.add(purchase("vip", "token-vip", storeKeys.getPrivate()));
        IAPManagerForUnity.querySkuDetails(activity, "{\"coins\":\"inapp\",\"vip\":\"subs\"}");

        // Lookup ignores case, so VIP finds the product queried as vip, and an unknown id gives
        // UNKNOWN.
        assertEquals("subs", RGIAPManager.getSkuType("VIP"));
        assertEquals("UNKNOWN", RGIAPManager.getSkuType("gems"));
        assertEquals("coins", RGIAPManager.getSku("coins").getSku());
        // A product can also be found by its price and description joined with a spaced dash.
        assertEquals("vip", RGIAPManager.getSkuByPriceAndDescription("$4.99 - vip description").getSku());
        assertTrue(RGIAPManager.isSkuExistInGlobalList("coins"));
        assertFalse(RGIAPManager.isSkuExistInGlobalList("gems"));

        final List<Purchase> history = new ArrayList<>();
        // The listener has run by the time getPurchaseHistory returns, since history is checked
        // right after the call.
        RGIAPManager.getPurchaseHistory("subs", new RGPurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(List<Purchase> purchasesList, int responseCode) {
                history.addAll(purchasesList);
            }
        });
        assertEquals(1, history.size());
        // Only the owned subscription comes back for subs.
        assertEquals("token-vip", history.get(0).getPurchaseToken());
    }
}
