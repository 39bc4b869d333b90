/*
 * Stand-in for the WebView engine's side of a request: Robolectric's WebView loads nothing, so the
 * host and the tests hand the app's clients requests of this kind for the URLs that it loaded.
 */
package stubs;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

public final class Request implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;
    private final boolean gesture;
    private final String method;
    private final Map<String, String> headers;

    /** A GET made by a tap, with no headers. */
    public Request(String url, boolean mainFrame) {
        this(url, mainFrame, true, "GET", Collections.emptyMap());
    }

    public Request(String url, boolean mainFrame, boolean gesture, String method,
                   Map<String, String> headers) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
        this.gesture = gesture;
        this.method = method;
        this.headers = headers;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return gesture; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
