/*
 * Supplies the user-facing strings of the mobile client in Chinese or English. The constructor's
 * LocaleName fixes the language once. Fixed labels come from text(Key), which dispatches to one of
 * two private switch tables. The other methods build strings from runtime values such as counts,
 * workspace names, status keys, session ids and message types. Unknown inputs fall back:
 * connection states to a "not connected" label, other status keys to the raw key, session ids and
 * message types to the caller's own text, and themes to the classic label.
 */
package com.callatia.remoteagent;

final class MobileStrings {

    /**
     * Supported UI languages, each tied to the exact string stored as the language preference.
     */
    enum LocaleName {
        ZH_CN("zh-CN"),
        EN_US("en-US");

        final String preferenceValue;

        LocaleName(String preferenceValue) {
            this.preferenceValue = preferenceValue;
        }

        static LocaleName fromPreference(String value) {
            // Only an exact "en-US" selects English; null, empty or any other value, "zh-CN"
            // included, yields ZH_CN, so Chinese is the default.
            return EN_US.preferenceValue.equals(value) ? EN_US : ZH_CN;
        }
    }

    /**
     * Identifiers for fixed labels. Every key needs a case in both chinese() and english(),
     * because a missing case silently returns an empty string rather than failing.
     */
    enum Key {
        BRAND_TAGLINE,
        LOGIN_TITLE,
        LOGIN_INTRO,
        USERNAME,
        PASSWORD,
        PASSWORD_HINT,
        REMEMBER_PASSWORD,
        CONNECT,
        OPEN_NAV_DESCRIPTION,
        CLOSE_NAV_DESCRIPTION,
        SELECT_SESSION,
        SELECT_FROM_NAV,
        COMMAND_HINT,
        SEND,
        STOP,
        NAV_TITLE,
        REFRESH_DESCRIPTION,
        SYNCING,
        PREPARING_WORKSPACE,
        NEW_SESSION,
        OPEN_SETTINGS_DESCRIPTION,
        CLOSE_SETTINGS_DESCRIPTION,
        LOGOUT_DESCRIPTION,
        NO_WORKSPACES,
        NO_SESSIONS,
        DESKTOP,
        OPEN_NAV_TO_SELECT,
        EMPTY_TITLE,
        EMPTY_DESCRIPTION,
        OPEN_NAV,
        CONNECTION_ACTIVITY,
        NO_LOGS,
        SETTINGS,
        LANGUAGE,
        CHINESE,
        ENGLISH,
        THEME,
        CLASSIC,
        WARM,
        FRESH,
        DEEP,
        REMOTE_AGENT,
        YOU,
        COPY_MESSAGE,
        DELETE_MESSAGE,
        MESSAGE_COPIED,
        DELETE_MESSAGE_CONFIRM
    }

    /**
     * Set once in the constructor; showing another language means building a new MobileStrings.
     */
    final LocaleName locale;

    MobileStrings(LocaleName locale) {
        this.locale = locale;
    }

    /**
     * Every localized method branches on this test, so any locale other than EN_US gets the
     * Chinese text.
     */
    boolean isEnglish() {
        return locale == LocaleName.EN_US;
    }

    String text(Key key) {
        return isEnglish() ? english(key) : chinese(key);
    }

    /**
     * English picks singular or plural by count: 1 gives "1 online workspace", while 0 or 3 gives
     * "0 online workspaces" and "3 online workspaces". The Chinese form has no plural, so its
     * suffix is fixed.
     */
    String workspaceCount(int count) {
        return isEnglish() ? count + (count == 1 ? " online workspace" : " online workspaces")
                : count + " 个在线工作区";
    }

    /**
     * The name is inserted verbatim, inside Chinese quotation marks in the Chinese text and bare
     * in the English text.
     */
    String workspacePreparing(String workspaceName) {
        return isEnglish()
            ? "Waiting for " + workspaceName + " to become ready on the desktop. The conversation will refresh automatically."
            : "正在等待桌面端的“" + workspaceName + "”工作区就绪，就绪后会自动刷新会话。";
    }

