/*
 * Runs MainActivity under Robolectric and checks three things: the start-up load against the
 * offline error, the download offer being declined or accepted, and the permission request made
 * before any offer. setUp clears the static receiver in Methods so that no registration carries
 * over from an earlier test.
 */
package com.my.ebuyroo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.my.ebuyroo.controller.Methods;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The dialog message is expected to show the last path segment of this URL, report.pdf.
     */
    private static final String FILE_URL = "http://localhost/files/report.pdf";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Methods.networkStateReceiver = null;
    }

    private MainActivity open() {
        // setup() runs create, start and resume, so the network receiver is already started.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // Runs work queued on the main looper, such as button-click effects and broadcasts, before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog offerDownload(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        // The user agent TestAgent is passed in here and later expected as a request header. The
        // content length is 10.
        shadowOf(webView).getDownloadListener().onDownloadStart(FILE_URL, "TestAgent",
                null, "application/pdf", 10);
        // This is null when no dialog was shown, which the permission test relies on.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensStartPageOrErrorWhenOffline() {
        WebView webView = open().findViewById(R.id.webView);
        assertEquals(app.getString(R.string.home_url), shadowOf(webView).getLastLoadedUrl());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the mobile network info makes the second activity start offline, so it loads no
        // URL and shows the error toast.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        webView = open().findViewById(R.id.webView);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals("Page could not load", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offeredFileIsDeclinedOrDownloadedWithCookieAndUserAgent() {
        // These grants let the download dialog appear instead of a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity activity = open();
        WebView webView = activity.findViewById(R.id.webView);
        // Without history, goBack would not be invoked on decline and the count would stay zero.
        shadowOf(webView).setCanGoBack(true);
        // The bar is shown first so that hiding it on decline can be seen.
        activity.loading();
        offerDownload(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // The cookie set for the file URL must appear as a Cookie header on the enqueued request.
        CookieManager.getInstance().setCookie(FILE_URL, "session=42");
        AlertDialog dialog = offerDownload(activity);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("We are trying to download: report.pdf", message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Pair<String, String>> headers = shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=42")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));

        // A download-complete broadcast is expected to produce the completion toast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionIsRequestedWithoutDialog() {
        MainActivity activity = open();
        activity.loading();
        assertNull(offerDownload(activity));
        // With no media permissions granted, request code 1 is asked for, and the bar is still
        // hidden.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
