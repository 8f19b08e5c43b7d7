/*
 * The work runs on two background threads, one in checkUpdate and one in downloadPackage. Each
 * thread only sets fields and posts a message code to updateHandler, and the handler then calls
 * the matching UpdateCallback method on its own thread. The constructor supplies the target
 * version, changelog and download URL that both threads read. The callbacks support this order:
 * checkUpdate, then downloadPackage after a positive check, then update once downloadCompleted
 * reports success.
 */
package com.velranor.app.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares the installed versionCode with the JSON "version", downloads the APK to the app's
 * private files folder, checks its signature and opens the system installer. Results reach
 * UpdateCallback through updateHandler.
 */
public class UpdateManager {
	private UpdateCallback callback;
	private int progress;
	/**
	 * Set true by cancelDownload and also when the constructor cannot parse its JSON; the download
	 * loop tests it after each written block.
	 */
	private Boolean canceled;
	/**
	 * Static, so the last installUrl parsed by any instance applies to every instance; the initial
	 * value stays until one is parsed.
	 */
	public  static String UPDATE_DOWNURL = "http://downloads.example/resource/android/jmc.apk";
	public  static final String UPDATE_SAVENAME = "jmc.apk";
	/**
	 * Message codes posted to updateHandler; each maps to one UpdateCallback method.
	 */
	private static final int UPDATE_CHECKCOMPLETED = 1;
	
	private static final int UPDATE_DOWNLOADING = 2;
	private static final int UPDATE_DOWNLOAD_ERROR = 3;
	private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	private static final int UPDATE_DOWNLOAD_CANCELED = 5;
	
	private Context ctx;
	private String curVersion;
	private int curVersionCode;
	private String newVersion;
	private String updateInfo;
	private int newVersionCode;
	private Boolean hasNewVersion;

	/**
	 * Stays empty if the version key cannot be read; Integer.parseInt in checkUpdate then throws
	 * and the check reports no update.
	 */
	private String lasterVersion="";
	/**
	 * @param context    上下文对象
	 * @param lisenter   更新事件监听器
	 * @param lasterVersion 最新版本信息（JSON）
	 */
	public UpdateManager(Context context, UpdateCallback lisenter,
			String lasterVersion) {
		try
		{
			// Wrapping the text in brackets makes it a one-element array, so lasterVersion must be
			// a single object such as {"version":"112000","changelog":"a&b","installUrl":"..."}; a
			// missing key throws and sets canceled.
			JSONArray jsar=new JSONArray("["+ lasterVersion + "]");
			JSONObject jo=jsar.getJSONObject(0);
            Log.i("SSSSS1",jo.getString("version"));
			this.lasterVersion=jo.getString("version");
			this.updateInfo=jo.getString("changelog");
			UPDATE_DOWNURL=jo.getString("installUrl");
			canceled = false;
		}
		catch(Exception ex)
		{
			canceled = true;
		}
		this.ctx = context;
		this.callback = lisenter;
		this.getCurVersion();
	}

