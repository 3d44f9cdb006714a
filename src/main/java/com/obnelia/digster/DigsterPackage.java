/*
 * Hands React Native the app's own native modules, each built with the same React application
 * context, and no view managers. MainApplication lists this package after the core and key-event
 * packages, which makes these modules callable from JavaScript.
 */
package com.obnelia.digster;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.rennonor.modules.DeviceInfoModule;
import com.rennonor.modules.PlayerModule;
import com.rennonor.modules.ToastModule;
import com.selrarel.android.sdk.modules.DownloadModule;
import com.selrarel.android.sdk.modules.EncrytionModule;
import com.selrarel.android.sdk.modules.OfflineModule;
import com.selrarel.android.sdk.modules.SDKModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Registers the app's own native modules with React Native. */
public class DigsterPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list. Adding or dropping a module here changes what
        // JavaScript can call, and the module-name check in AppStartTest expects all seven.
        return Arrays.<NativeModule>asList(
                new DeviceInfoModule(reactContext),
                new PlayerModule(reactContext),
                new ToastModule(reactContext),
                new SDKModule(reactContext),
                new DownloadModule(reactContext),
                new OfflineModule(reactContext),
                new EncrytionModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no native UI components, so JavaScript uses only its modules.
        return Collections.emptyList();
    }
}