    /**
     * Maps connection-state keys to a label, and any unrecognized key reads as "Not connected" or
     * 未连接. A switch on a null String throws NullPointerException, so statusKey must not be null
     * here.
     */
    String connectionStatus(String statusKey) {
        if (isEnglish()) {
            switch (statusKey) {
                case "missing_broker": return "Enter a Broker URL";
                case "invalid_broker": return "Invalid Broker URL";
                case "connecting": return "Connecting";
                case "authenticating": return "Authenticating";
                case "logged_in": return "Signed in";
                case "auth_failed": return "Authentication failed";
                case "disconnected": return "Disconnected";
                case "server_error": return "Server error";
                case "connection_failed": return "Connection failed";
                default: return "Not connected";
            }
        }
        switch (statusKey) {
            case "missing_broker": return "请输入 Broker 地址";
            case "invalid_broker": return "Broker 地址无效";
            case "connecting": return "正在连接";
            case "authenticating": return "正在认证";
            case "logged_in": return "已登录";
            case "auth_failed": return "认证失败";
            case "disconnected": return "已断开";
            case "server_error": return "服务端错误";
            case "connection_failed": return "连接失败";
            default: return "未连接";
        }
    }

    /**
     * Unlike connectionStatus, a null or empty key returns the generic "Status" label. An
     * unrecognized key is returned unchanged, so unknown states still display as received.
     */
    String statusLabel(String statusKey) {
        if (statusKey == null || statusKey.isEmpty()) {
            return isEnglish() ? "Status" : "状态";
        }
        if (isEnglish()) {
            switch (statusKey) {
                case "accepted": return "Accepted";
                case "sent": return "Sent";
                case "queued": return "Queued";
                case "preparing": return "Preparing";
                case "running": return "Running";
                case "cancelling": return "Stopping";
                case "cancelled": return "Cancelled";
                // Synonymous keys share one label: "completed" and "done" both give Completed, and
                // "failed" and "error" both give Failed. The Chinese table groups them the same
                // way.
                case "completed":
                case "done": return "Completed";
                case "failed":
                case "error": return "Failed";
                case "synced": return "Synced";
                case "empty": return "Empty";
                case "recent": return "Recent";
                case "current": return "Current";
                case "ready": return "Ready";
                case "status": return "Status";
                default: return statusKey;
            }
        }
        switch (statusKey) {
            case "accepted": return "已接受";
            case "sent": return "已发送";
            case "queued": return "排队中";
            case "preparing": return "准备中";
            case "running": return "运行中";
            case "cancelling": return "停止中";
            case "cancelled": return "已取消";
            case "completed":
            case "done": return "已完成";
            case "failed":
            case "error": return "失败";
            case "synced": return "已同步";
            case "empty": return "空会话";
            case "recent": return "最近";
            case "current": return "当前";
            case "ready": return "就绪";
            case "status": return "状态";
            default: return statusKey;
        }
    }

    /**
     * CLASSIC and default share one branch, so any theme without its own case shows the classic
     * label. A null theme throws in the enum switch.
     */
    String themeName(MobileTheme.Name theme) {
        switch (theme) {
            case WARM: return text(Key.WARM);
            case FRESH: return text(Key.FRESH);
            case DEEP: return text(Key.DEEP);
            case CLASSIC:
            default: return text(Key.CLASSIC);
        }
    }

    /**
     * Three reserved session ids get fixed localized titles. Any other id, including null, returns
     * originalTitle unchanged.
     */
    String sessionTitle(String sessionId, String originalTitle) {
        if ("current".equals(sessionId)) {
            return isEnglish() ? "Current session" : "当前会话";
        }
        if ("desktop".equals(sessionId)) {
            return isEnglish() ? "Desktop session" : "桌面会话";
        }
        if ("new".equals(sessionId)) {
            return isEnglish() ? "New session" : "新会话";
        }
        return originalTitle;
    }

