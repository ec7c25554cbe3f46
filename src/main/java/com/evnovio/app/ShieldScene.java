/*
 * Hosts the power control as a local web page in a WebView, with a native PowerControl shown
 * instead if the page has not reported ready within 8 seconds. Both renderers receive the same
 * on/blocked state from state(). assemble() starts a run tagged with a generation token. The run
 * finishes through the page's finished(token) callback or the fallback's own callback, or it fails
 * after 12 seconds. A transparent view on top takes every touch and forwards clicks to the frame,
 * so the WebView is only a display. release() ends all callbacks and destroys the WebView.
 */
package com.evnovio.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ShieldScene extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WebView web;
    private final ProgressBar loading;
    private final PowerControl fallback;
    /**
     * ready means the page has called NativeShield.ready(). fallbackMode means the 8-second
     * timeout fired first. needsSync forces the next state() call to push values to the page even
     * if they did not change.
     */
    private boolean ready, fallbackMode, released, on, blocked, visible, needsSync;
    /**
     * Bumped by every assemble() and cancelAssembly(), so callbacks carrying an older token are
     * ignored.
     */
    private int generation;
    private Runnable complete, failed, assemblyTimeout;

    @SuppressLint("SetJavaScriptEnabled")
    ShieldScene(Context context) {
        super(context);
        setTag("power-control"); setFocusable(true); setClickable(true);
        // Added first, so it sits below the WebView, spinner and capture layers; it starts
        // invisible until fallback mode.
        fallback = new PowerControl(context); fallback.setVisibility(INVISIBLE); addView(fallback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        web = new WebView(context); web.setBackgroundColor(Color.TRANSPARENT); web.setVisibility(INVISIBLE);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setAllowFileAccess(false);
        // Network loads are blocked, so page content can only come from the request interception
        // below.
        web.getSettings().setAllowContentAccess(false); web.getSettings().setBlockNetworkLoads(true);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The page is hidden from accessibility; the frame carries the content description copied
        // from the fallback in state().
        web.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        web.addJavascriptInterface(new Object() {
            // Bridge methods run off the UI thread, so work is posted to main. A late ready()
            // still switches out of fallback mode and shows the page, even after the 8-second
            // timeout.
            @JavascriptInterface public void ready() { main.post(() -> { if (released) return; ready = true; fallbackMode = false; loading.setVisibility(GONE); fallback.setVisibility(INVISIBLE); web.setVisibility(VISIBLE); syncVisibility(); }); }
            // The token is checked in finishAssembly, so a finish from a cancelled or superseded
            // run does nothing.
            @JavascriptInterface public void finished(int token) { main.post(() -> finishAssembly(token)); }
        }, "NativeShield");
        web.setWebViewClient(new WebViewClient() {
            private WebResourceResponse empty() { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl(); String path = uri.getPath();
                // Only https requests to appassets.androidplatform.net under /shield/ with no ".."
                // are served; anything else gets an empty text response. For example,
                // /shield/app.js opens asset shield/app.js as text/javascript.
                if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost()) || path == null || !path.startsWith("/shield/") || path.contains("..")) return empty();
                try {
                    // Any path not ending in .js is served as text/html. A missing asset throws
                    // IOException and falls back to the empty response.
                    InputStream input = context.getAssets().open(path.substring(1)); String type = path.endsWith(".js") ? "text/javascript" : "text/html";
                    return new WebResourceResponse(type, "UTF-8", input);
                } catch (IOException ignored) { return empty(); }
            }
            // Returning true cancels every navigation, so the page can never leave index.html.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loading = new ProgressBar(context); loading.setIndeterminateTintList(ColorStateList.valueOf(0xFF388DF8));
        addView(loading, new LayoutParams(48, 48, Gravity.CENTER));
        // Added last, so it is topmost and receives all touches. While the frame is enabled, its
        // clicks call the frame's performClick, which reaches any click listener set on this view.
        View capture = new View(context); capture.setBackgroundColor(Color.TRANSPARENT); capture.setOnClickListener(view -> { if (isEnabled()) performClick(); });
        addView(capture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        web.loadUrl("https://appassets.androidplatform.net/shield/index.html");
        // If the page has not reported ready 8000 ms after loading starts, the native control
        // takes over and shows the current state.
        main.postDelayed(() -> { if (!ready && !released) { fallbackMode = true; loading.setVisibility(GONE); fallback.setVisibility(VISIBLE); fallback.state(on, blocked); } }, 8000);
    }

    void state(boolean enabled, boolean clientBlocked) {
        // needsSync is cleared here even if the push below is skipped. A hidden scene still
        // catches up, because syncVisibility sends snapShield with the current values when it
        // becomes visible.
        boolean changed = needsSync || on != enabled || blocked != clientBlocked; needsSync = false;
        on = enabled; blocked = clientBlocked; fallback.state(on, blocked); setContentDescription(fallback.getContentDescription());
        // Nothing is pushed while an assembly is pending, the page is not ready, or the scene is
        // hidden.
        if (changed && complete == null && ready && visible)
            web.evaluateJavascript("window.setShield(" + on + "," + blocked + ")", null);
    }

    void sceneVisible(boolean value) { visible = value; if (!released) syncVisibility(); }

    private void syncVisibility() {
        // The page runs only when the caller has marked the scene visible and the window itself is
        // visible; otherwise the WebView is paused.
        if (visible && getWindowVisibility() == VISIBLE) {
            web.onResume();
            if (ready) web.evaluateJavascript("window.snapShield(" + on + "," + blocked + ");window.setSceneVisible(true)", null);
        } else {
            if (ready) web.evaluateJavascript("window.setSceneVisible(false)", null);
            web.onPause();
        }
    }

    void assemble(Runnable ready, Runnable fail) {
        // With neither the page nor the fallback available, the request fails at once and no state
        // changes.
        if (!this.ready && !fallbackMode) { fail.run(); return; }
        // Any earlier run is cancelled first. The new token is the generation value after its
        // increment, and the control stays disabled until the run finishes or is cancelled.
        cancelAssembly(); complete = ready; failed = fail; int token = ++generation; setEnabled(false);
        if (this.ready) web.evaluateJavascript("window.assembleShield(" + token + ")", null);
        else fallback.assemble(() -> finishAssembly(token));
        // The failure callback is read before cancelAssembly clears it. The timeout does nothing
        // if this run already finished or was replaced.
        assemblyTimeout = () -> { if (token == generation && complete != null) { Runnable failure = failed; cancelAssembly(); if (failure != null) failure.run(); } };
        main.postDelayed(assemblyTimeout, 12000);
    }

    private void finishAssembly(int token) {
        // Drops stale tokens, repeated finishes, and finishes that arrive after release.
        if (token != generation || complete == null || released) return;
        Runnable run = complete; complete = null; failed = null;
        if (assemblyTimeout != null) main.removeCallbacks(assemblyTimeout);
        // Fields are cleared before the callback runs, so a callback that starts a new assembly is
        // not overwritten.
        needsSync = true; setEnabled(true); run.run();
    }

    void cancelAssembly() {
        // pending is read before complete is cleared, so cancelShield is sent to the page only
        // when a run was actually in progress. Bumping generation invalidates any finished(token)
        // already posted.
        boolean pending = complete != null; generation++; complete = null; failed = null;
        needsSync = true; setEnabled(true);
        if (assemblyTimeout != null) main.removeCallbacks(assemblyTimeout);
        // Redraws the fallback with the current state, discarding whatever its interrupted run
        // left on screen.
        fallback.state(on, blocked);
        if (ready && pending) web.evaluateJavascript("window.cancelShield()", null);
    }

    void release() {
        // removeCallbacksAndMessages(null) also drops the 8-second fallback timer and any bridge
        // callbacks already posted to main.
        if (released) return; cancelAssembly(); released = true; main.removeCallbacksAndMessages(null);
        web.stopLoading(); web.removeJavascriptInterface("NativeShield"); web.destroy();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The null check covers a call arriving before the constructor has assigned web.
        if (web != null && !released) syncVisibility();
    }

    /**
     * Detaching abandons any pending assembly without running its callbacks and pauses the page.
     */
    @Override protected void onDetachedFromWindow() { cancelAssembly(); if (!released) sceneVisible(false); super.onDetachedFromWindow(); }
}
