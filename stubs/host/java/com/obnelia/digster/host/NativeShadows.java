// Stand-in for React Native's native (JNI) side, which can't load on the JVM: Robolectric shadows
// for SoLoader, the native map/array family (backed by Java collections), Yoga's allocations and
// the bridge's calls into JavaScript, which go to JsSide; React Native's HTTP client is built as on a
// device without Conscrypt.
package com.obnelia.digster.host;

import android.content.Context;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.facebook.soloader.SoLoader;
import com.facebook.yoga.YogaConfig;
import com.facebook.yoga.YogaNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class NativeShadows {

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        return value instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
    }

    @Implements(value = SoLoader.class, isInAndroidSdk = false)
    public static class SoLoaderShadow {
        @Implementation
        protected static void init(Context context, int flags) {
        }

        @Implementation
        protected static void init(Context context, boolean nativeExopackage) {
        }

        @Implementation
        protected static boolean loadLibrary(String name) {
            return true;
        }
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ReadableMapShadow {
        final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        protected String[] importKeys() {
            return values.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return values.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            return values.values().stream().map(NativeShadows::typeOf).toArray();
        }
    }

    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class WritableMapShadow extends ReadableMapShadow {
        @RealObject
        WritableNativeMap real;

        @Implementation
        protected static HybridData initHybrid() {
            return new HybridData();
        }

        private void put(String key, Object value) {
            values.put(key, value);
            for (String field : new String[] {"mKeys", "mLocalMap", "mLocalTypeMap"}) {
                ReflectionHelpers.setField(ReadableNativeMap.class, real, field, null);
            }
        }

        @Implementation
        public void putBoolean(String key, boolean value) {
            put(key, value);
        }

        @Implementation
        public void putDouble(String key, double value) {
            put(key, value);
        }

        @Implementation
        public void putInt(String key, int value) {
            put(key, (double) value);
        }

        @Implementation
        public void putString(String key, String value) {
            put(key, value);
        }

        @Implementation
        public void putNull(String key) {
            put(key, null);
        }

        @Implementation
        protected void putNativeMap(String key, WritableNativeMap value) {
            put(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, WritableNativeArray value) {
            put(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            ReadableMapShadow other = Shadow.extract(source);
            other.values.forEach(this::put);
        }
    }

    @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
    public static class ReadableArrayShadow {
        final List<Object> values = new ArrayList<>();

        @Implementation
        protected Object[] importArray() {
            return values.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            return values.stream().map(NativeShadows::typeOf).toArray();
        }
    }

    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class WritableArrayShadow extends ReadableArrayShadow {
        @RealObject
        WritableNativeArray real;

        @Implementation
        protected static HybridData initHybrid() {
            return new HybridData();
        }

        private void push(Object value) {
            values.add(value);
            ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalArray", null);
            ReflectionHelpers.setField(ReadableNativeArray.class, real, "mLocalTypeArray", null);
        }

        @Implementation
        public void pushNull() {
            push(null);
        }

        @Implementation
        public void pushBoolean(boolean value) {
            push(value);
        }

        @Implementation
        public void pushDouble(double value) {
            push(value);
        }

        @Implementation
        public void pushInt(int value) {
            push((double) value);
        }

        @Implementation
        public void pushString(String value) {
            push(value);
        }

        @Implementation
        protected void pushNativeArray(WritableNativeArray array) {
            push(array);
        }

        @Implementation
        protected void pushNativeMap(WritableNativeMap map) {
            push(map);
        }
    }

    @Implements(value = YogaNode.class, isInAndroidSdk = false)
    public static class YogaNodeShadow {
        @Implementation
        protected long jni_YGNodeNew() {
            return 1;
        }

        @Implementation
        protected long jni_YGNodeNewWithConfig(long config) {
            return 1;
        }
    }

    @Implements(value = YogaConfig.class, isInAndroidSdk = false)
    public static class YogaConfigShadow {
        @Implementation
        protected long jni_YGConfigNew() {
            return 1;
        }
    }

    /** The JavaScript side of the bridge: what it would receive goes to JsSide. */
    @Implements(value = CatalystInstanceImpl.class, isInAndroidSdk = false)
    public static class CatalystShadow {
        @Implementation
        protected static HybridData initHybrid() {
            return new HybridData();
        }

        @Implementation
        protected void jniCallJSFunction(String module, String method, NativeArray arguments) {
            JsSide.jsFunctionCalled(module, method, ((ReadableNativeArray) arguments).toArrayList());
        }

        @Implementation
        protected void jniCallJSCallback(int callbackId, NativeArray arguments) {
            JsSide.callbackInvoked(callbackId, ((ReadableNativeArray) arguments).toArrayList());
        }
    }

    /**
     * React Native makes Conscrypt the first security provider when it finds its classes, which the app does not
     * ship (here they come with Robolectric); the JDK's TLS, used with the web-service stand-in, fails under it.
     */
    @Implements(value = OkHttpClientProvider.class, isInAndroidSdk = false)
    public static class OkHttpClientProviderShadow {
        @Implementation
        protected static OkHttpClient.Builder createClientBuilder() {
            return OkHttpClientProvider.enableTls12OnPreLollipop(new OkHttpClient.Builder().connectTimeout(0, TimeUnit.MILLISECONDS)
                    .readTimeout(0, TimeUnit.MILLISECONDS).writeTimeout(0, TimeUnit.MILLISECONDS).cookieJar(new ReactCookieJarContainer()));
        }
    }
}
