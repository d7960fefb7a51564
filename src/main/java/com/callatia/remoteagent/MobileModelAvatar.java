package com.callatia.remoteagent;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Builds the round avatar of a non-user message: the brand icon of the provider the model label
 * names, otherwise the label's initials on the given colours.
 */
final class MobileModelAvatar {
    /** Label fragments and the brand each one names, checked in order on the lower-cased label. */
    private static final Object[][] BRANDS = {
        { new String[] { "claude", "anthropic" }, R.drawable.ic_model_claude },
        { new String[] { "deepseek" }, R.drawable.ic_model_deepseek },
        { new String[] { "gemini", "gemma", "google" }, R.drawable.ic_model_gemini },
        { new String[] { "qwen", "qwq", "tongyi", "alibaba" }, R.drawable.ic_model_qwen },
        { new String[] { "kimi", "moonshot" }, R.drawable.ic_model_kimi },
        { new String[] { "doubao", "bytedance", "volcengine" }, R.drawable.ic_model_doubao },
        { new String[] { "ernie", "wenxin", "baidu" }, R.drawable.ic_model_baidu },
        { new String[] { "hunyuan", "tencent" }, R.drawable.ic_model_tencent },
        { new String[] { "grok", "xai" }, R.drawable.ic_model_xai },
        { new String[] { "mimo", "xiaomi" }, R.drawable.ic_model_xiaomi },
        { new String[] { "minimax", "abab" }, R.drawable.ic_model_minimax },
        { new String[] { "nvidia", "nemotron" }, R.drawable.ic_model_nvidia },
        { new String[] { "glm", "zhipu", "chatglm", "z.ai", "zai" }, R.drawable.ic_model_zai },
        { new String[] { "gpt", "openai", "o1", "o3", "o4", "chatgpt" }, R.drawable.ic_model_openai },
    };

    private MobileModelAvatar() {}

    /** The initials avatar of MobileUserAvatar, with the brand icon in place of the initials when known. */
    static View create(
            Activity activity,
            String label,
            int backgroundStart,
            int backgroundEnd,
            int border,
            int textColor) {
        FrameLayout avatar = (FrameLayout) MobileUserAvatar.create(
                activity, null, MobileFormatters.shortAvatarLabel(label), backgroundStart, backgroundEnd, border, textColor);
        avatar.setContentDescription(label == null || label.trim().isEmpty() ? "AI" : label.trim());
        int brand = brandDrawable(label);
        if (brand != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(brand);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int inset = Math.round(5 * activity.getResources().getDisplayMetrics().density);
            image.setPadding(inset, inset, inset, inset);
            avatar.removeAllViews();
            avatar.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return avatar;
    }

    /** 0 when the label names no known provider, "AI" and blank labels included. */
    static int brandDrawable(String label) {
        String value = label == null ? "" : label.toLowerCase(Locale.ROOT);
        for (Object[] brand : BRANDS) {
            for (String fragment : (String[]) brand[0]) {
                if (value.contains(fragment)) {
                    return (Integer) brand[1];
                }
            }
        }
        return 0;
    }
}
