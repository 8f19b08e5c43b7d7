/*
 * Exposes to React Native JS a fixed code string and an in-app update flow. JS calls updateVersion
 * with version JSON; the module creates one UpdateManager bound to the current activity and to
 * appUpdateCb, then starts a check. When the check reports a newer version, showupdate builds a
 * changelog dialog and stores its views in fields. The update button starts the download, and
 * appUpdateCb moves the progress bar as progress arrives. On success appUpdateCb opens the
 * installer; on failure it replaces the dialog with an error dialog that offers a retry.
 */
package com.velranor.app.rn;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.velranor.app.R;
import com.velranor.app.update.UpdateManager;
import com.velranor.app.view.CustomizedProgressBar;

import java.util.ArrayList;
import java.util.List;

public class AndroidModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Passed unchanged to every NativeCodeCallback call.
     */
    private static final String code = "1001";

    public AndroidModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    /**
     * Hands the fixed code string to the JS callback; a React Native callback can be invoked only
     * once, so each JS call must pass a fresh one.
     */
    @ReactMethod
    public void NativeCodeCallback(Callback callback) {
        callback.invoke(code);
    }


    /**
     * Created on the first successful updateVersion call and reused after that, so later calls
     * re-run checkUpdate with the JSON given the first time; their updateInfo argument is only
     * logged.
     */
    private UpdateManager updateMan;
    @ReactMethod
    public void updateVersion(String updateInfo) {
        try {
            Log.i("SSSSS", updateInfo);
            // Without an activity no dialog can be shown, so the call does nothing; updateMan
            // stays null and a later call can still create it.
            if(this.getCurrentActivity()==null)
            {
                return;
            }
            if (this.updateMan == null) {

                // The manager parses the JSON in its constructor and reads the installed
                // versionCode from the activity's package.
                this.updateMan = new UpdateManager(this.getCurrentActivity(), appUpdateCb, updateInfo);
            }
            // The result comes back later through appUpdateCb.checkUpdateCompleted, not as a
            // return value.
            this.updateMan.checkUpdate();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Runs only from checkUpdateCompleted when a newer version exists, so updateMan is already
     * set. It stores the dialog, progress bar, percent label and button in fields so appUpdateCb
     * can update them during the download and close the dialog when it fails.
     */
    private void showupdate(String updateInfo,String updateVersion)
    {
        if(this.getCurrentActivity()==null)
        {
            System.out.println("SSSSS不能更新：");
            return;
        }
        try
        {
            System.out.println("SSSSS展示更新：");
            View view = LayoutInflater.from(this.getCurrentActivity()).inflate(R.layout.updatedialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getCurrentActivity());
            builder.setView(view);
            // Back presses and outside taps cannot close the dialog; in this code it closes only
            // through updatedialog.dismiss in the failure branch of downloadCompleted.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            this.updatedialog = alert;
            alert.show();
            List<String> listpaixu = new ArrayList<String>();
            // Changelog entries are separated by '&', so "fix login&faster start" becomes two list
            // rows.
            String[] spinfo=  updateInfo.split("&");
            for (int i=0;i<spinfo.length;i++)
            {
                listpaixu.add(spinfo[i]);
            }
            TextView version=view.findViewById(R.id.version);
            version.setText(updateVersion);

            ListView gengxinlist=view.findViewById(R.id.gengxinlist);
            GengxinAdapter la = new GengxinAdapter(this.getCurrentActivity(), listpaixu);
            gengxinlist.setAdapter(la);
            la.notifyDataSetChanged();

            final RelativeLayout progresslayout=view.findViewById(R.id.progresslayout);

            this.processtext=view.findViewById(R.id.processtext);
            this.updatebutton=view.findViewById(R.id.updatebutton);
            // Hides the button, shows the progress layout and starts the download thread; progress
            // then arrives through appUpdateCb.downloadProgressChanged.
            this.updatebutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    updatebutton.setVisibility(View.GONE);
                    progresslayout.setVisibility(View.VISIBLE);
                    updateMan.downloadPackage();
                }
            });

            this.customizedProgressBar=view.findViewById(R.id.progress);
            // A maximum of 100 matches the percent values that UpdateManager reports.
            customizedProgressBar.setMaxCount(100);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Set by showupdate and read by appUpdateCb; they hold the views of the most recently shown
     * update dialog.
     */
    private AlertDialog updatedialog;
    private CustomizedProgressBar customizedProgressBar;
    private TextView processtext;
    private RelativeLayout updatebutton;

    /**
     * Supplies one row per changelog entry; rows reuse convertView with a ViewHolder tag, so
     * findViewById runs only when a row is first inflated.
     */
    private class GengxinAdapter extends BaseAdapter {


        private LayoutInflater inflate;
        private List<String> listpaixu;

        public GengxinAdapter(Context context, List<String> list) {
            inflate = LayoutInflater.from(context);

            listpaixu = list;
        }

        public int getCount() {
            return listpaixu.size();
        }

        public Object getItem(int arg0) {
            return listpaixu.get(arg0);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView =inflate.inflate(R.layout.update_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.alpha_paixu);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.name.setText(listpaixu.get(position));
            return convertView;
        }
        private class ViewHolder {

            TextView name;

        }
    }

   /**
    * JS reaches this module as NativeModules.AndroidModule.
    */
   @Override
    public String getName() {
        return "AndroidModule";
    }
    /**
     * Its methods run on the thread of UpdateManager's updateHandler and use the views that
     * showupdate stored.
     */
    UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {
        @Override
        public void downloadProgressChanged(int progress) {
            try
            {
                // Values from 0 to 3 still draw a bar of 3, while the label shows the real value:
                // progress 1 draws 3 and reads "1%".
                if(progress<=3)
                {
                    customizedProgressBar.setCurrentCount(3);
                    processtext.setText(progress+"%");
                }
                else
                {
                    customizedProgressBar.setCurrentCount(progress);
                    processtext.setText(progress+"%");
                }
            }
            catch (Exception ex)
            {

            }

        }

        @Override
        public void downloadCompleted(Boolean sucess, String error) {
            try
            {
                if (sucess) {
                    if (updateMan != null) {
                        // The download finished and its signature matched, so the system installer
                        // opens for the saved APK.
                        updateMan.update();
                    }
                } else {
                    // On failure it closes the update dialog and shows one titled with the error
                    // text. "重新更新" re-runs checkUpdate, which reopens the update dialog if the
                    // version is still newer.
                    if(getCurrentActivity()==null)
                    {
                        return;
                    }
                    updatedialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getCurrentActivity());
                    // The title is the message text posted by downloadPackage, such as the
                    // signature-failure text or an IOException message.
                    builder.setTitle(error.toString());
                    builder.setPositiveButton("重新更新",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface, int i) {
                                    if (updateMan != null) {
                                        updateMan.checkUpdate();
                                    }
                                }
                            });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialoginterface, int i) {
                                    dialoginterface.dismiss();
                                }
                            });
                    AlertDialog waitdlg = builder.create();

                    waitdlg.show();

                }
            }
            catch (Exception ex)
            {

            }
        }

        @Override
        public void checkUpdateCompleted(Boolean hasUpdate, String updateInfo,String updateVersion) {
            Log.i("SSSSSupdateInfo",updateInfo);
            System.out.println("SSSSShasUpdate："+hasUpdate);
            Log.i("SSSSSnewVersion",updateVersion);
            try
            {
                // hasUpdate is false for the same or an older version, or for a version that is
                // not an integer; in those cases nothing is shown.
                if (hasUpdate) {
                    showupdate(updateInfo, updateVersion);
                }
            }
            catch (Exception ex)
            {

            }

        }

        @Override
        public void downloadCanceled() {

        }
    };
    /**
     * Required by ActivityEventListener; no activity result or intent is handled here.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
