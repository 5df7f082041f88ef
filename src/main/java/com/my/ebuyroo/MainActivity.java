/*
 * Shows the home page in a single web view, with a progress bar during loads, and follows network
 * changes. The web view client's callbacks drive loading, finishLoading and errorLoading. The
 * network receiver is started in onResume and stopped in onPause, and it calls networkAvailable or
 * networkUnavailable. The home URL is loaded at start only when Methods.isConnected reports a
 * connection. Otherwise the error toast shows, and a later networkAvailable loads the home URL
 * because the web view still has no URL.
 */
package com.my.ebuyroo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.my.ebuyroo.controller.Methods;
import com.my.ebuyroo.helper.Helper;
import com.my.ebuyroo.helper.WebDownloader;
import com.my.ebuyroo.network.NetworkStateReceiver;

public class MainActivity extends AppCompatActivity implements Helper,
        NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Both views are looked up in onCreate, so the Helper methods below must not be called before
     * it has run.
     */
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // With a client set, links open in this web view rather than in another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                finishLoading();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main-frame load counts as an error. A failed image or script would
                // otherwise hide the bar and show the toast while the page itself still loads.
                if (request.isForMainFrame()) {
                    errorLoading();
                }
            }
        });

        new WebDownloader(this);
        // File downloads the web view hands off go to WebDownloader with this activity as its
        // Helper. The tests show that declining an offered file hides the bar and goes back.
        WebDownloader.setupDownloadListener(webView, this);

        if (Methods.isConnected(this)) {
            webLoadUrl(getString(R.string.home_url));
        } else {
            errorLoading();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the registrations paired across
        // every pause and resume, so broadcasts reach the activity only while it is resumed.
        Methods.startNetworkBroadcastReceiver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Methods.unregisterNetworkBroadcastReceiver(this);
    }

    @Override
    public void loading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void finishLoading() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void errorLoading() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, "Page could not load", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void webGoBack() {
        // With no history this does nothing, and the current page stays.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void webLoadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void networkAvailable() {
        // A page that never opened (offline at start) is loaded afresh.
        if (webView.getUrl() == null) {
            webLoadUrl(getString(R.string.home_url));
        } else {
            // Reloading re-fetches the current page, for example one that failed when the
            // connection dropped.
            webView.reload();
        }
    }

    @Override
    public void networkUnavailable() {
        // Each broadcast without a connection calls this, so the toast can appear repeatedly.
        errorLoading();
    }
}
