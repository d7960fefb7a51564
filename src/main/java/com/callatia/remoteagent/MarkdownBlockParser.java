/*
 * Splits Markdown into an ordered list of blocks in one pass over its lines. Fenced regions become
 * CODE, MATH or MERMAID blocks according to their language tag. Display math opened by `$$` or
 * `\[` becomes MATH. Every other line goes into a pending buffer, which is flushed as TEXT or
 * RICH_MARKDOWN whenever a special block starts and again at the end. requiresRichMarkdown picks
 * the flushed kind by looking for inline math or a pipe-table delimiter row. Line endings are
 * normalized to `\n` first, and the result never comes back empty.
 */
package com.callatia.remoteagent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits Markdown into stable native blocks and isolated rich-content blocks.
 * Fenced code remains native; math, Mermaid and rich Markdown use independent renderers.
 */
final class MarkdownBlockParser {
    /**
     * Group 1 is the fence itself, three or more backticks or tildes. Group 2 is the run of
     * letters, digits, `_` or `-` right after it, and any further text on the line is ignored. For
     * example, "```Mermaid title" yields marker "```" and language "Mermaid".
     */
    private static final Pattern FENCE_PATTERN =
            Pattern.compile("^\\s*(`{3,}|~{3,})\\s*([A-Za-z0-9_-]*)?.*$");

    /**
     * Needs at least two dash cells, each of three or more dashes with optional colons, and the
     * outer pipes are optional. "|:---|---:|" and "--- | ---" match, but a lone "---" does not,
     * because the repeated group needs one or more extra cells.
     */
    private static final Pattern TABLE_DELIMITER_PATTERN =
            Pattern.compile("^\\s*\\|?\\s*:?-{3,}:?\\s*(?:\\|\\s*:?-{3,}:?\\s*)+\\|?\\s*$");

    enum Kind {
        TEXT,
        CODE,
        RICH_MARKDOWN,
        MATH,
        MERMAID
    }

    /**
     * Immutable pairing of a kind with its text. Only this parser can construct one.
     */
    static final class Block {
        private final Kind kind;
        private final String text;

        private Block(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        Kind kind() {
            return kind;
        }

        String text() {
            return text;
        }
    }

    private MarkdownBlockParser() {
    }

    static List<Block> parse(String markdown) {
        String normalized = normalizeNewlines(markdown);
        // The -1 limit keeps trailing empty strings, so trailing blank lines still reach the
        // pending buffer, where trimBlankEdges drops them.
        String[] lines = normalized.split("\n", -1);
        ArrayList<Block> result = new ArrayList<>();
        StringBuilder pending = new StringBuilder();
        int i = 0;

        while (i < lines.length) {
            String line = lines[i];
            String trimmed = line.trim();
            Matcher fence = FENCE_PATTERN.matcher(line);
            // Fences are tested before math, so a `$$` line inside a code fence stays code.
            if (fence.matches()) {
                // Flushing pending text first keeps the blocks in source order.
                addTextBlock(result, pending);
                String marker = fence.group(1);
                String language = normalizeLanguage(fence.group(2));
                StringBuilder code = new StringBuilder();
                i++;
                // A fence that is never closed swallows the rest of the input.
                while (i < lines.length && !isClosingFence(lines[i], marker)) {
                    code.append(lines[i]).append('\n');
                    i++;
                }
                // The closing fence line is skipped only if one was actually found.
                if (i < lines.length) {
                    i++;
                }
                Kind kind = fencedKind(language);
                // Inner indentation is kept; only the newline the loop added after the last line
                // is removed.
                result.add(new Block(kind, trimSingleTrailingNewline(code.toString())));
                continue;
            }

            // Handles one-line display math such as `$$x^2$$` or `\[x\]`. Content that is only
            // spaces gives an empty MATH block, which the renderer skips.
            String inlineMath = inlineDisplayMath(trimmed);
            if (inlineMath != null) {
                addTextBlock(result, pending);
                result.add(new Block(Kind.MATH, inlineMath));
                i++;
                continue;
            }

            // Matches an opening delimiter that stands alone on its line and returns the line that
            // must close it.
            String closingDelimiter = displayMathEnd(trimmed);
            if (closingDelimiter != null) {
                addTextBlock(result, pending);
                StringBuilder math = new StringBuilder();
                i++;
                // The closing line is compared after trimming, so indented delimiters still close
                // the block.
                while (i < lines.length && !closingDelimiter.equals(lines[i].trim())) {
                    math.append(lines[i]).append('\n');
                    i++;
                }
                if (i < lines.length) {
                    i++;
                }
                result.add(new Block(Kind.MATH, trimBlankEdges(math.toString())));
                continue;
            }

            pending.append(line).append('\n');
            i++;
        }
        addTextBlock(result, pending);
        // Null or blank input yields a single empty TEXT block.
        if (result.isEmpty()) {
            result.add(new Block(Kind.TEXT, ""));
        }
        return result;
    }

