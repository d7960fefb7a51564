package com.callatia.remoteagent;

/**
 * UI text for the mobile chat screens. EN_US gets the English table. Every other locale, including
 * a null locale, gets the Chinese table.
 */
final class LocalChatStrings {
    /**
     * Each key needs a case in both english and chinese. A key missing from one table shows its
     * constant name in that language instead of text.
     */
    enum Key {
        MOBILE_CHAT, MOBILE_AGENT, TAGLINE, ENTER_MOBILE_CHAT, BACK_TO_REMOTE,
        OPEN_NAV_DESCRIPTION, CLOSE_NAV_DESCRIPTION, CONVERSATIONS, NEW_CHAT, NO_CHATS,
        NO_CHATS_HINT, WELCOME_TITLE, WELCOME_BODY, WELCOME_READY_BODY, MESSAGE_HINT, SEND, STOP,
        SETTINGS,
        MODEL_SETTINGS, API_BASE_URL, MODEL_ID, API_KEY, API_KEY_CONFIGURED, API_KEY_HINT,
        CLEAR_API_KEY, REASONING_EFFORT, SAVE_SETTINGS, CONFIG_REQUIRED, CONFIG_SAVED,
        SECURE_STORAGE_ERROR, REQUEST_FAILED, RESPONSE_EMPTY, RUNNING, READY, CANCELLED,
        COPY_MESSAGE, DELETE_MESSAGE, MESSAGE_COPIED,
        DELETE_CHAT, DELETE_CHAT_CONFIRM, DELETE_MESSAGE_CONFIRM, CLOSE, NEXT_REQUEST_NOTICE
    }

    private final MobileStrings.LocaleName locale;

    LocalChatStrings(MobileStrings.LocaleName locale) {
        this.locale = locale;
    }

    /**
     * The key must be non-null, since switching on a null enum throws NullPointerException. For
     * any non-null key the result is never null.
     */
    String text(Key key) {
        return locale == MobileStrings.LocaleName.EN_US ? english(key) : chinese(key);
    }

    private String english(Key key) {
        switch (key) {
            case MOBILE_CHAT: return "Mobile chats";
            case MOBILE_AGENT: return "CallaTia Mobile";
            case TAGLINE: return "INDEPENDENT AGENT";
            case ENTER_MOBILE_CHAT: return "Open mobile chat";
            case BACK_TO_REMOTE: return "Remote workspaces";
            case OPEN_NAV_DESCRIPTION: return "Open conversation navigation";
            case CLOSE_NAV_DESCRIPTION: return "Close conversation navigation";
            case CONVERSATIONS: return "Conversations";
            case NEW_CHAT: return "New chat";
            case NO_CHATS: return "No mobile conversations";
            case NO_CHATS_HINT: return "Create a mobile conversation without connecting to a computer.";
            case WELCOME_TITLE: return "Your mobile assistant";
            case WELCOME_BODY: return "Complete the model API configuration to start chatting without connecting to a computer.";
            case WELCOME_READY_BODY: return "Ask a question to start chatting with your configured model API.";
            case MESSAGE_HINT: return "Ask anything...";
            case SEND: return "Send";
            case STOP: return "Stop";
            case SETTINGS: return "Settings";
            case MODEL_SETTINGS: return "Model configuration";
            case API_BASE_URL: return "API base URL";
            case MODEL_ID: return "Model ID";
            case API_KEY: return "API key";
            case API_KEY_CONFIGURED: return "API key configured";
            case API_KEY_HINT: return "Leave blank to keep the stored key";
            case CLEAR_API_KEY: return "Clear key";
            case REASONING_EFFORT: return "Reasoning effort";
            case SAVE_SETTINGS: return "Save model settings";
            case CONFIG_REQUIRED: return "Configure a model before sending a message.";
            case CONFIG_SAVED: return "Model configuration saved";
            case SECURE_STORAGE_ERROR: return "Secure local storage is unavailable";
            case REQUEST_FAILED: return "Model request failed";
            case RESPONSE_EMPTY: return "The model returned no text";
            case RUNNING: return "Generating";
            case READY: return "Ready";
            case CANCELLED: return "Stopped";
            case COPY_MESSAGE: return "Copy";
            case DELETE_MESSAGE: return "Delete";
            case MESSAGE_COPIED: return "Copied";
            case DELETE_CHAT: return "Delete conversation";
            case DELETE_CHAT_CONFIRM: return "Delete the current mobile conversation?";
            case DELETE_MESSAGE_CONFIRM: return "Delete this message?";
            case CLOSE: return "Close";
            case NEXT_REQUEST_NOTICE: return "Model changes apply to the next request.";
            // Fallback for keys without a case, so an untranslated key appears as its raw name
            // rather than failing.
            default: return key.name();
        }
    }

    /**
     * Also serves every locale other than EN_US, not just Chinese ones. Product terms such as API,
     * ID and AGENT stay in Latin script.
     */
    private String chinese(Key key) {
        switch (key) {
            case MOBILE_CHAT: return "移动对话";
            case MOBILE_AGENT: return "CallaTia 移动端";
            case TAGLINE: return "独立 AGENT";
            case ENTER_MOBILE_CHAT: return "进入移动对话";
            case BACK_TO_REMOTE: return "远程工作区";
            case OPEN_NAV_DESCRIPTION: return "展开会话导航";
            case CLOSE_NAV_DESCRIPTION: return "收起会话导航";
            case CONVERSATIONS: return "移动端会话";
            case NEW_CHAT: return "新建对话";
            case NO_CHATS: return "还没有移动端对话";
            case NO_CHATS_HINT: return "新建一个无需连接电脑的移动端对话。";
            case WELCOME_TITLE: return "您的移动端助手";
            case WELCOME_BODY: return "完成模型 API 配置后即可开始对话，无需连接电脑。";
            case WELCOME_READY_BODY: return "输入您的问题即可开始对话，回复由已配置的模型 API 提供。";
            case MESSAGE_HINT: return "输入您的问题...";
            case SEND: return "发送";
            case STOP: return "停止";
            case SETTINGS: return "设置";
            case MODEL_SETTINGS: return "模型配置";
            case API_BASE_URL: return "API 基础地址";
            case MODEL_ID: return "模型 ID";
            case API_KEY: return "API 密钥";
            case API_KEY_CONFIGURED: return "API 密钥已配置";
            case API_KEY_HINT: return "留空表示保留已存密钥";
            case CLEAR_API_KEY: return "清除密钥";
            case REASONING_EFFORT: return "推理强度";
            case SAVE_SETTINGS: return "保存模型设置";
            case CONFIG_REQUIRED: return "请先配置可用模型。";
            case CONFIG_SAVED: return "模型配置已保存";
            case SECURE_STORAGE_ERROR: return "安全本地存储不可用";
            case REQUEST_FAILED: return "模型请求失败";
            case RESPONSE_EMPTY: return "模型未返回文本";
            case RUNNING: return "生成中";
            case READY: return "就绪";
            case CANCELLED: return "已停止";
            case COPY_MESSAGE: return "复制";
            case DELETE_MESSAGE: return "删除";
            case MESSAGE_COPIED: return "已复制";
            case DELETE_CHAT: return "删除当前对话";
            case DELETE_CHAT_CONFIRM: return "确定删除当前移动端对话吗？";
            case DELETE_MESSAGE_CONFIRM: return "确定删除这条消息吗？";
            case CLOSE: return "关闭";
            case NEXT_REQUEST_NOTICE: return "模型变更将从下一次请求生效。";
            default: return key.name();
        }
    }
}
