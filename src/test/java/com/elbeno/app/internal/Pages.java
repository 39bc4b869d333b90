/*
 * Helpers that play the WebView engine's part so tests can drive MainActivity under Robolectric.
 * launch starts the activity from the package's launcher intent and waits until its shown WebView
 * has a URL. page and parked find views in the content, and client, get and answer call the view's
 * WebViewClient and script callback as the engine would. idle moves the paused main looper's clock
 * by an exact time for timing checks, while until polls in real time. marketIntent chains launch,
 * a tapped link and a SCOPE answer, then returns the intent that was started.
 */
package com.elbeno.app.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Request;

/** Does the WebView engine's part for the tests: launches, waits, answers scripts. */
final class Pages {
    static final String HOME = "https://primary.example/m/";
    static final String SCOPE = "\"0123abcd-0000-4000-8000-00000000abcd\"";

    /**
     * Runs only tasks due within the given time, so a task due at 300 ms runs on idle(300) but not
     * on idle(299).
     */
    static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Polls up to 400 times at 20 ms, about 8 seconds, running queued main-looper tasks after each
     * sleep so that work posted from other threads can finish. The final assertTrue fails the test
     * if the condition never became true.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** MainActivity as the launcher starts it, once it has loaded its first page. */
    static ActivityController<MainActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.elbeno.app");
        // Fails the test unless the manifest's launcher intent names MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                launcher).setup().windowFocusChanged(true);
        // Waits for a shown WebView whose URL is set, which means the first page load has begun.
        until(() -> page(main.get()) != null && page(main.get()).getUrl() != null);
        return main;
    }

    /** The shown WebView: the last one in the content, so a parked view beneath it is passed. */
    static WebView page(Activity activity) {
        return last(activity.findViewById(android.R.id.content));
    }

    /** The market view that MarketActivity.preload parked beneath the activity's content. */
    static WebView parked(Activity activity) {
        // Throws ClassCastException if the first child of the content is not a WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView last(ViewGroup group) {
        // Walks the children from last to first and searches groups depth-first, so the last-added
        // WebView wins. Returns null when there is none.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            WebView found = child instanceof WebView ? (WebView) child :
                    child instanceof ViewGroup ? last((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return ""; }
        };
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(page(activity)).getWebViewClient();
    }

    static WebResourceResponse get(Activity activity, String url, boolean mainFrame) {
        // A null response from the client is returned as is, and body would then throw
        // NullPointerException.
        return client(activity).shouldInterceptRequest(page(activity), new Request(url, mainFrame));
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String lastScript(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** Answers the last evaluateJavascript call with the value the page would give. */
    static void answer(WebView view, String value) {
        // Delivers the value at once to the callback of the most recent evaluateJavascript, so the
        // tests need not wait.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    /** The intent with which MainActivity opens the market screen for a link on its home page. */
    static Intent marketIntent(String link) throws Exception {
        return marketIntent(launch().get(), link);
    }

    static Intent marketIntent(MainActivity main, String link) {
        // The client must claim the link by returning true. Only then are the script answer and
        // the started activity checked.
        assertTrue(client(main).shouldOverrideUrlLoading(page(main), new Request(link, true)));
        answer(page(main), SCOPE);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }
}
