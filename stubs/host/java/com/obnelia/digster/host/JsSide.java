// Stand-in for the app's JavaScript side: starts MainApplication and MainActivity under Robolectric,
// calls the native modules through React Native's own module and method wrappers, and prints (and
// keeps) every event, promise result and JS call that JavaScript would receive.
package com.obnelia.digster.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSInstance;
import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.obnelia.digster.MainActivity;
import com.rennonor.modules.PlayerModule;
import com.selrarel.android.sdk.core.AESCrypter;
import com.selrarel.android.sdk.core.SWChromecastManager;
import com.selrarel.android.sdk.core.SWImageCache;
import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.modules.DownloadModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class JsSide {

    /** One event that JavaScript received through RCTDeviceEventEmitter. */
    public static class Event {
        public final String name;
        public final Object body;

        Event(String name, Object body) {
            this.name = name;
            this.body = body;
        }
    }

    /** A call from JavaScript; for a promise method, its outcome once settled. */
    public static class Call {
        final String name;
        public volatile boolean settled;
        public volatile boolean rejected;
        public volatile Object value;

        Call(String name) {
            this.name = name;
        }
    }

    private static final AtomicInteger nextCallbackId = new AtomicInteger();
    /**
     * Static, so it is shared by every JsSide; start() clears it, but nextCallbackId keeps
     * counting across starts.
     */
    private static final Map<Integer, Call> pendingCallbacks = new HashMap<>();
    public static final List<Event> events = new ArrayList<>();

    private ActivityController<MainActivity> controller;
    private ReactNativeHost host;
    private final Map<String, JavaModuleWrapper> modules = new HashMap<>();

    /**
     * No JavaScript runs. An emit through RCTDeviceEventEmitter is kept as an Event, and any other
     * module call, which React Native would run in JS, is only printed.
     */
    static synchronized void jsFunctionCalled(String module, String method, List<Object> args) {
        if ("RCTDeviceEventEmitter".equals(module) && "emit".equals(method)) {
            Object body = args.size() > 1 ? args.get(1) : null;
            events.add(new Event((String) args.get(0), body));
            System.out.println("event " + args.get(0) + " " + JSONObject.wrap(body));
        } else {
            System.out.println("js " + module + "." + method + " " + JSONObject.wrap(args));
        }
    }

    static synchronized void callbackInvoked(int callbackId, List<Object> args) {
        Call call = pendingCallbacks.remove(callbackId);
        pendingCallbacks.remove(callbackId ^ 1);
        if (call == null) {
            return;
        }
        call.rejected = (callbackId & 1) == 1;
        call.value = args.isEmpty() ? null : args.get(0);
        // React Native adds a native stack trace to a rejection's map; it is removed here, so kept
        // and printed values hold only what the module itself passed.
        if (call.value instanceof Map) {
            ((Map<?, ?>) call.value).remove("nativeStackAndroid");
        }
        call.settled = true;
        System.out.println((call.rejected ? "reject " : "resolve ") + call.name + " " + JSONObject.wrap(call.value));
    }

    /** Drops what the app keeps in static fields, as a new process of the app starts without it. */
    static void newProcess() {
        SWRequestFactory.setSdkInitialized(false);
        SWSdk.setLoginAwaitingState(false, null);
        ReflectionHelpers.setStaticField(SWOfflineManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(SWOfflineManager.class, "CURRENT_CONNECTION", 2);
        SWOfflineManager.mOfflineCoversList = null;
        ReflectionHelpers.setStaticField(AESCrypter.class, "_instance", null);
        ReflectionHelpers.setStaticField(SWImageCache.class, "_instance", null);
        ReflectionHelpers.setStaticField(SWImageCache.class, "imgLoader", null);
        SWPlayer player = ReflectionHelpers.getStaticField(SWPlayer.class, "_instance");
        if (player != null) {
            // the cast manager outlives the player: it must not call the old one
            player.resetPlayer();
            SWChromecastManager.getDefault().unregisterCallback(player);
            Class<?> playerEvent = ReflectionHelpers.loadClass(JsSide.class.getClassLoader(), SWChromecastManager.class.getName() + "$SWChromecastPlayerEvent");
            ReflectionHelpers.callInstanceMethod(SWChromecastManager.getDefault(), "unregisterChromecastPlayerCallback", ClassParameter.from(playerEvent, player));
        }
        ReflectionHelpers.setStaticField(SWPlayer.class, "_instance", null);
        DownloadModule.Companion.setDownloadEvent(null);
        PlayerModule.Companion.setPlayerEvent(null);
    }

    /** Starts the app as Android starts a new process of it, and waits until React Native has built its context. */
    public static JsSide start() {
        newProcess();
        synchronized (JsSide.class) {
            events.clear();
            pendingCallbacks.clear();
        }
        JsSide js = new JsSide();
        MediaDevice.install();
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The same ANDROID_ID is written on every start, so anything the app derives from it
        // repeats from run to run, unlike on separate real devices.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7b21d4e8");
        // the device's data partition: 4 GB, 2 GB of them free (blocks of 4 kB)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        js.controller = Robolectric.buildActivity(MainActivity.class).setup();
        js.host = ((ReactApplication) app).getReactNativeHost();
        js.await(() -> js.host.getReactInstanceManager().getCurrentReactContext() != null, 30000);
        js.findModules();
        return js;
    }

    /** Reloads JavaScript, as the developer menu does: React Native builds a new context with new module instances. */
    public void reload() {
        ReactContext old = context();
        host.getReactInstanceManager().recreateReactContextInBackground();
        await(() -> context() != null && context() != old, 30000);
        findModules();
    }

    private void findModules() {
        CatalystInstance catalyst = context().getCatalystInstance();
        Object registry = ReflectionHelpers.getField(catalyst, "mNativeModuleRegistry");
        Collection<JavaModuleWrapper> wrappers = ReflectionHelpers.callInstanceMethod(registry, "getJavaModules",
                ClassParameter.from(JSInstance.class, catalyst));
        modules.clear();
        for (JavaModuleWrapper wrapper : wrappers) {
            modules.put(wrapper.getName(), wrapper);
        }
    }

    public ReactContext context() {
        return host.getReactInstanceManager().getCurrentReactContext();
    }

    public Activity activity() {
        return controller.get();
    }

    /** The names under which the native modules are registered for JavaScript. */
    public Collection<String> moduleNames() {
        return modules.keySet();
    }

    /** The module's constants, as JavaScript reads them when it loads the module. */
    public Map<String, Object> constants(String module) {
        return ((ReadableNativeMap) modules.get(module).getConstants()).toHashMap();
    }

    /** Calls `Module.method` with JSON arguments and, for a promise method, waits until it settles. */
    public Call call(String module, String method, Object... jsonArgs) {
        Call call = send(module, method, jsonArgs);
        await(() -> call.settled, 10000);
        return call;
    }

    /** Calls `Module.method` like call(), but returns at once: the call is settled later. */
    public Call send(String module, String method, Object... jsonArgs) {
        JavaModuleWrapper wrapper = modules.get(module);
        if (wrapper == null) {
            throw new IllegalArgumentException("No native module " + module);
        }
        List<JavaModuleWrapper.MethodDescriptor> methods = wrapper.getMethodDescriptors();
        int index = 0;
        while (index < methods.size() && !method.equals(ReflectionHelpers.getField(methods.get(index), "name"))) {
            index++;
        }
        if (index == methods.size()) {
            throw new IllegalArgumentException("No method " + module + "." + method);
        }
        WritableNativeArray args = new WritableNativeArray();
        for (Object arg : jsonArgs) {
            push(args, arg);
        }
        Call call = new Call(module + "." + method);
        boolean promise = "promise".equals(ReflectionHelpers.getField(methods.get(index), "type"));
        if (promise) {
            int id = nextCallbackId.getAndAdd(2);
            synchronized (JsSide.class) {
                pendingCallbacks.put(id, call);
                pendingCallbacks.put(id + 1, call);
            }
            args.pushInt(id);
            args.pushInt(id + 1);
        }
        final int methodId = index;
        context().runOnNativeModulesQueueThread(() -> {
            try {
                wrapper.invoke(methodId, args);
            } catch (RuntimeException e) {
                System.out.println("crash " + call.name + " " + e.getCause());
                call.settled = true;
            }
            // A method without a promise counts as settled as soon as it returns on the native
            // modules thread, whereas real JavaScript never waits for it.
            if (!promise) {
                call.settled = true;
            }
        });
        return call;
    }

    /** Runs one line of the start command's input. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+");
        if (words[0].equals("wait")) {
            waitMs(Long.parseLong(words[1]));
        } else if (words[0].equals("key")) {
            key(words[1], Integer.parseInt(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0);
        } else {
            int dot = words[0].indexOf('.');
            JSONTokener tokener = new JSONTokener(line.substring(words[0].length()));
            List<Object> args = new ArrayList<>();
            while (tokener.nextClean() != 0) {
                tokener.back();
                args.add(tokener.nextValue());
            }
            call(words[0].substring(0, dot), words[0].substring(dot + 1), args.toArray());
        }
    }

    /** Dispatches a key event to MainActivity: action DOWN, UP or MULTIPLE. */
    public void key(String action, int keyCode, int repeat) {
        long now = SystemClock.uptimeMillis();
        int type = action.equals("DOWN") ? KeyEvent.ACTION_DOWN : action.equals("UP") ? KeyEvent.ACTION_UP : KeyEvent.ACTION_MULTIPLE;
        // The key event goes straight to the activity, with its down time and event time both set
        // to now, instead of arriving through the window's input pipeline.
        controller.get().dispatchKeyEvent(new KeyEvent(now, now, type, keyCode, repeat));
        waitMs(50);
    }

    /** Keeps the app's loopers running for the given time. */
    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Runs the main looper until the condition holds or the timeout passes. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each pass advances the main looper's clock by 10 ms but sleeps only 5 ms of real
            // time. App time can therefore run up to about twice as fast as wall time: a wait of
            // 1000 may move SystemClock on by nearly 2000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Closes the activity and tears React Native down. */
    public void stop() {
        controller.pause().stop().destroy();
        host.clear();
    }

    /** Converts a parsed JSON value to what React Native's bridge hands to native code. */
    private static Object toNative(Object value) {
        if (value instanceof JSONObject) {
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = toNative(((JSONObject) value).opt(key));
                if (item == null) {
                    map.putNull(key);
                } else if (item instanceof Boolean) {
                    map.putBoolean(key, (Boolean) item);
                } else if (item instanceof Double) {
                    map.putDouble(key, (Double) item);
                } else if (item instanceof String) {
                    map.putString(key, (String) item);
                } else if (item instanceof WritableNativeMap) {
                    map.putMap(key, (WritableNativeMap) item);
                } else {
                    map.putArray(key, (WritableNativeArray) item);
                }
            }
            return map;
        } else if (value instanceof JSONArray) {
            WritableNativeArray array = new WritableNativeArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                push(array, ((JSONArray) value).opt(i));
            }
            return array;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static void push(WritableNativeArray array, Object value) {
        Object item = toNative(value);
        if (item == null) {
            array.pushNull();
        } else if (item instanceof Boolean) {
            array.pushBoolean((Boolean) item);
        } else if (item instanceof Double) {
            array.pushDouble((Double) item);
        } else if (item instanceof String) {
            array.pushString((String) item);
        } else if (item instanceof WritableNativeMap) {
            array.pushMap((WritableNativeMap) item);
        } else {
            array.pushArray((WritableNativeArray) item);
        }
    }
}
