/*
 * Robolectric tests for MarketActivity: which links it opens, how a futures link becomes a quote
 * page, taking over a parked preloaded view, the guards on navigation and requests, the header
 * controls, parking on finish and the error overlay. The helpers walk the view tree: the content
 * root holds a column whose last child is a frame with the web view as its first child, and the
 * header is the column's first child when there is one. The parked view is held statically, so it
 * is cleared after every test.
 */
package com.elbeno.app.internal;

import static com.elbeno.app.internal.MarketActivity.quoteBundleUrl;
import static com.elbeno.app.internal.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Request;

@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {
    /**
     * A futures link, opened through the quote page, and a spot link, opened as it is.
     */
    private static final String FUTURES = "https://www.weex.com/en/futures/ETH-USDT";
    private static final String SPOT = "https://www.weex.com/en/spot/BTC-USDT";

    @After
    public void clear() {
        MarketActivity.clearParked();
    }

    private static ActivityController<MarketActivity> open(String link) throws Exception {
        return Robolectric.buildActivity(MarketActivity.class, marketIntent(link)).setup();
    }

    /** The screen's column: the header, where there is one, then the body. */
    private static ViewGroup column(Activity market) {
        return (ViewGroup) ((ViewGroup) market.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ViewGroup frame(Activity market) {
        // The frame is the column's last child, which also works when the column holds the frame
        // alone, as for a futures link.
        return (ViewGroup) column(market).getChildAt(column(market).getChildCount() - 1);
    }

    private static WebView view(Activity market) {
        // The web view stays at index 0; an error overlay, when shown, is added after it.
        return (WebView) frame(market).getChildAt(0);
    }

    /** Back, title, My positions, refresh. */
    private static View header(Activity market, int control) {
        // Index 1 is the title, 2 is My positions and 3 is refresh.
        return ((ViewGroup) column(market).getChildAt(0)).getChildAt(control);
    }

    @Test
    public void market() throws Exception {
        MarketActivity futures = open(FUTURES).get();
        assertEquals(quoteBundleUrl("ETHUSDT"), view(futures).getUrl());
        // A futures link shows the quote page with no header, so the column holds only the frame.
        assertEquals(1, column(futures).getChildCount());
        MarketActivity spot = open(SPOT).get();
        assertEquals(SPOT, view(spot).getUrl());
        // The title is the pair with its dash removed, and My positions stays hidden for a spot
        // link opened this way.
        assertEquals("BTCUSDT", ((TextView) header(spot, 1)).getText().toString());
        assertEquals(View.GONE, header(spot, 2).getVisibility());
        Intent other = marketIntent(SPOT).setData(Uri.parse("https://example.org/"));
        // Data that is not a market link makes the activity finish at once.
        assertTrue(Robolectric.buildActivity(MarketActivity.class, other).setup().get().isFinishing());
        // Restored state is normalised: futures to its quote page, anything else to the link.
        Bundle state = new Bundle();
        state.putString("marketUrl", "https://www.weex.com/zh-CN/futures/SOL-USDT");
        MarketActivity restored = Robolectric.buildActivity(MarketActivity.class,
                marketIntent(SPOT)).setup(state).get();
        assertEquals(quoteBundleUrl("SOLUSDT"), view(restored).getUrl());
        state.putString("marketUrl", "https://example.org/");
        restored = Robolectric.buildActivity(MarketActivity.class, marketIntent(SPOT))
                .setup(state).get();
        assertEquals(SPOT, view(restored).getUrl());
    }

    @Test
    public void adoptsAWarmViewOfTheSameScope() throws Exception {
        Intent intent = marketIntent(FUTURES);
        MainActivity main = launch().get();
        // The parked view is loaded with the BTCUSDT quote page, then adopted for an ETHUSDT link.
        MarketActivity.preload(main, quoteBundleUrl("BTCUSDT"), SCOPE);
        WebView parked = parked(main);
        shadowOf(parked).getWebViewClient().onPageFinished(parked, parked.getUrl());
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class, intent).setup().get();
        assertSame(parked, view(market));
        // Instead of reloading, the adopted view is switched with selectContract, and its last
        // loaded URL stays the BTCUSDT page.
        assertTrue(lastScript(parked).contains("window.selectContract(\"ETHUSDT\")"));
        // It stays invisible until the switch script answers true.
        assertEquals(View.INVISIBLE, parked.getVisibility());
        answer(parked, "true");
        assertEquals(View.VISIBLE, parked.getVisibility());
        assertEquals(quoteBundleUrl("BTCUSDT"), shadowOf(parked).getLastLoadedUrl());
        // Another scope gets a fresh view, and the parked one is dropped.
        MarketActivity.preload(main, quoteBundleUrl("BTCUSDT"), SCOPE);
        parked = parked(main);
        // A scope changed from SCOPE must not adopt the parked view.
        intent.putExtra("scope", SCOPE.replace('0', 'f'));
        market = Robolectric.buildActivity(MarketActivity.class, intent).setup().get();
        assertNotSame(parked, view(market));
        assertTrue(shadowOf(parked).wasDestroyCalled());
    }

    @Test
    public void guard() throws Exception {
        MarketActivity market = open(FUTURES).get();
        WebView view = view(market);
        WebViewClient client = client(market);
        String quote = quoteBundleUrl("ETHUSDT");
        // The quote page is served from the app with the contract switch built in; other
        // main-frame requests get 403 and other subresources go to the network (null).
        assertTrue(body(client.shouldInterceptRequest(view, new Request(quote, true)))
                .contains("window.selectContract"));
        assertEquals(403, client.shouldInterceptRequest(view,
                new Request("https://example.org/", true)).getStatusCode());
        assertNull(client.shouldInterceptRequest(view, new Request("https://example.org/a.js", false)));
        // Foreign navigations are consumed, while the market's own spot link loads in the view.
        assertTrue(client.shouldOverrideUrlLoading(view, new Request("https://example.org/", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, new Request(SPOT, true)));
        client.onPageFinished(view, quote);
        // The quote page's back button is rewired to a close link the activity handles.
        assertTrue(lastScript(view).contains(
                "getElementById('back');if(b)b.onclick=function(){location.href='pqinternal://close-quote'}"));
        view.loadUrl(FUTURES);
        client.onPageFinished(view, FUTURES);
        // On a futures page, the bundled futures-detail.js is run verbatim.
        assertEquals(new String(market.getAssets().open("futures-detail.js").readAllBytes(),
                StandardCharsets.UTF_8), lastScript(view));
        assertFalse(market.isFinishing());
        // A page starting on a foreign host finishes the activity.
        client.onPageStarted(view, "https://example.org/", null);
        assertTrue(market.isFinishing());
        MarketActivity closed = open(FUTURES).get();
        assertTrue(client(closed).shouldOverrideUrlLoading(view(closed),
                new Request("pqinternal://close-quote", true)));
        assertTrue(closed.isFinishing());
    }

    @Test
    public void positions() throws Exception {
        MainActivity main = launch().get();
        // Opened from MainActivity, so a result can be sent back.
        Intent intent = marketIntent(main, SPOT);
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class, intent).setup().get();
        // Moving to a futures page updates the title and shows My positions.
        client(market).onPageStarted(view(market), FUTURES, null);
        assertEquals("ETHUSDT", ((TextView) header(market, 1)).getText().toString());
        assertEquals(View.VISIBLE, header(market, 2).getVisibility());
        header(market, 2).performClick();
        assertTrue(market.isFinishing());
        // The result is handed to MainActivity, which tells its page to open positions.
        shadowOf(main).receiveResult(intent, shadowOf(market).getResultCode(), null);
        assertEquals("window.dispatchEvent(new Event('pq:open-positions'))", lastScript(page(main)));
    }

    @Test
    public void park() throws Exception {
        ActivityController<MarketActivity> first = open(FUTURES);
        WebView view = view(first.get());
        // A finished, healthy view is parked rather than destroyed, and the same link adopts it
        // again.
        first.get().finish();
        first.pause().stop().destroy();
        assertFalse(shadowOf(view).wasDestroyCalled());
        ActivityController<MarketActivity> second = open(FUTURES);
        MarketActivity again = second.get();
        assertSame(view, view(again));
        again.onBackPressed();
        // Back first asks the page whether its history entry is a directory; true goes back inside
        // the page.
        assertEquals("Boolean(history.state && history.state.directory)", lastScript(view));
        answer(view, "true");
        assertEquals("history.back()", lastScript(view));
        assertFalse(again.isFinishing());
        again.onBackPressed();
        // false finishes the activity.
        answer(view, "false");
        assertTrue(again.isFinishing());
        second.pause().stop().destroy();
        // A parked view expires at exactly 600000 ms after the activity is destroyed.
        idle(599_999);
        assertFalse(shadowOf(view).wasDestroyCalled());
        idle(1);
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void aFailingPageIsNotParkedAndRefreshRetriesAtOnce() throws Exception {
        ActivityController<MarketActivity> failing = open(FUTURES);
        WebView view = view(failing.get());
        // A main-frame error keeps the view from being parked, so it is destroyed with the
        // activity.
        client(failing.get()).onReceivedError(view, new Request(view.getUrl(), true),
                error(WebViewClient.ERROR_TIMEOUT));
        failing.get().finish();
        failing.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        MarketActivity spot = open(SPOT).get();
        client(spot).onReceivedError(view(spot), new Request(SPOT, true),
                error(WebViewClient.ERROR_HOST_LOOKUP));
        // The error adds an overlay next to the web view; refresh removes it and reloads once at
        // once.
        assertEquals(2, frame(spot).getChildCount());
        header(spot, 3).performClick();
        assertEquals(1, frame(spot).getChildCount());
        assertEquals(1, shadowOf(view(spot)).getReloadInvocations());
    }

    @Test
    public void pathAndHostRules() {
        // isQuoteEntry compares against this static site.
        MainActivity.site = "primary.example";
        // A locale segment and a trailing slash are allowed, as are the events and rewards paths.
        assertTrue(MarketActivity.isMarketEntry(Uri.parse("https://www.weex.com/zh-CN/futures/ETH-USDT/")));
        assertTrue(MarketActivity.isMarketEntry(Uri.parse("https://www.weex.com/events/spring/draw")));
        assertTrue(MarketActivity.isMarketEntry(Uri.parse("https://www.weex.com/rewards")));
        // Non-USDT pairs, an explicit port and plain http are not market entries.
        assertFalse(MarketActivity.isMarketEntry(Uri.parse("https://www.weex.com/en/futures/BTC-USD")));
        assertFalse(MarketActivity.isMarketEntry(Uri.parse("https://www.weex.com:443/en/spot/BTC-USDT")));
        assertFalse(MarketActivity.isMarketEntry(Uri.parse("http://www.weex.com/en/spot/BTC-USDT")));
        assertEquals("ETHUSDT", MarketActivity.futuresPair(Uri.parse("https://www.weex.com/zh-CN/futures/ETH-USDT")));
        assertNull(MarketActivity.futuresPair(Uri.parse(SPOT)));
        // The host is compared without regard to case, the path must end in index.html, and
        // another host is refused.
        assertTrue(MarketActivity.isQuoteEntry(Uri.parse("https://PRIMARY.example/m/quote/1.2.0/index.html?pair=X")));
        assertFalse(MarketActivity.isQuoteEntry(Uri.parse("https://primary.example/m/quote/1.2.0/")));
        assertFalse(MarketActivity.isQuoteEntry(Uri.parse("https://backup.example/m/quote/1.2.0/index.html")));
        // /m/ pages count as mobile pages, except the quote path.
        assertTrue(ReadPageClient.mobilePage("/m/growth/ai-tutorial/"));
        assertFalse(ReadPageClient.mobilePage("/m/quote/"));
    }
}
