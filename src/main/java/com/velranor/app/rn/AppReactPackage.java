/*
 * Lists the native modules React Native exposes to this app's JavaScript and exports no custom
 * views.
 */
package com.velranor.app.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's ReactPackage: React Native takes the "AndroidModule" and "BaiduMTJ" modules from it.
 */
public class AppReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances bound to the given context. ModulesTest asserts
        // this order: AndroidModule first, then BaiduMTJ.
        return Arrays.<NativeModule>asList(new AndroidModule(reactContext), new BaiduMTJModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
