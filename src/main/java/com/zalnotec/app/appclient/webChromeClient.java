/*
 * Chrome client attached to one WebViewExt, which it reads for the page type and owning activity.
 * JavaScript prompts of the form jscall|command are taken as commands from the bundled pages. A
 * reload from the error page reloads the main page view, and loadComplete from the splash page
 * makes the activity load the main page. It also moves a page's full-screen custom view into the
 * activity's fullscreenLayout in landscape and back out in portrait, with fullView holding the one
 * view shown at a time.
 */
package com.zalnotec.app.appclient;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class webChromeClient extends WebChromeClient {
    public webChromeClient(WebViewExt parentView) {
        m_parentView = parentView;
    }

    /**
     * The custom view now shown full screen, or null; non-null blocks a second one until
     * onHideCustomView clears it.
     */
    private View fullView;
    private WebViewExt m_parentView = null;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (message == null || message.isEmpty()) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        if (message.startsWith("jscall|")) {
            System.out.println(message);
            // Answers the prompt with an empty string so the page's prompt call returns at once;
            // returning true below stops any dialog from appearing.
            result.confirm("");
            String[] strs = message.split("\\|");
            if (strs[1].equals("reload")) {
                // From the error page, reload targets the page view, not this view, and clears its
                // error flag first so webviewClient.onPageFinished will show it again.
                if (m_parentView.m_pageType == 2) {
                    WebViewExt showViewExt = getShowViewFromView(view);
                    if (showViewExt != null) {
                        showViewExt.m_loadError = false;
                        showViewExt.reload();
                    }
                } else {
                    m_parentView.reload();
                }
            } else if (strs[1].equals("loadComplete")) {
                // Only the splash view's loadComplete is acted on; the same message from other
                // views is ignored.
                if (m_parentView.m_pageType == 1) {
                    MainActivity ma = getMainActivityFromView(view);
                    if (ma != null) {
                        ma.loadShow();
                    }
                }
            }

            return true;
        }

        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Only one custom view at a time: a second request is dismissed at once through its
        // callback.
        if (fullView != null) {
            callback.onCustomViewHidden();
            return;
        }

        if (m_parentView == null) {
            return;
        }

        if (m_parentView.m_parentActivity.fullscreenLayout == null) {
            return;
        }

        fullView = view;
        fullView.setVisibility(View.VISIBLE);
        m_parentView.m_parentActivity.fullscreenLayout.addView(fullView);
        m_parentView.m_parentActivity.fullscreenLayout.setVisibility(View.VISIBLE);
        m_parentView.m_parentActivity.fullscreenLayout.bringToFront();
        m_parentView.m_parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }


    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (fullView == null) {
            return;
        }

        if (m_parentView == null) {
            return;
        }

        if (m_parentView.m_parentActivity.fullscreenLayout == null) {
            return;
        }

        fullView.setVisibility(View.GONE);
        m_parentView.m_parentActivity.fullscreenLayout.removeView(fullView);
        fullView = null;
        m_parentView.m_parentActivity.fullscreenLayout.setVisibility(View.GONE);
        m_parentView.m_parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Unwraps context wrappers until an Activity is found; returns null if that activity is not
     * MainActivity or the chain ends without one.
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

    private WebViewExt getShowViewFromView(View view) {
        if (view == null) return null;
        MainActivity ma = getMainActivityFromView(view);
        if (ma == null) return null;
        return ma.showView;
    }
}
