/*
 * Handles WebView file downloads. setupDownloadListener installs a listener that checks the
 * storage or media permissions the API level needs and then asks the user to confirm. Confirming
 * enqueues the file with DownloadManager into the public Downloads folder, sending the page's
 * cookies and user agent, and a receiver shows a toast when a download completes. A static Helper,
 * set by constructing a WebDownloader, is told to finish loading or to go back.
 */
package com.my.ebuyroo.helper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class WebDownloader {

    /**
     * Because this field is static, each new WebDownloader replaces the helper for listeners
     * already installed. If no instance was ever created it stays null, and every helper callback
     * is then skipped.
     */
    private  static  Helper myHelper;
    public WebDownloader(Helper helper) {
        myHelper = helper;
    }

    /**
     * Setup download listener for WebView with permission handling
     */
    public static void setupDownloadListener(WebView webView, Activity activity) {
        if (webView == null || activity == null) return;

        // Setting this replaces any download listener the WebView already had.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (url == null) return;

            // API 33 and above checks the three media read permissions, and API 23 to 32 checks
            // write storage. Below API 23 permissions are granted at install, so the dialog is
            // shown directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String[] permissions = {
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO
                };
                checkAndRequestPermissions(activity, permissions,
                        url, userAgent, contentDisposition, mimetype, activity);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                checkAndRequestPermissions(activity, permissions,
                        url, userAgent, contentDisposition, mimetype, activity);
            } else {
                downloadDialog(url, userAgent, contentDisposition, mimetype, activity);
            }
        });
    }

    /**
     * Check and request permissions safely
     */
    private static void checkAndRequestPermissions(Activity activity,
                                                   String[] permissions,
                                                   String url,
                                                   String userAgent,
                                                   String contentDisposition,
                                                   String mimetype,
                                                   Context context) {
        boolean allPermissionsGranted = true;
        for (String permission : permissions) {
            // The loop stops at the first missing permission, and the whole set is then requested
            // together.
            if (ContextCompat.checkSelfPermission(activity, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        if (allPermissionsGranted) {
            downloadDialog(url, userAgent, contentDisposition, mimetype, activity);
        } else {
            // The result goes to the activity's onRequestPermissionsResult with request code 1.
            // This branch shows no dialog, so the download starts only if the user triggers it
            // again after granting.
            ActivityCompat.requestPermissions(activity, permissions, 1);
            if (myHelper != null) {
                myHelper.finishLoading();
            }
            Log.v("WebBrowser", "Permission requested");
        }
    }

    /**
     * Show download confirmation dialog safely
     */
    private static void downloadDialog(final String url,
                                       final String userAgent,
                                       final String contentDisposition,
                                       final String mimetype,
                                       final Activity activity) {
        // A dialog cannot be shown on a finishing activity, so the method returns without one.
        if (activity == null || activity.isFinishing()) return;

        // The name comes from Content-Disposition, then the URL path, then the mimetype; a URL
        // ending in /files/report.pdf with no disposition gives report.pdf. The same name is shown
        // in the dialog and used as the saved file.
        final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Downloading");
        builder.setMessage("We are trying to download: " + filename);
        builder.setPositiveButton("Download", (dialog, which) -> {
            if (myHelper != null) {
                myHelper.finishLoading();
            }

            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The WebView's cookies and user agent are sent so the server treats this request
                // like the page session, with an empty header when either is absent.
                String cookie = CookieManager.getInstance().getCookie(url);

                request.addRequestHeader("Cookie", cookie != null ? cookie : "");
                request.addRequestHeader("User-Agent", userAgent != null ? userAgent : "");
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                DownloadManager downloadManager =
                        (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

                if (downloadManager != null) {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    downloadManager.enqueue(request);

                    // Shows a toast on the next completion broadcast and unregisters itself after
                    // that first one; registered on the application, so the activity may go first.
                    BroadcastReceiver onComplete = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context ctxt, Intent intent) {
                            Toast.makeText(ctxt,
                                    "Download Complete",
                                    Toast.LENGTH_SHORT).show();
                            ctxt.unregisterReceiver(this);
                        }
                    };

                    // Each confirmed download registers its own receiver on the application
                    // context.
                    activity.getApplicationContext().registerReceiver(onComplete,
                            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }

            } catch (Exception e) {
                // Covers any failure while building or enqueuing, such as a URL scheme that
                // DownloadManager rejects. finishLoading has already run by this point.
                Toast.makeText(activity, "Download failed",Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("NOT NOW", (dialog, which) -> {
            if (myHelper != null) {
                myHelper.finishLoading();
                // Declining also moves the WebView back one page through the helper.
                myHelper.webGoBack();
            }
            dialog.dismiss();
        });

        try {
            // Showing can still fail if the activity's window has gone, and that error is logged
            // instead of crashing.
            builder.show();
        } catch (Exception e) {
            Log.e("WebDownloader", "Error showing download dialog", e);
        }
    }
}