	/**
	 * 获取版本信息
	 */
	private void getCurVersion() {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			this.curVersion = pi.versionName;
			this.curVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback values used when the package lookup fails; checkUpdate compares against
			// curVersionCode.
			this.curVersion = "1.1.1000";
			this.curVersionCode = 111000;
		}
	}

	/**
	 * 检查版本更新
	 */
	public void checkUpdate() {
		hasNewVersion = false;
		new Thread() {
			public void run() {
				try
				{
				    // The version must be an integer versionCode: "112000" against an installed
				    // 111000 sets hasNewVersion, while an equal or lower value leaves it false.
				    newVersionCode = Integer.parseInt(lasterVersion);
					newVersion =lasterVersion;
					Log.i("SSSSS新",Integer.toString(newVersionCode));
					Log.i("SSSSS旧",Integer.toString(curVersionCode));
					if (newVersionCode > curVersionCode) {
						hasNewVersion = true;
						Log.i("SSSSS","需要更换");
					}
				}
				catch(Exception ex)
				{
					// Any parse failure gives code -1 and an empty version and changelog, so the
					// callback receives hasUpdate false.
					try
					{
						newVersionCode = -1;
						newVersion = "";
						updateInfo = "";
					}
					catch (Exception ex2)
					{
						;
					}

				}
				// Posted in both outcomes, so a finished check reaches checkUpdateCompleted.
				updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
			}
		}.start();
	}

	/**
	 * 更新操作
	 */
	public void update() {
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// 以新任务启动安装界面
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			File toInstall=new File(ctx.getFilesDir(), UPDATE_SAVENAME);
			Uri uri=null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断版本大于等于7.0
				// 通过FileProvider创建一个content类型的Uri，进行封装
				uri =FileProvider.getUriForFile(ctx, "com.exp.fileprovider", toInstall);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			}
			else
			{
				// Before 7.0 the installer reads this file:// Uri as another user
				toInstall.setReadable(true, false);
				uri = Uri.fromFile(toInstall);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			}

			ctx.startActivity(intent);
		}
		catch(Exception ex)
		{
			Log.i("ddsdsds",ex.getMessage());
		}

	}

	
	public void downloadPackage()
	{
		new Thread(){
			public void run() {
				try {
					URL url = new URL(UPDATE_DOWNURL);

					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.connect();
					int packageLength = conn.getContentLength();

					InputStream is = conn.getInputStream();
					File file = new File(ctx.getFilesDir(), UPDATE_SAVENAME);
					// A previous download is removed first, so the file holds only this download.
					if(file.exists())
					{
						file.delete();
					}
					FileOutputStream fos = new FileOutputStream(file);
					int count = 0;
					byte b[] = new byte[512];
					int readed;
					boolean completed = false;
					// 每读一块都上报进度；读到末尾即完成
					do {
						readed = is.read(b);
						count+=Math.max(readed, 0);
						// Percent of the reported content length read so far: 5120 of 102400 bytes
						// gives 5.
						progress = (int)(((float)count/packageLength)*100);
						updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));
						if (readed <= 0) {
							completed = true;
							break;
						}
						fos.write(b,0,readed);
					} while (canceled == false);

					// After a cancel, completed stays false, so no signature check or completion
					// message follows.
					if(canceled == true) {
						updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
					}

					fos.close();
					is.close();

					if (completed) {
						// The APK is accepted only if its package name and its signing
						// certificates match the installed app's; otherwise the file is deleted
						// and the failure text reaches downloadCompleted.
						if (matchesInstalledSignature(file)) {
							updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
						} else {
							file.delete();
							updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, "安装包签名校验失败"));
						}
					}
				} catch(MalformedURLException e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage() != null ? e.getMessage() : e.toString()));
				} catch(IOException e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage() != null ? e.getMessage() : e.toString()));
				}
			}
		}.start();

	}

	private boolean matchesInstalledSignature(File apk) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || !ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			// Compared as sets, so the order of certificates does not matter; null archive info,
			// an empty list or any exception yields false.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 取消下载
	 */
	public void cancelDownload() {
		// Stops a running download loop only after its current block is written; it has no effect
		// on checkUpdate.
		canceled = true;
	}
	
	/**
	 * Built with the no-argument constructor, so it uses the Looper of the thread that creates the
	 * UpdateManager; callbacks run there rather than on the worker threads.
	 */
	Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i("SSSSS第几步",Integer.toString(msg.what));
			switch(msg.what) {
				case UPDATE_CHECKCOMPLETED:
					callback.checkUpdateCompleted(hasNewVersion, updateInfo,newVersion);
					break;
				case UPDATE_DOWNLOADING:
					callback.downloadProgressChanged(progress);
					break;
				case UPDATE_DOWNLOAD_COMPLETED:
					callback.downloadCompleted(true,"");
					break;
				case UPDATE_DOWNLOAD_ERROR:
					// msg.obj carries the error text that downloadPackage attached.
					callback.downloadCompleted(false, msg.obj.toString());
					break;
				case UPDATE_DOWNLOAD_CANCELED:
					callback.downloadCanceled();
				default:
					break;
			}
		}
	};

	/**
	 * Reflects the last finished check; checkUpdate resets it to false before its thread starts.
	 */
	public boolean gethasNewVersion()
	{
		return this.hasNewVersion;
	}
	
	/**
	 * Implemented by the caller; in this code each method is invoked from updateHandler.
	 */
	public interface UpdateCallback {
		void checkUpdateCompleted(Boolean hasUpdate, String updateInfo,String version);
		void downloadProgressChanged(int progress);
		void downloadCompleted(Boolean sucess, String errorMsg);
		void downloadCanceled();
	}
}
