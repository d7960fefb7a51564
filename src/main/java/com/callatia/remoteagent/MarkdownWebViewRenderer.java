/*
 * Creates one WebView per rich Markdown, math or Mermaid block and loads a bundled asset page into
 * it. Once that page finishes loading, the view calls a JavaScript render function with the block
 * kind, the Base64 content and the theme colors. The page reports its content height through a
 * JavaScript interface, and that resizes the view on the UI thread. Link navigation is always
 * intercepted: http, https and mailto go to an external activity, and nothing navigates inside the
 * view. Each view tears itself down once it has left the window.
 */
package com.callatia.remoteagent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders one independent Markdown/math/Mermaid block through a locked-down WebView.
 */
final class MarkdownWebViewRenderer {
    /**
     * This URL also gates rendering in onPageFinished, so the about:blank load during disposal
     * never triggers a render.
     */
    private static final String PAGE_URL = "file:///android_asset/markdown/index.html";

    private final Activity activity;
    private final MobileTheme theme;

    MarkdownWebViewRenderer(Activity activity, MobileTheme theme) {
        this.activity = activity;
        this.theme = theme;
    }

    @SuppressLint("SetJavaScriptEnabled")
    View createView(MarkdownBlockParser.Block block, View longClickTarget) {
        MarkdownWebView view = new MarkdownWebView(activity);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        view.setBackgroundColor(Color.TRANSPARENT);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.setNestedScrollingEnabled(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Long presses walk up the hierarchy starting at the given target view.
        view.setOnLongClickListener(ignored -> performParentLongClick(longClickTarget));
        // This interface name must match the one removed in dispose.
        view.addJavascriptInterface(
                new MarkdownHeightBridge(view, activity.getResources().getDisplayMetrics().density),
                "CallaTiaMarkdownBridge");
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView loadedView, String url) {
                // The check is needed because disposal reloads the view with about:blank, and a
                // destroyed view must not run script.
                if (PAGE_URL.equals(url) && !view.isDestroyed()) {
                    view.evaluateJavascript(renderScript(block), null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openExternalLink(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternalLink(Uri.parse(url));
            }
        });
        view.loadUrl(PAGE_URL);
        return view;
    }

    /**
     * Base64 lets text containing quotes, backslashes or newlines pass through the script
     * unescaped. The JSON object serializes to a JavaScript object literal. The `&&` guard makes
     * the call do nothing if the page has not defined the renderer, and a JSON failure yields a
     * no-op script instead.
     */
    private String renderScript(MarkdownBlockParser.Block block) {
        JSONObject options = new JSONObject();
        try {
            options.put("kind", block.kind().name());
            options.put("contentBase64", Base64.encodeToString(
                    block.text().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            options.put("theme", themePayload());
        } catch (JSONException ignored) {
            return "void 0;";
        }
        return "window.CallaTiaMarkdown && window.CallaTiaMarkdown.render(" + options + ");";
    }

    /**
     * The key names are what the page reads; the card color is sent as "surface".
     */
    private JSONObject themePayload() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("text", colorHex(theme.text));
        result.put("muted", colorHex(theme.muted));
        result.put("primary", colorHex(theme.primary));
        result.put("border", colorHex(theme.border));
        result.put("surface", colorHex(theme.card));
        result.put("secondary", colorHex(theme.secondary));
        result.put("code-text", colorHex(theme.codeText));
        result.put("code-background", colorHex(theme.codeBackground));
        return result;
    }

    /**
     * Drops alpha and writes lowercase RGB, so 0xFF336699 becomes "#336699".
     */
    private String colorHex(int color) {
        return String.format(Locale.ROOT, "#%02x%02x%02x",
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A null URI or any other scheme opens nothing. Failures from startActivity, such as no app
     * handling the intent, are swallowed.
     */
    private boolean openExternalLink(Uri uri) {
        String scheme = uri == null ? "" : uri.getScheme();
        if ("http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)
                || "mailto".equalsIgnoreCase(scheme)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException ignored) {
            }
        }
        return true;
    }

    /**
     * Stops at the first long-clickable ancestor that handles the press. It returns true in every
     * case, so the WebView's own long-press handling is consumed.
     */
    private boolean performParentLongClick(View target) {
        View current = target;
        while (current != null) {
            if (current.isLongClickable() && current.performLongClick()) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    private static final class MarkdownWebView extends WebView {
        /**
         * Read by the load callback and the height bridge to ignore a view that has been torn
         * down.
         */
        private boolean destroyed;

        private MarkdownWebView(Activity activity) {
            super(activity);
        }

        boolean isDestroyed() {
            return destroyed;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Disposal is posted, so a view that is detached and reattached before the post runs
            // survives; dispose re-checks attachment.
            post(this::dispose);
        }

        @SuppressWarnings("deprecation")
        private void dispose() {
            if (destroyed || isAttachedToWindow()) {
                return;
            }
            // The flag is set before teardown so that late callbacks return early.
            destroyed = true;
            stopLoading();
            removeJavascriptInterface("CallaTiaMarkdownBridge");
            loadUrl("about:blank");
            clearHistory();
            destroy();
        }
    }

    private static final class MarkdownHeightBridge {
        /**
         * A weak reference stops the script interface from keeping a discarded view alive.
         */
        private final WeakReference<MarkdownWebView> webViewRef;
        private final float density;

        private MarkdownHeightBridge(MarkdownWebView webView, float density) {
            webViewRef = new WeakReference<>(webView);
            this.density = density;
        }

        /**
         * JavaScript-interface calls arrive off the UI thread, which is why the layout change is
         * posted. Non-finite heights are ignored.
         */
        @JavascriptInterface
        public void onHeight(double cssHeight) {
            MarkdownWebView webView = webViewRef.get();
            if (webView == null || webView.isDestroyed() || !Double.isFinite(cssHeight)) {
                return;
            }
            // CSS pixels are scaled by density with a floor of 1; for example, 120.4 at density 2
            // gives 241.
            int pixels = Math.max(1, Math.round((float) cssHeight * density));
            webView.post(() -> {
                if (webView.isDestroyed() || webView.getLayoutParams() == null) {
                    return;
                }
                // Changes of 2px or less are ignored, which avoids repeated relayouts from
                // rounding jitter.
                if (Math.abs(webView.getLayoutParams().height - pixels) <= 2) {
                    return;
                }
                webView.getLayoutParams().height = pixels;
                webView.requestLayout();
            });
        }
    }
}
