/*
 * Drives the app's native modules end to end under Robolectric and prints what happens. Page and
 * event calls go to the Baidu module, and the resulting StatService log lines are echoed. An
 * update description then goes to AndroidModule, and the update dialog is walked through its
 * download. The run ends either at the installer start or at the error dialog and its retry.
 */
package com.velranor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.velranor.app.rn.AndroidModule;
import com.velranor.app.rn.BaiduMTJModule;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does React Native's part and calls the modules as the app's JavaScript would, with
 * what -Dupdate, -Dpage and -Devent (id:label) carry. Run with mvn -B test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        ReactApplicationContext context = Host.start();
        // Lets a download of target/app.apk pass the signature check, so the installer path can be
        // reached.
        Host.trustAppKey(context);
        AndroidModule androidModule = Host.module(context, "AndroidModule");
        BaiduMTJModule baidu = Host.module(context, "BaiduMTJ");

        androidModule.NativeCodeCallback(args -> System.out.println("NativeCodeCallback got " + Arrays.toString(args)));

        String page = System.getProperty("page", "home");
        // Limit 2 splits only at the first colon, so share:we:chat gives id share and label
        // we:chat.
        String[] event = System.getProperty("event", "share:wechat").split(":", 2);
        // Debug must be on before the calls; otherwise StatService keeps its records without
        // logging, and the loop below prints nothing.
        baidu.setDebugOn(true);
        baidu.onPageStart(page);
        baidu.onPageEnd(page);
        baidu.onEvent(event[0], event[1]);
        baidu.onEventStart(event[0], event[1]);
        baidu.onEventEnd(event[0], event[1]);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
            System.out.println("StatService: " + item.msg);
        }

        androidModule.updateVersion(System.getProperty("update", "{}"));
        // Waits for updateVersion to log under SSSSSupdateInfo, which UpdateFlowTest shows it does
        // once per call, for valid and malformed input alike. Only after that is the dialog check
        // below meaningful.
        Host.idleUntil(() -> !ShadowLog.getLogsForTag("SSSSSupdateInfo").isEmpty());
        // No dialog means the described version was not newer or the JSON could not be read, as
        // UpdateFlowTest shows for 111000 and for a truncated string.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            System.out.println("No update dialog showed");
            return;
        }
        System.out.println("Update dialog: version " + ((TextView) dialog.findViewById(R.id.version)).getText());
        ListAdapter rows = ((ListView) dialog.findViewById(R.id.gengxinlist)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  row: " + rows.getItem(i));
        }

        // Collects each progress text the dialog shows while downloading.
        StringBuilder labels = new StringBuilder("Progress:");
        ((TextView) dialog.findViewById(R.id.processtext)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Skips a label equal to the last one appended. The leading space keeps 5% from
                // matching the end of 15%.
                if (!labels.toString().endsWith(" " + s)) {
                    labels.append(' ').append(s);
                }
            }
        });
        dialog.findViewById(R.id.updatebutton).performClick();
        Intent[] installer = new Intent[1];
        // Stops at whichever comes first: a new dialog, meaning the download failed, or a started
        // activity. getNextStartedActivity removes the intent it returns, so the intent is kept in
        // installer[0].
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog
                || (installer[0] = shadowOf(context.getCurrentActivity()).getNextStartedActivity()) != null);
        System.out.println(labels);
        if (installer[0] != null) {
            System.out.println("Installer started: " + installer[0].getAction() + " " + installer[0].getType()
                    + " " + installer[0].getData());
            return;
        }
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Error dialog: " + Host.title(error));
        // The error dialog's positive button reopens the update dialog, as UpdateFlowTest also
        // checks.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog again = Host.nextDialog(error);
        System.out.println("Update dialog showed again: " + (again.findViewById(R.id.version) != null));
    }
}
