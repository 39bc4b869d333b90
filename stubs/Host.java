/*
 * Stand-in for the Android device that hosts the app. Under Robolectric it starts the site
 * stand-in on stubs/site, launches the activity that the manifest's launcher intent names, waits
 * for the page to load, and prints the URL that the app loaded and what the bundled shell served
 * for it. Run: mvn test -Dtest=Host (see README.md).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test
    public void start() throws Exception {
        SiteServer site = SiteServer.start(Paths.get("stubs", "site"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            Activity app = Robolectric.buildActivity(Class.forName(launch.getComponent()
                    .getClassName()).asSubclass(Activity.class), launch).setup().get();
            ViewGroup content = app.findViewById(android.R.id.content);
            for (int i = 0; i < 200 && !(content.getChildAt(0) instanceof WebView); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            WebView page = (WebView) content.getChildAt(0);
            System.out.println("loaded: " + page.getUrl());
            WebResourceResponse shell = shadowOf(page).getWebViewClient()
                    .shouldInterceptRequest(page, new Request(page.getUrl(), true));
            System.out.println("served: " + shell.getMimeType() + "\n" +
                    new String(shell.getData().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            site.stop();
        }
    }
}
