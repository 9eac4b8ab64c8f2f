/*
 * A WebView that also carries a page type, a load-error flag and the MainActivity that created it.
 */
package com.zalnotec.app.appclient;

import android.webkit.WebView;

public class WebViewExt extends WebView {
    public int m_pageType = 0;
    public boolean m_loadError = false;
    public MainActivity m_parentActivity = null;

    public WebViewExt(MainActivity parentActivity) {
        super(parentActivity);
        m_parentActivity = parentActivity;
    }
}
