/*
 * Retries failed main-frame page loads in a WebView behind a cover. When a GET to an allowed https
 * page fails with a network error or a 408, 502, 503 or 504 status, it lays a clickable progress
 * cover over the WebView's FrameLayout parent and schedules a reload on a Handler with growing
 * delays. The fields target, pending, failures and cover are shared between calls. The start of
 * any other page, a failure that is not transient, or the retried URL becoming visible calls
 * cancel, which clears all four fields and removes the cover.
 */
package com.elbeno.app.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** Retries transient main-frame failures of readable GET pages behind a cover and lifts it once the retried URL commits. */
abstract class ReadPageClient extends WebViewClient {
    private final Activity owner;
    private final Handler ui = new Handler();
    private Runnable pending;
    private String target;
    private int failures;
    private FrameLayout cover;
    ReadPageClient(Activity owner) { this.owner = owner; }

    /**
     * The whole path must match: "/m" alone or with one listed section and an optional trailing
     * slash, so "/m/search/" passes and "/m/search/x" does not.
     */
    static boolean mobilePage(String path) {
        return path != null && path.matches("/m(?:/(?:account-center|search|assistant|market|contract|survey|replays|growth(?:/ai-tutorial)?|strategies|strategy-signals|trade|positions|me|workshop/grid|workshop/pine|views|login|subscribe|guide|help|register|announcements|research|app/profile)?/?)?");
    }
    private boolean readable(Uri uri) {
        if (!"https".equals(uri.getScheme())) return false;
        // A MarketActivity owner skips the site and query rules. Quote entries pass as they are,
        // and market entries pass only with no query and no fragment.
        if (owner instanceof MarketActivity) return MarketActivity.isQuoteEntry(uri)
                || (MarketActivity.isMarketEntry(uri) && uri.getEncodedQuery() == null && uri.getFragment() == null);
        if (!MainActivity.site.equals(uri.getEncodedAuthority())) return false;
        String path = uri.getEncodedPath();
        // The query may hold only one lang, tab or section pair, so "lang=en&tab=x" fails because
        // "&" is not allowed.
        if (uri.getEncodedQuery() != null && !uri.getEncodedQuery().matches("(?:lang|tab|section)=[a-zA-Z0-9_-]+")) return false;
        return mobilePage(path) || path != null && path.matches("/(?:static/legal/[A-Za-z0-9_.-]+[.]html|(?:kol-insights|tianshu|us-contracts|download)/?(?:index[.]html)?)?");
    }
    /**
     * True when no retry is in progress.
     */
    final boolean healthy() { return target == null; }
    final void cancel() {
        if (pending != null) ui.removeCallbacks(pending);
        pending = null; failures = 0; target = null;
        if (cover != null) { ((ViewGroup) cover.getParent()).removeView(cover); cover = null; }
    }
    final void pause() { if (pending != null) ui.removeCallbacks(pending); }
    /**
     * Removing the callback first keeps the runnable from being queued twice, and it is posted to
     * run at once rather than after the remaining delay.
     */
    final void resume() { if (pending != null) { pause(); ui.post(pending); } }
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // A start for the retried URL keeps the state, so the retry's own load leaves the cover
        // up.
        if (!url.equals(target)) cancel();
    }
    @Override public void onPageCommitVisible(WebView view, String url) {
        // A null pending means the reload has already been issued.
        if (url.equals(target) && pending == null) cancel();
    }
    private void recover(WebView view, WebResourceRequest request, boolean transientFailure) {
        if (!request.isForMainFrame() || owner.isFinishing() || owner.isDestroyed()) return;
        String url = request.getUrl().toString();
        if (!transientFailure || !"GET".equals(request.getMethod()) || !readable(request.getUrl())) { cancel(); return; }
        if (!url.equals(target)) cancel();
        // A repeated error for a URL that is already waiting neither reschedules nor raises
        // failures.
        if (pending != null) return;
        target = url;
        // The cover is clickable so it absorbs touches meant for the page underneath.
        if (cover == null && view.getParent() instanceof FrameLayout) {
            cover = new FrameLayout(owner);
            cover.setClickable(true);
            cover.setBackgroundColor(MainActivity.surfaceColor(MainActivity.lightAppearance(owner)));
            cover.addView(new ProgressBar(owner), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ((FrameLayout) view.getParent()).addView(cover, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Delays run 300, 600, 1200 ms and so on. On the seventh attempt the shift caps at 6,
        // giving 19200 ms, which is clipped to 15000.
        pending = () -> {
            if (!url.equals(target) || pending == null || owner.isFinishing() || owner.isDestroyed()) return;
            // While the view is hidden or unfocused, the check repeats every 1500 ms without
            // counting a failure.
            if (!view.isShown() || !view.hasWindowFocus()) { ui.postDelayed(pending, 1500); return; }
            // Pending is cleared before loading so that onPageCommitVisible can end the recovery.
            pending = null;
            view.loadUrl(url);
        };
        // Exponential backoff, capped at 15 seconds.
        ui.postDelayed(pending, Math.min(15_000, 300L << Math.min(failures++, 6)));
    }
    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        int code = error.getErrorCode();
        // Only these error codes count as transient. Any other error cancels.
        recover(view, request, code == WebViewClient.ERROR_HOST_LOOKUP
                || code == WebViewClient.ERROR_CONNECT
                || code == WebViewClient.ERROR_TIMEOUT
                || code == WebViewClient.ERROR_IO
                || code == WebViewClient.ERROR_UNKNOWN);
    }
    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        int status = response.getStatusCode();
        recover(view, request, status == 502 || status == 503 || status == 504 || status == 408);
    }
}
