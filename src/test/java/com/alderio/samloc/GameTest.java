/*
 * Drives Game as its C++ half would, one callOut function at a time through GameHost.call. Each
 * test checks one or more outputs: the "code text" strings ShadowGame records from nativeCallIn,
 * the activities Game starts, and what the stubbed SDKs log. The before-each launch builds a fresh
 * Game bound to the non-paying billing service, so purchases there never start; the paying test
 * starts another Game with PaidBillingService. Function numbers passed to call and codes recorded
 * in calls are separate sets; for example, call(9) answers "5 1".
 */
package com.alderio.samloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.facebook.AccessToken;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Its shadow records service binds and unbinds, and its system services are the ones the tests
     * configure.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same static list ShadowGame fills; GameHost.start empties it, so each test sees only its
     * own calls.
     */
    private final List<String> calls = ShadowGame.calls;
    private Game game;

    @Before
    public void launch() {
        game = GameHost.start(new InAppBillingService());
    }

    @Test
    public void launchHoldsWakeLockBindsBillingAndShowsGlView() {
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The one connection is InAppHelper's billing bind made during launch.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The content view's first child is the GL view set in Cocos2dxActivity.onCreate; its
        // private config chooser is read by reflection.
        Object view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        int[] spec = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mEGLConfigChooser"), "mConfigSpec");
        // EGL red 5, green 6, blue 5, alpha 0, depth 16, stencil 8
        assertEquals("[12324, 5, 12323, 6, 12322, 5, 12321, 0, 12325, 16, 12326, 8, 12344]", Arrays.toString(spec));
    }

    @Test
    public void infoSendsAndroidIdAndOneSignalIds() {
        // With phone-state permission withheld, call 1 still answers with the ANDROID_ID set here,
        // then the OneSignal user id (a UUID) and a null registration id.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        GameHost.call(1);
        assertEquals("1 a1b2c3", calls.get(0));
        assertTrue(calls.get(1).matches("202 [0-9a-f-]{36}"));
        assertEquals("203 null", calls.get(2));
    }

    @Test
    public void carrierCodes() {
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // Each operator code gives the carrier code at the same position in the expected list; for
        // example, "45201" gives "2 3".
        for (String operator : new String[] {"45204", "45201", "45202", "45205"}) {
            telephony.setNetworkOperator(operator);
            GameHost.call(2);
        }
        assertEquals(Arrays.asList("2 1", "2 3", "2 2", "2 0"), calls);
    }

    @Test
    public void openLinkAndSmsComposer() {
        // Call 5 opens its parameter with ACTION_VIEW; call 13 takes the message, then the number.
        GameHost.call(5, "https://example.com/news");
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/news", link.getDataString());
        GameHost.call(13, "hello", "8088");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("8088", sms.getStringExtra("address"));
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void deviceAdminAskedOnlyWhenRequested() {
        // An empty first parameter asks nothing. "1" starts the device-admin request for result,
        // with the second parameter as explanation and request code 0.
        GameHost.call(6, "", "why");
        assertNull(shadowOf(game).getNextStartedActivity());
        GameHost.call(6, "1", "why");
        IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", asked.intent.getAction());
        assertEquals("why", asked.intent.getStringExtra("android.app.extra.ADD_EXPLANATION"));
        assertEquals(0, asked.requestCode);
    }

    @Test
    public void networkConnectedAndNot() {
        GameHost.call(9);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no networks and no active network info, call 9 answers 0 instead of 1.
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(null);
        GameHost.call(9);
        assertEquals(Arrays.asList("5 1", "5 0"), calls);
    }

    @Test
    public void memoryVersionPackageAndCountry() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("vn");
        GameHost.call(10); // this machine has more than 700 MB
        GameHost.call(11);
        GameHost.call(16);
        GameHost.call(201);
        // Four calls give five answers, so one of them sends two codes.
        assertEquals(Arrays.asList("10 1", "15 " + Build.VERSION.RELEASE, "16 com.alderio.samloc", "17 1.0", "201 vn"), calls);
    }

    @Test
    public void screenAwakeOnThenOff() {
        // 108 with "1" holds a wake lock; onPause releases it and onResume takes it back, until
        // 108 with "0" releases it.
        GameHost.call(108, "1");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        game.onPause();
        assertFalse(lock.isHeld());
        game.onResume();
        assertTrue(lock.isHeld());
        GameHost.call(108, "0");
        assertFalse(lock.isHeld());
    }

    @Test
    public void userNameAndServicePacket() {
        game.getUserName();
        // Called directly, not through callOut: the user name goes out as code 8, here empty, and
        // the packet as code 9.
        game.sendServicePacket("packet");
        assertEquals(Arrays.asList("8 ", "9 packet"), calls);
    }

    @Test
    public void oneSignalTagsSent() {
        // The eight parameters map in order to the tags deviceid, version, publisher, username,
        // uservip, userid, usergold and gameport, which the OneSignal stub logs as key=value.
        GameHost.call(105, "d1", "1.0", "pub", "name", "3", "42", "900", "443");
        List<String> tags = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneSignal")) {
            tags.add(item.msg);
        }
        assertEquals(Arrays.asList("deviceid=d1", "version=1.0", "publisher=pub", "username=name",
                "uservip=3", "userid=42", "usergold=900", "gameport=443"), tags);
    }

    @Test
    public void keyAndItemList() {
        GameHost.call(7, "KEY");
        GameHost.call(4, "gold1", "gold2");
        // Between them the two calls record code 4 with empty text, then code 3 with the details
        // built from gold1 and gold2.
        assertEquals(Arrays.asList("4 ", "3 [{\"productId\":\"gold1\",\"type\":\"inapp\"},"
                + "{\"productId\":\"gold2\",\"type\":\"inapp\"}]"), calls);
    }

    @Test
    public void unpaidPurchaseStartsAndCreditsNothing() {
        GameHost.call(4, "gold1");
        // Call 8 buys index 0; the service answers RESPONSE_CODE 1, so buyItem logs and starts
        // nothing.
        GameHost.call(8, "0");
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(1, calls.size()); // only the item list
    }

    // Test-only Play Store that takes payment: it gives a buy intent and consumes every purchase.
    static class PaidBillingService extends InAppBillingService {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            // The intent's action is the sku, so the started purchase shows which item was bought.
            // Newer Android requires a mutability flag on PendingIntent.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }
    }

    /**
     * Mirrors verifyPurchase: SHA1withRSA over getBytes, Base64 without line breaks.
     */
    private static String sign(PrivateKey key, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Test
    public void onlyVerifiedPurchaseIsCredited() throws Exception {
        game = GameHost.start(new PaidBillingService());
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The public key's getEncoded form is X.509, the form verifyPurchase parses, so after call
        // 7, signatures made with the private key verify.
        GameHost.call(7, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        GameHost.call(4, "gold1");
        GameHost.call(8, "0");
        IntentForResult buy = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("gold1", buy.intent.getAction());
        String purchase = "{\"productId\":\"gold1\",\"purchaseToken\":\"t1\"}";
        Intent forged = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase);
        // Signed over "{}" rather than the purchase data, so verification fails and nothing is
        // consumed or sent.
        game.onActivityResult(buy.requestCode, Activity.RESULT_OK, forged.putExtra("INAPP_DATA_SIGNATURE", sign(keys.getPrivate(), "{}")));
        Intent signed = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase);
        game.onActivityResult(buy.requestCode, Activity.RESULT_OK, signed.putExtra("INAPP_DATA_SIGNATURE", sign(keys.getPrivate(), purchase)));
        // Three entries: two from calls 7 and 4, plus one packet, so the forged result added none.
        assertEquals("9 " + purchase, calls.get(calls.size() - 1));
        assertEquals(3, calls.size());
    }

    @Test
    public void destroyUnbindsBilling() {
        game.onDestroy();
        // onDestroy unbinds the billing connection bound at launch.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void facebookSignInSendsTokenAndLogOutClearsIt() {
        GameHost.call(202);
        IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.facebook.LOGIN", login.intent.getAction());
        // A cancelled sign-in sends nothing. A successful one sends the token as code 0, and call
        // 203 signs out, clearing the current token.
        game.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(calls.isEmpty());
        game.onActivityResult(login.requestCode, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
        assertEquals(Arrays.asList("0 tok"), calls);
        GameHost.call(203);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void facebookAppActivated() {
        // Call 3 passes the Facebook app id, which the AppEventsLogger stub logs on activation.
        GameHost.call(3, "1234");
        assertEquals("app 1234 activated", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
    }
}
