/*
 * Turns a Markdown string into child views appended to a LinearLayout. Each block from
 * MarkdownBlockParser becomes a styled TextView for TEXT, a monospace selectable TextView for
 * CODE, or a WebView from MarkdownWebViewRenderer for the other kinds. TEXT blocks are rendered
 * line by line into one SpannableStringBuilder, which supports headings, rules, quotes, lists,
 * bold, italic, inline code and links. Long presses on the native views are forwarded to the
 * parent layout. Sizes are given in dp and converted through the activity's display density.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders text and code blocks natively. Each rich block owns its isolated WebView.
 */
final class MarkdownRenderer {
    private final Activity activity;
    private final MobileTheme theme;
    /**
     * A single web renderer serves all blocks; each rich block gets a fresh WebView from it.
     */
    private final MarkdownWebViewRenderer webViewRenderer;

    MarkdownRenderer(Activity activity, MobileTheme theme) {
        this.activity = activity;
        this.theme = theme;
        webViewRenderer = new MarkdownWebViewRenderer(activity, theme);
    }

    /**
     * Appends to the parent without clearing it. Web blocks start at an 80dp placeholder height,
     * which the height bridge later replaces. The first added view gets a 6dp top margin and later
     * views get 7dp.
     */
    void renderInto(LinearLayout parent, String content) {
        List<MarkdownBlockParser.Block> blocks = MarkdownBlockParser.parse(content);
        boolean first = true;
        for (MarkdownBlockParser.Block block : blocks) {
            View view = blockView(block, parent);
            if (view == null) {
                continue;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    isWebBlock(block) ? dp(80) : ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(first ? 6 : 7), 0, 0);
            parent.addView(view, params);
            first = false;
        }
    }

    /**
     * Returns null for empty blocks and for TEXT whose rendered result is empty, so no blank view
     * is added. RICH_MARKDOWN, MATH and MERMAID all fall through to the WebView.
     */
    private View blockView(MarkdownBlockParser.Block block, LinearLayout parent) {
        if (block.text().isEmpty()) {
            return null;
        }
        if (block.kind() == MarkdownBlockParser.Kind.TEXT) {
            TextView view = markdownTextView(block.text());
            return view.getText().length() == 0 ? null : forwardLongClick(view, parent);
        }
        if (block.kind() == MarkdownBlockParser.Kind.CODE) {
            return forwardLongClick(codeBlockView(block.text()), parent);
        }
        return webViewRenderer.createView(block, parent);
    }

    /**
     * The listener returns whatever the parent's performLongClick returns.
     */
    private <T extends View> T forwardLongClick(T view, View parent) {
        view.setOnLongClickListener(ignored -> parent.performLongClick());
        return view;
    }

    private boolean isWebBlock(MarkdownBlockParser.Block block) {
        return block.kind() == MarkdownBlockParser.Kind.RICH_MARKDOWN
                || block.kind() == MarkdownBlockParser.Kind.MATH
                || block.kind() == MarkdownBlockParser.Kind.MERMAID;
    }

    /**
     * LinkMovementMethod makes the URLSpans tappable, and the transparent highlight hides the
     * press highlight on a link.
     */
    private TextView markdownTextView(String markdown) {
        TextView view = text("", 14, theme.text, Typeface.NORMAL);
        view.setText(renderInlineMarkdownBlocks(markdown));
        view.setLineSpacing(dp(2), 1f);
        view.setLinksClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
        return view;
    }

    private TextView codeBlockView(String code) {
        // The parser has already removed one trailing newline; this removes one more if present.
        TextView view = text(trimSingleTrailingNewline(code), 12, theme.codeText, Typeface.NORMAL);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextIsSelectable(true);
        view.setPadding(dp(10), dp(9), dp(10), dp(9));
        // Horizontal scrolling keeps long code lines unwrapped.
        view.setHorizontallyScrolling(true);
        view.setHorizontalScrollBarEnabled(true);
        view.setBackground(rounded(theme.codeBackground, 10, theme.border));
        return view;
    }

    /**
     * Any mix of three or more `-`, `*` or `_` characters counts, so "-*_" is a rule too.
     */
    private static final Pattern HORIZONTAL_RULE_PATTERN =
            Pattern.compile("^[-*_]{3,}$");

    /**
     * The marker must be followed by whitespace, so "**bold**" and "---" are not taken as list
     * items.
     */
    private static final Pattern UNORDERED_LIST_PATTERN =
            Pattern.compile("^[-*+]\\s+(.+)$");

    /**
     * Keeps the source number and punctuation as written, so "3) item" is shown as "3) item".
     */
    private static final Pattern ORDERED_LIST_PATTERN =
            Pattern.compile("^(\\d+[.)])\\s+(.+)$");

