/*
 * Defines the four color palettes of the mobile UI and resolves a stored preference string to one
 * of them. Name.fromPreference maps the stored value to a Name. forName then builds an immutable
 * MobileTheme whose fields hold parsed ARGB ints, one per UI role. The success, danger and avatar
 * helpers derive extra tints from those fields: fixed colors for the dark palette, and blends of
 * palette colors for the light ones.
 */
package com.callatia.remoteagent;

import android.graphics.Color;

final class MobileTheme {

    enum Name {
        CLASSIC("classic"),
        WARM("warm"),
        FRESH("fresh"),
        DEEP("deep");

        final String preferenceValue;

        Name(String preferenceValue) {
            this.preferenceValue = preferenceValue;
        }

        /**
         * Linear scan for an exact match; null or unknown values fall back to CLASSIC.
         */
        static Name fromPreference(String value) {
            for (Name name : values()) {
                if (name.preferenceValue.equals(value)) {
                    return name;
                }
            }
            return CLASSIC;
        }
    }

    final Name name;
    /**
     * Only the DEEP palette sets this. It makes the derived-color helpers return fixed dark tints
     * instead of blends.
     */
    final boolean dark;
    final int background;
    final int chrome;
    final int card;
    final int cardAlt;
    final int border;
    final int text;
    final int muted;
    final int primary;
    final int primaryHover;
    final int primaryContrast;
    final int secondary;
    final int input;
    final int danger;
    final int success;
    final int codeBackground;
    final int codeText;

    private MobileTheme(
            Name name, boolean dark, int background, int chrome, int card, int cardAlt, int border,
            int text, int muted, int primary, int primaryHover, int primaryContrast, int secondary,
            int input, int danger, int success, int codeBackground, int codeText) {
        this.name = name;
        this.dark = dark;
        this.background = background;
        this.chrome = chrome;
        this.card = card;
        this.cardAlt = cardAlt;
        this.border = border;
        this.text = text;
        this.muted = muted;
        this.primary = primary;
        this.primaryHover = primaryHover;
        this.primaryContrast = primaryContrast;
        this.secondary = secondary;
        this.input = input;
        this.danger = danger;
        this.success = success;
        this.codeBackground = codeBackground;
        this.codeText = codeText;
    }

    /**
     * Each call parses the hex literals and allocates a new instance. Arguments follow constructor
     * order: background, chrome, card, cardAlt, border, text, muted, primary, primaryHover,
     * primaryContrast, secondary, input, danger, success, codeBackground, codeText. Any unmatched
     * name, including null, gets the classic palette.
     */
    static MobileTheme forName(Name name) {
        if (name == Name.WARM) {
            return new MobileTheme(Name.WARM, false,
                color("#efe8d5"), color("#e6dec8"), color("#f7f1df"), color("#eee6cf"),
                color("#d8cdb4"), color("#3e3a31"), color("#746b5b"), color("#8f7f2d"),
                color("#756820"), Color.WHITE, color("#d9d1bc"), color("#fbf6e8"),
                color("#9d2f23"), color("#5f7c2c"), color("#fbf6e8"), color("#363124"));
        }
        if (name == Name.FRESH) {
            return new MobileTheme(Name.FRESH, false,
                color("#f4fbf8"), color("#fbfefa"), Color.WHITE, color("#f7fcfb"),
                color("#c7ddd8"), color("#16302f"), color("#5d7270"), color("#0f9f8f"),
                color("#0c7f75"), Color.WHITE, color("#e6f5f0"), Color.WHITE,
                color("#c2410c"), color("#15803d"), Color.WHITE, color("#142c2b"));
        }
        if (name == Name.DEEP) {
            return new MobileTheme(Name.DEEP, true,
                color("#070f1c"), color("#091321"), color("#0b1625"), color("#0b1625"),
                color("#20364d"), color("#dbeaf5"), color("#7f94a8"), color("#38bdf8"),
                color("#67d2fb"), color("#04111e"), color("#10243a"), color("#08182a"),
                color("#f87171"), color("#4ade80"), color("#081321"), color("#d8e8f2"));
        }
        return new MobileTheme(Name.CLASSIC, false,
            color("#eef4fb"), color("#f7fafe"), Color.WHITE, color("#fbfdff"),
            color("#cfdae8"), color("#152033"), color("#718096"), color("#2563eb"),
            color("#1d4ed8"), Color.WHITE, color("#e8eef8"), Color.WHITE,
            color("#b42318"), color("#15803d"), color("#edf3fa"), color("#182235"));
    }

    /**
     * Light themes mix 11% of success into card. Example with classic, white card (255,255,255)
     * and success #15803d (21,128,61): red = 255*0.89 + 21*0.11 = 229.26, which rounds to 229. The
     * full result is (229,241,234).
     */
    int successBackground() {
        return dark ? color("#0b2c2d") : blend(card, success, 0.11f);
    }

    int dangerBackground() {
        return dark ? color("#331b27") : blend(card, danger, 0.09f);
    }

    /**
     * Light themes mix 20% of muted into secondary, giving a slightly greyer tone of the secondary
     * color.
     */
    int neutralAvatar() {
        return dark ? color("#36536f") : blend(secondary, muted, 0.20f);
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string, so every literal
     * must be a valid hex color.
     */
    private static int color(String hex) {
        return Color.parseColor(hex);
    }

    /**
     * Linear interpolation per channel, rounded to the nearest int. A secondWeight of 0 returns
     * the RGB of first, and 1 returns the RGB of second. Input alpha is ignored; Color.rgb always
     * produces an opaque color.
     */
    private static int blend(int first, int second, float secondWeight) {
        float firstWeight = 1f - secondWeight;
        int red = Math.round(Color.red(first) * firstWeight + Color.red(second) * secondWeight);
        int green = Math.round(Color.green(first) * firstWeight + Color.green(second) * secondWeight);
        int blue = Math.round(Color.blue(first) * firstWeight + Color.blue(second) * secondWeight);
        return Color.rgb(red, green, blue);
    }
}
