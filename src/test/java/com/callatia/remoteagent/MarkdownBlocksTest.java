/*
 * Opens the Lab workspace, whose conversation holds a table reply, and checks it is shown by
 * exactly one WebView loading the bundled markdown page from assets.
 */
package com.callatia.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class MarkdownBlocksTest extends AppHarness {
    @Test
    public void tableReplyRendersInTheBundledPage() throws Exception {
        signIn();
        phone.tap("Open workspace and session navigation");
        phone.tap("Lab");
        await("List the benchmark results");

        List<WebView> blocks = views(WebView.class);
        assertEquals(1, blocks.size());
        assertEquals("file:///android_asset/markdown/index.html", shadowOf(blocks.get(0)).getLastLoadedUrl());
        try (InputStream page = phone.top().getAssets().open("markdown/index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // Both names are checked as text in the HTML, without running the page's script.
            assertTrue(html.contains("window.CallaTiaMarkdown"));
            assertTrue(html.contains("CallaTiaMarkdownBridge.onHeight"));
        }
    }
}