    /**
     * Turns message types generated locally into text; the first two types embed the workspace
     * name directly. equals is called on the literal, so a null type falls through to
     * fallbackMessage without throwing.
     */
    String localMessage(String type, String workspaceName, String fallbackMessage) {
        if ("sent_to_workspace".equals(type)) {
            return isEnglish()
                ? "Sent to " + workspaceName + ". Waiting for the desktop app."
                : "已发送到 " + workspaceName + "，等待桌面端处理。";
        }
        if ("connected_to_workspace".equals(type)) {
            return isEnglish()
                ? "Connected to " + workspaceName + ". Select a session from the left navigation to send commands."
                : "已连接到 " + workspaceName + "。选择左侧会话后可以向桌面端发送指令。";
        }
        if ("desktop_session_empty".equals(type)) {
            return isEnglish() ? "This desktop session has no messages yet." : "桌面端会话暂无消息。";
        }
        if ("new_session_created".equals(type)) {
            return isEnglish() ? "A new session was created." : "新会话已创建。";
        }
        if ("desktop_waiting".equals(type)) {
            return isEnglish() ? "Sent to the desktop app. Waiting for processing." : "已发送到桌面端，等待处理。";
        }
        if ("desktop_running".equals(type)) {
            return isEnglish() ? "The desktop app accepted the command and is running it." : "桌面端已接受指令，正在执行。";
        }
        if ("desktop_cancelling".equals(type)) {
            return isEnglish() ? "Stopping the desktop command." : "正在停止桌面端指令。";
        }
        if ("desktop_cancelled".equals(type)) {
            return isEnglish() ? "The desktop command was stopped." : "桌面端指令已停止。";
        }
        if ("desktop_completed".equals(type)) {
            return isEnglish() ? "The desktop app completed the command." : "桌面端执行完成。";
        }
        if ("desktop_failed".equals(type)) {
            return isEnglish() ? "The desktop app failed to run the command." : "桌面端执行失败。";
        }
        return fallbackMessage;
    }

    /**
     * Chinese table behind text(). Its default branch returns an empty string for any Key without
     * a case.
     */
    private String chinese(Key key) {
        switch (key) {
            case BRAND_TAGLINE: return "随时访问你的工作区";
            case LOGIN_TITLE: return "连接你的桌面工作流";
            case LOGIN_INTRO: return "在手机上切换工作区与会话，随时查看进展并向 Agent 发送指令。";
            case USERNAME: return "用户名";
            case PASSWORD: return "密码";
            case PASSWORD_HINT: return "请输入密码";
            case REMEMBER_PASSWORD: return "记住密码";
            case CONNECT: return "登录并连接";
            case OPEN_NAV_DESCRIPTION: return "展开工作区与会话导航";
            case CLOSE_NAV_DESCRIPTION: return "收起工作区与会话导航";
            case SELECT_SESSION: return "选择一个会话";
            case SELECT_FROM_NAV: return "从左侧导航选择工作区和会话";
            case COMMAND_HINT: return "向当前会话发送指令…";
            case SEND: return "发送";
            case STOP: return "停止";
            case NAV_TITLE: return "工作区与会话";
            case REFRESH_DESCRIPTION: return "刷新工作区";
            case SYNCING: return "正在同步工作区和会话…";
            case PREPARING_WORKSPACE: return "正在切换远程工作区";
            case NEW_SESSION: return "＋ 新建会话";
            case OPEN_SETTINGS_DESCRIPTION: return "展开设置";
            case CLOSE_SETTINGS_DESCRIPTION: return "收起设置";
            case LOGOUT_DESCRIPTION: return "退出登录";
            case NO_WORKSPACES: return "暂无在线工作区";
            case NO_SESSIONS: return "此工作区暂无会话";
            case DESKTOP: return "桌面端";
            case OPEN_NAV_TO_SELECT: return "打开左侧导航选择工作区";
            case EMPTY_TITLE: return "从左侧进入你的工作流";
            case EMPTY_DESCRIPTION: return "工作区与会话都收纳在可折叠导航中，主画布专注于对话和指令。";
            case OPEN_NAV: return "打开左侧导航";
            case CONNECTION_ACTIVITY: return "连接与活动";
            case NO_LOGS: return "暂无连接日志";
            case SETTINGS: return "设置";
            case LANGUAGE: return "语言";
            case CHINESE: return "中文";
            case ENGLISH: return "English";
            case THEME: return "主题";
            case CLASSIC: return "经典";
            case WARM: return "暖色";
            case FRESH: return "清新";
            case DEEP: return "深邃";
            case REMOTE_AGENT: return "远程 Agent";
            case YOU: return "你";
            case COPY_MESSAGE: return "复制";
            case DELETE_MESSAGE: return "删除";
            case MESSAGE_COPIED: return "已复制";
            case DELETE_MESSAGE_CONFIRM: return "仅从此手机删除这条消息吗？桌面端会话不会改变。";
            default: return "";
        }
    }

