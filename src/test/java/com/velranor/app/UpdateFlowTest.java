/*
 * Exercises the update flow through AndroidModule and UpdateManager against a local HTTP server.
 * It covers when the dialog appears and what it shows, a download that ends at the installer,
 * failures that lead to an error dialog and a retry, and cancelling mid-download. The server field
 * exists so the After method can stop it.
 */
package com.velranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;
import com.velranor.app.rn.AndroidModule;
import com.velranor.app.update.UpdateManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private HttpServer server;

    /**
     * Runs after each test, pass or fail, so the server's port and thread are released; stop(0)
     * closes without waiting for open exchanges.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Version 111001 is one that shows a dialog. Waiting for a dialog other than shown lets a
     * caller reopen the update after an earlier dialog.
     */
    private static Dialog showUpdate(ReactApplicationContext context, String installUrl, Dialog shown) throws Exception {
        AndroidModule module = Host.module(context, "AndroidModule");
        module.updateVersion(Host.updateJson("111001", installUrl));
        return Host.nextDialog(shown);
    }

    @Test
    public void updateDialogShowsOnlyForANewerVersion() throws Exception {
        ReactApplicationContext context = Host.start();
        ((AndroidModule) Host.module(context, "AndroidModule")).updateVersion(Host.updateJson("111000", "http://127.0.0.1/jmc.apk"));
        ((AndroidModule) Host.module(context, "AndroidModule")).updateVersion("{\"version\":");
        // The first call describes version 111000 and the second a truncated JSON string. Each
        // logs once under SSSSSupdateInfo, so two entries mean both checks finished before
        // asserting that neither showed a dialog.
        Host.idleUntil(() -> ShadowLog.getLogsForTag("SSSSSupdateInfo").size() == 2);
        assertNull(ShadowDialog.getLatestDialog());

        Dialog dialog = showUpdate(context, "http://127.0.0.1/jmc.apk", null);
        // Back presses cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("111001", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
        ListView rows = dialog.findViewById(R.id.gengxinlist);
        // The changelog splits at '&' into two rows; row 1 holds the text after it.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("同步更快", ((TextView) row.findViewById(R.id.alpha_paixu)).getText().toString());
    }

    @Test
    public void updateButtonDownloadsTheAppAndOpensTheInstaller() throws Exception {
        ReactApplicationContext context = Host.start();
        // Trusting app.apk's signer is what lets the served file pass the signature check.
        Host.trustAppKey(context);
        server = Host.serve("target/app.apk");
        Dialog dialog = showUpdate(context, Host.url(server, "/jmc.apk"), null);
        View button = dialog.findViewById(R.id.updatebutton);
        button.performClick();
        // Checked right after the click with no idling, so the button hides and the progress area
        // shows synchronously.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progresslayout).getVisibility());

        Intent[] installer = new Intent[1];
        // getNextStartedActivity consumes the intent, so the lambda keeps it for the asserts.
        Host.idleUntil(() -> (installer[0] = shadowOf(context.getCurrentActivity()).getNextStartedActivity()) != null);
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.processtext)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The installer gets a content URI for jmc.apk, not a file path.
        assertEquals("content://com.exp.fileprovider/files/jmc.apk", installer[0].getData().toString());
    }

    @Test
    public void failedDownloadShowsErrorAndRetryReopensTheUpdate() throws Exception {
        ReactApplicationContext context = Host.start();
        Host.trustAppKey(context);
        // other.apk does not pass the check against app.apk's trusted signer, so a full download
        // of it fails.
        server = Host.serve("target/other.apk");
        // Only /jmc.apk is served, so this path answers 404.
        Dialog notFound = showUpdate(context, Host.url(server, "/missing.apk"), null);
        notFound.findViewById(R.id.updatebutton).performClick();
        Dialog httpError = Host.nextDialog(notFound);
        // The error title ends with the requested path, and the update dialog is already
        // dismissed.
        assertTrue(Host.title(httpError).endsWith("/missing.apk"));
        assertFalse(notFound.isShowing());

        Dialog dialog = showUpdate(context, Host.url(server, "/jmc.apk"), httpError);
        dialog.findViewById(R.id.updatebutton).performClick();
        Dialog error = Host.nextDialog(dialog);
        // A signature failure has its own title, and the saved package is deleted.
        assertEquals("安装包签名校验失败", Host.title(error));
        assertFalse(new File(context.getFilesDir(), UpdateManager.UPDATE_SAVENAME).exists());

        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("111001", ((TextView) Host.nextDialog(error).findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        CountDownLatch canceled = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Declares 4096 bytes, sends the first 1024 and flushes so the client sees progress, then
        // holds the response open until the test cancels.
        server.createContext("/jmc.apk", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.getResponseBody().flush();
            try {
                canceled.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[3072]);
            exchange.close();
        });
        server.start();
        List<String> reported = new ArrayList<>();
        UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication(), new UpdateManager.UpdateCallback() {
            public void checkUpdateCompleted(Boolean hasUpdate, String updateInfo, String version) {
            }

            public void downloadProgressChanged(int progress) {
                reported.add("progress");
            }

            public void downloadCompleted(Boolean success, String errorMsg) {
                reported.add("completed");
            }

            public void downloadCanceled() {
                reported.add("canceled");
            }
        }, Host.updateJson("111001", Host.url(server, "/jmc.apk")));
        manager.downloadPackage();
        // The first progress report shows the download is in flight before it is cancelled.
        Host.idleUntil(() -> reported.contains("progress"));
        manager.cancelDownload();
        // Releases the handler so it can send the rest and close the exchange, letting the server
        // stop afterwards.
        canceled.countDown();
        Host.idleUntil(() -> reported.contains("canceled"));
        // A cancelled download must not also report completion.
        assertFalse(reported.contains("completed"));
    }
}
