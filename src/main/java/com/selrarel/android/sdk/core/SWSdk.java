/*
 * Holds the SDK's shared state: a lazily created singleton with the app context and device id, a
 * static Volley request queue, and a list of token-event listeners kept as weak references.
 * initSdk runs a one-time setup only while SWRequestFactory reports the SDK as not initialized.
 * That setup covers the base URL, language, territory, project, the config file and the offline
 * manager, and it runs any awaiting login callback. On each call that passes the argument check,
 * initSdk then builds the request queue on a new thread and posts success back to the calling
 * thread. Listeners are purged of collected references before each registration and each dispatch.
 */
package com.selrarel.android.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.interfaces.SWSdkEvent;
import com.selrarel.android.sdk.interfaces.SWTokenEvent;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;
import com.selrarel.android.sdk.tools.notification.NotificationBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the SDK initialization and information
 */
public class SWSdk {
    /**
     * Gates SWLog output both here and in SWStorage, which reads SWSdk.DEBUG directly.
     */
    public static boolean DEBUG = true;
    private static SWSdk _instance;
    /**
     * Static, so it outlives reInitInstance; it is cleared after one success or error report so
     * each listener hears at most once.
     */
    private static SWSdkEvent mInitSdkListener;
    private static RequestQueue mRequestQueue;
    /**
     * Weak references keep registration from holding listeners alive; copy-on-write lets
     * fireTokenEvent iterate a snapshot while other threads register or unregister.
     */
    private List<WeakReference<SWTokenEvent>> mRefreshTokenEventCallbacks = new CopyOnWriteArrayList<>();
    private Context mContext;
    private String mDeviceId;
    private Handler mHandler;
    private final String SDK_VERSION = "1.0";
    private final String SDK_NAME = "SELRAREL_SDK";

    /**
     * Ignores null, purges collected entries, then compares by identity, so registering the same
     * object twice stores it once.
     */
    public synchronized void registerTokenEvent(SWTokenEvent tokenEvent){
        if(tokenEvent != null){
            cleanTokenEvent();
            for(WeakReference<SWTokenEvent> r : mRefreshTokenEventCallbacks){
                if(r.get() == tokenEvent){
                    return;
                }
            }
            mRefreshTokenEventCallbacks.add(new WeakReference<SWTokenEvent>(tokenEvent));
        }
    }

    /**
     * Collects every reference pointing to this exact object, by identity, and removes them in a
     * single removeAll.
     */
    public synchronized void unregisterTokenEvent(SWTokenEvent tokenEvent){
        if(tokenEvent == null){
            return;
        }
        try {
            List<WeakReference> deadRefs = new CopyOnWriteArrayList<>();
            for (WeakReference<SWTokenEvent> r : mRefreshTokenEventCallbacks) {
                if (r.get() == tokenEvent) {
                    deadRefs.add(r);
                }
            }
            mRefreshTokenEventCallbacks.removeAll(deadRefs);
        }catch(Exception e){
            if (DEBUG) {
                SWLog.e("Catch error in unregisterTokenEvent: " + e.toString());
            }
        }
    }

    /**
     * Drops null entries and references whose listener was garbage-collected, so the list does not
     * grow with dead entries.
     */
    private synchronized void cleanTokenEvent(){
        try {
            List<WeakReference> deadRefs = new CopyOnWriteArrayList<>();
            for (WeakReference<SWTokenEvent> r : mRefreshTokenEventCallbacks) {
                if (r == null || r.get() == null) {
                    deadRefs.add(r);
                }
            }
            mRefreshTokenEventCallbacks.removeAll(deadRefs);
        }catch(Exception e){
            if (DEBUG) {
                SWLog.e("Catch error in unregisterTokenEvent: " + e.toString());
            }
        };
    }

