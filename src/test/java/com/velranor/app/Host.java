package com.velranor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;
import com.velranor.app.rn.AppReactPackage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Does React Native's part for the tests and the example, under Robolectric. */
public final class Host {
    private Host() {
    }

    /** An AppCompatActivity stands in for React Native's, and is the context's current activity. */
    public static ReactApplicationContext start() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        return context;
    }

    /** The named module, as the host takes it from the app's ReactPackage. */
    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T module(ReactApplicationContext context, String name) {
        for (NativeModule module : new AppReactPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) {
                return (T) module;
            }
        }
        throw new AssertionError("no module " + name);
    }

    /** Makes the key that the build signs target/app.apk with the installed app's signer. */
    public static void trustAppKey(ReactApplicationContext context) {
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                pm.getPackageArchiveInfo("target/app.apk", PackageManager.GET_SIGNATURES).signatures;
    }

    /** Serves the file at /jmc.apk on 127.0.0.1; other paths answer 404. Returns the base URL. */
    public static HttpServer serve(String file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jmc.apk", exchange -> {
            byte[] body = Files.readAllBytes(Paths.get(file));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static String updateJson(String version, String installUrl) {
        return "{\"version\":" + version + ",\"changelog\":\"修复登录&同步更快\",\"installUrl\":\"" + installUrl + "\"}";
    }

    /** Runs the main looper until done holds: UpdateManager posts its results from worker threads. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Waits for a dialog other than the given one (null: any) to show. */
    public static Dialog nextDialog(Dialog shown) throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != shown);
        return ShadowDialog.getLatestDialog();
    }
}
