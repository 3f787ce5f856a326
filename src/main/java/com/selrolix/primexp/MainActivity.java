/*
 * Hosts one full-screen WebView tied to the https origin of the launch_url resource and links it
 * to native features. Top-level navigation off that origin is either sent back to launch_url or,
 * if the user tapped, handed to an external http(s) viewer. After each trusted page finishes,
 * connectBridge runs an asset script and, if it returns true, passes the page one end of a
 * WebMessageChannel. JSON messages from the page toggle keep-screen-on, launch PlayerActivity with
 * a rebuilt payload, or forward update requests to AppUpdater. pageGeneration goes up on every
 * page start, so late callbacks from an old page are thrown away.
 */
package com.selrolix.primexp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Messages longer than 262,144 chars (256 × 1024) are dropped before any JSON parsing.
     */
    private static final int MAX_NATIVE_MESSAGE_CHARS = 262_144;
    /**
     * Used to pick out the PlayerActivity result in onActivityResult, which also passes every
     * result to AppUpdater.
     */
    private static final int NATIVE_PLAYER_REQUEST = 801;
    private FrameLayout root;
    private WebView webView;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private WebMessagePort nativePort;
    /**
     * True between running the bridge script and getting its result, so a second onPageFinished
     * does not run the script twice.
     */
    private boolean bridgePending;
    /**
     * Raised by closeBridge; callbacks save it and return when it has changed, e.g. a callback
     * that saved 3 is ignored once the next page start makes it 4.
     */
    private int pageGeneration;
    /**
     * Set by onResume and cleared by onPause; bridge messages that arrive while paused are
     * dropped.
     */
    private boolean resumed;
    /**
     * Last playing state the page reported; together with customView it decides keep-screen-on.
     */
    private boolean webVideoPlaying;
    private AppUpdater appUpdater;

    @SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity"})
    @Override protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView below, or Android throws.
        super.onCreate(savedInstanceState); requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.BLACK); getWindow().setNavigationBarColor(Color.BLACK);
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        webView = new WebView(this); root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
        appUpdater = new AppUpdater(this);
        // Settings and clients are installed before loadUrl, so the first navigation already
        // passes through the origin checks.
        configureWebView(); webView.loadUrl(getString(R.string.launch_url));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void configureWebView() {
        WebSettings s = webView.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        // Lets media start without a tap, so video can autoplay.
        s.setMediaPlaybackRequiresUserGesture(false); s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // File and content URIs are turned off, and the user agent gets a suffix that the site can
        // detect.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setUserAgentString(s.getUserAgentString() + " PrimeXPAndroid/7");
        // Downloads are not handled in the app; the URL goes to openExternal, which ignores
        // schemes other than http(s).
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) -> { if (url != null) openExternal(Uri.parse(url)); });
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are left to the WebView; only top-level loads are checked.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl(); if (isTrusted(uri.toString())) return false;
                // Off-origin top-level loads are always cancelled and open externally only when
                // the user started them, so redirects made by script go nowhere.
                if (request.hasGesture()) openExternal(uri); return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Every page start tears down the old bridge and resets the playback state; the
                // screen stays on only while fullscreen video is shown and the activity is in the
                // foreground.
                closeBridge(); webVideoPlaying = false; setScreenAwake(customView != null && resumed);
                // Catches loads that skip shouldOverrideUrlLoading, such as redirects, and sends
                // the WebView back to launch_url.
                if (!isTrusted(url)) { view.stopLoading(); view.loadUrl(getString(R.string.launch_url)); }
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Both the finished URL and the current URL must be on the trusted origin before
                // the bridge and the monitor are injected.
                if (isTrusted(url) && isTrusted(view.getUrl())) { connectBridge(); injectVideoPlaybackMonitor(); }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view is allowed at a time; a second request is dismissed at
                // once.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view; customViewCallback = callback; setScreenAwake(true); enterImmersiveMode();
                // The fullscreen view sits on top of the WebView in root, and the WebView stays
                // hidden until hideCustomView.
                root.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); webView.setVisibility(View.GONE);
            }
            @Override public void onHideCustomView() { MainActivity.this.hideCustomView(); }
        });
    }

    /**
     * Compares against launch_url with TrustedOrigin; null or unparsable URLs count as untrusted.
     */
    private boolean isTrusted(String url) { return TrustedOrigin.matches(getString(R.string.launch_url), url); }

    private void closeBridge() {
        // Raising the generation cancels every pending script result and port callback from the
        // previous page.
        pageGeneration += 1; bridgePending = false;
        if (nativePort != null) nativePort.close(); nativePort = null;
    }

    private void connectBridge() {
        // Runs at most once per page: it returns while a script run is pending or once a port
        // exists.
        if (bridgePending || nativePort != null) return;
        bridgePending = true; int generation = pageGeneration;
        try {
            Uri trusted = Uri.parse(getString(R.string.launch_url));
            // The origin is only the scheme plus authority; it goes into the script metadata and
            // is also the target origin for postWebMessage.
            String origin = trusted.getScheme() + "://" + trusted.getAuthority();
            // A fresh random token is made for each connection; it is sent in the metadata and
            // again as the data of the message that carries the port.
            String token = UUID.randomUUID().toString(); PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P); older devices use the int
            // versionCode instead.
            JSONObject metadata = new JSONObject().put("origin", origin).put("token", token)
                    .put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode)
                    .put("versionName", info.versionName);
            String script;
            try (InputStream input = getAssets().open("native-bridge.js"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // Reads the whole asset in 4 KiB chunks and decodes it as UTF-8 only at the end,
                // so multibyte characters split across chunks stay intact.
                byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                script = new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
            // The asset is called with the metadata object literal as its argument, and the
            // WebView returns the result JSON-encoded.
            webView.evaluateJavascript(script + "(" + metadata + ");", result -> {
                // Stale results return without clearing bridgePending, because closeBridge on the
                // newer page has already reset it.
                if (generation != pageGeneration || isDestroyed() || !isTrusted(webView.getUrl())) return;
                bridgePending = false;
                // Only a literal true goes on to build a port; any other result leaves no port, so
                // the next onPageFinished can try again.
                if (!"true".equals(result)) return;
                try {
                    // Port 0 stays on the native side; port 1 is handed to the page below.
                    WebMessagePort[] ports = webView.createWebMessageChannel(); nativePort = ports[0];
                    nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                        @Override public void onMessage(WebMessagePort port, WebMessage message) {
                            // The checks run here and again on the UI thread, because state can
                            // change between the message arriving and the posted runnable running.
                            if (generation != pageGeneration || port != nativePort || !resumed || !isTrusted(webView.getUrl())) return;
                            String data = message.getData();
                            runOnUiThread(() -> { if (generation != pageGeneration || port != nativePort || !resumed || webView == null || !isTrusted(webView.getUrl())) return; handleNativeMessage(data); });
                        }
                    });
                    // Because the target is the trusted origin, the page must still be on that
                    // origin to receive the port.
                    webView.postWebMessage(new WebMessage(token, new WebMessagePort[] { ports[1] }), Uri.parse(origin));
                } catch (RuntimeException error) {
                    // Closes the half-built channel and raises the generation.
                    closeBridge();
                    Toast.makeText(MainActivity.this, "Native controls unavailable. Update Android System WebView and reopen PRIME XP.", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception error) {
            // Handles asset, package lookup or JSON failures before the script runs; the page is
            // left without native controls.
            bridgePending = false;
            Toast.makeText(this, "Native controls unavailable. Reopen the app or update Android System WebView.", Toast.LENGTH_LONG).show();
        }
    }

    private void handleNativeMessage(String raw) {
        // Null or oversized input is ignored without notice, as are parse errors and missing
        // required fields below.
        if (raw == null || raw.length() > MAX_NATIVE_MESSAGE_CHARS) return;
        try {
            JSONObject message = new JSONObject(raw);
            switch (message.optString("type")) {
                case "playback" -> {
                    // getBoolean throws when playing is missing, so such a message changes
                    // nothing.
                    webVideoPlaying = message.getBoolean("playing");
                    setScreenAwake(webVideoPlaying || customView != null);
                }
                case "openPlayer" -> openNativePlayer(message.optJSONObject("payload"));
                // Both url and versionCode are required; AppUpdater makes the decision.
                case "update" -> appUpdater.request(message.getString("url"), message.getInt("versionCode"));
                default -> { }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Only a rebuilt copy of the payload goes to PlayerActivity; on failure the page gets the
     * closed event with reason launch-failed and -1 for position and duration.
     */
    private void openNativePlayer(JSONObject payload) {
        JSONObject playerPayload = sanitizePlayerPayload(payload);
        if (playerPayload == null) {
            Toast.makeText(this, "Native player could not verify this playback session. Reopen the title to continue.", Toast.LENGTH_LONG).show();
            dispatchNativePlayerClosed("launch-failed"); return;
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("primexp.player.payload", playerPayload.toString());
        // The result comes back through onActivityResult under NATIVE_PLAYER_REQUEST.
        try { startActivityForResult(intent, NATIVE_PLAYER_REQUEST); }
        catch (RuntimeException error) { Toast.makeText(this, "Native player failed to open. Using the web player instead.", Toast.LENGTH_LONG).show(); dispatchNativePlayerClosed("launch-failed"); }
    }

    /**
     * Keeps only known fields: every source and subtitle URL must pass approvedProxyUrl, missing
     * strings get defaults, and resumeSeconds is clamped, so -5 becomes 0. Returns null when no
     * source is left or any put or parse throws, e.g. a NaN resumeSeconds.
     */
    private JSONObject sanitizePlayerPayload(JSONObject payload) {
        if (payload == null) return null;
        try {
            JSONArray sourceItems = payload.optJSONArray("sources"); JSONArray sources = new JSONArray();
            if (sourceItems != null) for (int i = 0; i < sourceItems.length(); i++) {
                JSONObject source = sourceItems.optJSONObject(i); if (source == null) continue;
                // Sources must point at the HLS proxy path; entries without a label are labelled
                // AUTO.
                String url = approvedProxyUrl(source.optString("url", ""), false); if (url == null) continue;
                sources.put(new JSONObject().put("label", source.optString("label", "AUTO")).put("url", url));
            }
            // A payload with no playable source is rejected outright; an empty subtitle list is
            // allowed.
            if (sources.length() == 0) return null;
            JSONArray subtitleItems = payload.optJSONArray("subtitles"); JSONArray subtitles = new JSONArray();
            if (subtitleItems != null) for (int i = 0; i < subtitleItems.length(); i++) {
                JSONObject subtitle = subtitleItems.optJSONObject(i); if (subtitle == null) continue;
                String url = approvedProxyUrl(subtitle.optString("url", ""), true); if (url == null) continue;
                // name and lang fall back to the language field, and then to Subtitle and en.
                subtitles.put(new JSONObject().put("url", url).put("name", subtitle.optString("name", subtitle.optString("language", "Subtitle")))
                        .put("lang", subtitle.optString("lang", subtitle.optString("language", "en"))));
            }
            // Progress keeps six episode keys, each turned into a string; if progress is missing,
            // an empty object is sent.
            JSONObject progress = payload.optJSONObject("progress"); JSONObject safeProgress = new JSONObject();
            if (progress != null) safeProgress.put("episode_fid", progress.optString("episode_fid", "")).put("episode_imdb_id", progress.optString("episode_imdb_id", ""))
                    .put("episode_share", progress.optString("episode_share", "")).put("season", progress.optString("season", ""))
                    .put("episode", progress.optString("episode", "")).put("file_index", progress.optString("file_index", ""));
            JSONObject sanitizedPayload = new JSONObject().put("title", payload.optString("title", "PRIME XP"))
                    .put("slug", payload.optString("slug", "")).put("poster", payload.optString("poster", ""))
                    .put("sources", sources).put("subtitles", subtitles).put("selectedSource", payload.optString("selectedSource", "AUTO"))
                    .put("resumeSeconds", Math.max(0d, payload.optDouble("resumeSeconds", 0)))
                    .put("progress", safeProgress);
            String vipAccessToken = payload.optString("vipAccessToken", "");
            // Tokens longer than 4,096 chars are replaced by an empty string, not shortened.
            sanitizedPayload.put("vipAccessToken", vipAccessToken.length() <= 4_096 ? vipAccessToken : "");
            String nextPath = payload.optString("nextPath", "");
            // nextPath is kept only if isTrustedWatchPath accepts it.
            return sanitizedPayload.put("nextPath", isTrustedWatchPath(nextPath) ? nextPath : "");
        } catch (Exception error) { return null; }
    }

    private String approvedProxyUrl(String raw, boolean subtitle) {
        if (raw == null || raw.trim().isEmpty()) return null;
        String value = raw.trim(); Uri trusted = Uri.parse(getString(R.string.launch_url)); Uri candidate = Uri.parse(value);
        if (candidate.getScheme() == null)
            value = trusted.getScheme() + "://" + trusted.getAuthority() + (value.startsWith("/") ? value : "/" + value);
        if (!TrustedOrigin.matches(getString(R.string.launch_url), value)) return null; candidate = Uri.parse(value);
        if (candidate.getFragment() != null) return null;
        String path = candidate.getPath() == null ? "" : candidate.getPath();
        if (!subtitle && !"/api/hls-proxy".equals(path)) return null;
        if (subtitle && !"/api/subtitle-proxy".equals(path) && !path.startsWith("/api/subtitle-inline/") && !path.startsWith("/api/uploaded-subtitles/")) return null;
        return value;
    }

    private boolean isTrustedWatchPath(String path) {
        // Accepts only relative /watch/ paths; colons and double slashes are refused.
        if (path == null || !path.startsWith("/watch/") || path.contains(":") || path.contains("//")) return false;
        // Attaches the path to launch_url and runs the result through the origin check.
        return TrustedOrigin.matches(getString(R.string.launch_url), Uri.parse(getString(R.string.launch_url)).buildUpon().encodedPath(path).build().toString());
    }

    /**
     * Installs, once per document behind a window flag, a MutationObserver that listens to play,
     * pause and similar events on every video element. It reports whether any video is playing
     * with readyState above 2 through window.PrimeXpAndroid when that object exists, and reports
     * again on the ready and resumed events.
     */
    private void injectVideoPlaybackMonitor() {
        webView.evaluateJavascript("(function(){if(window.__primeXpVideoMonitorInstalled)return;window.__primeXpVideoMonitorInstalled=true;function report(){var videos=Array.prototype.slice.call(document.querySelectorAll('video'));var playing=videos.some(function(v){return !v.paused&&!v.ended&&v.readyState>2;});if(window.PrimeXpAndroid){window.PrimeXpAndroid.setVideoPlaying(playing);}}function watch(v){if(v.__primeXpWatched)return;v.__primeXpWatched=true;['play','playing','pause','ended','emptied','error','waiting'].forEach(function(e){v.addEventListener(e,report,{passive:true});});}function scan(){Array.prototype.forEach.call(document.querySelectorAll('video'),watch);report();}new MutationObserver(scan).observe(document.documentElement,{childList:true,subtree:true});window.addEventListener('primexp-native-ready',report);window.addEventListener('primexp-native-resumed',report);scan();})();", null);
    }

    /**
     * FLAG_KEEP_SCREEN_ON belongs to the window, so each call replaces the previous choice.
     */
    private void setScreenAwake(boolean awake) { if (awake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * Sticky immersive mode hides the status and navigation bars while the fullscreen view is up.
     */
    private void enterImmersiveMode() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }
    private void exitImmersiveMode() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }

    private void openExternal(Uri uri) {
        // Only http and https leave the app; other schemes are dropped, and so is a missing
        // handler.
        if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) { }
    }

    private void hideCustomView() {
        if (customView == null) return;
        // Shows the WebView again before telling the callback; keep-screen-on then follows the
        // page's own playback state.
        root.removeView(customView); customView = null; webView.setVisibility(View.VISIBLE); exitImmersiveMode();
        setScreenAwake(webVideoPlaying);
        if (customViewCallback != null) { customViewCallback.onCustomViewHidden(); customViewCallback = null; }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to AppUpdater first, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data); if (appUpdater != null) appUpdater.result(requestCode, resultCode);
        if (requestCode != NATIVE_PLAYER_REQUEST || webView == null) return;
        String nextPath = data == null ? "" : data.getStringExtra("primexp.player.next_path");
        // RESULT_OK with a valid next path loads that watch page; otherwise the current page is
        // told where playback stopped, with -1 for values it does not know.
        if (resultCode == RESULT_OK && isTrustedWatchPath(nextPath)) {
            Uri trusted = Uri.parse(getString(R.string.launch_url)); webView.loadUrl(trusted.getScheme() + "://" + trusted.getAuthority() + nextPath); return;
        }
        if (isTrusted(webView.getUrl())) dispatchNativePlayerClosed("closed", data == null ? -1 : data.getDoubleExtra("primexp.player.position_seconds", -1), data == null ? -1 : data.getDoubleExtra("primexp.player.duration_seconds", -1));
    }

    private void dispatchNativePlayerClosed(String reason) { dispatchNativePlayerClosed(reason, -1, -1); }
    private void dispatchNativePlayerClosed(String reason, double positionSeconds, double durationSeconds) {
        if (webView == null || !isTrusted(webView.getUrl())) return;
        // Numbers are written with Java's double formatting, so -1 becomes -1.0 in the event
        // detail.
        String event = "window.dispatchEvent(new CustomEvent('primexp-native-player-closed',{detail:{reason:'" + reason + "',positionSeconds:" + positionSeconds + ",durationSeconds:" + durationSeconds + "}}));";
        webView.evaluateJavascript(event, null);
    }

    @Override public void onBackPressed() {
        // Back first leaves fullscreen, then steps back through WebView history, and only then
        // finishes the activity.
        if (customView != null) { hideCustomView(); return; }
        if (webView.canGoBack()) { webView.goBack(); return; }
        super.onBackPressed();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Applies immersive mode again when focus comes back while fullscreen video is shown.
        super.onWindowFocusChanged(hasFocus); if (hasFocus && customView != null) enterImmersiveMode();
    }

    /**
     * The screen is released on pause; onResume works it out again from webVideoPlaying and
     * customView.
     */
    @Override protected void onPause() { resumed = false; if (appUpdater != null) appUpdater.pause(); setScreenAwake(false); super.onPause(); }
    /**
     * The resumed event makes the injected monitor report playback again.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; if (appUpdater != null) appUpdater.resume(); setScreenAwake(webVideoPlaying || customView != null); if (webView != null && isTrusted(webView.getUrl())) webView.evaluateJavascript("window.dispatchEvent(new Event('primexp-native-resumed'));", null); }
    /**
     * closeBridge runs first, so the port is closed and stale callbacks see a new generation
     * before the WebView is destroyed.
     */
    @Override protected void onDestroy() { closeBridge(); if (appUpdater != null) appUpdater.destroy(); if (webView != null) webView.destroy(); super.onDestroy(); }
}
