/*
 * Connects the cocos2d-x native game engine to Android services. Native code sends JSON commands
 * to callOut, which picks an action from the integer "functionName" and replies through
 * nativeCallIn using its own numeric control codes. The static game_instance is set in onCreate,
 * and callOut and the static helpers reach the activity only through it, so no command can be
 * handled before onCreate runs. onCreate also starts the billing helper, push registration and the
 * Facebook SDK, and keeps the push ids that command 1 later forwards. A screen wake lock is
 * created on demand, switched by command 108, and released and re-acquired as the activity pauses
 * and resumes.
 */
package com.alderio.samloc;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.deviceAd.DeviceAdminDemo;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.iap.InAppHelper;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game extends Cocos2dxActivity{

    /**
     * Used as the log tag and also as the wake lock tag.
     */
    private final static String TAG = "88Club";
    static{
        // Loads the native engine when the class is first loaded, so the native nativeCallIn
        // declared below can be bound before any call reaches it.
        System.loadLibrary("cocos2dcpp");
    }

    private static final int REQUEST_PHONE_STATE = 1;
    private static InAppHelper inAppHelper;
    /**
     * Assigned in onCreate; every static path, including callOut, depends on it being non-null.
     */
    public static Game game_instance;
    /**
     * Null until setScreenLock first runs, and set back to null by setScreenLock(false), so
     * onPause and onResume skip it in that state.
     */
    private PowerManager.WakeLock game_WakeLock;
    private String deviceId;
    private ComponentName game_adminName;
    private DevicePolicyManager mDPM;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    public OneSignal oneSignal;
    /**
     * Filled asynchronously by the push id callback; both stay null until it fires, and command 1
     * forwards whatever they hold at that moment.
     */
    private String onesignal_pid;
    private String onesignal_tkid;
    /**
     * Static so that the login callback registered from static callOut and onActivityResult share
     * one manager.
     */
    public static CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, since the helpers created below and any incoming native command use it.
        game_instance = this;

        // The screen is kept on from launch until command 108 sends something other than "1".
        setScreenLock(true);

        inAppHelper = new InAppHelper(game_instance);
        inAppHelper.onCreate();

        // ONESIGNAL
        oneSignal.startInit(this)
                .setAutoPromptLocation(true)
                .init();

        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        // The ids arrive later on a callback; only the two fields below are kept from it.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                String message = "OneSignal UserID:\n" + userId + "\n\n";
                Log.v(TAG,"************* ONESIGNAL  ***********: " + registrationId);
                Log.v(TAG,"************* ONESIGNAL  ***********: " + userId);
                if (registrationId != null)
                    message += "Google Registration Id:\n" + registrationId;
                else
                    message += "Google Registration Id:\nCould not subscribe for push";
                onesignal_pid = userId;
                onesignal_tkid = registrationId;
            }
        });

    }

    // set admin permission
    protected void adminPM(boolean showAdminPM, String msgAdminPM)
    {
        // Only a flag; command 6 sets it for any non-empty first parameter.
        if(showAdminPM == true){
            // Quan tri vien
            mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            game_adminName = new ComponentName(getApplicationContext(), DeviceAdminDemo.class);
            // Check Active
            if (!mDPM.isAdminActive(game_adminName)) {
                // ko active
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, game_adminName);
                // The text sent by native code is shown on the system confirmation screen.
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, msgAdminPM);
                // Request code 0; the result reaches onActivityResult, which passes it to the
                // Facebook manager and the billing helper.
                startActivityForResult(intent, 0);
            }
        }
    }
    // Keep the screen awake (wake lock)
    protected void setScreenLock(boolean on) {
        // Created lazily, so repeated calls reuse one lock until it is dropped below.
        if (game_WakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            game_WakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), TAG);
            // Not reference counted: a single release undoes any number of acquire calls.
            game_WakeLock.setReferenceCounted(false); // one release after any number of "on"
        }
        // keep screen on
        if (on) {
            game_WakeLock.acquire();
        } else {
            // let the screen turn off
            if (game_WakeLock.isHeld()) {
                game_WakeLock.release();
            }
            // Dropping the lock means the next setScreenLock(true) builds a new one, and the
            // lifecycle methods leave the screen alone while it is null.
            game_WakeLock = null;
        }
    }

    public String getUserName() {
        // Asks native code through control code 8 with an empty payload; the returned string is
        // always empty.
        nativeCallIn(8, "");
        return "";
    }

    /**
     * Implemented in the cocos2dcpp library; ctrl tells native code how to read str.
     */
    public native void nativeCallIn(int ctrl, String str);

    // call out from cocos2d-x
    public static void callOut(final String str) {
        try
        {
            // Expected shape is {"functionName": int, "params": [strings]}; malformed JSON or a
            // missing key throws JSONException, caught at the end, so the whole command is
            // dropped.
            JSONObject jsonData = new JSONObject(str);
            int actionType = jsonData.getInt("functionName");
            JSONArray jsonParamArr = jsonData.getJSONArray("params");
            Log.v(TAG,"************* zooooooooooooo  ***********: "+actionType);

            if(actionType == 0)
            {
                game_instance.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
            else if(actionType == 1) // info sending
            {
                // Three replies in order: code 1 with the device id, then 202 and 203 with the
                // push user id and registration id, which are still null if the push callback has
                // not fired.
                game_instance.nativeCallIn(1, getDId()); // send right to c++

                game_instance.nativeCallIn(202, game_instance.onesignal_pid);

                game_instance.nativeCallIn(203, game_instance.onesignal_tkid);

            }
            else if(actionType == 2) // carrier code from the network operator
            {
                // Reply code 2 carries the carrier mapping from getCarrierCode.
                game_instance.nativeCallIn(2, getCarrierCode());
            }
            else if(actionType == 3) // fb app id
            {
                String appid = jsonParamArr.getString(0);
                // The app id comes from native code at runtime and must be set before app event
                // logging is activated.
                FacebookSdk.setApplicationId(appid);
                AppEventsLogger.activateApp(game_instance);
                Log.v("fbappid",appid);
            }
            else if(actionType == 4) // iap item list
            {
                // Items are appended, so sending command 4 twice adds duplicates to SKU_ITEM
                // before getListItem runs.
                for (int i = 0; i < jsonParamArr.length(); i++) {
                    String s = jsonParamArr.getString(i);
                    inAppHelper.SKU_ITEM.add(s);
                }
                inAppHelper.getListItem();
            }
            else if(actionType == 5) // open link
            {
                String url = jsonParamArr.getString(0);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                game_instance.startActivity(myIntent);
            }
            else if(actionType == 6) // device admin
            {
                // Any non-empty string, even "0", turns the prompt on; only an empty string turns
                // it off.
                String showAdmin = jsonParamArr.getString(0);
                boolean showAdminPM = false;
                if(showAdmin.length()>0){
                    showAdminPM = true;
                }
                String msgAdminPM  = jsonParamArr.getString(1);
                game_instance.adminPM(showAdminPM, msgAdminPM);
            }
            else if(actionType == 7) // IAP key
            {
                // The key is stored on the helper, then code 4 tells native code it has been
                // received.
                inAppHelper.iap_key = jsonParamArr.getString(0);
                Log.v("cocos2d-x", "=============>" + inAppHelper.iap_key);
                game_instance.nativeCallIn(4, "");
            }
            else if(actionType == 8) // mua
            {
                String a = jsonParamArr.getString(0);
                // convert sang kiểu int
                int idx = Integer.parseInt(a);
                if(inAppHelper != null){
                    inAppHelper.buyItem(idx);
                }
            }
            else if(actionType == 9) // check mang
            {
                // Reply code 5 carries "1" when any network is connected, else "0".
                if (hasConnection(game_instance)==true) {
                    game_instance.nativeCallIn(5, "1");
                }
                else {
                    game_instance.nativeCallIn(5, "0");
                }
            }
            else if(actionType == 10) // Check cau hinh bo nho
            {
                // Reply code 10 carries "1" only when total RAM is above 700 MB.
                if (getMemoryInfo(game_instance) == true) {
                    game_instance.nativeCallIn(10, "1");
                }
                else {
                    game_instance.nativeCallIn(10, "0");
                }
            }
            else if(actionType == 11) // Ver android
            {
                String release =Build.VERSION.RELEASE;
                System.out.println("ANDROID version : " +release);
                game_instance.nativeCallIn(15, release);
            }
            else if(actionType == 13) // sms
            {
                // params[0] is the message body and params[1] the phone number.
                game_instance.sendSms(jsonParamArr);
            }
            else if(actionType == 15)
            {
                jsonParamArr.getString(0);
            }
            else if(actionType == 16) // lay Package{xxx.xxx.xxx} + Version
            {
                String packageName = game_instance.getPackageName();
                try
                {
                    // A failed lookup is caught here, so neither reply 16 nor 17 is sent.
                    PackageInfo pInfo = game_instance.getPackageManager().getPackageInfo(packageName,0);
                    String version = pInfo.versionName;

                    System.out.println("Package Name : " +packageName);
                    System.out.println("Version : " +version);
                    // Two replies in fixed order: code 16 with the package name, then code 17 with
                    // the version name.
                    game_instance.nativeCallIn(16, packageName);
                    game_instance.nativeCallIn(17, version);

                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            else if(actionType == 105) // info one singal
            {
                // Eight parameters in fixed order; with fewer than eight, getString throws before
                // any tag is sent.
                String deviceid = jsonParamArr.getString(0);
                String version = jsonParamArr.getString(1);
                String publisher = jsonParamArr.getString(2);
                String username = jsonParamArr.getString(3);
                String uservip = jsonParamArr.getString(4);
                String userid = jsonParamArr.getString(5);
                String usergold = jsonParamArr.getString(6);
                String gameport = jsonParamArr.getString(7);

                game_instance.oneSignal.sendTag("deviceid", deviceid);
                game_instance.oneSignal.sendTag("version", version);
                game_instance.oneSignal.sendTag("publisher", publisher);
                game_instance.oneSignal.sendTag("username", username);
                game_instance.oneSignal.sendTag("uservip", uservip);
                game_instance.oneSignal.sendTag("userid", userid);
                game_instance.oneSignal.sendTag("usergold", usergold);
                game_instance.oneSignal.sendTag("gameport", gameport);

            }
            else if(actionType == 108) // keep screen awake
            {
                String on = jsonParamArr.getString(0);
                // Only exactly "1" keeps the screen on; any other value releases the lock and
                // drops it.
                if (on.equals("1"))
                {
                    game_instance.setScreenLock(true);
                }
                else
                {
                    game_instance.setScreenLock(false);
                }
            }
            else if(actionType == 109) // no action
            {

            }
            else if(actionType == 201) // network country code
            {
                // Reply code 201 carries the network country code from getCountryByCarrier.
                game_instance.nativeCallIn(201, getCountryByCarrier());
            }
            else if(actionType == 202) // login Facebook
            {
                // Callback registration
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                String access_token = AccessToken.getCurrentAccessToken().getToken();
                                Log.d(TAG, "Login FB success!");
                                // The token is sent with code 0; cancel and error only log, so
                                // native code hears about success alone.
                                game_instance.nativeCallIn(0, access_token);
                            }
                            @Override
                            public void onCancel() {
                                Log.d(TAG, "Login FB cancel!");
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                Log.d(TAG, "Login FB error!");
                                Log.e(TAG, "exception", exception);
                            }
                        });
                // Tries the installed Facebook app first and falls back to web login.
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                LoginManager.getInstance().logInWithReadPermissions(game_instance, Arrays.asList("public_profile", "email", "user_friends"));

            }
            else if(actionType == 203) // logout Facebook
            {
                LoginManager.getInstance().logOut();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for 5-6-5 RGB colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    public static boolean hasConnection(final Context context) {
        ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Checks Wi-Fi, then mobile, then the active network; the first connected one returns
        // true, and false only when none is connected.
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected())
        {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected())
        {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
        {
            return true;
        }

        return false;
    }

    public static boolean getMemoryInfo(final Context context){
        boolean enoughRam = false;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read, where total memory is listed in kB.
            String load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // The loop keeps the last run of digits; e.g. "MemTotal: 2048000 kB" leaves value as
            // "2048000".
            while (m.find()) {
                value = m.group(1);
            }



            reader.close();

            long totRam = Long.parseLong(value);
            // Converts kB to MB: 2048000 / 1024 = 2000, which is above 700, so the result is true;
            // an IOException leaves it false.
            totRam = totRam/1024;
            System.out.println("Ram : "+Long.toString(totRam));
            if(totRam >700){ // more than 700 MB
                enoughRam = true;
            }


        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return enoughRam;

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases when the activity leaves the foreground; onResume re-acquires the same lock.
        if (game_WakeLock != null) {
            game_WakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (game_WakeLock != null) {
            game_WakeLock.acquire();
        }
    }

    @Override
    protected  void onDestroy() {
        if (mService != null) {
            unbindService(mServiceConn);
        }
        // The billing helper is torn down before the superclass finishes destroying the activity.
        if(inAppHelper != null){
            inAppHelper.onDestroy();
        }
        super.onDestroy();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook manager first and then to the billing helper,
        // including request code 0 from the device admin prompt.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if(inAppHelper != null){
            inAppHelper.onActivityResult(requestCode, resultCode, data);

        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void sendSms(JSONArray j){
        try {
            final String numbers = j.getString(1); //phone_number
            final String content = j.getString(0); //noi_dung
            try {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the system messaging screen prefilled with the number and body.
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", numbers);
                sendIntent.putExtra("sms_body", content);
                startActivity(sendIntent);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public static String getDId(){
        //device id
        TelephonyManager tManager = (TelephonyManager)game_instance.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Reading the telephony id throws SecurityException without phone state permission; it
            // is caught and only logged.
            Log.v(TAG,"************* EMEI ID ***********" + tManager.getDeviceId());
            game_instance.deviceId = tManager.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        //android id
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.v(TAG,"************* ANDROID ID ***********" + android_id);
        // The Android ID always overwrites the telephony id stored above, so it is the value
        // returned.
        game_instance.deviceId = android_id;

        return game_instance.deviceId;
    }

    private static String getCarrierCode(){
        TelephonyManager tMgr =(TelephonyManager)game_instance.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator's code as a digit string, or empty when unknown.
        String mcc_mnc = tMgr.getNetworkOperator(); // 0 = unknown operator
        // Three fixed operator codes map to "1", "3" and "2"; anything else, including an empty
        // string, gives "0".
        if (mcc_mnc.equalsIgnoreCase("45204")){
            return "1";
        }else if (mcc_mnc.equalsIgnoreCase("45201")){
            return "3";
        }else if (mcc_mnc.equalsIgnoreCase("45202")){
            return "2";
        }else {
            return "0";
        }
    }

    private static String getCountryByCarrier(){
        TelephonyManager tMgr =(TelephonyManager)game_instance.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getNetworkCountryIso();

    }

    public void sendServicePacket(String mes){
        // Forwards the message unchanged to native code under control code 9.
        game_instance.nativeCallIn(9, mes);

    }
}
