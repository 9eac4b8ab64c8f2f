/*
 * Hosts three full-screen web views stacked in one activity. They are a page view loading the
 * configured URL, an error view showing a bundled error page, and a splash view added last so it
 * sits on top. The client classes call loadShow, showShowView and showErrorView as pages report
 * progress or failure. Those methods swap visibility and drop the splash view once the page view
 * has finished or failed. The Back key walks the page view's history and, when none is left, needs
 * a second press within two seconds to exit.
 */
package com.zalnotec.app.appclient;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {

    /**
     * Splash view (page type 1); set to null once removed, which the null checks in showShowView
     * and showErrorView rely on so it is detached only once.
     */
    public WebViewExt waitView = null;
    public WebViewExt showView = null;
    public WebViewExt errorView = null;
    /**
     * Host for a web page's full-screen custom view; kept GONE until webChromeClient adds a view
     * to it.
     */
    public FrameLayout fullscreenLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        fullscreenLayout = new FrameLayout(this);
        addContentView(fullscreenLayout, lp);
        fullscreenLayout.setVisibility(View.GONE);

        showView = new WebViewExt(this);
        showView.m_pageType = 0;
        addContentView(showView, lp);
        webSetting(showView);
        showView.setWebViewClient(new webviewClient(showView));
        showView.setWebChromeClient(new webChromeClient(showView));
        // Started here, and loaded again through loadShow when the splash page reports
        // loadComplete.
        showView.loadUrl(getString(R.string.url));

        errorView = new WebViewExt(this);
        errorView.m_pageType = 2;
        addContentView(errorView, lp);
        webSetting(errorView);
        errorView.setWebViewClient(new webviewClient(errorView));
        errorView.setWebChromeClient(new webChromeClient(errorView));
        errorView.setVisibility(View.INVISIBLE);
        errorView.loadUrl("file:///android_asset/error.html");

        // Gets no webviewClient, so its page events never trigger showShowView or showErrorView;
        // added last so it covers the other two until removed.
        waitView = new WebViewExt(this);
        waitView.m_pageType = 1;
        webSetting(waitView);
        waitView.setWebChromeClient(new webChromeClient(waitView));
        waitView.loadUrl("file:///android_asset/splash.html");
        addContentView(waitView, lp);
    }


    private void webSetting(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//允许js
        settings.setLoadWithOverviewMode(true);//支持双击放大缩小以及自适应大小
        settings.setUseWideViewPort(true);
        settings.setDatabaseEnabled(true); // 开启 database storage API 功能
        settings.setDomStorageEnabled(true); //开启 Dom storage API 功能
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true); // 支持缩放
        settings.setDisplayZoomControls(false); // 不显示webview缩放按钮
        settings.setAllowFileAccess(true); // 允许访问文件
        settings.setLoadsImagesAutomatically(true); // 支持自动加载图片

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        } else {
            // older platforms: the setter exists but is not public API, call it reflectively
            try {
                Class<?> clazz = settings.getClass();
                Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(settings, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        settings.setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setBlockNetworkImage(false);
    }

    public void loadShow() {
        showView.loadUrl(getString(R.string.url));
    }

    public void showShowView() {
        showView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        if (waitView != null) {
            ((ViewGroup) waitView.getParent()).removeView(waitView);
            waitView = null;
        }
    }


    public void showErrorView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            errorView.loadUrl("javascript:showError()");
        } else {
            // evaluateJavascript exists only from API 19, so older devices run the same call
            // through a javascript: URL; the result is ignored.
            errorView.evaluateJavascript("javascript:showError()", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                }
            });
        }
        showView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.VISIBLE);
        if (waitView != null) {
            ((ViewGroup) waitView.getParent()).removeView(waitView);
            waitView = null;
        }
    }

    /**
     * Time of the last Back press that showed the exit hint; starting at 0 makes the first press
     * always show it.
     */
    private long mExitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            // Back is always consumed, so the default finish never runs here.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        if (showView.canGoBack()) {
            showView.goBack();
        } else {
            // Example: the hint shown at 10000 ms sets mExitTime to 10000; a press at 11500 is
            // 1500 ms later, not above 2000, so the activity finishes, while a press at 12500
            // shows the hint again.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
        }
    }

}
