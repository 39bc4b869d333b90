/*
 * Robolectric tests that drive MainActivity against a local site server, which reads one folder
 * per host name from a temporary directory, so probing and failover between the primary and backup
 * origins are staged by writing or leaving out each host's manifest. Each test launches the
 * activity through the shared page helpers. It then calls the WebView client and chrome client
 * methods directly and checks intercepted responses, started intents, toasts, preferences and the
 * script last run in the page. The server is started before each test and stopped after it, and
 * the parked market view is cleared so the next test starts without one.
 */
package com.elbeno.app.internal;

import static com.elbeno.app.internal.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Request;
import stubs.SiteServer;

// Native graphics, so that BitmapFactory reads a PNG's type as the device does.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A manifest whose packageName matches the app, served at downloads/android-latest.json to
     * make a host pass the probe; keepsTheOriginWhenTheOtherFailsToo shows that another package
     * name, or this text padded with 4096 spaces, fails.
     */
    private static final String MANIFEST = "{\"packageName\":\"com.elbeno.app\"}";
    /**
     * The server's root: the first path segment of each served file is its host, so
     * primary.example/... and backup.example/... are separate sites under one folder.
     */
    @Rule
    public final TemporaryFolder web = new TemporaryFolder();
    /**
     * Not final because newsFlash replaces it with a server on an empty folder; stopSite stops
     * whichever server is current.
     */
    private SiteServer site;

    /**
     * A fresh server per test, so files served by one test are never visible to another.
     */
    @Before
    public void startSite() throws Exception {
        site = SiteServer.start(web.getRoot().toPath());
    }

    /**
     * Clearing the statically held parked market view here matters because tests such as
     * nativeEndpoints and preload leave one behind.
     */
    @After
    public void stopSite() {
        site.stop();
        MarketActivity.clearParked();
    }

    /** Lays a file out for the site stand-in, under HOST/PATH. */
    private void serve(String file, String body) throws Exception {
        Path path = web.getRoot().toPath().resolve(file);
        // Files.write does not create missing directories, so the host and path folders are made
        // first.
        Files.createDirectories(path.getParent());
        Files.write(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is private mode; the tests read the "site" file for the backup flag and the
        // "appearance" file for the light flag.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    @Test
    public void start() throws Exception {
        serve("primary.example/downloads/android-latest.json", MANIFEST);
        MainActivity main = launch().get();
        WebView page = page(main);
        assertEquals(HOME, page.getUrl());
        assertTrue(page.getSettings().getUserAgentString()
                .endsWith(" ElbeNoAndroid/1.0.0 PQBuild/1 PQPackage/com.elbeno.app"));
        // The default of true means this passes only if the activity has written false after the
        // primary passed its probe.
        assertFalse(prefs("site").getBoolean("backup", true));
        // A main-frame request for home is answered with the bundled shell, which loads the app
        // script from /m/assets/.
        assertTrue(body(get(main, HOME, true)).contains("/m/assets/app.js"));
    }

    /**
     * Saved state carries the origin, and history is restored only when that origin still matches
     * the current site.
     */
    @Test
    public void restoresSavedStateOnlyForTheSameOrigin() throws Exception {
        ActivityController<MainActivity> main = launch();
        shadowOf(page(main.get())).pushEntryToHistory(HOME + "login");
        Bundle state = new Bundle();
        main.saveInstanceState(state);
        // The stored origin is the bare host, not a URL.
        assertEquals("primary.example", state.getString("origin"));
        Intent launcher = main.get().getIntent();
        MainActivity same = Robolectric.buildActivity(MainActivity.class, launcher).setup(state).get();
        assertEquals(HOME + "login", page(same).getUrl());
        // Once the saved origin names the other host, the bundle is ignored and the page returns
        // to home instead of the login entry; until polls because that load need not be finished
        // when setup returns.
        state.putString("origin", "backup.example");
        MainActivity other = Robolectric.buildActivity(MainActivity.class, launcher).setup(state).get();
        until(() -> page(other) != null && HOME.equals(page(other).getUrl()));
    }

    @Test
    public void failover() throws Exception {
        // Only the backup host has a manifest, so the primary probe fails and the activity
        // switches and stores backup=true.
        serve("backup.example/downloads/android-latest.json", MANIFEST);
        assertEquals("https://backup.example/m/", page(launch().get()).getUrl());
        assertTrue(prefs("site").getBoolean("backup", false));
        // The remembered origin is probed first and kept while it passes.
        serve("primary.example/downloads/android-latest.json", MANIFEST);
        assertEquals("https://backup.example/m/", page(launch().get()).getUrl());
    }

    @Test
    public void keepsTheOriginWhenTheOtherFailsToo() throws Exception {
        // The primary manifest names another package and the backup copy is padded, so both probes
        // fail.
        serve("primary.example/downloads/android-latest.json", "{\"packageName\":\"com.other\"}");
        serve("backup.example/downloads/android-latest.json",
                MANIFEST + String.join("", Collections.nCopies(4096, " ")));
        // With both failing, the activity stays on the primary home and the stored flag stays
        // false.
        assertEquals(HOME, page(launch().get()).getUrl());
        assertFalse(prefs("site").getBoolean("backup", true));
    }

    /**
     * The boolean passed to get marks a main-frame request: navigations get the shell HTML,
     * subresources get bundled assets.
     */
    @Test
    public void shell() throws Exception {
        MainActivity main = launch().get();
        assertTrue(body(get(main, HOME + "workshop/pine/", true)).contains("/m/assets/app.js"));
        WebResourceResponse script = get(main, HOME + "assets/app.js", false);
        assertEquals("application/javascript", script.getMimeType());
        assertTrue(body(script).contains("pq:appearance-changed"));
        // Unknown assets, home requested as a subresource, unknown pages requested as navigations
        // and the other origin all return null, leaving them to the network.
        assertNull(get(main, HOME + "assets/missing.js", false));
        assertNull(get(main, HOME, false));
        assertNull(get(main, HOME + "unknown", true));
        assertNull(get(main, "https://backup.example/m/", true));
    }

    /**
     * Every listed path must come back non-null with exactly the listed MIME type and at least one
     * byte of body; read() returns -1 on an empty stream.
     */
    @Test
    public void staticFiles() throws Exception {
        MainActivity main = launch().get();
        String[][] served = {
                {"/m/elbeno-mark.svg", "image/svg+xml"}, {"/wechat-mark.svg", "image/svg+xml"},
                {"/m/icons.svg", "image/svg+xml"}, {"/favicon.svg", "image/svg+xml"},
                {"/m/elbeno-touch.png", "image/png"},
                {"/static/launch-strategy-poster-v2.webp", "image/webp"},
                {"/m/demo/home-poster.webp", "image/webp"}, {"/demo/weex-logo.svg", "image/svg+xml"},
                {"/m/weex-events.json", "application/json"},
                {"/m/assistant-prompts.json", "application/json"},
                {"/assistant-prompts-v2.json", "application/json"},
                {"/m/updates/home-notice-v1.js", "application/javascript"},
                {"/m/updates/home-accent-v1.css", "text/css"},
                {"/m/updates/mobile-chat-chart-v1.css", "text/css"},
                {"/static/strategy-logo-tianshu-1.svg", "image/svg+xml"},
                {"/static/strategy-logo-huanyu-select.svg", "image/svg+xml"},
                {"/m/quote/1.0.0/", "text/html"}, {"/m/quote/1.1.0/index.html?pair=X", "text/html"},
                {"/m/quote/1.2.0/index.html?pair=X", "text/html"},
        };
        for (String[] file : served) {
            WebResourceResponse response = get(main, "https://primary.example" + file[0], false);
            assertNotNull(file[0], response);
            assertEquals(file[0], file[1], response.getMimeType());
            assertTrue(file[0], response.getData().read() >= 0);
        }
        // Only a listed banner file on this CDN host is served from the app; a name of the same
        // shape that is not listed returns null.
        String banner = "https://d2tfhb4luz96yb.cloudfront.net/otc/images/banner/";
        assertEquals("image/webp", get(main, banner +
                "b5e8df6abfb5a28255706325f030ec9484615dbfd5d5f0d625cbee6645170852.webp", false)
                .getMimeType());
        assertNull(get(main, banner + "0".repeat(64) + ".webp", false));
        // A query string on a listed JSON file, an unlisted quote version and a path holding ".."
        // all fall through to null.
        assertNull(get(main, HOME + "weex-events.json?source=live", false));
        assertNull(get(main, HOME + "quote/1.3.0/index.html", false));
        assertNull(get(main, HOME + "quote/1.0.0/../x.html", false));
    }

    /**
     * Builds a non-main-frame GET for the launch video, adding a Range header only when one is
     * given.
     */
    private static WebResourceResponse video(MainActivity main, String range) {
        return client(main).shouldInterceptRequest(page(main), new Request(
                HOME + "static/launch-strategy-motion-v2.mp4", false, false, "GET",
                range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range)));
    }

    @Test
    public void launchVideo() throws Exception {
        MainActivity main = launch().get();
        // The expected length is read from the same bundled asset the interceptor serves.
        int size = main.getAssets().open("entry/static/launch-strategy-motion-v2.mp4")
                .readAllBytes().length;
        WebResourceResponse whole = video(main, null);
        assertEquals(200, whole.getStatusCode());
        assertEquals(size, whole.getData().readAllBytes().length);
        // An open-ended range gives 206 and runs to the last byte: with a 1000-byte file,
        // "bytes=100-" would give "bytes 100-999/1000" and 900 bytes.
        WebResourceResponse tail = video(main, "bytes=100-");
        assertEquals(206, tail.getStatusCode());
        assertEquals("bytes 100-" + (size - 1) + "/" + size,
                tail.getResponseHeaders().get("Content-Range"));
        assertEquals(size - 100, tail.getData().readAllBytes().length);
        // Range ends are inclusive, so 100-199 is exactly 100 bytes.
        WebResourceResponse part = video(main, "bytes=100-199");
        assertEquals(206, part.getStatusCode());
        assertEquals(100, part.getData().readAllBytes().length);
        // A start equal to the size is past the last byte (index size - 1), so it is refused with
        // 416.
        assertEquals(416, video(main, "bytes=" + size + "-").getStatusCode());
        // A suffix range is not honoured as a range; the whole file is sent with 200.
        assertEquals(200, video(main, "bytes=-100").getStatusCode());
    }

    /**
     * The files exist only under the backup host, yet the primary page reaches them through
     * .native/public.
     */
    @Test
    public void mirror() throws Exception {
        serve("backup.example/m/home-tickers/futures.json", "{\"BTCUSDT\":1}");
        serve("backup.example/downloads/pq-receipts/pq-tianshu-1.bin", "receipt");
        serve("backup.example/m/startup/featured-week", "<p>not json</p>");
        MainActivity main = launch().get();
        String mirrored = HOME + ".native/public";
        WebResourceResponse feed = get(main, mirrored + "/m/home-tickers/futures.json", false);
        assertEquals(200, feed.getStatusCode());
        assertEquals("application/json", feed.getMimeType());
        // Mirrored feeds are sent with no-store so the WebView never keeps a stale copy.
        assertEquals("no-store", feed.getResponseHeaders().get("Cache-Control"));
        assertEquals("{\"BTCUSDT\":1}", body(feed));
        WebResourceResponse receipt = get(main, mirrored + "/downloads/pq-receipts/pq-tianshu-1.bin",
                false);
        assertEquals("application/octet-stream", receipt.getMimeType());
        assertEquals("receipt", body(receipt));
        // A path that is not allowed is refused with 403, and so is an allowed path requested as a
        // main-frame navigation.
        assertEquals(403, get(main, mirrored + "/m/secret.json", false).getStatusCode());
        assertEquals(403, get(main, mirrored + "/m/home-tickers/futures.json", true).getStatusCode());
        // 503 covers both an HTML body where JSON is expected and a path the server does not have.
        assertEquals(503, get(main, mirrored + "/m/startup/featured-week", false).getStatusCode());
        assertEquals(503, get(main, mirrored + "/m/startup/featured-meta", false).getStatusCode());
    }

    @Test
    public void newsFlash() throws Exception {
        // The English and Chinese flash pages are fetched from separate paths, the Chinese one
        // under a zh-CN prefix.
        serve("www.weex.com/news/category/news-flash", "en flash");
        serve("www.weex.com/zh-CN/news/category/news-flash", "zh flash");
        MainActivity main = launch().get();
        assertEquals("en flash", body(get(main, HOME + ".native/flash/en", false)));
        assertEquals("zh flash", body(get(main, HOME + ".native/flash/zh", false)));
        // Swapping in a server on an empty folder makes the upstream fetch fail, and the endpoint
        // reports that as 503.
        site.stop();
        site = SiteServer.start(web.newFolder().toPath());
        assertEquals(503, get(main, HOME + ".native/flash/en", false).getStatusCode());
    }

    @Test
    public void nativeEndpoints() throws Exception {
        MainActivity main = launch().get();
        // Parks a warm market view first so the reset has something to drop.
        MarketActivity.preload(main, MarketActivity.quoteBundleUrl("BTCUSDT"), SCOPE);
        WebView parked = parked(main);
        assertEquals(204, get(main, HOME + ".native/market-reset", false).getStatusCode());
        assertTrue(shadowOf(parked).wasDestroyCalled());
        // After the reset, a new preload is scheduled; after 900 ms the home page is asked for its
        // market scope again.
        idle(900);
        assertTrue(lastScript(page(main)).contains("marketScope"));
        // 204 means the endpoint ran and has no body to return.
        assertEquals(204, get(main, HOME + ".native/session-flush", false).getStatusCode());
    }

    @Test
    public void links() throws Exception {
        MainActivity main = launch().get();
        WebView page = page(main);
        String spot = "https://www.weex.com/en/spot/BTC-USDT";
        // Market links from an untrusted page open nothing.
        page.loadUrl("https://primary.example/static/legal/terms.html");
        assertTrue(client(main).shouldOverrideUrlLoading(page, new Request(spot, true)));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        page.loadUrl(HOME);
        assertTrue(client(main).shouldOverrideUrlLoading(page,
                new Request("mailto:contact@mail.example", true)));
        // mailto links are handed off with ACTION_SENDTO, other external https links with
        // ACTION_VIEW.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(client(main).shouldOverrideUrlLoading(page,
                new Request("https://example.org/x", true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        // false lets the WebView load the app's own login page itself.
        assertFalse(client(main).shouldOverrideUrlLoading(page, new Request(HOME + "login", true)));
        // tel links are consumed without starting anything, which the null check below confirms
        // together with the non-main-frame case.
        assertTrue(client(main).shouldOverrideUrlLoading(page, new Request("tel:123", true)));
        // A request that is not a main-frame navigation is never overridden, even for an external
        // host.
        assertFalse(client(main).shouldOverrideUrlLoading(page,
                new Request("https://example.org/x", false)));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(client(main).shouldOverrideUrlLoading(page, new Request(spot, true)));
        // The market link first asks the page for its scope; answering it starts MarketActivity
        // for a result, carrying the link as data and the scope as an extra.
        answer(page, SCOPE);
        Intent market = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MarketActivity.class.getName(), market.getComponent().getClassName());
        assertEquals(spot, market.getDataString());
        assertEquals(SCOPE, market.getStringExtra("scope"));
        // No app for the link: a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client(main).shouldOverrideUrlLoading(page, new Request("mailto:contact@mail.example", true));
        assertEquals("未安装邮件应用，请使用页面上的邮箱地址", ShadowToast.getTextOfLatestToast());
        client(main).shouldOverrideUrlLoading(page, new Request("https://example.org/", true));
        assertEquals("未找到浏览器", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Encodes a blank RGB image in the given format as base64 and JSON-quotes it, the shape in
     * which the page's script returns the QR; passing "jpg" yields a JPEG despite the helper's
     * name.
     */
    private static String png(int width, int height, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return JSONObject.quote(Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    /**
     * Counts image rows in the media store, so a successful save raises it by exactly one.
     */
    private static int gallery(Activity activity) {
        try (Cursor rows = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /**
     * Every call must be consumed (true), with or without a gesture; gesture only decides whether
     * the save runs.
     */
    private static void tapSave(MainActivity main, boolean gesture) {
        assertTrue(client(main).shouldOverrideUrlLoading(page(main), new Request(
                "pqinternal://save-login-qr", true, gesture, "GET", Collections.emptyMap())));
    }

    @Test
    public void qr() throws Exception {
        // The backup flag is set before launch so the activity starts on the backup origin, whose
        // manifest is served.
        prefs("site").edit().putBoolean("backup", true).commit();
        serve("backup.example/downloads/android-latest.json", MANIFEST);
        MainActivity main = launch().get();
        WebView page = page(main);
        client(main).onPageFinished(page, "https://backup.example/m/login");
        // The script injected on the login page checks that it is running on the current host
        // before acting.
        assertTrue(lastScript(page).contains("location.host !== 'backup.example'"));
        tapSave(main, true);
        // A tap only asks the page for the QR; the image comes back through the script's result.
        assertEquals("window.elbeNoSaveQr && window.elbeNoSaveQr()", lastScript(page));
        answer(page, png(200, 200, "png"));
        // until polls because the save and its toast finish after the answer returns.
        until(() -> "二维码已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, gallery(main));
    }

    @Test
    public void qrRejectsAnythingButASquarePngOfAllowedSize() throws Exception {
        MainActivity main = launch().get();
        // Non-square, 99 and 1025 pixels (just outside the accepted sizes, while 200 passes), a
        // JPEG and a null answer must each fail with the same toast.
        String[] values = {png(200, 100, "png"), png(99, 99, "png"), png(1025, 1025, "png"),
                png(200, 200, "jpg"), "null"};
        for (String value : values) {
            // Reset before each case, so a toast from the previous value cannot satisfy the wait.
            ShadowToast.reset();
            tapSave(main, true);
            answer(page(main), value);
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(value, "保存失败，请刷新二维码后重试", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, gallery(main));
        // Without a tap the link does nothing.
        page(main).evaluateJavascript("0", null);
        tapSave(main, false);
        assertEquals("0", lastScript(page(main)));
    }

    @Test
    public void qrAsksForStorageBelowApi29() throws Exception {
        MainActivity main = launch().get();
        // SDK_INT is a static field, so 28 is put back to 35 in finally to keep it from reaching
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            tapSave(main, true);
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(main).getLastRequestedPermission().requestedPermissions);
            // An empty result counts as denied and shows a toast; 71 is the request code the
            // activity answers to here.
            main.onRequestPermissionsResult(71, new String[0], new int[0]);
            assertEquals("需要相册写入权限才能保存二维码", ShadowToast.getTextOfLatestToast());
            shadowOf(main).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A grant result of 0 (PERMISSION_GRANTED) resumes the pending save by asking the page
            // for the QR.
            main.onRequestPermissionsResult(71, new String[0], new int[] {0});
            assertEquals("window.elbeNoSaveQr && window.elbeNoSaveQr()", lastScript(page(main)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void appearance() throws Exception {
        MainActivity main = launch().get();
        WebChromeClient chrome = shadowOf(page(main)).getWebChromeClient();
        // The page reports an appearance change through a console message, which the chrome client
        // consumes and follows by asking the page for the current value.
        ConsoleMessage changed = new ConsoleMessage("pq:appearance-changed", "", 1,
                ConsoleMessage.MessageLevel.LOG);
        assertTrue(chrome.onConsoleMessage(changed));
        answer(page(main), "\"light\"");
        assertTrue(prefs("appearance").getBoolean("light", false));
        assertEquals(MainActivity.surfaceColor(true), shadowOf(page(main)).getBackgroundColor());
        assertEquals(MainActivity.surfaceColor(true), main.getWindow().getStatusBarColor());
        chrome.onConsoleMessage(changed);
        // An unknown value such as "sepia" leaves the stored flag as it was, still light from the
        // step before.
        answer(page(main), "\"sepia\"");
        assertTrue(prefs("appearance").getBoolean("light", false));
        chrome.onConsoleMessage(changed);
        answer(page(main), "\"dark\"");
        assertFalse(prefs("appearance").getBoolean("light", true));
        // "dark" stores false and applies the dark surface colour to the bars.
        assertEquals(MainActivity.surfaceColor(false), main.getWindow().getNavigationBarColor());
    }

    @Test
    public void pine() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        WebView page = page(main);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // The chooser is offered only on the editor page, with or without the trailing slash.
        page.loadUrl(HOME + "workshop/pine");
        assertTrue(chrome.onShowFileChooser(page, answers::add, null));
        Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A second request while a picker is pending is answered null at once, leaving the first
        // one waiting.
        chrome.onShowFileChooser(page, answers::add, null);
        assertArrayEquals(new Object[] {null}, answers.toArray());
        Uri file = Uri.parse("content://media/external/file/1");
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, answers.get(1));
        chrome.onShowFileChooser(page, answers::add, null);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/a.pine")));
        chrome.onShowFileChooser(page, answers::add, null);
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        chrome.onShowFileChooser(page, answers::add, null);
        // Destroying the activity answers the chooser that is still open with null.
        controller.pause().stop().destroy();
        // Five calls, five answers: null for the duplicate, the content URI, then null for the
        // file URI, the cancel and the destroy.
        assertEquals(5, answers.size());
        assertArrayEquals(new Object[] {null, null, null}, answers.subList(2, 5).toArray());
    }

    @Test
    public void pineRefusesOutsideTheEditorAndWithoutAPicker() throws Exception {
        MainActivity main = launch().get();
        WebChromeClient chrome = shadowOf(page(main)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Home is not the editor, so the chooser is refused with null.
        chrome.onShowFileChooser(page(main), answers::add, null);
        // On the editor, but with no app to pick files, the chooser is again answered null and no
        // picker is started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page(main).loadUrl(HOME + "workshop/pine/");
        chrome.onShowFileChooser(page(main), answers::add, null);
        assertArrayEquals(new Object[] {null, null}, answers.toArray());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void preload() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        // Finishing home schedules the scope query, which the idle calls show runs at exactly 900
        // ms: nothing at 899, the script at 900.
        client(main).onPageFinished(page(main), HOME);
        idle(899);
        assertFalse(lastScript(page(main)).contains("marketScope"));
        idle(1);
        answer(page(main), SCOPE);
        WebView parked = parked(main);
        assertEquals(MarketActivity.quoteBundleUrl("BTCUSDT"), parked.getUrl());
        assertTrue(ShadowLog.getLogsForTag("PQMarketView").stream()
                .anyMatch(log -> log.msg.equals("preload")));
        // Pausing the activity destroys a parked view nobody has adopted.
        controller.pause();
        assertTrue(shadowOf(parked).wasDestroyCalled());
        // A preload that nothing adopts expires after 60 s.
        controller.resume();
        client(main).onPageFinished(page(main), HOME);
        idle(900);
        answer(page(main), SCOPE);
        WebView expiring = parked(main);
        // An unadopted preload is destroyed at exactly 60000 ms: still alive at 59999, destroyed
        // one millisecond later.
        idle(59_999);
        assertFalse(shadowOf(expiring).wasDestroyCalled());
        idle(1);
        assertTrue(shadowOf(expiring).wasDestroyCalled());
        // Not preloaded once the page has left home.
        client(main).onPageFinished(page(main), HOME);
        // Leaving home before the 900 ms delay ends cancels the pending scope query.
        page(main).loadUrl(HOME + "login");
        idle(900);
        assertFalse(lastScript(page(main)).contains("marketScope"));
    }

    @Test
    public void history() throws Exception {
        MainActivity main = launch().get();
        // Back goes back in the page's history while it can, and finishes the activity only when
        // it cannot.
        shadowOf(page(main)).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(page(main)).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(page(main)).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void legalPagesLoseTheirLanguageControl() throws Exception {
        MainActivity main = launch().get();
        // The script that strips the language control is run on legal pages of the site's own
        // host.
        client(main).onPageFinished(page(main), "https://primary.example/static/legal/terms.html");
        assertTrue(lastScript(page(main)).contains(".language-control"));
        // Finishing home in between replaces the last script, so the check below shows what the
        // other host's legal page ran.
        client(main).onPageFinished(page(main), HOME);
        client(main).onPageFinished(page(main), "https://example.org/static/legal/terms.html");
        assertFalse(lastScript(page(main)).contains(".language-control"));
    }
}
