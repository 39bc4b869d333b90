/*
 * Runs the app's single WebView, picks one of two HTTPS origins at startup, and answers many of
 * the page's requests on the device. onCreate restores the stored origin choice and builds the
 * WebView. startHome then probes the origins on worker threads and loads the home URL on the UI
 * thread. SiteClient.shouldInterceptRequest serves packaged assets, fetches whitelisted public
 * feeds from the other origin through mirror, and handles the endpoints under /m/.native/. The
 * static site field is read by all of these paths and by trustedPage, which gates the
 * JavaScript-driven actions: QR saving, appearance sync, file picking and market launches.
 */
package com.elbeno.app.internal;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
    private static final String BACKUP = "backup.example";
    private static final String PRIMARY = "primary.example";
    /**
     * Request code for MarketActivity; onActivityResult treats RESULT_FIRST_USER from it as a
     * request to show open positions in the page.
     */
    private static final int OPEN_MARKET = 73;
    /**
     * A single thread, so cookie flushes handed off by onPause run one after another and off the
     * UI thread.
     */
    private static final Executor cookieWriter = Executors.newSingleThreadExecutor();
    /**
     * Filled once in onCreate from the names under assets/site. SiteClient serves /m/assets/<name>
     * only when the name is in this set.
     */
    private final Set<String> bundled = new HashSet<>();
    /**
     * Volatile because the probe thread, the UI thread and WebView's request-interception threads
     * all read it, and the UI thread rewrites it after probing.
     */
    static volatile String site = PRIMARY;
    private static String home() {
        return "https://" + site + "/m/";
    }

    // Checks that the host serves this app's update manifest.
    private static boolean reachable(String host) {
        HttpsURLConnection c = null;
        try {
            c = (HttpsURLConnection) new URL("https://" + host +
                    "/downloads/android-latest.json").openConnection();
            c.setConnectTimeout(2500);
            c.setReadTimeout(3500);
            c.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer counts as unreachable.
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != 200) return false;
            try (InputStream stream = c.getInputStream()) {
                // Reads at most 4096 bytes. Reads stop at end of stream or when the buffer is
                // full.
                byte[] bytes = new byte[4096];
                int length = 0;
                while (length < bytes.length) {
                    int read = stream.read(bytes, length, bytes.length - length);
                    if (read <= 0) break;
                    length += read;
                }
                // A body that fills the whole buffer is treated as too large and rejected, so a
                // manifest of 4096 bytes or more never passes.
                if (length >= bytes.length) return false;
                // Bad JSON, a bad charset or any I/O failure lands in the catch and returns false.
                // An absent packageName yields "" and also fails.
                return "com.elbeno.app".equals(new JSONObject(
                        new String(bytes, 0, length, "UTF-8")).optString("packageName"));
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every exit, including the early false returns.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Script text from assets/login-qr.js, injected by onPageFinished into each page that passes
     * trustedPage.
     */
    private String qrScript;
    private WebView page;
    /**
     * Set only after MarketActivity is started. onPause reads it once and clears it.
     */
    private boolean openingMarket;
    /**
     * Blocks a second save while one is running; cleared only on the UI thread after the toast is
     * chosen.
     */
    private boolean saving;
    /**
     * The page's pending file-chooser callback. At most one is held, and finishPicker hands it
     * back exactly once.
     */
    private ValueCallback<Uri[]> pineFile;
    private SiteClient client;

    // Serves whitelisted public feeds from the other origin.
    static WebResourceResponse mirror(WebResourceRequest request) {
        // Only https requests to the current site under /m/.native/public/ are handled. Any other
        // request returns null so the WebView goes on normally.
        Uri uri = request.getUrl();
        if (!site.equals(uri.getEncodedAuthority()) || !"https".equals(uri.getScheme()) ||
                uri.getEncodedPath() == null ||
                !uri.getEncodedPath().startsWith("/m/.native/public/")) return null;
        // Strips the prefix but keeps its trailing slash. Example:
        // "/m/.native/public/m/home-tickers/futures.json" becomes "/m/home-tickers/futures.json".
        // The encoded query is appended unchanged.
        String path = uri.getEncodedPath().substring("/m/.native/public".length()) +
                (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        // Main-frame, non-GET and non-whitelisted requests get 403 instead of null, so they never
        // reach the network. Query parameters must appear in the fixed order the pattern lists,
        // e.g. "?symbol=BTCUSDT&interval=1h&limit=50".
        if (request.isForMainFrame() || !"GET".equals(request.getMethod()) ||
                !path.matches("/(?:m/market-feed/futures/(?:ticker/24hr|depth|trades|klines|historyKlines)[?]symbol=[A-Z0-9_-]{1,50}(?:&interval=[0-9]{1,2}[mhd])?(?:&endTime=[0-9]{1,15})?(?:&limit=[0-9]{1,3})?|m/(?:startup/(?:featured-week|featured-meta|flagship-activity)|home-tickers/futures[.]json)|downloads/pq-receipts/pq-(?:tianshu-1|huanyu-select)(?:[.]first)?[.]bin|api/public/(?:strategy-products|products/[0-9]{1,12}/activity[?]page=[0-9]{1,4}))")) {
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null, null);
        }
        HttpsURLConnection c = null;
        try {
            // The feed is fetched from whichever origin is not the current one.
            c = (HttpsURLConnection) new URL("https://" + (PRIMARY.equals(site) ? BACKUP : PRIMARY) +
                    path).openConnection();
            c.setConnectTimeout(3500);
            c.setReadTimeout(6000);
            c.setInstanceFollowRedirects(false);
            // Receipt files are accepted whatever their content type. Every other feed must report
            // application/json.
            boolean receipt = path.endsWith(".bin");
            if (c.getResponseCode() == 200 && (receipt ||
                    String.valueOf(c.getContentType()).startsWith("application/json"))) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                headers.put("X-Content-Type-Options", "nosniff");
                // The body streams straight from the connection, so it is not disconnected on this
                // path; the WebView reads the stream.
                return new WebResourceResponse(receipt ? "application/octet-stream" : "application/json",
                        null, 200, "OK", headers, c.getInputStream());
            }
        } catch (IOException ignored) {
        }
        // Non-200 answers, wrong content types and IOExceptions all end in this 503.
        if (c != null) c.disconnect();
        return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable", null, null);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restores the origin chosen by the last successful startHome; with no stored value it
        // defaults to the primary origin.
        site = getSharedPreferences("site", MODE_PRIVATE)
                .getBoolean("backup", false) ? BACKUP : PRIMARY;
        applySystemBars(this, lightAppearance(this));
        try (InputStream stream = getAssets().open("login-qr.js")) {
            try (Scanner scanner = new Scanner(stream, "UTF-8")) {
                // The \A delimiter makes next() return the whole stream. A missing asset throws
                // IllegalStateException and aborts creation.
                qrScript = scanner.useDelimiter("\\A").next();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            // If listing fails, bundled stays empty and no /m/assets/ file is served locally.
            Collections.addAll(bundled, getAssets().list("site"));
        } catch (IOException ignored) {
        }
        page = new WebView(this);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Appends the app's version name, version code and package name to the default user
            // agent so the pages can identify the app build.
            page.getSettings().setUserAgentString(page.getSettings().getUserAgentString() +
                    " ElbeNoAndroid/" + info.versionName + " PQBuild/" +
                    info.versionCode + " PQPackage/" + getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        page.setBackgroundColor(surfaceColor(lightAppearance(this)));
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.getSettings().setAllowFileAccess(false);
        page.getSettings().setAllowContentAccess(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(page, false);
        client = new SiteClient(this);
        page.setWebViewClient(client);
        page.setWebChromeClient(new PinePickerClient(this));
        setContentView(page);
        // Saved state is reused only if it exists, was saved under the same origin (see
        // onSaveInstanceState) and restores without failure. Otherwise the origins are probed
        // again.
        if (saved == null || !site.equals(saved.getString("origin")) || page.restoreState(saved) == null) startHome();
    }

    // Probes the current origin, falls back to the other one, then loads home.
    private void startHome() {
        final String first = site;
        final String second = PRIMARY.equals(site) ? BACKUP : PRIMARY;
        // The splash holds the screen while probing. The WebView is attached again only on the UI
        // thread after an origin is picked.
        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(surfaceColor(lightAppearance(this)));
        splash.addView(new ProgressBar(this),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
        setContentView(splash);
        new Thread(() -> {
            String origin = first;
            // Two threads so that both origin probes can run at the same time.
            ExecutorService probes = Executors.newFixedThreadPool(2);
            try {
                Future<Boolean> currentProbe = probes.submit(() -> reachable(first));
                boolean reachable = false;
                try {
                    // The current origin gets 700 ms first. A timeout leaves reachable false
                    // without cancelling the probe.
                    reachable = currentProbe.get(700, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                }
                if (!reachable) {
                    // The fallback window is 6000 ms from here. If it starts at t=700, the
                    // deadline is t=6700.
                    long deadline = SystemClock.elapsedRealtime() + 6000;
                    Future<Boolean> otherProbe = probes.submit(() -> reachable(second));
                    try {
                        // The current probe keeps up to another 2100 ms while the other origin is
                        // probed in parallel.
                        reachable = currentProbe.get(2100, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException ignored) {
                    }
                    if (!reachable) {
                        // The remaining time to the deadline, never below 1 ms. In the example
                        // above, t=2800 leaves a 3900 ms wait.
                        long waitMilliseconds = Math.max(1, deadline - SystemClock.elapsedRealtime());
                        // Switches only if the other origin answered true and the current probe
                        // either is still running or finished false. A timeout or failure here
                        // reaches the catch and keeps the first origin.
                        if (otherProbe.get(waitMilliseconds, TimeUnit.MILLISECONDS) &&
                                (!currentProbe.isDone() || !currentProbe.get())) origin = second;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Interrupts any probe still in flight.
                probes.shutdownNow();
            }
            String selected = origin;
            runOnUiThread(() -> {
                // The activity may have been closed while probing ran.
                if (isFinishing() || isDestroyed()) return;
                // Parked market state belongs to the old origin, so it is dropped when the origin
                // changes.
                if (!selected.equals(site)) MarketActivity.clearParked();
                site = selected;
                getSharedPreferences("site", MODE_PRIVATE).edit()
                        .putBoolean("backup", BACKUP.equals(site)).apply();
                setContentView(page);
                page.loadUrl(home());
            });
        }, "pq-startup").start();
    }

    private boolean pineEditor() {
        // True only for a page that passes trustedPage and sits at /m/workshop/pine, with or
        // without the trailing slash.
        if (page == null || !trustedPage(page.getUrl())) return false;
        String path = Uri.parse(page.getUrl()).getPath();
        return "/m/workshop/pine".equals(path) || "/m/workshop/pine/".equals(path);
    }

    private void finishPicker(Uri uri) {
        ValueCallback<Uri[]> request = pineFile;
        // Cleared before the callback runs, so a callback that asks again is not rejected as a
        // duplicate. A null uri tells the page the pick was cancelled.
        pineFile = null;
        if (request != null) request.onReceiveValue(uri == null ? null : new Uri[] {uri});
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == OPEN_MARKET) {
            // The page gets the event only if it still passes trustedPage when the market screen
            // returns.
            if (result == RESULT_FIRST_USER && page != null &&
                    trustedPage(page.getUrl())) {
                page.evaluateJavascript("window.dispatchEvent(new Event('pq:open-positions'))",
                        null);
            }
            return;
        }
        // 72 is the request code used by PinePickerClient.onShowFileChooser.
        if (request != 72) return;
        Uri uri = (result != RESULT_OK || data == null) ? null : data.getData();
        // A file goes back to the page only while the pine editor is still showing and the uri
        // uses the content scheme. Any other case cancels the pick.
        finishPicker(!pineEditor() || uri == null ||
                !"content".equals(uri.getScheme()) ? null : uri);
    }

    @Override
    protected void onDestroy() {
        // Releases a still-pending chooser callback so the page is not left waiting after the
        // activity is gone.
        client.cancel();
        finishPicker(null);
        super.onDestroy();
    }

    private boolean trustedPage(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // The authority includes any port, so "primary.example:443" does not match a bare site of
        // "primary.example".
        if (!"https".equals(uri.getScheme()) || !site.equalsIgnoreCase(uri.getEncodedAuthority()))
            return false;
        String path = uri.getEncodedPath();
        return "/m".equals(path) || path != null && path.startsWith("/m/");
    }

    private void saveQr() {
        if (saving || !trustedPage(page.getUrl())) return;
        // Below API 29, writing to the media store needs storage permission. Request 71 comes back
        // through onRequestPermissionsResult, which calls this method again.
        if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 71);
            return;
        }
        // Set before the asynchronous script call, so taps during the round trip are ignored.
        saving = true;
        // Returns the page's image as a JSON-encoded value. If the function is absent the result
        // is not a string and the save fails.
        page.evaluateJavascript("window.elbeNoSaveQr && window.elbeNoSaveQr()",
                value -> new Thread(() -> {
                    boolean saved = false;
                    Uri uri = null;
                    try {
                        // JSONTokener decodes the quoted JSON string into the raw base64 text.
                        Object parsed = new JSONTokener(value).nextValue();
                        // Caps the base64 text at 180000 characters. Bad base64 makes
                        // Base64.decode throw, which the catch also handles.
                        if (!(parsed instanceof String) || ((String) parsed).length() > 180000)
                            throw new IOException();
                        byte[] png = Base64.decode((String) parsed, Base64.DEFAULT);
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // Decodes only the header, with no pixels. The image must be a square PNG
                        // from 100 to 1024 pixels per side.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
                        if (!"image/png".equals(bounds.outMimeType) ||
                                bounds.outWidth != bounds.outHeight ||
                                bounds.outWidth < 100 || bounds.outWidth > 1024) {
                            throw new IOException();
                        }
                        ContentValues item = new ContentValues();
                        item.put(MediaStore.Images.Media.DISPLAY_NAME,
                                "ElbeNo-QR-" + System.currentTimeMillis() + ".png");
                        item.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        if (Build.VERSION.SDK_INT >= 29) {
                            item.put(MediaStore.Images.Media.RELATIVE_PATH,
                                    Environment.DIRECTORY_PICTURES + "/ElbeNo");
                            // On API 29+ the entry stays pending, hidden from other apps, until
                            // the bytes are written.
                            item.put(MediaStore.Images.Media.IS_PENDING, 1);
                        }
                        uri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item);
                        if (uri == null) throw new IOException();
                        try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                            output.write(png);
                        }
                        if (Build.VERSION.SDK_INT >= 29) {
                            item.clear();
                            item.put(MediaStore.Images.Media.IS_PENDING, 0);
                            // Clearing the pending flag must change exactly one row, or the save
                            // counts as failed.
                            if (getContentResolver().update(uri, item, null, null) != 1)
                                throw new IOException();
                        }
                        saved = true;
                    } catch (Exception ignored) {
                        // Removes any half-written entry so a failed save leaves nothing in the
                        // gallery.
                        if (uri != null) {
                            try {
                                getContentResolver().delete(uri, null, null);
                            } catch (RuntimeException ignoredCleanup) {
                            }
                        }
                    }
                    final String message = saved ? "二维码已保存到相册" :
                            "保存失败，请刷新二维码后重试";
                    runOnUiThread(() -> {
                        saving = false;
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    });
                }).start());
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // 71 is the request code saveQr uses. Without a grant, a toast explains that permission is
        // needed.
        if (request != 71) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) saveQr();
        else Toast.makeText(this, "需要相册写入权限才能保存二维码", Toast.LENGTH_SHORT).show();
    }

    static boolean lightAppearance(Context context) {
        // Dark is the default until readAppearance has stored a choice.
        return context.getSharedPreferences("appearance", MODE_PRIVATE).getBoolean("light", false);
    }

    static int surfaceColor(boolean light) {
        return light ? Color.rgb(246, 246, 247) : Color.rgb(16, 17, 19);
    }

    static void applySystemBars(Activity activity, boolean light) {
        Window window = activity.getWindow();
        int color = surfaceColor(light);
        window.setStatusBarColor(color);
        // Below API 26 the light-navigation flag is missing, so light mode uses a black navigation
        // bar to keep its icons visible.
        window.setNavigationBarColor(light && Build.VERSION.SDK_INT < 26 ?
                Color.BLACK : color);
        // Light status bar, plus light navigation bar from API 26.
        int flags = Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        View decor = window.getDecorView();
        int visibility = decor.getSystemUiVisibility();
        // Light mode sets the flags and dark mode clears them. Other visibility bits are kept.
        decor.setSystemUiVisibility(light ? (visibility | flags) : (visibility & ~flags));
    }

    private void readAppearance() {
        if (page == null || !trustedPage(page.getUrl())) return;
        // evaluateJavascript returns JSON, so a string comes back quoted. Values other than
        // "light" or "dark" are ignored and change nothing.
        page.evaluateJavascript("document.documentElement.dataset.appearance", value -> {
            boolean light = "\"light\"".equals(value);
            if (!light && !"\"dark\"".equals(value)) return;
            getSharedPreferences("appearance", MODE_PRIVATE).edit().putBoolean("light", light).apply();
            applySystemBars(this, light);
            page.setBackgroundColor(surfaceColor(light));
        });
    }

    /**
     * Handles two page signals: the appearance-change console message and file-chooser requests
     * for the pine editor.
     */
    private static final class PinePickerClient extends WebChromeClient {
        private final MainActivity host;

        PinePickerClient(MainActivity host) {
            this.host = host;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // The page uses this exact console message to ask the app to re-read its appearance;
            // returning true keeps it from the default log handling.
            if ("pq:appearance-changed".equals(message.message())) {
                host.readAppearance();
                return true;
            }
            return super.onConsoleMessage(message);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         WebChromeClient.FileChooserParams params) {
            // Refuses when not on the pine editor or when a chooser is already pending. Returning
            // true after passing null tells the WebView the request was handled.
            if (!host.pineEditor() || host.pineFile != null) {
                callback.onReceiveValue(null);
                return true;
            }
            host.pineFile = callback;
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            try {
                host.startActivityForResult(request, 72);
            } catch (ActivityNotFoundException e) {
                // With no document picker installed, the pending callback is released as
                // cancelled.
                host.finishPicker(null);
                return true;
            }
            return true;
        }
    }

    private void schedulePreload() {
        // Waits 900 ms and goes ahead only if the window has focus and the exact home URL is still
        // showing. The check is repeated after the script returns, because the callback runs
        // later.
        page.postDelayed(() -> {
            if (!hasWindowFocus() || !home().equals(page.getUrl())) return;
            page.evaluateJavascript(marketScopeScript(), scope -> {
                if (hasWindowFocus() && home().equals(page.getUrl())) {
                    MarketActivity.preload(this, MarketActivity.quoteBundleUrl("BTCUSDT"), scope);
                }
            });
        }, 900);
    }

    /**
     * Returns true when the link is handled here or blocked, and false to let the WebView load it.
     */
    private boolean openLink(Uri uri) {
        if ("mailto:contact@mail.example".equals(uri.toString())) {
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "未安装邮件应用，请使用页面上的邮箱地址",
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Any non-https scheme is swallowed without opening anything.
        if (!"https".equalsIgnoreCase(uri.getScheme())) return true;
        // A versioned .apk under /downloads/ on the current site, e.g. name-1.2.3.apk, opens
        // outside the app.
        if (site.equals(uri.getEncodedAuthority()) && uri.getEncodedPath() != null &&
                uri.getEncodedPath().matches("/downloads/pulsequant-[0-9]+(?:[.][0-9]+){2}[.]apk")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "未找到浏览器", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (MarketActivity.isQuoteEntry(uri) || MarketActivity.isMarketEntry(uri)) {
            // Market links are ignored unless the current page passes trustedPage. The scope is
            // read from the page and passed to MarketActivity.
            if (!trustedPage(page.getUrl())) return true;
            page.evaluateJavascript(marketScopeScript(), scope -> {
                if (isFinishing() || isDestroyed() || !trustedPage(page.getUrl())) return;
                startActivityForResult(new Intent(this, MarketActivity.class)
                        .setData(uri).putExtra("scope", scope), OPEN_MARKET);
                // Set after the start so that the onPause this launch causes keeps the preload and
                // flushes cookies off the UI thread.
                openingMarket = true;
            });
            return true;
        }
        // Same-host links on the default port stay in the WebView. getHost ignores case and port,
        // so the port is checked separately.
        if (site.equalsIgnoreCase(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443)) return false;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "未找到浏览器", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (page.canGoBack()) page.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Lets onCreate reject WebView state saved under a different origin.
        state.putString("origin", site);
        page.saveState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may have thrown before page was set.
        if (page != null) {
            page.onResume();
            client.resume();
        }
    }

    @Override
    protected void onPause() {
        CookieManager cookies = CookieManager.getInstance();
        client.pause();
        page.onPause();
        // The preload is kept only when the market screen is about to use it.
        if (!openingMarket) MarketActivity.discardPreload();
        // Flush off the UI thread while the market screen is opening.
        if (openingMarket) cookieWriter.execute(cookies::flush);
        else cookies.flush();
        openingMarket = false;
        super.onPause();
    }

    private String marketScopeScript() {
        // Returns the page's existing marketScope unless it is missing or 'uncached'. Otherwise it
        // stores a fresh UUID there and returns it. The UUID is made on each call but is kept only
        // when one is needed, so a document keeps one scope.
        return "(document.documentElement.dataset.marketScope && document.documentElement" +
                ".dataset.marketScope !== 'uncached' ? document.documentElement.dataset" +
                ".marketScope : (document.documentElement.dataset.marketScope = " +
                JSONObject.quote(UUID.randomUUID().toString()) + "))";
    }

    /**
     * Routes the WebView's requests, navigations and page-finished events to the host activity.
     */
    static final class SiteClient extends ReadPageClient {
        private final MainActivity host;

        SiteClient(MainActivity host) {
            super(host);
            this.host = host;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            // A non-null result includes the 403 and 503 answers, so whitelisted public paths
            // never reach the network.
            WebResourceResponse feed = mirror(request);
            if (feed != null) return feed;
            Uri uri = request.getUrl();
            // Banner images from one fixed CDN host, named by 64 hex characters, are served from
            // assets/campaigns by file name. If the asset is missing, null lets the network
            // answer.
            if ("GET".equals(request.getMethod()) && "https".equals(uri.getScheme()) &&
                    "d2tfhb4luz96yb.cloudfront.net".equals(uri.getEncodedAuthority()) &&
                    uri.getQuery() == null && uri.getEncodedPath() != null &&
                    uri.getEncodedPath().matches("/otc/images/banner/[a-f0-9]{64}[.]webp")) {
                try {
                    return new WebResourceResponse("image/webp", null,
                            host.getAssets().open("campaigns/" + uri.getLastPathSegment()));
                } catch (IOException e) {
                    return null;
                }
            }
            if ("GET".equals(request.getMethod()) && "https".equals(uri.getScheme()) &&
                    site.equals(uri.getEncodedAuthority())) {
                String path = uri.getEncodedPath();
                if ("/m/.native/flash/zh".equals(path) ||
                        "/m/.native/flash/en".equals(path)) {
                    // "/zh" picks the "/zh-CN" page path; "/en" uses the unprefixed page. The
                    // fetched page is returned to the script as plain text.
                    String locale = path.endsWith("/zh") ? "/zh-CN" : "";
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(
                                "https://www.weex.com" + locale + "/news/category/news-flash")
                                .openConnection();
                        c.setConnectTimeout(5000);
                        c.setReadTimeout(8000);
                        c.setInstanceFollowRedirects(false);
                        if (c.getResponseCode() == 200) {
                            return new WebResourceResponse("text/plain", "UTF-8",
                                    c.getInputStream());
                        }
                        // Non-200 answers release the connection and fall through to the 503
                        // below.
                        c.disconnect();
                    } catch (IOException ignored) {
                    }
                    return new WebResourceResponse("text/plain", "UTF-8", 503,
                            "Unavailable", null, null);
                }
                if ("/m/.native/market-reset".equals(path)) {
                    // This method runs off the UI thread, so the market state is reset and the
                    // preload scheduled on the UI thread.
                    host.runOnUiThread(() -> {
                        MarketActivity.clearParked();
                        host.schedulePreload();
                    });
                    Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-store");
                    return new WebResourceResponse("text/plain", "UTF-8", 204,
                            "No Content", headers, null);
                }
                if ("/m/.native/session-flush".equals(path)) {
                    // Flushes on the calling request thread before replying, so the page receives
                    // the 204 only after the flush returns.
                    CookieManager.getInstance().flush();
                    Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-store");
                    return new WebResourceResponse("text/plain", "UTF-8", 204,
                            "No Content", headers, null);
                }
                String type;
                // Main-frame navigations that mobilePage accepts all get the packaged index.html.
                if (request.isForMainFrame() && mobilePage(path)) {
                    try {
                        return new WebResourceResponse("text/html", "UTF-8",
                                host.getAssets().open("site/index.html"));
                    } catch (IOException e) {
                        return null;
                    }
                }
                if (MarketActivity.isQuoteBundle(uri)) return MarketActivity.quoteAsset(host, uri);
                if (path != null && path.startsWith("/m/quote/")) {
                    // "/m/quote/1.2.0/app.js" gives version "1.2.0" and resource "app.js".
                    // "/m/quote/1.1.0" gives an empty resource, which becomes index.html.
                    String remainder = path.substring("/m/quote/".length());
                    int slash = remainder.indexOf('/');
                    String version = slash < 0 ? remainder : remainder.substring(0, slash);
                    String resource = slash < 0 ? "" : remainder.substring(slash + 1);
                    if (version.equals("1.0.0") || version.equals("1.1.0") ||
                            version.equals("1.2.0")) {
                        if (resource.isEmpty() || resource.endsWith("/")) resource = "index.html";
                        // Resources containing ".." are not opened and fall through to the checks
                        // below. Unknown extensions are served as text/html.
                        if (!resource.contains("..")) {
                            type = resource.endsWith(".js") ? "application/javascript" :
                                    resource.endsWith(".css") ? "text/css" :
                                            resource.endsWith(".json") ? "application/json" :
                                                    "text/html";
                            try {
                                return new WebResourceResponse(type, "UTF-8",
                                        host.getAssets().open("quote/" + version + "/" + resource));
                            } catch (IOException e) {
                                return null;
                            }
                        }
                    }
                }
                if (path == null) return null;
                if (path.matches("/static/strategy-logo-[a-z0-9.-]+\\.svg")) {
                    try {
                        return new WebResourceResponse("image/svg+xml", "UTF-8",
                                host.getAssets().open("entry" + path));
                    } catch (IOException e) {
                        return null;
                    }
                }
                // Drops the "/m" prefix, so "/m/icons.svg" becomes "/icons.svg". Other paths stay
                // as they are.
                String original = path.startsWith("/m/") ? path.substring("/m".length()) : path;
                if (original.equals("/static/launch-strategy-motion-v2.mp4")) {
                    return launchVideo(request, original);
                }
                // Paths matching this first group skip the block and are served by the final
                // lookup further down.
                if (!original.matches("/(?:elbeno-mark|wechat-mark|icons|favicon)[.]svg") &&
                        !original.equals("/elbeno-touch.png") &&
                        !original.equals("/static/launch-strategy-poster-v2.webp") &&
                        !original.matches("/share/[a-zA-Z0-9_-]+[.]jpg") &&
                        !original.matches("/history/images/[a-zA-Z0-9_-]+[.]webp") &&
                        !original.matches("/static/legal/[a-zA-Z0-9._-]+[.](?:css|png|svg)")) {
                    // Paths in this second group skip to the woff2/image/json lookup that follows
                    // the block.
                    if (!original.matches("/(?:fonts|coin-logos|icons|demo)/[a-zA-Z0-9_/-]+[.](?:woff2|svg|png|webp)") &&
                            !original.matches("/assistant-prompts(?:-v2)?[.]json")) {
                        // "/m/demo/home-poster.webp" becomes "/demo/home-poster.webp".
                        if (path.startsWith("/m/demo/")) path = path.substring(2);
                        if ("/demo/home-poster.webp".equals(path) || "/demo/weex-logo.svg".equals(path)) {
                            try {
                                return new WebResourceResponse(path.endsWith(".webp") ?
                                        "image/webp" : "image/svg+xml",
                                        path.endsWith(".webp") ? null : "UTF-8",
                                        host.getAssets().open("entry" + path));
                            } catch (IOException e) {
                                return null;
                            }
                        }
                        switch (path) {
                            case "/m/weex-events.json":
                                // The events JSON is fetched from the network when the page asks
                                // for source=live.
                                if ("live".equals(uri.getQueryParameter("source"))) return null;
                                type = "application/json"; break;
                            case "/m/elbeno-mark.svg":
                                type = "image/svg+xml"; break;
                            case "/m/elbeno-touch.png":
                                type = "image/png"; break;
                            case "/m/updates/home-notice-v1.js":
                                type = "application/javascript"; break;
                            case "/m/updates/home-accent-v1.css":
                            case "/m/updates/mobile-chat-chart-v1.css":
                                type = "text/css"; break;
                            default: type = null;
                        }
                        if (type != null) {
                            try {
                                // substring(3) drops "/m/", so "/m/updates/home-notice-v1.js"
                                // opens "entry/updates/home-notice-v1.js". PNG gets no charset.
                                return new WebResourceResponse(type, "image/png".equals(type) ?
                                        null : "UTF-8", host.getAssets().open("entry/" + path.substring(3)));
                            } catch (IOException e) {
                                return null;
                            }
                        }
                        // Only names listed in assets/site are served locally; anything else goes
                        // to the network.
                        if (!path.startsWith("/m/assets/")) return null;
                        String name = path.substring("/m/assets/".length());
                        if (!host.bundled.contains(name)) return null;
                        try {
                            // Extensions other than png, js and json are served as text/css.
                            type = name.endsWith(".png") ? "image/png" :
                                    name.endsWith(".js") ? "application/javascript" :
                                            name.endsWith(".json") ? "application/json" : "text/css";
                            return new WebResourceResponse(type, "image/png".equals(type) ? null : "UTF-8",
                                    host.getAssets().open("site/" + name));
                        } catch (IOException e) {
                            return null;
                        }
                    }
                    try {
                        // Anything that is not webp, json, png or svg here is a woff2 font, the
                        // only remaining extension the second group allows.
                        return new WebResourceResponse(original.endsWith(".webp") ? "image/webp" :
                                original.endsWith(".json") ? "application/json" :
                                original.endsWith(".png") ? "image/png" :
                                original.endsWith(".svg") ? "image/svg+xml" : "font/woff2", null,
                                host.getAssets().open("entry" + original));
                    } catch (IOException e) {
                        return null;
                    }
                }
                try {
                    // The first group's extensions map to types, and svg is the fallback.
                    type = original.endsWith(".jpg") ? "image/jpeg" : original.endsWith(".png") ? "image/png" :
                            original.endsWith(".css") ? "text/css" :
                                    original.endsWith(".webp") ? "image/webp" : "image/svg+xml";
                    return new WebResourceResponse(type, null,
                            host.getAssets().open("entry" + original));
                } catch (IOException e) {
                    return null;
                }
            }
            return null;
        }

        // Serves the bundled launch video, honouring single byte-range requests.
        private WebResourceResponse launchVideo(WebResourceRequest request, String path) {
            // Reads the whole video into memory on each request so any byte range can be cut from
            // it.
            try (InputStream stream = host.getAssets().open("entry" + path)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] block = new byte[8192];
                int read;
                while ((read = stream.read(block)) != -1) buffer.write(block, 0, read);
                byte[] data = buffer.toByteArray();
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Ranges", "bytes");
                String range = null;
                // The header name is matched without case. If several match, the last one is used.
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet())
                    if ("Range".equalsIgnoreCase(header.getKey())) range = header.getValue();
                // Suffix ranges such as "bytes=-500" and multi-range requests fail this pattern
                // and get the full 200 body.
                if (range == null || !range.matches("bytes=[0-9]+-[0-9]*")) {
                    headers.put("Content-Length", String.valueOf(data.length));
                    return new WebResourceResponse("video/mp4", null, 200, "OK", headers,
                            new ByteArrayInputStream(data));
                }
                // substring(6) drops "bytes=". The -1 limit keeps an empty end, so "200-" splits
                // into "200" and "".
                String[] bounds = range.substring(6).split("-", -1);
                long start = Long.parseLong(bounds[0]);
                // For a 1000-byte file, "bytes=200-" gives 200..999 and "bytes=900-5000" is
                // clamped to 900..999.
                long finish = bounds[1].isEmpty() ? data.length - 1 :
                        Math.min(data.length - 1, Long.parseLong(bounds[1]));
                if (start > finish) {
                    headers.put("Content-Range", "bytes */" + data.length);
                    return new WebResourceResponse("video/mp4", null, 416,
                            "Range Not Satisfiable", headers,
                            new ByteArrayInputStream(new byte[0]));
                }
                int length = (int) (finish - start + 1);
                headers.put("Content-Range", "bytes " + start + "-" + finish + "/" + data.length);
                headers.put("Content-Length", String.valueOf(length));
                return new WebResourceResponse("video/mp4", null, 206, "Partial Content",
                        headers, new ByteArrayInputStream(data, (int) start, length));
            } catch (IOException | NumberFormatException e) {
                return null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if ("pqinternal://save-login-qr".equals(request.getUrl().toString())) {
                // The internal URL triggers a save only for a user gesture in the main frame, and
                // it never loads.
                if (request.isForMainFrame() && request.hasGesture()) host.saveQr();
                return true;
            }
            // Subframe navigations always stay in the WebView.
            return request.isForMainFrame() && host.openLink(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This overload is used below API 24, which has no gesture flag. Instead the touched
            // element's link must be this exact URL.
            if (Build.VERSION.SDK_INT < 24 && "pqinternal://save-login-qr".equals(url)) {
                WebView.HitTestResult hit = view.getHitTestResult();
                if (hit != null && url.equals(hit.getExtra())) host.saveQr();
                return true;
            }
            return host.openLink(Uri.parse(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // On the site's legal pages, the language controls are removed after loading.
            if ("https".equals(uri.getScheme()) && site.equals(uri.getEncodedAuthority()) &&
                    uri.getPath() != null && uri.getPath().startsWith("/static/legal/")) {
                view.evaluateJavascript("document.querySelectorAll('.language-control')" +
                        ".forEach(function(el){el.remove()})", null);
            }
            // The placeholder host in the QR script is replaced by the current origin before it is
            // injected.
            if (host.trustedPage(url)) view.evaluateJavascript(host.qrScript.replace(
                    "primary.example", site), null);
            // Landing on the exact home URL starts the delayed market preload.
            if (home().equals(url)) host.schedulePreload();
        }
    }
}
