/*
 * Hosts a WebView that shows either an allowed exchange market page or a quote page served from
 * bundled assets. It keeps one WebView parked in static state so that a later open can reuse a
 * page that has already loaded. A view is parked in two ways: preload loads the BTCUSDT quote page
 * behind another activity's content, and onDestroy keeps a healthy quote page after the user
 * leaves. onCreate adopts the parked view when the scope, the URL and the saved state allow it;
 * otherwise it discards the parked view and loads a fresh one. ParkedClient and MarketClient both
 * block navigation outside the allowed documents and serve quote-bundle requests from assets. A
 * generation counter and a delayed expiry decide when a parked view is destroyed.
 */
package com.elbeno.app.internal;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;

public final class MarketActivity extends Activity {
    /**
     * Result code set when the positions control is tapped, just before the activity finishes.
     */
    static final int OPEN_POSITIONS = 1;
    /**
     * quoteAsset strips this prefix to find a file, and drops its first three characters to get
     * the asset folder "quote/1.2.0/".
     */
    static final String QUOTE_ROOT = "/m/quote/1.2.0/";
    /**
     * The quote page's back button navigates to this pseudo-URL, and MarketClient turns that
     * navigation into finish() instead of loading it.
     */
    private static final String CLOSE = "pqinternal://close-quote";
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static final Runnable expire = MarketActivity::clearParked;
    /**
     * The parked view, its scope and its preload URL are static so they outlive any single
     * activity, and clearParked always resets all three together.
     */
    private static WebView parked;
    private static String parkedScope;
    private static String preloadUrl;
    /**
     * Every clearParked call increments this; onDestroy parks its view only if the value still
     * equals the openedGeneration this instance recorded.
     */
    private static long generation;
    private long openedGeneration;
    private String scope;
    private String entry;
    /**
     * Quote URL that a warm view must switch to once its page has finished loading; null when no
     * switch is pending.
     */
    private String pendingQuoteUrl;
    private WebView market;
    private TextView title;
    private TextView positions;
    private boolean zh;
    private MarketClient client;

