/*
 * Checks for a newer build of the app, asks the user with a dialog and, if the user accepts,
 * downloads the APK on a background thread and opens the system installer. versionCompare compares
 * the installed versionCode with the server Version, or with the copy saved by VersionInfo, and
 * calls showUpdateDialog. Its upgrade button calls initNotification, which shows a progress
 * notification and starts downloadApk. The download thread posts progress, completion and failure
 * to MyHandler, which runs on the Looper of the thread that built the service. On completion,
 * Instanll installs only when the archive's package name and signatures match the installed app.
 */
package com.quadatec.quickvod.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.bean.KeyVersion;
import com.quadatec.quickvod.bean.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService {

    /**
     * Shared by all instances: while this is true, versionCompare on any instance does nothing.
     */
    public static boolean flag = false;
    /**
     * Stays 0 if the package lookup fails, so any positive server code then prompts.
     */
    private int localVersionCode;
    // 下载状态
    private final static int DOWNLOAD_COMPLETE = 2;
    private final static int DOWNLOAD_FAIL = 4;

    /**
     * Asks MyHandler to redraw the bar from download_precent.
     */
    private final static int DOWNLOAD = 3;

    /**
     * The last percentage shown in the notification. The download thread writes it and MyHandler
     * reads it, and it is reset to 0 on completion so a later download starts from zero.
     */
    private int download_precent = 0;
    private NotificationManager nm;
    private Notification notification;
    private RemoteViews views;
    /**
     * Every notify and cancel call uses this id, so progress updates replace one notification
     * instead of adding new ones.
     */
    private int notificationId = 1234;
    /**
     * File name used for both the download target and the install step.
     */
    public String apkName = "QuickVod.apk";
    /**
     * Bound to the Looper of the constructing thread, which must therefore have one, such as the
     * main thread. All notification updates and the install step run there.
     */
    private MyHandler myHandler = new MyHandler(Looper.myLooper());
    private Activity mContext;
    private Version mVersion;
    /**
     * Copied from the version data; a value of 1 adds the upgrade_next button to the dialog.
     */
    private int state;
    /**
     * When true, the download also writes its percentage into Login.loading_process.
     */
    private boolean isFromLogin = false;

    public UpdateService(Activity context, Version v) {
        mContext = context;
        mVersion = v;
    }

    public UpdateService(Activity context, Version v, boolean isFrom) {
        mContext = context;
        mVersion = v;
        isFromLogin = isFrom;
    }

    /**
     * flag is set even when no dialog shows or an exception is caught.
     */
    public void versionCompare() {
        if (!flag) {
            try {
                localVersionCode = mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).versionCode;
            } catch (Exception e) {
            }

            try {
                // Only a strictly higher code prompts. With no server Version, the version that
                // VersionInfo saved is used instead; with none saved, its code is 0 and no dialog
                // shows.
                if (mVersion != null) {
                    if (mVersion.verCode > localVersionCode) {
                        state = mVersion.state;
                        showUpdateDialog();
                    }
                } else {
                    // 没有网络版本信息时使用本地保存的版本信息比较
                    if (VersionInfo.getAppVersion(mContext) > localVersionCode) {
                        state = VersionInfo.getVersionState(mContext);
                        mVersion = new Version();
                        mVersion.url = VersionInfo.getVersionUrl(mContext);
                        mVersion.verName = VersionInfo.getVersionName(mContext);
                        mVersion.content = VersionInfo.getVersionContent(mContext);
                        showUpdateDialog();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            flag = true;
        }
    }

    /**
     * Reads from the preferences file named by KeyVersion.Version.toString(), returning "" when
     * the key is absent.
     */
    public String getVersionField(String key) {
        SharedPreferences sf = mContext.getSharedPreferences(KeyVersion.Version.toString(),
                Context.MODE_APPEND);
        return sf.getString(key, "");
    }

    /**
     * The message joins verName and content, which may be empty strings when they come from saved
     * data. mContext is an Activity, which the dialog needs for its window.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder versionDialog = new AlertDialog.Builder(
                mContext)
                .setTitle(R.string.upgrade_title)
                .setMessage(
                        mContext.getString(R.string.upgrade_versioncode) + mVersion.verName
                                + "\n" + mContext.getString(R.string.upgrade_content) + "\n"
                                + mVersion.content)
                .setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initNotification();
                    }
                });
        // With any other state, only the upgrade button is offered.
        if (state == 1) {
            versionDialog.setNegativeButton(R.string.upgrade_next,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
        }
        versionDialog.show();
    }

    /*
     * 初始化通知栏
     */
    private void initNotification() {
        nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;// 系统下载图标
        notification.tickerText = mContext.getResources().getString(R.string.app_name)
                + mContext.getString(R.string.upgrade_);
        notification.when = System.currentTimeMillis();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        // 通知对应的视图
        views = new RemoteViews(mContext.getPackageName(), R.layout.version_notify);
        // The layout version_notify must contain the n_text and n_progress views that MyHandler
        // fills.
        notification.contentView = views;
        // 唯一ID区分不同的下载
        nm.notify(notificationId, notification);
        // 第一次更新进度条
        Message message = myHandler.obtainMessage(DOWNLOAD, 0);
        // This message is queued before the download thread starts, so the bar first shows
        // download_precent, which is 0 at this point.
        myHandler.sendMessage(message);
        // 开始下载
        downloadApk(mVersion.url);
    }

    /*
     * 下载文件
     */
    private void downFile(final String url) {
        new Thread() {
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    // 参数
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    InputStream is = entity.getContent();
                    if (is != null) {
                        File file;
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            file = new File(Environment.getExternalStorageDirectory() + "/."
                                    + mContext.getPackageName() + "/download", apkName);
                        } else {
                            file = new File(mContext.getFilesDir(), apkName);
                        }
                        File dir = file.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        File apkFile = new File(dir.getPath() + apkName);
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        apkFile.createNewFile();
                        // 以读出流作为参数创建一个带有缓冲的输入流
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // 创建一个新的写入流，将读取到的数据写入到文件中
                        FileOutputStream fos = new FileOutputStream(apkFile);
                        // 以写入流作为参数创建一个带有缓冲的写入流
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        int read;
                        // 读取的数据长度
                        long count = 0;
                        // 进度
                        int precent = 0;
                        // 缓冲区
                        byte[] buffer = new byte[1024];
                        while ((read = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, read);
                            // 计算进度条位置
                            count += read;
                            precent = (int) ((count / (double) length) * 100);
                            // 每下载完成5%更新一次进度条
                            if ((precent - download_precent) >= 5) {
                                download_precent = precent;
                                Message message = myHandler.obtainMessage(DOWNLOAD, precent);
                                myHandler.sendMessage(message);
                            }
                        }
                        // 关闭缓存输出

                        bos.flush();
                        bos.close();

                        // 将缓存数据写入文件
                        fos.flush();
                        // 释放资源
                        fos.close();
                        is.close();
                        bis.close();
                    }
                    Message message = myHandler.obtainMessage(DOWNLOAD_COMPLETE);
                    myHandler.sendMessage(message);

                } catch (Exception e) {

                    Message message = myHandler.obtainMessage(DOWNLOAD_FAIL,
                            mContext.getString(R.string.upgrade_fail_content));
                    myHandler.sendMessage(message);
                }
            }
        }.start();

    }// end download

    /**
     * 下载apk 更新
     *
     * @param url
     */
    private void downloadApk(final String url) {
        // Runs on a new thread because the HTTP request blocks; results reach the notification
        // only through myHandler.
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                try {
                    // 参数
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // getContentLength is negative when the size is unknown. That makes every
                    // percentage negative, so no progress update is posted.
                    long length = entity.getContentLength();
                    is = entity.getContent();
                    if (is != null) {
                        File file;
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            // On mounted external storage the APK goes to a hidden folder named
                            // "." plus the package name, under "/download"; otherwise it goes to
                            // the app's private files directory.
                            file = new File(Environment.getExternalStorageDirectory() + "/."
                                    + mContext.getPackageName() + "/download", apkName);
                        } else {
                            file = new File(mContext.getFilesDir(), apkName);
                        }
                        File dir = file.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Opening the stream truncates any APK left from an earlier download.
                        fileOutputStream = new FileOutputStream(file);
                        // 这个是缓冲区，即一次读取多少字节
                        byte[] buf = new byte[1024];
                        int ch;
                        // 读取到的数据长度
                        float count = 0;
                        // 进度
                        int precent = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            // Example: length 2,000,000 and count 102,400 give 0.0512, so precent
                            // is 5. Five minus a download_precent of 0 reaches the threshold and
                            // posts an update; the next update waits for 10.
                            precent = (int) ((count / (double) length) * 100);
                            // VersionService shows Login's download from this value.
                            if (isFromLogin) {
                                Login.loading_process = precent;
                            }
                            // 每下载完成5%更新一次进度条
                            if ((precent - download_precent) >= 5) {
                                download_precent = precent;
                                Message message = myHandler.obtainMessage(DOWNLOAD, precent);
                                myHandler.sendMessage(message);
                            }
                        }

                        Message message = myHandler.obtainMessage(DOWNLOAD_COMPLETE);
                        myHandler.sendMessage(message);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    // Any failure, such as a bad URL or a write error, posts DOWNLOAD_FAIL, which
                    // removes the notification.
                    Message message = myHandler.obtainMessage(DOWNLOAD_FAIL,
                            mContext.getString(R.string.upgrade_fail_content));
                    myHandler.sendMessage(message);
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike: closes whatever was opened, ignores close
                    // errors, and shuts down the client's connection manager to release its
                    // connections.
                    try {
                        if (is != null)
                            is.close();
                        if (fileOutputStream != null)
                            fileOutputStream.close();
                    } catch (IOException e) {
                    }
                    client.getConnectionManager().shutdown();
                }
            }
        }.start();
    }

    /**
     * 安装下载的APK
     */
    private void Instanll() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file;
        // The path choice must match downloadApk's, or the wrong file is checked.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(Environment.getExternalStorageDirectory() + "/." + mContext.getPackageName() + "/download", apkName);
        } else {
            file = new File(mContext.getFilesDir(), apkName);
            // Makes the file in the private files directory readable to other users, so the
            // installer, which runs as another app, can open it.
            String cmd = "chmod 755 " + file.getAbsolutePath();
            try {
                Runtime.getRuntime().exec(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An archive that fails the package or signature check is deleted and nothing is
        // installed, and the user gets no message.
        if (!hasInstalledSignature(file)) {
            file.delete();
            return;
        }
        // ACTION_VIEW with the APK MIME type hands the file to the system package installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * 校验下载的APK与当前应用包名及签名一致
     */
    private boolean hasInstalledSignature(File file) {
        try {
            PackageManager pm = mContext.getPackageManager();
            // getPackageArchiveInfo returns null for a file that is not a readable APK.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            // The signatures are compared as sets, so order and duplicates do not matter: an
            // archive signed {A, B} matches an installed {B, A}, but {A} does not match {A, B}.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any exception counts as a mismatch.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An inner class, so it reads and writes the service's notification fields and
     * download_precent directly.
     */
    class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                    // The reset comes first so a later download reports from 0, and the
                    // notification is cancelled before the installer opens.
                    case DOWNLOAD_COMPLETE:
                        // 停止通知
                        download_precent = 0;
                        nm.cancel(notificationId);
                        // 开始安装
                        Instanll();
                        break;
                    case DOWNLOAD:
                        // 更新进度条
                        views.setTextViewText(R.id.n_text,
                                mContext.getString(R.string.upgrade_down) + download_precent + "% ");
                        // The text and bar use download_precent, not msg.obj; the download thread
                        // sets the field before posting. With a maximum of 100, the value is a
                        // plain percentage.
                        views.setProgressBar(R.id.n_progress, 100, download_precent, false);
                        notification.contentView = views;
                        // Notifying again with the same id pushes the changed RemoteViews to the
                        // notification already shown.
                        nm.notify(notificationId, notification);
                        break;
                    case DOWNLOAD_FAIL:
                        // 下载失败
                        nm.cancel(notificationId);
                        break;
                    default:
                        break;
                }
            }

        }

    }
}
