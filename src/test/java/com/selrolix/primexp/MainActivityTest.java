/*
 * Drives MainActivity under Robolectric and plays the web page's side in Rhino, so the bridge
 * scripts the activity evaluates run against a fake window. RecordingWebView captures every
 * evaluated script with its callback and every posted WebMessage. finishPage runs the newest
 * script and returns its value; connect does the same, then hands the page the posted port and
 * token as a message event would. Each test begins from start, which builds a resumed activity and
 * a fresh Rhino scope, and covers one job: settings, navigation rules, the bridge handshake,
 * screen-on, fullscreen, the native player, updates and the lifecycle.
 */
package com.selrolix.primexp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs through MainActivity; the test plays the page, running the bridge script in Rhino. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /**
     * Its origin must match window.location.origin in the fake window for the bridge to connect.
     */
    static final String LAUNCH = "https://primexp.example/";

    /**
     * Scripts are recorded, not run, so the test decides when and in which scope they execute;
     * scripts and callbacks share indexes.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();
        final List<WebMessage> posted = new ArrayList<>();
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); callbacks.add(callback); }
        /**
         * The target origin is ignored; tests inspect only the message data and ports.
         */
        @Implementation protected void postWebMessage(WebMessage message, Uri targetOrigin) { posted.add(message); }
    }

    /**
     * Rhino can call public Java methods on objects put in its scope, so the page script writes
     * port.postMessage(text) and the string reaches the native port wrapped in a WebMessage.
     */
    public static class PagePort {
        final WebMessagePort port;
        PagePort(WebMessagePort port) { this.port = port; }
        public void postMessage(String data) { port.postMessage(new WebMessage(data)); }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private RecordingWebView web;
    private Context js;
    private Scriptable page;

    @Before public void start() {
        // setup takes the activity through create, start and resume, so the launch load and the
        // receivers are in place.
        controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get();
        webView = (WebView) firstView(activity); web = Shadow.extract(webView);
        // Context.enter binds Rhino to this thread; interpreted mode runs scripts without
        // compiling them to classes.
        js = Context.enter(); js.setInterpretedMode(true); page = js.initStandardObjects();
        // The fake window keeps one listener per event type, and dispatchEvent records only the
        // event's type in events.
        run("var events = [], listeners = {}; function Event(type) { this.type = type; } var window = { location: { origin: 'https://primexp.example' },"
                + " addEventListener: function (t, f) { listeners[t] = f; }, removeEventListener: function (t) { delete listeners[t]; }, dispatchEvent: function (e) { events.push(e.type); } };");
    }

    /**
     * Pairs the Context.enter in start and releases Rhino from this thread.
     */
    @After public void exit() { Context.exit(); }

    /** The WebView or VideoView that the activity's root layout holds first. */
    static View firstView(Activity activity) { return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0); }

    /**
     * Runs a script in the page scope; the source name and line number only label Rhino errors.
     */
    private Object run(String script) { return js.evaluateString(page, script, "page", 1, null); }
    private WebViewClient client() { return web.getWebViewClient(); }
    private String lastScript() { return web.scripts.get(web.scripts.size() - 1); }
    private boolean screenOn() { return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0; }

    /**
     * The size is read before onPageFinished, so the index names the script that call evaluates.
     * The Rhino result goes to that script's callback as a string, as a WebView would return it.
     */
    private String finishPage() {
        int next = web.scripts.size(); client().onPageFinished(webView, LAUNCH);
        String script = web.scripts.get(next); web.callbacks.get(next).onReceiveValue(String.valueOf(run(script)));
        return script;
    }

    private String connect() {
        // onPageStarted comes first, as in a real load, and then the finished-page script runs in
        // Rhino.
        client().onPageStarted(webView, LAUNCH, null); String script = finishPage();
        // The last posted message carries the token and the page's port; the port is exposed to
        // Rhino under the name port.
        WebMessage message = web.posted.get(web.posted.size() - 1); page.put("port", page, new PagePort(message.getPorts()[0]));
        // The data is spliced into a single-quoted literal, so it must contain no quote.
        run("listeners.message({ data: '" + message.getData() + "', ports: [port] })");
        return script;
    }

    /**
     * Returns what shouldOverrideUrlLoading decides: false lets the WebView load, true keeps the
     * load out. The request is a plain GET with no redirect or headers; only the URL, frame and
     * gesture vary.
     */
    private boolean navigate(String url, boolean mainFrame, boolean gesture) {
        return client().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void launchLoadsTheSiteOnBlackWithLockedDownSettings() {
        assertEquals(LAUNCH, web.getLastLoadedUrl());
        // The WebView's parent shows opaque black behind the page.
        assertEquals(0xFF000000, ((ColorDrawable) ((View) webView.getParent()).getBackground()).getColor());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUserAgentString().endsWith(" PrimeXPAndroid/7"));
    }

    @Test public void untrustedLoadsLeaveOnlyOnGestureAndOffOriginPagesReturn() {
        ShadowActivity shadow = shadowOf(activity);
        // Same-origin main-frame loads and subframe loads stay in the WebView.
        assertFalse(navigate(LAUNCH + "watch/1", true, false)); assertFalse(navigate("https://ads.example/", false, false));
        // Off-origin main-frame loads are held back. Without a gesture nothing opens, and an
        // intent URL opens nothing even with one, as the null check below shows.
        assertTrue(navigate("https://other.example/", true, false)); assertTrue(navigate("intent://other.example/", true, true));
        assertNull(shadow.getNextStartedActivity());
        // With a gesture, an https page on another origin goes to an outside activity carrying
        // that URL.
        assertTrue(navigate("https://other.example/", true, true));
        assertEquals("https://other.example/", shadow.getNextStartedActivity().getDataString());
        // If an off-origin page starts anyway, the activity loads the launch URL again.
        webView.loadUrl("https://other.example/"); client().onPageStarted(webView, "https://other.example/", null);
        assertEquals(LAUNCH, web.getLastLoadedUrl());
        // Downloads leave the app as an ACTION_VIEW intent.
        web.getDownloadListener().onDownloadStart("https://cdn.example/file.zip", "", "", "application/zip", 1);
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
    }

    @Test public void trustedPageGetsThePortWithItsTokenAndANewPageClosesIt() throws Exception {
        // onPageFinished for another origin's URL evaluates no script at all.
        int before = web.scripts.size(); client().onPageFinished(webView, "https://other.example/");
        assertEquals(before, web.scripts.size());
        // A page on another origin refuses the bridge: no channel, and the next load tries again.
        run("window.location.origin = 'https://other.example'"); finishPage();
        assertTrue(web.getCreatedPorts().isEmpty());
        run("window.location.origin = 'https://primexp.example'");
        // Back on the launch origin, connect completes the handshake.
        String script = connect();
        // The script's last call takes a JSON object; the slice keeps it from its opening brace
        // and drops the two trailing characters.
        JSONObject metadata = new JSONObject(script.substring(script.lastIndexOf("({") + 1, script.length() - 2));
        assertEquals("https://primexp.example 7 7", metadata.getString("origin") + " " + metadata.getInt("versionCode") + " " + metadata.getString("versionName"));
        // The first posted message carries the token from the metadata, and its port is the second
        // of the created pair; the activity keeps the first.
        assertEquals(metadata.getString("token"), web.posted.get(0).getData());
        assertEquals(web.getCreatedPorts().get(0)[1], web.posted.get(0).getPorts()[0]);
        // The page fires primexp-native-ready once the port arrives.
        assertEquals("primexp-native-ready", run("events[0]"));
        client().onPageStarted(webView, LAUNCH + "watch/2", null);
        // Starting any new page closes the activity's end of the channel.
        assertTrue(web.getCreatedPorts().get(0)[0].isClosed());
    }

    @Test public void playbackKeepsTheScreenOnWhileResumed() {
        connect();
        // setVideoPlaying from the page turns the keep-screen-on flag on and off.
        run("window.PrimeXpAndroid.setVideoPlaying(true)"); assertTrue(screenOn());
        run("window.PrimeXpAndroid.setVideoPlaying(false)"); assertFalse(screenOn());
        // A call made while paused is not applied on resume, so the screen stays free to turn off.
        controller.pause(); run("window.PrimeXpAndroid.setVideoPlaying(true)"); controller.resume();
        assertFalse(screenOn());
    }

    @Test public void fullscreenCoversTheWebViewAndBackLeavesItThenWalksHistory() {
        View video = new View(activity); int[] hidden = {0};
        // The callback counts how often the activity asks the page to leave fullscreen.
        web.getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.GONE, webView.getVisibility()); assertTrue(video.isAttachedToWindow());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // The first back press leaves fullscreen: the custom view is detached, the WebView shows
        // again and the callback runs once.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, webView.getVisibility()); assertFalse(video.isAttachedToWindow()); assertEquals(1, hidden[0]);
        // Later back presses walk the WebView history, and the activity finishes only when there
        // is none.
        web.setCanGoBack(true); activity.onBackPressed(); assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false); activity.onBackPressed(); assertTrue(activity.isFinishing());
    }

    @Test public void openPlayerStartsTheSanitizedPayloadOrReportsLaunchFailure() throws Exception {
        connect();
        // Of three sources only the first survives: its relative URL is resolved against the
        // launch origin, while the off-origin source and the one with a fragment are dropped.
        run("window.PrimeXpAndroid.openPlayer({ extra: 'x', resumeSeconds: -5, sources: [{ label: 'HD', url: '/api/hls-proxy?u=1' },"
                + " { url: 'https://other.example/api/hls-proxy' }, { url: '/api/hls-proxy#x' }] })");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        JSONObject payload = new JSONObject(started.getStringExtra("primexp.player.payload"));
        assertEquals("[{\"label\":\"HD\",\"url\":\"https:\\/\\/primexp.example\\/api\\/hls-proxy?u=1\"}]", payload.getJSONArray("sources").toString());
        // Unknown keys are dropped and a negative resume point becomes 0.
        assertEquals(0, payload.getDouble("resumeSeconds"), 0); assertFalse(payload.has("extra"));
        // When no source survives, nothing starts; a toast shows and the page gets a closed event
        // with reason launch-failed.
        run("window.PrimeXpAndroid.openPlayer({ sources: [{ url: 'https://other.example/api/hls-proxy' }] })");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Native player could not verify"));
        assertTrue(lastScript().contains("'primexp-native-player-closed',{detail:{reason:'launch-failed'"));
    }

    @Test public void playerBackAndNextReachThePage() {
        connect();
        run("window.PrimeXpAndroid.openPlayer({ nextPath: '/watch/2', sources: [{ url: '/api/hls-proxy?u=1' }] })");
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The player is built from the very intent MainActivity started, so it reads the payload
        // exactly as MainActivity passed it on.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        // With a 90 s duration and no playback, back reports 0.0 and 90.0 seconds, which reach the
        // page in a closed event.
        shadowOf((VideoView) firstView(player)).setDuration(90_000);
        player.onBackPressed();
        shadowOf(activity).receiveResult(started, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertTrue(lastScript().contains("reason:'closed',positionSeconds:0.0,durationSeconds:90.0"));
        // A second player from the same intent: Next returns nextPath, which the activity resolves
        // against the launch URL and loads.
        player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        player.findViewById(R.id.player_next).performClick();
        shadowOf(activity).receiveResult(started, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(LAUNCH + "watch/2", web.getLastLoadedUrl());
    }

    @Test public void newerUpdateFromTheLaunchOriginIsDownloadedAndInstalled() {
        connect();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // The installed version is 7: an offer of 7 is not newer, and 8 from another origin fails
        // the origin check, so nothing is enqueued.
        run("window.PrimeXpAndroid.update('https://primexp.example/app.apk', 7); window.PrimeXpAndroid.update('https://other.example/app.apk', 8)");
        assertEquals(0, shadowOf(downloads).getRequestCount());
        run("window.PrimeXpAndroid.update('https://primexp.example/app.apk', 8)");
        // A query without a filter finds the single enqueued download.
        Cursor cursor = downloads.query(new DownloadManager.Query()); assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // With the row marked successful, the completion broadcast makes the updater check it;
        // idling the main looper lets the receiver run.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(activity.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Installs are not yet allowed, so the unknown-sources settings page opens first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // -1 is RESULT_OK, but the updater reads only the permission, now granted, and opens the
        // installer.
        shadowOf(activity).receiveResult(settings, -1, null);
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        shadowOf(activity).receiveResult(install, -1, null);
        // Any installer result removes the download, leaving no request behind.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test public void resumeTellsThePageAndDestroyClosesBridgeAndWebView() {
        connect();
        // Each resume tells the page through a primexp-native-resumed event.
        controller.pause(); controller.resume();
        assertEquals("window.dispatchEvent(new Event('primexp-native-resumed'));", lastScript());
        // Tearing down closes the activity's port and destroys the WebView.
        controller.pause().stop().destroy();
        assertTrue(web.getCreatedPorts().get(0)[0].isClosed()); assertTrue(web.wasDestroyCalled());
    }
}