    /**
     * Dispatches to each live listener; for a refresh, the current user is read from
     * SWOfflineManager at dispatch time, once per listener.
     */
    protected void fireTokenEvent(TOKEN_EVENT_TYPE type){
        cleanTokenEvent();
        // With no listeners left after cleaning, returns before touching the offline manager.
        if(mRefreshTokenEventCallbacks == null || mRefreshTokenEventCallbacks.size() == 0){
            return;
        }
        for(WeakReference<SWTokenEvent> r : mRefreshTokenEventCallbacks){
            if(r.get() != null){;
                switch (type){
                    case TOKEN_HAS_BEEN_REFRESHED:
                        r.get().tokenHasBeenRefreshed(SWOfflineManager.getDefault().getCurrentUser());
                        break;
                    case NEW_LOGIN_REQUIRED:
                        r.get().newLoginRequired();
                        break;
                    case SUBSCRIPTION_EXPIRED:
                        r.get().subscriptionExpired();
                        break;
                    default:
                        break;
                }
            }else{
                // A reference can still be cleared after cleanTokenEvent ran; such entries are
                // only logged here.
                if(DEBUG){
                    SWLog.w("The reference for listener user is null");
                }
            }
        }
    }

    protected enum TOKEN_EVENT_TYPE{
        NEW_LOGIN_REQUIRED,
        TOKEN_HAS_BEEN_REFRESHED,
        SUBSCRIPTION_EXPIRED
    }

    /**
     * Singleton of SWSdk
     *
     * @return The Singleton of SW sdk
     */
    public static SWSdk getDefault() {
        // Creates the instance on first call; later calls return the same object until
        // reInitInstance sets it back to null.
        if (_instance == null) {
            _instance = new SWSdk();
        }
        return _instance;
    }

    /*
     * Destroy the instance, the next call to getDefault() creates a new one
     */
    public void reInitInstance() {
        // Only the static instance and this object's context are cleared. The static listener,
        // request queue and SWRequestFactory's initialized flag remain, so a new instance's
        // initSdk skips the one-time setup while that flag stays true.
        _instance = null;
        mContext = null;
    }