    /**
     * English table that mirrors chinese() key for key. The CHINESE and ENGLISH entries return the
     * same text in both tables, each language name written in its own script.
     */
    private String english(Key key) {
        switch (key) {
            case BRAND_TAGLINE: return "YOUR WORKSPACE, ANYWHERE";
            case LOGIN_TITLE: return "Connect your desktop workflow";
            case LOGIN_INTRO: return "Switch workspaces and sessions, review progress, and send commands to your Agent from your phone.";
            case USERNAME: return "Username";
            case PASSWORD: return "Password";
            case PASSWORD_HINT: return "Enter password";
            case REMEMBER_PASSWORD: return "Remember password";
            case CONNECT: return "Sign in and connect";
            case OPEN_NAV_DESCRIPTION: return "Open workspace and session navigation";
            case CLOSE_NAV_DESCRIPTION: return "Close workspace and session navigation";
            case SELECT_SESSION: return "Select a session";
            case SELECT_FROM_NAV: return "Choose a workspace and session from the left";
            case COMMAND_HINT: return "Send a command to the current session…";
            case SEND: return "Send";
            case STOP: return "Stop";
            case NAV_TITLE: return "Workspaces & sessions";
            case REFRESH_DESCRIPTION: return "Refresh workspaces";
            case SYNCING: return "Syncing workspaces and sessions…";
            case PREPARING_WORKSPACE: return "Switching remote workspace";
            case NEW_SESSION: return "＋ New session";
            case OPEN_SETTINGS_DESCRIPTION: return "Open settings";
            case CLOSE_SETTINGS_DESCRIPTION: return "Close settings";
            case LOGOUT_DESCRIPTION: return "Sign out";
            case NO_WORKSPACES: return "No online workspaces";
            case NO_SESSIONS: return "No sessions in this workspace";
            case DESKTOP: return "Desktop";
            case OPEN_NAV_TO_SELECT: return "Open the left navigation to select a workspace";
            case EMPTY_TITLE: return "Enter your workflow from the left";
            case EMPTY_DESCRIPTION: return "Workspaces and sessions stay in the collapsible navigation while the main canvas focuses on conversations and commands.";
            case OPEN_NAV: return "Open navigation";
            case CONNECTION_ACTIVITY: return "Connection & activity";
            case NO_LOGS: return "No connection logs";
            case SETTINGS: return "Settings";
            case LANGUAGE: return "Language";
            case CHINESE: return "中文";
            case ENGLISH: return "English";
            case THEME: return "Theme";
            case CLASSIC: return "Classic";
            case WARM: return "Warm";
            case FRESH: return "Fresh";
            case DEEP: return "Deep";
            case REMOTE_AGENT: return "Remote Agent";
            case YOU: return "You";
            case COPY_MESSAGE: return "Copy";
            case DELETE_MESSAGE: return "Delete";
            case MESSAGE_COPIED: return "Copied";
            case DELETE_MESSAGE_CONFIRM: return "Remove this message from this phone? The desktop conversation will not be changed.";
            default: return "";
        }
    }
}
