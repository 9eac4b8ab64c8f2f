/*
 * Page-load listener for one WebViewExt that drives which view the activity shows. Only the page
 * view (type 0) reacts. A main-frame load error sets its m_loadError flag and switches to the
 * error view, and a finished load without that flag switches to the page view and drops the
 * splash. Navigation to any scheme other than http or https is refused.
 */
package com.zalnotec.app.appclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class webviewClient extends WebViewClient {
    private WebViewExt m_parentView = null;

    public webviewClient(WebViewExt parentView) {
        m_parentView = parentView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ((!uri.getScheme().equals("http")) && (!uri.getScheme().equals("https"))) {
            debug("unknown protocol:" + url);
            // Returning true cancels the navigation, so links with other schemes go nowhere.
            return true;
        }
        debug("loadUrl:" + url);
        // False lets the WebView load the http or https URL itself.
        return false;
    }

    private void debug(String msg) {
        System.out.println("debuginfo: " + msg);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        debug("onPageStarted:type=" + Integer.toString(m_parentView.m_pageType));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        debug("onPageFinished:type=" + Integer.toString(m_parentView.m_pageType));
        // A failed load still reaches onPageFinished; this flag keeps it from hiding the error
        // view until the error page's reload command clears it.
        if (m_parentView.m_loadError) return;
        if (m_parentView.m_pageType == 0) {
            MainActivity ma = getMainActivityFromView(view);
            if (ma != null) {
                ma.showShowView();
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        debug("onReceiveError1:type=" + Integer.toString(m_parentView.m_pageType));
        super.onReceivedError(view, errorCode, description, failingUrl);
        // on API 23+ the WebResourceRequest overload handles errors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        pageLoadError(view);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        debug("onReceiveError2:type=" + Integer.toString(m_parentView.m_pageType));
        super.onReceivedError(view, request, error);
        // Failures of images, scripts and other subresources are ignored; only the page itself
        // switches to the error view.
        if (request.isForMainFrame()) {
            pageLoadError(view);
        }
    }

    private void pageLoadError(WebView view) {
        if (m_parentView.m_pageType == 0) {
            // Set before switching so the onPageFinished that follows the failure leaves the error
            // view showing.
            m_parentView.m_loadError = true;
            MainActivity ma = getMainActivityFromView(view);
            if (ma != null) {
                ma.showErrorView();
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        debug("onReceivedSslError");
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    /**
     * Same lookup as in webChromeClient: the first Activity in the wrapper chain, or null unless
     * it is MainActivity.
     */
    private MainActivity getMainActivityFromView(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                if (context instanceof MainActivity) {
                    return (MainActivity) context;
                } else {
                    return null;
                }
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
