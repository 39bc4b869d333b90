/*
 * Checks how MainActivity's WebViewClient handles failed main-frame loads of the home page. Errors
 * are fed straight to the client, and the looper's clock shows when the page is reloaded, if at
 * all. Connection failures and 503/502 statuses get a delayed reload: the delay doubles from 300
 * ms and is capped at 15 s. An extra view sits in the content while a retry waits. Other failures
 * add no view and trigger no reload.
 */
package com.elbeno.app.internal;

import static com.elbeno.app.internal.Pages.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Request;

@RunWith(RobolectricTestRunner.class)
public class ReadPageClientTest {
    /**
     * Carries only a status code, with no headers or body.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/plain", "UTF-8", code, "Status", null, null);
    }

    /** Marks the page, waits, and tells whether the retry reloaded the URL. */
    private static boolean reloadedAfter(WebView page, long milliseconds) {
        // Robolectric's WebView only records the URL it was last asked to load. After this mark,
        // getUrl changes only if the client reloads within the wait; otherwise the page is left at
        // about:blank.
        page.loadUrl("about:blank");
        idle(milliseconds);
        return !"about:blank".equals(page.getUrl());
    }

    @Test
    public void retry() throws Exception {
        MainActivity main = launch().get();
        WebView page = page(main);
        ViewGroup content = main.findViewById(android.R.id.content);
        client(main).onReceivedError(page, new Request(HOME, true), error(WebViewClient.ERROR_CONNECT));
        assertEquals(2, content.getChildCount());
        // Nothing happens at 299 ms, then one more millisecond reaches the 300 ms retry exactly.
        assertEquals(false, reloadedAfter(page, 299));
        idle(1);
        assertEquals(HOME, page.getUrl());
        // Once the page commits, the extra view is removed and only the page's own view remains.
        client(main).onPageCommitVisible(page, HOME);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void backoffDoublesFrom300MillisecondsTo15Seconds() throws Exception {
        MainActivity main = launch().get();
        WebView page = page(main);
        Request home = new Request(HOME, true);
        // Each delay is double the last: 300, 600 and so on up to 9600. The next would be 19200,
        // which is capped to 15000 and stays there.
        for (long delay : new long[] {300, 600, 1200, 2400, 4800, 9600, 15000, 15000}) {
            client(main).onReceivedHttpError(page, home, status(503));
            // A repeated error while the retry waits neither doubles it nor advances the backoff.
            client(main).onReceivedHttpError(page, home, status(502));
            assertEquals(false, reloadedAfter(page, delay - 1));
            idle(1);
            assertEquals(HOME, page.getUrl());
        }
    }

    @Test
    public void otherFailuresLiftTheCoverAtOnce() throws Exception {
        MainActivity main = launch().get();
        WebView page = page(main);
        ViewGroup content = main.findViewById(android.R.id.content);
        Request home = new Request(HOME, true);
        // Timeouts and bad URLs leave the content at one view and reload nothing within a second.
        client(main).onReceivedError(page, home, error(WebViewClient.ERROR_TIMEOUT));
        client(main).onReceivedError(page, home, error(WebViewClient.ERROR_BAD_URL));
        assertEquals(1, content.getChildCount());
        assertEquals(false, reloadedAfter(page, 1000));
        // None of these is retried either: a 404, a POST, the home URL with a query, or a subframe
        // request.
        client(main).onReceivedHttpError(page, home, status(404));
        client(main).onReceivedError(page, new Request(HOME, true, false, "POST",
                Collections.emptyMap()), error(WebViewClient.ERROR_IO));
        client(main).onReceivedError(page, new Request(HOME + "?ref=x.y", true),
                error(WebViewClient.ERROR_UNKNOWN));
        client(main).onReceivedError(page, new Request(HOME, false), error(WebViewClient.ERROR_IO));
        assertEquals(1, content.getChildCount());
        assertEquals(false, reloadedAfter(page, 1000));
    }
}
