/*
 * Checks that an offered version is newer than the installed one and comes from the launch origin,
 * fetches the APK through DownloadManager and, once the download succeeds, sends it to the system
 * installer, asking for the unknown-sources permission first where needed. The host activity
 * drives it: request starts a download, resume and pause register and drop the completion
 * receiver, result receives both activity results, and destroy cancels whatever is left.
 * downloadId and installing are the shared state. check runs on every completion broadcast and on
 * every resume, so a download that finished while paused is still picked up.
 */
package com.selrolix.primexp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Downloads a newer APK from the launch origin with DownloadManager and hands it to the system
 * installer; one update at a time.
 */
final class AppUpdater {
    /**
     * Request codes that tell result which screen came back: the installer or the unknown-sources
     * settings page.
     */
    private static final int INSTALL_REQUEST = 802;
    private static final int UNKNOWN_SOURCES_REQUEST = 803;
    private final Activity activity;
    private final DownloadManager downloads;
    /** The download under way, or -1; it is kept until the installer returns. */
    private long downloadId = -1;
    /** Set while the installer or the unknown-sources screen is open, so a resume does not open it again. */
    private boolean installing;
    /**
     * Tracks whether the receiver is registered, so pause never unregisters it twice.
     */
    private boolean registered;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Completion is broadcast for every download in the system; only the one this updater
        // enqueued is acted on.
        @Override public void onReceive(Context context, Intent intent) { if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) check(); }
    };

    AppUpdater(Activity activity) { this.activity = activity; downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE); }

    /**
     * Only a newer versionCode from the launch origin starts a download, and only when none is
     * under way.
     */
    void request(String url, int versionCode) throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // From Android P the version code is a long; before that the older int field is read.
        long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        // Example: with 7 installed, an offer of 7 returns here, and so does an offer of 8 from a
        // URL off the launch origin; 8 from the launch origin goes on to be enqueued.
        if (downloadId != -1 || versionCode <= installed || !TrustedOrigin.matches(activity.getString(R.string.launch_url), url)) return;
        // The file goes to the app's external Downloads directory as primexp-<versionCode>.apk,
        // and its notification stays after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setMimeType("application/vnd.android.package-archive")
                .setTitle(activity.getString(R.string.app_name)).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "primexp-" + versionCode + ".apk");
        downloadId = downloads.enqueue(request);
    }

    /** A successful download is installed; a failed one is forgotten. */
    private void check() {
        // installing keeps a resume from reopening the installer or settings screen while that
        // screen is in front.
        if (downloadId == -1 || installing) return;
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // A missing row counts as a failure. Pending or running downloads match neither branch
            // and wait for the next broadcast or resume.
            int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
            if (status == DownloadManager.STATUS_SUCCESSFUL) install();
            else if (status == DownloadManager.STATUS_FAILED) { Toast.makeText(activity, "Update download failed.", Toast.LENGTH_LONG).show(); forget(); }
        }
    }

    /** Asks for the unknown-sources permission first where the app may not install packages yet. */
    private void install() {
        // Set before either screen opens, since check can run again on resume before the result
        // comes back.
        installing = true;
        // canRequestPackageInstalls exists from Android O; below it the installer is opened
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), UNKNOWN_SOURCES_REQUEST); return;
        }
        // EXTRA_RETURN_RESULT makes the installer report back, so result sees INSTALL_REQUEST; the
        // read grant lets the installer open the download's URI.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, downloads.getUriForDownloadedFile(downloadId))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, INSTALL_REQUEST);
    }

    /**
     * Back from the unknown-sources screen: installs when now allowed, else drops the update. Back
     * from the installer: the download is removed.
     */
    void result(int requestCode, int resultCode) {
        // installing is cleared first because install sets it again. Result codes are never
        // consulted: only the current permission counts, and any return from the installer drops
        // the download whatever it reports.
        if (requestCode == UNKNOWN_SOURCES_REQUEST) { installing = false; if (activity.getPackageManager().canRequestPackageInstalls()) install(); else forget(); }
        else if (requestCode == INSTALL_REQUEST) forget();
    }

    /**
     * Removing the entry through DownloadManager also cancels a running download and deletes its
     * file; downloadId goes back to -1 so request accepts a new offer.
     */
    private void forget() { installing = false; if (downloadId != -1) downloads.remove(downloadId); downloadId = -1; }

    void resume() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Tiramisu a runtime receiver must state whether it is exported; it is exported here
        // so the download manager's broadcast can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED); else activity.registerReceiver(receiver, filter);
        // check runs right away to catch a completion that arrived while no receiver was
        // registered.
        registered = true; check();
    }

    void pause() { if (registered) activity.unregisterReceiver(receiver); registered = false; }

    /** A download not yet installed is cancelled. */
    void destroy() { pause(); forget(); }
}
