package com.callatia.remoteagent;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_model_baidu = 2130771968;
        public static int ic_model_claude = 2130771969;
        public static int ic_model_deepseek = 2130771970;
        public static int ic_model_doubao = 2130771971;
        public static int ic_model_gemini = 2130771972;
        public static int ic_model_kimi = 2130771973;
        public static int ic_model_minimax = 2130771974;
        public static int ic_model_nvidia = 2130771975;
        public static int ic_model_openai = 2130771976;
        public static int ic_model_qwen = 2130771977;
        public static int ic_model_tencent = 2130771978;
        public static int ic_model_xai = 2130771979;
        public static int ic_model_xiaomi = 2130771980;
        public static int ic_model_zai = 2130771981;
        public static int callatia_app_icon = 2130771982;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2130837504;

        private style() {}
    }
}
