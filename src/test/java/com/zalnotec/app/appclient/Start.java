package com.zalnotec.app.appclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the host and its WebView shadow stands in for the browser engine.
 * It launches the manifest's launcher activity, plays the engine's part for the site's page
 * (a finished load) and prints what is on screen. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        WebViewExt waitView = activity.waitView;
        print("launched", activity, waitView);
        WebViewExt showView = activity.showView;
        shadowOf(showView).getWebViewClient().onPageFinished(showView, shadowOf(showView).getLastLoadedUrl());
        print("site's page finished", activity, waitView);
    }

    private static void print(String when, MainActivity activity, WebViewExt waitView) {
        System.out.println("== " + when + ": on screen: "
                + (activity.waitView != null ? "splash" : activity.errorView.isShown() ? "error page" : "site"));
        print("splash", waitView);
        print("site", activity.showView);
        print("error page", activity.errorView);
    }

    private static void print(String name, WebViewExt view) {
        String state = view.getParent() == null ? "removed"
                : view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
        System.out.println("   " + name + " (" + state + "): " + shadowOf(view).getLastLoadedUrl());
    }
}