    /**
     * Each source line is followed by a newline, even blank lines that append nothing, so
     * paragraph gaps survive. The final newline is removed at the end.
     */
    private CharSequence renderInlineMarkdownBlocks(String markdown) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        String[] lines = trimBlankEdges(markdown).split("\n", -1);
        for (String line : lines) {
            appendMarkdownLine(result, line);
            result.append('\n');
        }
        return trimSingleTrailingNewline(result);
    }

    /**
     * Checks run in a fixed order: heading, rule, quote, unordered list, ordered list, then plain
     * text. Only plain lines keep their original indentation, because they use `line` rather than
     * `trimmed`.
     */
    private void appendMarkdownLine(SpannableStringBuilder result, String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }

        int headingLevel = headingLevel(trimmed);
        if (headingLevel > 0) {
            int start = result.length();
            appendInlineMarkdown(result, trimmed.substring(headingLevel).trim());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Level 1 headings are scaled by 1.25; levels 2 to 6 are scaled by 1.12.
            result.setSpan(new RelativeSizeSpan(headingLevel == 1 ? 1.25f : 1.12f),
                    start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return;
        }

        if (HORIZONTAL_RULE_PATTERN.matcher(trimmed).matches()) {
            result.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
            return;
        }

        // The bar and the whole quoted line are drawn in the muted color. Only one `>` is
        // stripped, so ">> x" still shows a second `>`.
        if (trimmed.startsWith(">")) {
            int start = result.length();
            result.append("\u2502 ");
            appendInlineMarkdown(result, trimmed.substring(1).trim());
            result.setSpan(new ForegroundColorSpan(theme.muted), start, result.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return;
        }

        Matcher unordered = UNORDERED_LIST_PATTERN.matcher(trimmed);
        if (unordered.matches()) {
            result.append("\u2022 ");
            appendInlineMarkdown(result, unordered.group(1));
            return;
        }

        Matcher ordered = ORDERED_LIST_PATTERN.matcher(trimmed);
        if (ordered.matches()) {
            result.append(ordered.group(1)).append(' ');
            appendInlineMarkdown(result, ordered.group(2));
            return;
        }

        appendInlineMarkdown(result, line);
    }

    /**
     * Counts up to six leading `#` characters and requires a space right after them. "## Title"
     * gives 2, while "#Title" and "####### x" both give 0.
     */
    private int headingLevel(String line) {
        int level = 0;
        while (level < line.length() && level < 6 && line.charAt(level) == '#') {
            level++;
        }
        return level > 0 && level < line.length() && line.charAt(level) == ' ' ? level : 0;
    }

    /**
     * Scans left to right. At each position it tries double delimiters, then backtick code, then a
     * link, then single emphasis, and otherwise emits the character literally. Bold and italic
     * recurse, so they can nest, while code content is copied verbatim. Delimiters with no closer
     * fall through to literal output. For example, in "a **b** c", index 2 finds the closer at 5,
     * "b" is rendered bold, and scanning resumes at 7.
     */
    private void appendInlineMarkdown(SpannableStringBuilder result, String source) {
        int index = 0;
        while (index < source.length()) {
            if (source.startsWith("**", index) || source.startsWith("__", index)) {
                String delimiter = source.substring(index, index + 2);
                // The search starts past the opener; -1 means there is no closer.
                int close = source.indexOf(delimiter, index + 2);
                if (close > index) {
                    int start = result.length();
                    appendInlineMarkdown(result, source.substring(index + 2, close));
                    result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = close + 2;
                    continue;
                }
            }
            char current = source.charAt(index);
            if (current == '`') {
                int close = source.indexOf('`', index + 1);
                if (close > index) {
                    int start = result.length();
                    result.append(source, index + 1, close);
                    result.setSpan(new TypefaceSpan("monospace"), start, result.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    result.setSpan(new BackgroundColorSpan(theme.secondary), start, result.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = close + 1;
                    continue;
                }
            }
            if (current == '[') {
                // Uses the first "](" after the bracket and the first ")" after that, so the URL
                // cannot contain ")". For example, "[a](b)" shows "a" linked to "b".
                int labelEnd = source.indexOf("](", index);
                int urlEnd = labelEnd < 0 ? -1 : source.indexOf(')', labelEnd + 2);
                if (labelEnd > index && urlEnd > labelEnd) {
                    int start = result.length();
                    result.append(source, index + 1, labelEnd);
                    String url = source.substring(labelEnd + 2, urlEnd);
                    result.setSpan(new URLSpan(url), start, result.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    result.setSpan(new ForegroundColorSpan(theme.primary), start, result.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = urlEnd + 1;
                    continue;
                }
            }
            if (current == '*' || current == '_') {
                int close = source.indexOf(current, index + 1);
                // Requires at least one character between the markers, so "*a*" becomes an italic
                // "a".
                if (close > index + 1) {
                    int start = result.length();
                    appendInlineMarkdown(result, source.substring(index + 1, close));
                    result.setSpan(new StyleSpan(Typeface.ITALIC), start, result.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = close + 1;
                    continue;
                }
            }
            result.append(current);
            index++;
        }
    }

    /**
     * The size is in sp, and the style is applied to the default typeface.
     */
    private TextView text(String value, int sp, int colorValue, int style) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(colorValue);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    /**
     * Trims only newline, space and tab, the same as the parser.
     */
    private String trimBlankEdges(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && isBlankEdge(value.charAt(start))) {
            start++;
        }
        while (end > start && isBlankEdge(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(start, end);
    }

    private String trimSingleTrailingNewline(String value) {
        return value.endsWith("\n") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Works on the spannable, so the returned subsequence keeps its spans.
     */
    private CharSequence trimSingleTrailingNewline(SpannableStringBuilder value) {
        return value.length() > 0 && value.charAt(value.length() - 1) == '\n'
                ? value.subSequence(0, value.length() - 1)
                : value;
    }

    private boolean isBlankEdge(char value) {
        return value == '\n' || value == ' ' || value == '\t';
    }

    private GradientDrawable rounded(int fill, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // Draws a 1dp stroke only when the stroke color is not fully transparent.
        if (Color.alpha(strokeColor) > 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Rounds to the nearest pixel; for example, at density 2.75, dp(7) gives 19.25, which rounds
     * to 19.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