    public void setContext(Context context){
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Null until the one-time setup in initSdk has run on this instance.
     */
    String getDeviceId(){
        return mDeviceId;
    }

    /**
     * Null until the background thread started by initSdk has created the queue.
     */
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    private static void setRequestQueue(RequestQueue mRequestQueue) {
        SWSdk.mRequestQueue = mRequestQueue;
    }

    /**
     * Set the language use in each request
     *
     * @param language Language you want to apply to your request
     */
    public void setLanguage(String language) {
        SWRequestFactory.setLanguage(language);
    }

    /**
     * Method to give a base url for initialisation of the SDK
     * @param url base url of your server
     */
    public void initSdk(Context context, String url, SWSdkEvent listener){
        // Delegates with null language, territory and project id.
        initSdk(context, url, null, null, null, listener);
    }

    /**
     * Method to give a base url for initialisation of the SDK
     * @param url base url of your server
     */
    public void initSdk(Context context, String url, String language, String territory, Long projectId, SWSdkEvent listener) {

        mInitSdkListener = listener;
        Log.d("Tobias", "SWRequestFactory.getSdkInitialized() = " + SWRequestFactory.getSdkInitialized());

        // Init De l'application context
        if(context != null){
            // A null context keeps any previously set context, but the one-time setup below still
            // rejects it.
            setContext(context);
        }

        // Everything up to the handler assignment runs once per initialized flag; later calls go
        // straight to building the request queue.
        if (!SWRequestFactory.getSdkInitialized()) {
            Log.d("Tobias", "SWRequestFactory.getSdkInitialized() i'm in");
            // Basic test
            if (context == null || SWUtils.isStringEmpty(url)) {
                // Without a listener, bad arguments throw; with one, the error is reported, the
                // listener cleared, and no queue thread is started.
                if (mInitSdkListener == null) {
                    throw new IllegalArgumentException("At least one parameter is null or empty");
                } else {
                    mInitSdkListener.error(new SWError(SWError.Errors.MISSING_ARGUMENTS_CODE));
                    mInitSdkListener = null;
                    return;
                }

            }
            Log.d("Tobias", "Before mDeviceId");
            // Reads the context through _instance rather than this, so the call must be made on
            // the singleton returned by getDefault.
            mDeviceId = Settings.Secure.getString(_instance.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("Tobias", "After mDeviceId = " + mDeviceId);

            SWConfigManager.getInstance().readConfigFile(context);

            // Normalizes the base URL so request paths can be appended, e.g. "base" becomes
            // "base/".
            if (!url.endsWith("/")) {
                url += "/";
            }

            SWRequestFactory.setWsBaseURL(url);
            SWRequestFactory.setLanguage(language);
            SWRequestFactory.setTerritory(territory);
            SWRequestFactory.setProjectId(projectId);

            SWOfflineManager.getDefault().init(context);

            // Set before the awaiting login callback runs, so that callback sees the SDK as
            // initialized.
            SWRequestFactory.setSdkInitialized(true);

            if (isLoginAwaiting == true) {
                loginAwaitingCallBack.onCallBack();
            }
            // Stored on the singleton and bound to the main looper, independent of the calling
            // thread.
            _instance.mHandler = new Handler(Looper.getMainLooper());

        }

        // A plain Handler binds to the calling thread's Looper, so initSdk must run on a thread
        // that has one, such as the main thread; otherwise the constructor throws.
        final Handler h = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The queue is created off the calling thread; success is posted only after it
                // exists.
                setRequestQueue(Volley.newRequestQueue(SWSdk.this.mContext));
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mInitSdkListener != null) {
                            mInitSdkListener.success();
                            mInitSdkListener = null;
                        }
                    }
                });
                // Runs after success is posted, so the listener can be told of success before the
                // image cache is ready.
                SWImageCache.getDefault().initRomCache(SWSdk.this.mContext);
            }
        }).start();
    }

    /**
     * Allow to set a project
     *
     * @param territory   Territory that wan't to use in this new project
     * @param projectId   Project Id for the new project to target
     */
    public void changeProject(String territory, Long projectId) {
        // Changes only territory and project id; base URL and language stay as set.
        SWRequestFactory.setTerritory(territory);
        SWRequestFactory.setProjectId(projectId);
    }

    /**
     * Allow to Set a Activity for call back
     *
     */
    public void setNotificationPlayerActivity(Activity mCurrentActivity) {
        NotificationBuilder.mCurrentActivity = mCurrentActivity;
        // Setting a notification activity marks the player as not used from React.
        SWPlayer.getDefault().setIsPlayerUsedInReact(false);
    }

    public static JSONObject getDeviceInfo() {
        JSONObject json = new JSONObject();
        // Depends on getDefault having been called and a context set; with either missing, this
        // line throws NullPointerException.
        String UDID = Settings.Secure.getString(_instance.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Device name is brand, model, manufacturer and OS release, joined by single spaces.
        StringBuffer RequestDeviceName = new StringBuffer();
        RequestDeviceName.append(android.os.Build.BRAND);
        RequestDeviceName.append(" ");
        RequestDeviceName.append(android.os.Build.MODEL);
        RequestDeviceName.append(" ");
        RequestDeviceName.append(android.os.Build.MANUFACTURER);
        RequestDeviceName.append(" ");
        RequestDeviceName.append(android.os.Build.VERSION.RELEASE);
        try {
            json.put("device_id", UDID);
            json.put("device_name", RequestDeviceName.toString());
        } catch (JSONException e) {
            // On a JSONException the object is returned without the remaining keys.
            e.printStackTrace();
        }

        return json;

    }

    /**
     * Same output as the overload above, but uses the caller's context, so it works before
     * initSdk.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        String UDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuffer RequestDeviceName = new StringBuffer();
        RequestDeviceName.append(android.os.Build.BRAND);
        RequestDeviceName.append(" ");
        RequestDeviceName.append(android.os.Build.MODEL);
        RequestDeviceName.append(" ");
        RequestDeviceName.append(android.os.Build.MANUFACTURER);
        RequestDeviceName.append(" ");
        RequestDeviceName.append(android.os.Build.VERSION.RELEASE);
        try {
            json.put("device_id", UDID);
            json.put("device_name", RequestDeviceName.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    // Callback run once the SDK is initialized while a login is awaiting
    private static boolean isLoginAwaiting;
    /**
     * Run by initSdk's one-time setup when isLoginAwaiting is true at that moment.
     */
    private static CallBack loginAwaitingCallBack;

    /**
     * Stores the flag as given and wraps the callback; a null callBack is accepted here but throws
     * NullPointerException when initSdk invokes the wrapper.
     */
    public static void setLoginAwaitingState(boolean state, CallBack callBack) {
        Log.d("isLoginAwaiting", "true");
        isLoginAwaiting = state;
        loginAwaitingCallBack = new CallBack() {
            @Override
            public void onCallBack() {
                callBack.onCallBack();
            }
        };
    }

    public interface CallBack {
        void onCallBack();
    }
}