    /**
     * Returns true if the text contains inline math anywhere, or a line containing "|" directly
     * followed by a table delimiter row.
     */
    static boolean requiresRichMarkdown(String markdown) {
        String normalized = normalizeNewlines(markdown);
        if (containsInlineMath(normalized)) {
            return true;
        }
        String[] lines = normalized.split("\n", -1);
        // Starts at 1 because a delimiter row only counts beneath a header line.
        for (int i = 1; i < lines.length; i++) {
            if (lines[i - 1].contains("|")
                    && TABLE_DELIMITER_PATTERN.matcher(lines[i]).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text that is only blank lines or spaces produces no block. The buffer is reset either way.
     */
    private static void addTextBlock(List<Block> result, StringBuilder pending) {
        String text = trimBlankEdges(pending.toString());
        if (!text.isEmpty()) {
            result.add(new Block(requiresRichMarkdown(text) ? Kind.RICH_MARKDOWN : Kind.TEXT, text));
        }
        pending.setLength(0);
    }

    /**
     * Compares the lowercased tag exactly; an empty or unknown tag gives CODE.
     */
    private static Kind fencedKind(String language) {
        if ("mermaid".equals(language)) {
            return Kind.MERMAID;
        }
        if ("math".equals(language) || "latex".equals(language)
                || "tex".equals(language) || "katex".equals(language)) {
            return Kind.MATH;
        }
        return Kind.CODE;
    }

    /**
     * A closing line must consist only of the opening fence character and be at least as long as
     * the opening marker. "````" is closed by "`````" but not by "```", and a backtick fence is
     * never closed by tildes or by a fence line with text after it.
     */
    private static boolean isClosingFence(String line, String marker) {
        String trimmed = line.trim();
        if (trimmed.length() < marker.length() || trimmed.charAt(0) != marker.charAt(0)) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) != marker.charAt(0)) {
                return false;
            }
        }
        return true;
    }

    private static String normalizeLanguage(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String inlineDisplayMath(String trimmed) {
        // The length > 4 check requires something between the delimiters, so "$$$$" is left as
        // text.
        if (trimmed.length() > 4 && trimmed.startsWith("$$") && trimmed.endsWith("$$")) {
            return trimmed.substring(2, trimmed.length() - 2).trim();
        }
        if (trimmed.length() > 4 && trimmed.startsWith("\\[") && trimmed.endsWith("\\]")) {
            return trimmed.substring(2, trimmed.length() - 2).trim();
        }
        return null;
    }

    private static String displayMathEnd(String trimmed) {
        if ("$$".equals(trimmed)) {
            return "$$";
        }
        if ("\\[".equals(trimmed)) {
            return "\\]";
        }
        return null;
    }

    /**
     * Uses heuristics: `\(` with a later `\)` at least one character away (even across lines),
     * `$$` with a later `$$`, or an unescaped `$` followed by non-whitespace that is closed on the
     * same line by an unescaped `$` not preceded by whitespace or `$`. For example, "$x$" is true,
     * while "costs $5 and $ 6" is false because the only candidate closer follows a space. The
     * bound length-2 keeps index i+1 valid.
     */
    private static boolean containsInlineMath(String text) {
        for (int i = 0; i < text.length() - 2; i++) {
            if (text.startsWith("\\(", i)) {
                int close = text.indexOf("\\)", i + 2);
                if (close > i + 2) {
                    return true;
                }
            }
            if (text.charAt(i) != '$' || isEscaped(text, i) || Character.isWhitespace(text.charAt(i + 1))) {
                continue;
            }
            if (text.charAt(i + 1) == '$') {
                int close = text.indexOf("$$", i + 2);
                if (close > i + 2) {
                    return true;
                }
                continue;
            }
            // Scanning stops at the newline, so single-dollar math cannot span lines.
            for (int j = i + 2; j < text.length() && text.charAt(j) != '\n'; j++) {
                if (text.charAt(j) != '$' || isEscaped(text, j)) {
                    continue;
                }
                if (text.charAt(j - 1) != '$' && !Character.isWhitespace(text.charAt(j - 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A character is escaped when an odd number of backslashes precede it: `\$` is escaped, but
     * `\\$` is not.
     */
    private static boolean isEscaped(String text, int index) {
        int slash = 0;
        for (int i = index - 1; i >= 0 && text.charAt(i) == '\\'; i--) {
            slash++;
        }
        return slash % 2 == 1;
    }

    private static String normalizeNewlines(String value) {
        // CRLF is replaced before lone CR, so "\r\n" becomes one newline instead of two.
        return value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Only newline, space and tab are trimmed; other whitespace is kept.
     */
    private static String trimBlankEdges(String value) {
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

    /**
     * Removes at most one trailing newline.
     */
    private static String trimSingleTrailingNewline(String value) {
        return value.endsWith("\n") ? value.substring(0, value.length() - 1) : value;
    }

    private static boolean isBlankEdge(char value) {
        return value == '\n' || value == ' ' || value == '\t';
    }
}
