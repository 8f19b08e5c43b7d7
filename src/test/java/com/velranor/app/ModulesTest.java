/*
 * Checks the surface the JavaScript side relies on: which modules the package exposes, what
 * NativeCodeCallback passes back, and what the Baidu module's calls turn into in StatService's
 * debug log.
 */
package com.velranor.app;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.velranor.app.rn.AndroidModule;
import com.velranor.app.rn.AppReactPackage;
import com.velranor.app.rn.BaiduMTJModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    @Test
    public void packageHandsTheHostBothModules() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : new AppReactPackage().createNativeModules(Host.start())) {
            names.add(module.getName());
        }
        assertEquals(Arrays.asList("AndroidModule", "BaiduMTJ"), names);
    }

    @Test
    public void nativeCodeCallbackGets1001Once() {
        List<Object> got = new ArrayList<>();
        AndroidModule module = Host.module(Host.start(), "AndroidModule");
        module.NativeCodeCallback(args -> got.add(Arrays.asList(args)));
        // The assert runs with no looper idling, so the callback must fire synchronously, exactly
        // once, with the single string 1001.
        assertEquals(Arrays.asList(Arrays.asList("1001")), got);
    }

    @Test
    public void baiduCallsReachStatServiceWithTheAppContext() {
        BaiduMTJModule baidu = Host.module(Host.start(), "BaiduMTJ");
        baidu.setDebugOn(true);
        baidu.onPageStart("home");
        baidu.onPageEnd("home");
        baidu.onEvent("share", "wechat");
        baidu.onEventStart("play", "video");
        baidu.onEventEnd("play", "video");
        List<String> records = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
            // Strips the trailing elapsed time, such as " 12ms", so the comparison does not depend
            // on timing.
            records.add(item.msg.replaceAll(" \\d+ms$", ""));
        }
        // There are three records, not five, because onPageStart and onEventStart log nothing.
        // Each record carries this app's package name, which shows the module hands StatService a
        // context of this app.
        assertEquals(Arrays.asList("com.velranor.app page home", "com.velranor.app event share:wechat #1",
                "com.velranor.app event play:video #1"), records);
    }
}
