/*
 * Checks the server for a newer app version, downloads the package with the system DownloadManager
 * and opens the installer when the download finishes. Each start command runs initDownManager,
 * whose background thread posts the token, stored signature and phone number, reads versionurl and
 * versionnum from the JSON reply, and enqueues the download. A receiver registered in onCreate and
 * removed in onDestroy waits for completion broadcasts. It checks that the file is this app's
 * package signed with the same certificates and only then launches installation. Results reach the
 * main thread through handler messages: 0 shows a download-started toast and saves the version, 1
 * shows a failure toast.
 */
package com.sybetia.diantui;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class UpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it returns null to refuse binding.
        return null;
    }
    /**
     * Created and registered in onCreate; onDestroy unregisters it only when it is non-null.
     */
    DownloadCompleteReceiver receiver;

    private void initDownManager() {
        // Folder for downloaded packages on external storage; mkdir creates only this last level,
        // so its parent must already exist.
        final File rootFile = new File(File.separator + Environment.getExternalStorageDirectory() + File.separator + "diantui" + File.separator);
        if(!rootFile.exists()) {
            rootFile.mkdir();
        }

        // The request runs on a new thread because Android disallows network calls on the main
        // thread; results come back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://203.0.113.1/diantui/index.php?s=/Home/Version/update");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    //设置请求方式
                    connection.setRequestMethod("POST");
                    //设置是否从HttpURLConnection读入，默认为true
                    connection.setDoInput(true);
                    // setDoOutput must be true before connect so a request body can be written.
                    connection.setDoOutput(true);
                    //默认为true，post不能使用缓存
                    connection.setUseCaches(false);
                    //设置连接超时时间
                    connection.setConnectTimeout(3000);
                    //连接
                    connection.connect();

                    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                    // Signature and phone come from the "info" preferences and fall back to empty
                    // strings, while the token comes from Params.
                    String params = "&token=" + Params.token + "&signature=" + getSharedPreferences("info", MODE_PRIVATE).getString("signature", "") + "&phone=" + getSharedPreferences("info", MODE_PRIVATE).getString("phone_num", "");
                    // writeBytes keeps only the low byte of each char, so the body is sent as
                    // single-byte text.
                    dos.writeBytes(params);


                    dos.flush();
                    dos.close();

                    final InputStream is = connection.getInputStream();

                    String string = HttpUtils.readInputStream(is);
                    JSONObject object = new JSONObject(string);
                    // getString throws if either key is missing, which jumps to the catch block
                    // and posts message 1.
                    latest_url = object.getString("versionurl");
                    version_num = object.getString("versionnum");
                    // The file name embeds the server's version string; for example, versionnum
                    // "2.1" gives diantui_2.1.apk in the diantui folder.
                    String filename = File.separator + Environment.getExternalStorageDirectory() + File.separator + "diantui" + File.separator + "diantui_" + version_num + ".apk";
                    new_apk = new File(filename);

                    if(latest_url != null) {
                        // Message 0 carries the version string so the handler can save it and
                        // announce the download on the main thread.
                        Message message = handler.obtainMessage();
                        message.what = 0;
                        message.obj = version_num;
                        handler.sendMessage(message);
                    }

                    is.close();
                    connection.disconnect();
                    // The download is queued only after the start message is posted; an exception
                    // while building or queueing it still ends in the catch block.
                    manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request down = new DownloadManager.Request(Uri.parse(latest_url));
                    // 设置允许使用的网络类型，这里是移动网络和wifi都可以
                    down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    //显示通知栏
                    down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    // 显示下载界面
                    down.setVisibleInDownloadsUi(true);
                    // 设置下载后文件存放的位置
                    down.setDestinationInExternalFilesDir(UpdateService.this, rootFile.getAbsolutePath(), "diantui_" + version_num + ".apk");

                    // 将下载请求放入队列
                    manager.enqueue(down);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Set on the check thread and used by the receiver to query and resolve the finished download,
     * so a download has to be queued before a completion can be handled.
     */
    DownloadManager manager;
    String latest_url = null;
    File new_apk;
    Toast toast;
    /**
     * Defaults to "new" until the reply supplies versionnum.
     */
    String version_num = "new";
    // 接受下载完成后的intent
    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // The broadcast carries only a download id; the signature check decides whether
                // that download is installed or reported as failed, and both outcomes stop the
                // service.
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (matchesInstalledSignature(downId)) {
                    installAPK(manager.getUriForDownloadedFile(downId));
                } else {
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    handler.sendMessage(message);
                    stopSelf();
                }
            }
        }

        // 校验下载的apk与当前应用包名及签名一致
        private boolean matchesInstalledSignature(long downId) {
            // Any exception, such as a parse failure or a missing package entry, returns false, so
            // the download is treated as failed.
            try {
                String localUri = null;
                // Looks up the local file of this download id; the finally block closes the cursor
                // even when reading the column throws.
                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downId));
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (localUri == null) {
                    return false;
                }
                String path = Uri.parse(localUri).getPath();
                if (path == null) {
                    return false;
                }
                PackageManager pm = getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
                // The archive must parse, carry at least one signature and declare this app's
                // package name; otherwise it is rejected before the installed signatures are read.
                if (archive == null || archive.signatures == null || archive.signatures.length == 0
                        || !getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (own.signatures == null) {
                    return false;
                }
                // Sets make the comparison ignore order: an archive with [A, B] matches an install
                // with [B, A], while an extra or different certificate on either side fails.
                return new HashSet<Signature>(Arrays.asList(archive.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // 安装apk
        private void installAPK(Uri apk) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // setData clears the type and setType clears the data, so setDataAndType is the call
            // that leaves both set on the intent.
            intent.setType("application/vnd.android.package-archive");
            intent.setData(apk);
            intent.setDataAndType(apk,
                    "application/vnd.android.package-archive");
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; without it
            // startActivity throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // The service stops right after handing off to the installer, and onDestroy then
            // unregisters the receiver.
            stopSelf();
        }

    }
    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new DownloadCompleteReceiver();
        //注册广播接收者，监听下载状态
        this.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Created during construction on the main thread, so this Handler binds to the main looper;
     * its toasts and preference writes run there even when posted from the check thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    toast = Toast.makeText(getApplicationContext(), UpdateService.this.getText(R.string.begin_download), Toast.LENGTH_LONG);
                    // Toasts are placed from the top with a scaled offset; for example, scale 0.5
                    // gives 667 pixels down.
                    toast.setGravity(Gravity.TOP, 0, (int) (1334 * Params.scale));
                    SharedPreferences.Editor editor = getSharedPreferences("info", MODE_PRIVATE).edit();
                    String version_num = (String) msg.obj;
                    // The version announced for download is saved under "version_num" in the
                    // "info" preferences.
                    editor.putString("version_num", version_num);
                    editor.apply();
                    toast.show();
                    break;
                case 1:
                    toast = Toast.makeText(getApplicationContext(), UpdateService.this.getText(R.string.fail_download), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, (int) (1334 * Params.scale));
                    toast.show();
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onDestroy() {
        if(receiver!=null) {
            UpdateService.this.unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command launches another check thread, and the return value is the Service
        // default.
        initDownManager();
        return super.onStartCommand(intent, flags, startId);
    }
}
