/*
 * Forwards analytics calls from JS to Baidu Mobile Statistics' StatService, passing the stored
 * application context and the arguments unchanged; nothing is buffered or checked here.
 */
package com.velranor.app.rn;

import com.baidu.mobstat.StatService;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BaiduMTJModule extends ReactContextBaseJavaModule {

    /**
     * Kept for StatService, which is given a Context on every call except setDebugOn.
     */
    private ReactApplicationContext reactContext;

    public BaiduMTJModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JS reaches this module as NativeModules.BaiduMTJ.
        return "BaiduMTJ";
    }

    @ReactMethod
    public void onPageStart(String pageName) {
        StatService.onPageStart(reactContext, pageName);
    }

    @ReactMethod
    public void onPageEnd(String pageName) {
        StatService.onPageEnd(reactContext, pageName);
    }

    @ReactMethod
    public void setDebugOn(Boolean value) {
        StatService.setDebugOn(value);
    }

    ReactContextBaseJavaModule getCurrentActivity;

    @ReactMethod
    public void onEvent(String eventId, String eventLabel) {
        StatService.onEvent(reactContext, eventId, eventLabel);
    }

    @ReactMethod
    public void onEventStart(String eventId, String eventLabel) {
        StatService.onEventStart(reactContext, eventId, eventLabel);
    }

    @ReactMethod
    public void onEventEnd(String eventId, String eventLabel) {
        StatService.onEventEnd(reactContext, eventId, eventLabel);
    }
}
