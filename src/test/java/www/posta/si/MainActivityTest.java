/*
 * Starts MainActivity under Robolectric with a reported WebView package and checks what a launch
 * sets up: both plugins registered, the start URL loaded, and the bundled page served by the
 * bridge's local server with the Capacitor runtime added. It also checks that resuming the
 * activity clears posted notifications. The static start() helper is shared with the push-message
 * tests, which need a running bridge.
 */
package www.posta.si;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the app's start does; the host gives the installed WebView first. */
    public static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        // The current WebView package is set before the activity is built, so the bridge sees it
        // when it is created during setup.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge exists when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startLoadsTheBundledPageWithThePlugins() throws Exception {
        Bridge bridge = start().get().getBridge();

        assertNotNull(bridge.getPlugin("PushNotifications"));
        assertNotNull(bridge.getPlugin("GoogleAuth"));
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());

        // The page that the WebView gets for its start URL, as its local server answers it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("http://localhost/") : new HashMap<>());
        // The proxy answers getUrl with the root URL and any other method with an empty map, which
        // covers the request headers the local server reads.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(request);
        // The "\\A" delimiter makes the scanner return the whole response body as one token.
        String html = new Scanner(page.getData()).useDelimiter("\\A").next();
        assertTrue(html.contains("<h1>MojaPosta</h1>"));
        // The served HTML must include the injected Capacitor script along with the bundled page's
        // heading.
        assertTrue(html.contains("window.Capacitor"));
    }

    @Test
    public void resumeClearsTheNotifications() {
        // The activity is paused first so that the resume below is a real transition that runs its
        // resume code.
        ActivityController<MainActivity> controller = start().pause();
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, new Notification());

        controller.resume();

        // No notification may be left after resume, including the one posted while paused.
        assertEquals(0, shadowOf(manager).size());
    }
}