    /**
     * Client used while a view sits parked and no activity shows it.
     */
    static final class ParkedClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A TRUE tag marks a finished load; onCreate reads it to decide whether a pending
            // quote switch can run at once.
            view.setTag(Boolean.TRUE);
            applyDetailLayout(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Cancels main-frame navigation to anything that is not a market entry; subframe
            // requests continue.
            return request.isForMainFrame() && !isMarketEntry(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !isMarketEntry(Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return quoteAsset(view.getContext(), request.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed main-frame load drops the parked view, so a broken page is never adopted as
            // warm.
            if (request.isForMainFrame()) invalidate(view);
        }

        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse response) {
            if (request.isForMainFrame()) invalidate(view);
        }

        private void invalidate(WebView view) {
            // Compares identity, so a view that has already been adopted or replaced is left
            // alone.
            if (parked == view) clearParked();
        }
    }

    static void preload(Activity activity, String url, String scope) {
        // Preloads only when nothing is parked, the scope is a quoted run of 36 hex digits and
        // dashes, and the URL is exactly the BTCUSDT quote page.
        if (parked != null || !scope.matches("\"[0-9a-fA-F-]{36}\"")
                || !quoteBundleUrl("BTCUSDT").equals(url)) return;
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        // The mutable wrapper lets onCreate and onDestroy later rebase the view onto another
        // context.
        parked = new WebView(new MutableContextWrapper(activity));
        configure(parked);
        // Kept out of accessibility and focus while it lies beneath the visible content.
        parked.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        parked.setFocusable(false);
        parked.setWebViewClient(new ParkedClient());
        // Loaded behind the current content so the quote page is warm when opened.
        root.addView(parked, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parkedScope = scope;
        preloadUrl = url;
        parked.loadUrl(url);
        // If no activity adopts the view within 60 seconds, expire destroys it.
        ui.postDelayed(expire, 60000);
        Log.i("PQMarketView", "preload");
    }

    static void discardPreload() {
        // Clears only while a preload is still pending; a view parked by onDestroy has preloadUrl
        // null and is kept.
        if (preloadUrl != null) clearParked();
    }

    static void clearParked() {
        // Incremented even when nothing is parked, so any activity opened before this call will
        // not park its view on destroy.
        generation++;
        // Cancels any pending expiry so an old timer cannot later cut short a newly parked view.
        ui.removeCallbacks(expire);
        preloadUrl = null;
        parkedScope = null;
        if (parked == null) return;
        detach(parked);
        parked.destroy();
        parked = null;
    }

    private static void detach(WebView view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * True only for the quote entry page whose sole query parameter is pair and which has no
     * fragment, such as "…/index.html?pair=ETHUSDT"; any extra parameter or a fragment rules out
     * an in-place switch.
     */
    private static boolean plainQuote(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return isQuoteEntry(uri)
                && uri.getFragment() == null
                && uri.getQueryParameterNames().equals(Collections.singleton("pair"));
    }

    private static boolean official(Uri uri) {
        // Compares the encoded authority exactly, so an explicit port or user info makes the URI
        // fail.
        return uri != null && "https".equals(uri.getScheme())
                && "www.weex.com".equals(uri.getEncodedAuthority());
    }

    /**
     * Path rule: an optional zh-CN or en prefix, then one of three forms: spot or futures followed
     * by a slug of 1–50 allowed characters ending in -USDT, rewards, or an events path; a trailing
     * slash is optional. For example, "/en/futures/BTC-USDT" passes and "/en/futures/BTC-USD" does
     * not.
     */
    static boolean isMarketEntry(Uri uri) {
        return official(uri)
                && uri.getPath() != null
                && uri.getPath().matches("/(?:(?:zh-CN|en)/)?"
                + "(?:(?:spot|futures)/[\\p{L}0-9_().-]{1,50}-USDT|rewards|"
                + "events/(?:[A-Za-z0-9_-]+/)*[A-Za-z0-9_-]+)/?");
    }

    static boolean isQuoteBundle(Uri uri) {
        // Unlike official, this compares the host without regard to case.
        return uri != null && "https".equals(uri.getScheme())
                && MainActivity.site.equalsIgnoreCase(uri.getEncodedAuthority())
                && uri.getPath() != null
                && uri.getPath().startsWith(QUOTE_ROOT);
    }

    static boolean isQuoteEntry(Uri uri) {
        // The encoded path must be exactly index.html under the root, so "/m/quote/1.2.0/" by
        // itself counts as bundle but not as entry.
        return isQuoteBundle(uri)
                && (QUOTE_ROOT + "index.html").equals(uri.getEncodedPath());
    }

    static boolean shownDocument(Uri uri) {
        return isMarketEntry(uri) || isQuoteEntry(uri);
    }

    static String futuresPair(Uri uri) {
        if (!isMarketEntry(uri)) return null;
        List<String> part = uri.getPathSegments();
        if (part.isEmpty()) return null;
        // Skips an optional language segment so the area segment is checked.
        int i = part.get(0).equals("zh-CN") || part.get(0).equals("en") ? 1 : 0;
        if (i >= part.size() || !part.get(i).equals("futures")) return null;
        String slug = uri.getLastPathSegment();
        if (slug == null || !slug.endsWith("-USDT")) return null;
        // Replaces the five-character "-USDT" suffix, e.g. "/zh-CN/futures/ETH-USDT" gives
        // "ETHUSDT".
        return slug.substring(0, slug.length() - 5) + "USDT";
    }

    static String quoteBundleUrl(String pair) {
        return "https://" + MainActivity.site
                + QUOTE_ROOT + "index.html?pair=" + Uri.encode(pair);
    }

    static WebResourceResponse quoteAsset(Context context, Uri uri) {
        if (!isQuoteBundle(uri)) return null;
        // Returns null for anything outside the bundle, and WebView then loads that request
        // normally.
        String path = uri.getPath().substring(QUOTE_ROOT.length());
        // A request for a directory, or for the bare root, is served index.html.
        if (path.isEmpty() || path.endsWith("/")) path = "index.html";
        // Rejects ".." and leading slashes, so only files below the bundle folder are opened.
        if (path.contains("..") || path.startsWith("/")) return null;
        // Any extension not listed is served as text/html; for example, "/m/quote/1.2.0/app.js"
        // maps to asset "quote/1.2.0/app.js" with type application/javascript.
        String type = path.endsWith(".js") ? "application/javascript"
                : path.endsWith(".css") ? "text/css"
                : path.endsWith(".png") ? "image/png"
                : path.endsWith(".webp") ? "image/webp"
                : path.endsWith(".json") ? "application/json"
                : "text/html";
        try {
            return new WebResourceResponse(
                    type, type.startsWith("image/") ? null : "UTF-8",
                    context.getAssets().open(QUOTE_ROOT.substring(3) + path));
        } catch (IOException error) {
            // A missing asset yields null rather than an error response.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Uri start = getIntent().getData();
        // Finishes at once when the intent has no data or points outside the allowed documents.
        if (!shownDocument(start)) {
            finish();
            return;
        }
        entry = start.toString();
        // A futures market link opens the local quote page for its pair instead; spot, rewards and
        // events links load as given.
        String opening = futuresPair(start) == null ? entry
                : quoteBundleUrl(futuresPair(start));
        // && binds tighter than ||, so zh is true for a "/zh-CN/" path, or for a "/spot/" path
        // when the device language is zh.
        zh = start.getPath().startsWith("/zh-CN/")
                || start.getPath().startsWith("/spot/")
                && Locale.getDefault().getLanguage().equals("zh");
        boolean light = MainActivity.lightAppearance(this);
        MainActivity.applySystemBars(this, light);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(MainActivity.surfaceColor(light));

        LinearLayout header = new LinearLayout(this);
        // 48 dp converted to pixels; header controls are square cells of this size.
        int cell = Math.round(48 * getResources().getDisplayMetrics().density);
        TextView back = control("‹", zh ? "返回至简" : "Back to ElbeNo");
        back.setOnClickListener(view -> finish());
        header.addView(back, cell, cell);
        title = new TextView(this);
        title.setTextColor(light ? Color.BLACK : Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(15);
        header.addView(title, new LinearLayout.LayoutParams(0, cell, 1));
        String position = zh ? "我的持仓" : "My positions";
        positions = control(position, position);
        positions.setTextSize(14);
        positions.setTextColor(light ? Color.rgb(120, 88, 0) : Color.rgb(246, 205, 68));
        positions.setPadding(cell / 6, 0, cell / 6, 0);
        positions.setOnClickListener(view -> {
            setResult(OPEN_POSITIONS);
            finish();
        });
        header.addView(positions, ViewGroup.LayoutParams.WRAP_CONTENT, cell);
        updateHeader(start);
        TextView refresh = control("↻", zh ? "刷新" : "Refresh");
        refresh.setOnClickListener(view -> refresh());
        header.addView(refresh, cell, cell);
        // The header is added only when the page opened is not the quote entry page, which gets
        // its own back button.
        if (!isQuoteEntry(Uri.parse(opening))) page.addView(header);

        FrameLayout body = new FrameLayout(this);
        page.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        scope = getIntent().getStringExtra("scope");
        boolean automatic = scope != null && scope.matches("\"[0-9a-fA-F-]{36}\"");
        String parkedUrl = parked == null
                ? null : preloadUrl != null ? preloadUrl : parked.getUrl();
        // Example: parked "…?pair=BTCUSDT" and opening "…?pair=ETHUSDT" are both plain quote URLs
        // that differ, so the warm view is reused and switched in place.
        boolean quoteSwitch = !opening.equals(parkedUrl)
                && plainQuote(parkedUrl) && plainQuote(opening);
        // Reuse the parked view when it belongs to the same scope and shows this quote page.
        boolean warm = automatic && scope.equals(parkedScope) && parked != null
                && (opening.equals(parkedUrl) || quoteSwitch)
                && state == null;
        // A restored activity (state non-null) never adopts the parked view; adoption clears the
        // static slot and cancels expiry so clearParked cannot destroy the view while it is shown.
        if (warm) {
            market = parked;
            detach(market);
            market.setVisibility(View.VISIBLE);
            market.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            market.setFocusableInTouchMode(true);
            preloadUrl = null;
            parked = null;
            ui.removeCallbacks(expire);
            ((MutableContextWrapper) market.getContext()).setBaseContext(this);
            // Balances the onPause call made when onDestroy parked the view.
            market.onResume();
        } else {
            // This clear runs before openedGeneration is recorded, so it does not stop this
            // instance from parking later.
            clearParked();
            market = new WebView(new MutableContextWrapper(this));
        }
        openedGeneration = generation;
        configure(market);
        client = new MarketClient(this);
        market.setWebViewClient(client);
        body.addView(market, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(page);
        String route = state == null ? null : state.getString("marketUrl");
        // A restored URL is normalised the same way as the intent: a futures page maps to its
        // quote page, other allowed documents are kept, and anything else falls back to opening.
        if (route != null) {
            String pair = futuresPair(Uri.parse(route));
            route = pair != null ? quoteBundleUrl(pair)
                    : shownDocument(Uri.parse(route)) ? route : null;
        }
        Log.i("PQMarketView", warm ? "warm" : "cold");
        if (!warm) {
            market.loadUrl(route == null ? opening : route);
        } else {
            // The warm page finished loading earlier and onPageFinished will not fire again, so
            // the back button is rewired now.
            attachBackControl(market);
            if (quoteSwitch) {
                pendingQuoteUrl = opening;
                // Hidden until the switch completes so the previous pair is not shown.
                market.setVisibility(View.INVISIBLE);
                // If the page is still loading, onPageFinished calls applyPendingQuote instead.
                if (Boolean.TRUE.equals(market.getTag())) applyPendingQuote();
            }
        }
    }

    private void applyPendingQuote() {
        String url = pendingQuoteUrl;
        if (url == null || market == null) return;
        // Cleared before the asynchronous call so the switch runs at most once.
        pendingQuoteUrl = null;
        String pair = Uri.parse(url).getQueryParameter("pair");
        // Switch the contract in place when the page supports it, otherwise reload.
        market.evaluateJavascript("(typeof window.selectContract==='function' && "
                        + "(window.selectContract(" + JSONObject.quote(pair) + "),true))",
                value -> {
                    if (market == null || isFinishing() || isDestroyed()) return;
                    // Any result other than "true", such as a missing selectContract, falls back
                    // to loading the full URL.
                    if (!"true".equals(value)) market.loadUrl(url);
                    market.setVisibility(View.VISIBLE);
                });
    }

    /**
     * Shared settings for parked and shown views: scripts and DOM storage on; file and content
     * access, mixed content and third-party cookies off.
     */
    private static void configure(WebView view) {
        view.setBackgroundColor(MainActivity.surfaceColor(
                MainActivity.lightAppearance(view.getContext())));
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    }

    /**
     * Example: "/en/futures/BTC-USDT" titles the header "BTCUSDT"; rewards and event pages get the
     * events title.
     */
    private void updateHeader(Uri url) {
        if (!isMarketEntry(url)) {
            positions.setVisibility(View.GONE);
            return;
        }
        List<String> part = url.getPathSegments();
        String first = part.get(0);
        // isMarketEntry guarantees at least one segment, and a language segment is always followed
        // by the area segment.
        String area = part.get(first.equals("zh-CN") || first.equals("en") ? 1 : 0);
        boolean futures = area.equals("futures");
        title.setText(futures || area.equals("spot")
                ? url.getLastPathSegment().replace("-", "")
                : zh ? "WEEX 活动" : "WEEX Events");
        positions.setVisibility(futures ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs only on futures market pages and injects the bundled futures-detail.js.
     */
    private static void applyDetailLayout(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (!isMarketEntry(uri) || !uri.getPathSegments().contains("futures")) return;
        try (InputStream input = view.getContext().getAssets()
                .open("futures-detail.js")) {
            // The "\A" delimiter reads the whole stream as one token; an empty asset evaluates
            // nothing.
            try (Scanner script = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
                if (script.hasNext()) view.evaluateJavascript(script.next(), null);
            }
        } catch (IOException error) {
            Log.w("PQMarketView", "Detail layout unavailable");
        }
    }

    private static void attachBackControl(WebView view) {
        // Rewrites the page's "back" element to navigate to CLOSE, which MarketClient turns into
        // finish().
        if (view.getUrl() == null || !isQuoteEntry(Uri.parse(view.getUrl()))) return;
        view.evaluateJavascript("(function(){var b=document.getElementById('back');"
                + "if(b)b.onclick=function(){location.href='" + CLOSE + "'}})()", null);
    }

    /**
     * Builds a centred, focusable header control whose content description gives screen readers a
     * label for symbol text such as "‹".
     */
    private TextView control(String text, String label) {
        TextView out = new TextView(this);
        out.setText(text);
        out.setTextSize(26);
        out.setTextColor(MainActivity.lightAppearance(this) ? Color.BLACK : Color.WHITE);
        out.setGravity(Gravity.CENTER);
        out.setContentDescription(label);
        out.setFocusable(true);
        return out;
    }

    @Override
    protected void onPause() {
        // The client is paused before and resumed after the framework's own lifecycle step.
        if (client != null) client.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (client != null) client.resume();
    }

    /**
     * Client for the shown view; it keeps navigation inside the allowed documents and ties page
     * events to the header and quote switching.
     */
    static final class MarketClient extends ReadPageClient {
        private final MarketActivity host;

        MarketClient(MarketActivity host) {
            super(host);
            this.host = host;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request.isForMainFrame() && CLOSE.equals(request.getUrl().toString())) {
                host.finish();
                return true;
            }
            // Main-frame navigation outside the allowed documents is cancelled; subframes
            // continue.
            return request.isForMainFrame() && !shownDocument(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (CLOSE.equals(url)) {
                host.finish();
                return true;
            }
            return !shownDocument(Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // MainActivity.mirror takes precedence; bundled quote assets are tried next.
            WebResourceResponse result = MainActivity.mirror(request);
            if (result != null) return result;
            WebResourceResponse quote = quoteAsset(host, request.getUrl());
            if (quote != null) return quote;
            // A main-frame request outside the allowed documents gets an empty 403; every other
            // request loads normally.
            return request.isForMainFrame() && !shownDocument(request.getUrl())
                    ? new WebResourceResponse(
                    "text/plain", "UTF-8", 403, "Forbidden",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]))
                    : null;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean reset) {
            // Keeps the title in step with in-page history changes as well as full loads.
            host.updateHeader(Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // A page outside the allowed documents that still starts loading stops it and closes
            // the activity.
            if (!shownDocument(Uri.parse(url))) {
                view.stopLoading();
                host.finish();
                return;
            }
            host.updateHeader(Uri.parse(url));
            super.onPageStarted(view, url, icon);
            // Marks the page as loading so a quote switch waits for onPageFinished.
            view.setTag(Boolean.FALSE);
            // Stays hidden while a switch is pending, because applyPendingQuote shows the view
            // afterwards.
            if (host.pendingQuoteUrl == null) host.market.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.setTag(Boolean.TRUE);
            applyDetailLayout(view, url);
            attachBackControl(view);
            // Runs any pending quote switch now that the page is ready.
            host.applyPendingQuote();
        }
    }

    private void refresh() {
        // The client's in-flight work is cancelled before the reload.
        client.cancel();
        market.reload();
    }

    @Override
    public void onBackPressed() {
        // On the quote page, the page's own history is asked whether it is in a directory state;
        // if so it goes back inside the page, otherwise the activity finishes.
        if (market != null && market.getUrl() != null && isQuoteEntry(Uri.parse(market.getUrl())))
            market.evaluateJavascript(
                    "Boolean(history.state && history.state.directory)",
                    value -> {
                        if ("true".equals(value) && market != null)
                            market.evaluateJavascript("history.back()", null);
                        else finish();
                    });
        else if (market != null && market.canGoBack()) market.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // onCreate reads this URL back as marketUrl and normalises it.
        if (market != null) state.putString("marketUrl", market.getUrl());
    }

    @Override
    protected void onDestroy() {
        if (market != null) {
            // Health is read before cancel.
            boolean healthy = client.healthy();
            client.cancel();
            ((ViewGroup) market.getParent()).removeView(market);
            // Keep a healthy quote page parked for a while so the next open is warm.
            if (isFinishing() && healthy && openedGeneration == generation
                    && scope != null && scope.matches("\"[0-9a-fA-F-]{36}\"")
                    && market.getUrl() != null
                    && isQuoteEntry(Uri.parse(market.getUrl()))) {
                market.onPause();
                // ParkedClient replaces MarketClient, which holds a reference to this activity.
                market.setWebViewClient(new ParkedClient());
                ((MutableContextWrapper) market.getContext())
                        .setBaseContext(getApplicationContext());
                parkedScope = scope;
                parked = market;
                // The parked page expires after 10 minutes unless an activity adopts it first.
                ui.postDelayed(expire, 600000);
            } else {
                market.destroy();
            }
            market = null;
        }
        super.onDestroy();
    }
}
