/*
 * Supplies every user-facing text of the app update flow in one of two languages, chosen once at
 * construction. Each method returns a finished string with the caller's versions, notes or failure
 * codes spliced in, so callers never branch on language themselves.
 */
package com.callatia.remoteagent;

final class MobileUpdateStrings {
    /**
     * Fixed for the object's lifetime; showing another language needs a new instance.
     */
    private final boolean english;

    MobileUpdateStrings(MobileStrings.LocaleName language) {
        // Only EN_US selects English; every other LocaleName value gets the Chinese text.
        english = language == MobileStrings.LocaleName.EN_US;
    }

    String sectionTitle() { return english ? "App updates" : "应用更新"; }
    String automaticCheckEnabled() { return english ? "Updates are checked automatically when CallaTia starts." : "CallaTia 启动时将自动检查更新。"; }
    /**
     * Example: versionName "1.4.0" and versionCode 140 give "Current version 1.4.0 (140)"; the
     * Chinese form uses full-width parentheses around the code.
     */
    String currentVersion(String versionName, long versionCode) {
        return english ? "Current version " + versionName + " (" + versionCode + ")" : "当前版本 " + versionName + "（" + versionCode + "）";
    }
    String checkUpdates() { return english ? "Check for updates" : "检查更新"; }
    String checking() { return english ? "Checking for updates..." : "正在检查更新..."; }
    String updateAvailable(String version) { return english ? "Version " + version + " is available" : "发现新版本 " + version; }
    /**
     * Builds a multi-line body: the current and latest version lines, a blank line, then a heading
     * followed by the release notes. Empty notes are replaced by noFeatureSummary(), so the
     * heading always has text under it; notes made only of spaces are shown as they are.
     */
    String versionDetails(String currentVersion, MobileUpdateInfo update) {
        String notes = update.notes.isEmpty() ? noFeatureSummary() : update.notes;
        return english
                ? "Current version: " + currentVersion + "\nLatest version: " + update.version + "\n\nFeature summary\n" + notes
                : "当前版本：" + currentVersion + "\n最新版本：" + update.version + "\n\n更新说明\n" + notes;
    }
    String noFeatureSummary() { return english ? "No feature summary provided." : "未提供更新说明。"; }
    String later() { return english ? "Later" : "稍后"; }
    String updateNow() { return english ? "Update now" : "立即更新"; }
    String downloading() { return english ? "Downloading update" : "正在下载更新"; }
    /**
     * The same text in both languages. The sizes arrive already formatted by the caller, and
     * percent is shown as given.
     */
    String downloadProgress(int percent, String downloaded, String total) {
        return percent + "%  " + downloaded + " / " + total;
    }
    String cancel() { return english ? "Cancel" : "取消"; }
    String readyTitle() { return english ? "Update ready" : "更新已就绪"; }
    String readyMessage(String version) {
        return english ? "Version " + version + " has been downloaded and verified." : "版本 " + version + " 已下载并通过安全校验。";
    }
    String installNow() { return english ? "Install now" : "立即安装"; }
    String upToDateTitle() { return english ? "CallaTia is up to date" : "已是最新版本"; }
    String upToDateMessage(String version) {
        return english ? "You are using the latest version, " + version + "." : "您当前使用的 " + version + " 已是最新版本。";
    }
    String failedTitle() { return english ? "Update failed" : "更新失败"; }
    String checkFailed() { return english ? "Unable to check for updates. Please try again later." : "无法检查更新，请稍后重试。"; }
    String downloadFailed() { return english ? "Unable to download the update. Please try again later." : "更新下载失败，请稍后重试。"; }
    String incompatible() { return english ? "This update is not compatible with the current device." : "此更新与当前设备不兼容。"; }
    String invalidManifest() { return english ? "The update information returned by the server is invalid." : "服务器返回的更新信息无效。"; }

    /**
     * Takes a failure code returned by MobileUpdateVerifier.verify. The Chinese branch maps each
     * known code to its own sentence, with certificate and signature sharing one message, and any
     * other code, such as archive, falls to a general message. The English branch maps nothing and
     * embeds the raw code, so "size" yields "...failed security verification (size)."
     */
    String verificationFailed(String reason) {
        if (!english) {
            switch (reason) {
                case MobileUpdateVerifier.FAILURE_SIZE: return "下载文件大小与发布信息不一致。";
                case MobileUpdateVerifier.FAILURE_CHECKSUM: return "下载文件 SHA-256 校验失败。";
                case MobileUpdateVerifier.FAILURE_CERTIFICATE:
                case MobileUpdateVerifier.FAILURE_SIGNATURE: return "下载 APK 的发布签名不匹配，已拒绝安装。";
                case MobileUpdateVerifier.FAILURE_VERSION: return "下载 APK 的版本信息不匹配。";
                case MobileUpdateVerifier.FAILURE_PACKAGE: return "下载 APK 的应用包名不匹配。";
                default: return "下载 APK 无法通过安全校验。";
            }
        }
        return "The downloaded APK failed security verification (" + reason + ").";
    }

    String permissionTitle() { return english ? "Installation permission required" : "需要安装权限"; }
    String permissionMessage() {
        return english
                ? "Allow CallaTia to install apps from this source, then return to continue."
                : "请允许 CallaTia 从此来源安装应用，返回后将继续安装。";
    }
    String openSettings() { return english ? "Open settings" : "打开设置"; }
    String installerUnavailable() { return english ? "No system package installer is available." : "系统中没有可用的 APK 安装器。"; }
    String close() { return english ? "Close" : "关闭"; }
}
