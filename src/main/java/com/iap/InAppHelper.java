/*
 * Binds to the Play Store's billing service and wraps its calls for the game. mServiceConn sets
 * mService when the bind completes and clears it on disconnect, and each billing method returns
 * early with a warning while mService is null, so onCreate must have run and the connection
 * arrived before getListItem or buyItem do anything. The caller fills SKU_ITEM and iap_key first.
 * getListItem hands all item details to the native side under code 3, and buyItem starts Play's
 * purchase screen. Its result comes back through onActivityResult, which verifies, consumes, and
 * only then passes the purchase JSON to game.sendServicePacket.
 */
package com.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alderio.samloc.Game;
import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// The game's Google Play billing client (in-app billing version 3).
public class InAppHelper {

    private static final String TAG = "InAppHelper";
    /**
     * Request code for the purchase screen; onActivityResult returns at once for any other code,
     * so results of other screens pass through untouched.
     */
    private static final int REQUEST_BUY = 1001;

    /**
     * Product ids: buyItem's idx indexes this list, and getListItem asks details for all of it in
     * one call.
     */
    public ArrayList<String> SKU_ITEM = new ArrayList<String>();
    /**
     * Base64 of an X.509-encoded RSA public key; if it cannot be decoded or parsed, verifyPurchase
     * catches the exception and every purchase is rejected.
     */
    public String iap_key;

    private final Game game;
    /**
     * Null until onServiceConnected runs, and again after a disconnect or onDestroy.
     */
    private IInAppBillingService mService;
    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public InAppHelper(Game game) {
        this.game = game;
    }

    public void onCreate() {
        // setPackage makes the intent explicit, which bindService requires on newer Android
        // versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The connection arrives asynchronously, so mService is still null when this returns.
        game.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        if (mService != null) {
            game.unbindService(mServiceConn);
            mService = null;
        }
    }

    // item details for SKU_ITEM, to c++ as one JSON array
    public void getListItem() {
        if (mService == null) {
            Log.w(TAG, "billing service not connected");
            return;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", SKU_ITEM);
        try {
            Bundle skuDetails = mService.getSkuDetails(3, game.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // 0 is success. For example, SKU_ITEM [gold1, gold2] gives two detail objects, joined
            // into one array string and sent as nativeCallIn(3, "[{...},{...}]").
            if (response == 0) {
                game.nativeCallIn(3, "[" + TextUtils.join(",", skuDetails.getStringArrayList("DETAILS_LIST")) + "]");
            } else {
                Log.w(TAG, "getSkuDetails answered " + response);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getSkuDetails", e);
        }
    }

    public void buyItem(int idx) {
        if (mService == null) {
            Log.w(TAG, "billing service not connected");
            return;
        }
        try {
            // idx must lie within SKU_ITEM: get throws IndexOutOfBoundsException, which the catch
            // does not cover. The developer payload is empty.
            Bundle buyIntentBundle = mService.getBuyIntent(3, game.getPackageName(), SKU_ITEM.get(idx), "inapp", "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The purchase result comes back through the activity's onActivityResult with
                // REQUEST_BUY.
                game.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
            } else {
                Log.w(TAG, "getBuyIntent answered " + response);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "buyItem", e);
        }
    }

    // a verified purchase is consumed, then sent to the game's server
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_BUY) {
            return;
        }
        // A cancelled screen or a result without data ends here, with nothing consumed.
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.w(TAG, "purchase not made: " + resultCode);
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Checked before consuming, so a wrongly signed result is neither consumed nor sent. A
        // missing extra makes verifyPurchase throw inside its try and return false.
        if (!verifyPurchase(purchaseData, dataSignature)) {
            Log.w(TAG, "purchase signature does not verify: " + purchaseData);
            return;
        }
        try {
            String purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
            int response = mService.consumePurchase(3, game.getPackageName(), purchaseToken);
            // The packet goes to the server only after Play confirms the consume, so a failed
            // consume credits nothing.
            if (response == 0) {
                game.sendServicePacket(purchaseData);
            } else {
                Log.w(TAG, "consumePurchase answered " + response);
            }
        } catch (JSONException | RemoteException e) {
            Log.e(TAG, "consumePurchase", e);
        }
    }

    /**
     * Checks a SHA1withRSA signature over purchaseData against iap_key. Any exception, such as one
     * from a null argument or bad Base64, yields false.
     */
    private boolean verifyPurchase(String purchaseData, String dataSignature) {
        try {
            byte[] keyBytes = Base64.decode(iap_key, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // getBytes uses the platform's default charset, so the signer must sign the same
            // bytes.
            signature.update(purchaseData.getBytes());
            return signature.verify(Base64.decode(dataSignature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "verifyPurchase", e);
            return false;
        }
    }
}
