/*
 * Rebuilds a settings card inside a caller-supplied LinearLayout on each render call. It clears
 * the container, then appends a header with a connection-status pill, language and theme choice
 * rows, a desktop model section, an update section and, in debuggable builds only, the last three
 * connection log lines. No state is kept between calls: every user choice goes out through the
 * Actions callbacks, and the caller must apply it and call render again before the new selection
 * shows. The model section shows a single sync button while no config is loaded, and a model
 * picker, reasoning-effort buttons and a refresh button once one is.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

final class WorkspaceSettingsView {
  /**
   * Callbacks fired by button clicks. The view never changes its own state, so the implementer
   * applies each change and triggers the next render.
   */
  interface Actions {
    void changeLocale(MobileStrings.LocaleName locale);
    void changeTheme(MobileTheme.Name theme);
    void checkForUpdates();
    void requestModelConfig(String workspaceId);
    /**
     * Every call site passes the loaded modelConfig.revision unchanged, together with the full
     * provider, model and effort values, even when only one of them changes.
     */
    void updateModelConfig(String workspaceId, String providerId, String modelId, String reasoningEffort, String revision);
  }

  /**
   * Only static members are used, so the private constructor keeps the class from being
   * instantiated.
   */
  private WorkspaceSettingsView() {
  }

  /**
   * Mutates views, so it must run on the UI thread. Clearing the container first keeps repeated
   * calls from stacking duplicate sections. modelConfig may be null, and connectionLogs is read
   * only in debuggable builds.
   */
  static void render(Activity activity, LinearLayout container, MobileTheme theme, MobileStrings strings, String connectionStatus, List<String> connectionLogs, String workspaceId, RemoteModelConfigState modelConfig, boolean modelConfigBusy, String modelConfigNotice, Actions actions) {
    container.removeAllViews();
    container.setPadding(dp(activity, 11), dp(activity, 11), dp(activity, 11), dp(activity, 11));
    container.setBackground(rounded(activity, theme.cardAlt, 14, theme.border, 1));
    LinearLayout settingsHeader = row(activity);
    settingsHeader.addView(text(activity, strings.text(MobileStrings.Key.SETTINGS), 13, theme.text, Typeface.BOLD), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // One status string picks both the pill's text colour and its fill, so the two helpers below
    // must classify statuses the same way.
    settingsHeader.addView(pill(activity, "● " + strings.connectionStatus(connectionStatus), connectionColor(theme, connectionStatus), connectionBackground(theme, connectionStatus)), wrapContent());
    container.addView(settingsHeader, matchWidthWrapHeight());
    container.addView(sectionLabel(activity, strings.text(MobileStrings.Key.LANGUAGE), theme), marginTop(activity, 12));
    LinearLayout languageOptions = row(activity);
    // Equal weights with left margins of 0 and 6 dp split the row into two equal buttons with a 6
    // dp gap; the theme and reasoning rows reuse this pattern.
    languageOptions.addView(choiceButton(activity, strings.text(MobileStrings.Key.CHINESE), strings.locale == MobileStrings.LocaleName.ZH_CN, theme, () -> actions.changeLocale(MobileStrings.LocaleName.ZH_CN)), weightedChoice(activity, 0));
    languageOptions.addView(choiceButton(activity, strings.text(MobileStrings.Key.ENGLISH), strings.locale == MobileStrings.LocaleName.EN_US, theme, () -> actions.changeLocale(MobileStrings.LocaleName.EN_US)), weightedChoice(activity, 6));
    container.addView(languageOptions, matchWidthWrapHeight());
    container.addView(sectionLabel(activity, strings.text(MobileStrings.Key.THEME), theme), marginTop(activity, 12));
    LinearLayout themeOptions = row(activity);
    themeOptions.addView(themeButton(activity, MobileTheme.Name.CLASSIC, theme, strings, actions), weightedChoice(activity, 0));
    themeOptions.addView(themeButton(activity, MobileTheme.Name.WARM, theme, strings, actions), weightedChoice(activity, 6));
    container.addView(themeOptions, matchWidthWrapHeight());
    LinearLayout moreThemeOptions = row(activity);
    // The four themes sit in two rows of two, and this second row gets an extra 6 dp top margin.
    LinearLayout.LayoutParams second = matchWidthWrapHeight();
    second.setMargins(0, dp(activity, 6), 0, 0);
    moreThemeOptions.addView(themeButton(activity, MobileTheme.Name.FRESH, theme, strings, actions), weightedChoice(activity, 0));
    moreThemeOptions.addView(themeButton(activity, MobileTheme.Name.DEEP, theme, strings, actions), weightedChoice(activity, 6));
    container.addView(moreThemeOptions, second);
    renderDesktopModelSettings(activity, container, theme, strings, workspaceId, modelConfig, modelConfigBusy, modelConfigNotice, actions);
    MobileUpdateSettingsView.append(activity, container, theme, strings.locale, actions::checkForUpdates);
    // Release builds stop here, so the connection log section is never added to them.
    if (!isDebuggable(activity)) return;
    container.addView(sectionLabel(activity, strings.text(MobileStrings.Key.CONNECTION_ACTIVITY), theme), marginTop(activity, 12));
    StringBuilder builder = new StringBuilder();
    // Starts at most three entries from the end. With five logs the index starts at 2 and shows
    // entries 2, 3 and 4; with two logs it starts at 0 and shows both.
    for (int index = Math.max(0, connectionLogs.size() - 3); index < connectionLogs.size(); index++) {
      if (builder.length() > 0) builder.append('\n');
      builder.append(connectionLogs.get(index));
    }
    // An empty builder means the list had no entries, so the localized no-logs text is shown
    // instead.
    TextView logText = text(activity, builder.length() == 0 ? strings.text(MobileStrings.Key.NO_LOGS) : builder.toString(), 10, theme.muted, Typeface.NORMAL);
    logText.setLineSpacing(dp(activity, 2), 1.0f);
    logText.setPadding(0, dp(activity, 5), 0, 0);
    container.addView(logText, matchWidthWrapHeight());
  }

  /**
   * Renders one of two states, chosen by whether a model config has been loaded yet. Chinese or
   * English text is picked inline through localized rather than from MobileStrings keys.
   */
  private static void renderDesktopModelSettings(Activity activity, LinearLayout container, MobileTheme theme, MobileStrings strings, String workspaceId, RemoteModelConfigState modelConfig, boolean modelConfigBusy, String modelConfigNotice, Actions actions) {
    container.addView(sectionLabel(activity, localized(strings, "电脑模型", "Desktop model"), theme), marginTop(activity, 14));
    // Before any config arrives, only a sync button is offered. It is disabled and dimmed to 0.48
    // alpha while a request is busy or when workspaceId is null or empty.
    if (modelConfig == null) {
      Button sync = choiceButton(
        activity,
        modelConfigBusy ? localized(strings, "正在同步...", "Syncing...") : localized(strings, "同步电脑模型配置", "Sync desktop models"),
        false,
        theme,
        () -> actions.requestModelConfig(workspaceId)
      );
      sync.setEnabled(!modelConfigBusy && workspaceId != null && !workspaceId.isEmpty());
      sync.setAlpha(sync.isEnabled() ? 1f : 0.48f);
      container.addView(sync, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 38)));
      addModelNotice(activity, container, theme, strings, modelConfigNotice);
      return;
    }
    // When selectedModel() returns null, the button shows the raw selectedModelId instead of a
    // label.
    RemoteModelOption selected = modelConfig.selectedModel();
    Button model = choiceButton(
      activity,
      selected == null ? modelConfig.selectedModelId : selected.label(),
      true,
      theme,
      () -> showModelPicker(activity, strings, workspaceId, modelConfig, actions)
    );
    // Overrides the centred text and padding set by choiceButton so the current model reads like a
    // left-aligned field.
    model.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    model.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
    model.setEnabled(!modelConfigBusy);
    model.setAlpha(modelConfigBusy ? 0.48f : 1f);
    container.addView(model, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 40)));
    TextView hint = text(
      activity,
      localized(strings, "切换后将保存到电脑 providers.json，对下一次请求生效。", "Changes are saved to desktop providers.json and apply to the next request."),
      9,
      theme.muted,
      Typeface.NORMAL
    );
    hint.setPadding(dp(activity, 2), dp(activity, 5), 0, 0);
    container.addView(hint, matchWidthWrapHeight());

    // With no matched model, a fixed six-value effort list is offered. Otherwise the model's own
    // list is used; if that list is empty, the first row is still added but holds no buttons.
    List<String> reasoningOptions = selected == null
      ? Arrays.asList("minimal", "low", "medium", "high", "xhigh", "max")
      : selected.reasoningOptions;
    LinearLayout reasoning = row(activity);
    // Splits options into rows of at most three. Six options give minimal, low and medium on the
    // first row and high, xhigh and max on a second. Two options give a single row of two and no
    // second row.
    int firstCount = Math.min(3, reasoningOptions.size());
    for (int index = 0; index < firstCount; index++) {
      addReasoningButton(activity, reasoning, reasoningOptions.get(index), index == 0 ? 0 : 6, workspaceId, modelConfig, modelConfigBusy, theme, actions);
    }
    LinearLayout.LayoutParams reasoningParams = matchWidthWrapHeight();
    reasoningParams.setMargins(0, dp(activity, 8), 0, 0);
    container.addView(reasoning, reasoningParams);
    if (reasoningOptions.size() > 3) {
      LinearLayout reasoningSecond = row(activity);
      for (int index = 3; index < reasoningOptions.size(); index++) {
        addReasoningButton(activity, reasoningSecond, reasoningOptions.get(index), index == 3 ? 0 : 6, workspaceId, modelConfig, modelConfigBusy, theme, actions);
      }
      LinearLayout.LayoutParams secondParams = matchWidthWrapHeight();
      secondParams.setMargins(0, dp(activity, 6), 0, 0);
      container.addView(reasoningSecond, secondParams);
    }

    Button refresh = choiceButton(
      activity,
      modelConfigBusy ? localized(strings, "正在刷新...", "Refreshing...") : localized(strings, "刷新电脑配置", "Refresh desktop config"),
      false,
      theme,
      () -> actions.requestModelConfig(workspaceId)
    );
    refresh.setEnabled(!modelConfigBusy);
    refresh.setAlpha(modelConfigBusy ? 0.48f : 1f);
    LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 36));
    refreshParams.setMargins(0, dp(activity, 8), 0, 0);
    container.addView(refresh, refreshParams);
    addModelNotice(activity, container, theme, strings, modelConfigNotice);
  }

  /**
   * Highlights the option equal to the current reasoningEffort. A click resends the current
   * provider and model unchanged, with only the effort replaced by this value.
   */
  private static void addReasoningButton(Activity activity, LinearLayout row, String value, int leftDp, String workspaceId, RemoteModelConfigState modelConfig, boolean busy, MobileTheme theme, Actions actions) {
    Button button = choiceButton(activity, value, value.equals(modelConfig.reasoningEffort), theme, () -> actions.updateModelConfig(workspaceId, modelConfig.selectedProviderId, modelConfig.selectedModelId, value, modelConfig.revision));
    button.setEnabled(!busy);
    button.setAlpha(busy ? 0.48f : 1f);
    row.addView(button, weightedChoice(activity, leftDp));
  }

  /**
   * checked stays -1 when the current provider and model pair is absent from allModels, so the
   * dialog opens with no item preselected. Both ids must match, so a model id shared by two
   * providers checks only the current provider's entry.
   */
  private static void showModelPicker(Activity activity, MobileStrings strings, String workspaceId, RemoteModelConfigState modelConfig, Actions actions) {
    List<RemoteModelOption> models = modelConfig.allModels();
    String[] labels = new String[models.size()];
    int checked = -1;
    for (int index = 0; index < models.size(); index++) {
      RemoteModelOption model = models.get(index);
      labels[index] = model.label();
      if (model.providerId.equals(modelConfig.selectedProviderId) && model.id.equals(modelConfig.selectedModelId)) {
        checked = index;
      }
    }
    new AlertDialog.Builder(activity)
      .setTitle(localized(strings, "选择电脑模型", "Select desktop model"))
      .setSingleChoiceItems(labels, checked, (dialog, index) -> {
        RemoteModelOption model = models.get(index);
        // Keeps the current effort if the new model supports it; otherwise uses the model's first
        // option, or "medium" when the list is empty. For example, current "xhigh" with options
        // low, medium and high sends "low".
        String effort = model.reasoningOptions.contains(modelConfig.reasoningEffort)
          ? modelConfig.reasoningEffort
          : model.reasoningOptions.isEmpty() ? "medium" : model.reasoningOptions.get(0);
        actions.updateModelConfig(workspaceId, model.providerId, model.id, effort, modelConfig.revision);
        // The dialog closes as soon as the update is sent; the outcome comes back through a later
        // render with a new notice or config.
        dialog.dismiss();
      })
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }

  private static void addModelNotice(Activity activity, LinearLayout container, MobileTheme theme, MobileStrings strings, String notice) {
    // Null or blank notices add nothing. Trimming before the lookup lets a known constant match
    // despite surrounding whitespace.
    if (notice == null || notice.trim().isEmpty()) return;
    TextView text = text(activity, localizedModelNotice(strings, notice.trim()), 9, theme.muted, Typeface.NORMAL);
    text.setPadding(dp(activity, 2), dp(activity, 6), 0, 0);
    container.addView(text, matchWidthWrapHeight());
  }

  /**
   * English returns the coordinator's notice as-is. Otherwise each known notice constant maps to
   * Chinese text, and any unrecognised notice is shown untranslated.
   */
  private static String localizedModelNotice(MobileStrings strings, String notice) {
    if (strings.isEnglish()) return notice;
    if (RemoteModelConfigCoordinator.NOTICE_UPDATED.equals(notice)) return "电脑模型配置已更新";
    if (RemoteModelConfigCoordinator.NOTICE_STALE.equals(notice)) return "电脑配置已变更，请刷新后重试";
    if (RemoteModelConfigCoordinator.NOTICE_OFFLINE.equals(notice)) return "工作区已离线";
    if (RemoteModelConfigCoordinator.NOTICE_NOT_CONNECTED.equals(notice)) return "当前未连接";
    if (RemoteModelConfigCoordinator.NOTICE_NO_WORKSPACE.equals(notice)) return "请先选择在线工作区";
    if (RemoteModelConfigCoordinator.NOTICE_UNSUPPORTED.equals(notice)) return "Broker 服务暂不支持电脑模型同步";
    return notice;
  }

  /**
   * Any locale that is not English gets the Chinese string.
   */
  private static String localized(MobileStrings strings, String zh, String en) {
    return strings.isEnglish() ? en : zh;
  }

  /**
   * Reads the debuggable flag from the installed ApplicationInfo, so the log section depends on
   * how the package was built, not on a runtime setting.
   */
  private static boolean isDebuggable(Activity activity) {
    return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  /**
   * Unselected buttons take their text colour from the previewed theme's primary colour, so each
   * one shows its own accent. The selected button keeps the current theme's contrast colour and a
   * check mark.
   */
  private static Button themeButton(Activity activity, MobileTheme.Name name, MobileTheme theme, MobileStrings strings, Actions actions) {
    MobileTheme preview = MobileTheme.forName(name);
    boolean selected = theme.name == name;
    Button button = choiceButton(activity, (selected ? "✓ " : "● ") + strings.themeName(name), selected, theme, () -> actions.changeTheme(name));
    if (!selected) button.setTextColor(preview.primary);
    return button;
  }

  /**
   * Zero minimum sizes let the layout params, such as the 36 dp weighted height, control the size
   * instead of the platform button defaults. Selection switches the fill to primary and widens the
   * stroke from 1 to 2 dp.
   */
  private static Button choiceButton(Activity activity, String value, boolean selected, MobileTheme theme, Runnable action) {
    Button button = new Button(activity);
    button.setAllCaps(false);
    button.setText(value);
    button.setTextSize(11);
    button.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
    button.setTextColor(selected ? theme.primaryContrast : theme.text);
    button.setMinHeight(0);
    button.setMinWidth(0);
    button.setPadding(dp(activity, 6), 0, dp(activity, 6), 0);
    button.setBackground(rounded(activity, selected ? theme.primary : theme.secondary, 10, selected ? theme.primary : theme.border, selected ? 2 : 1));
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private static TextView sectionLabel(Activity activity, String value, MobileTheme theme) {
    TextView text = text(activity, value, 10, theme.muted, Typeface.BOLD);
    text.setLetterSpacing(0.05f);
    return text;
  }

  private static TextView pill(Activity activity, String value, int color, int background) {
    TextView pill = text(activity, value, 9, color, Typeface.BOLD);
    pill.setGravity(Gravity.CENTER);
    pill.setPadding(dp(activity, 7), 0, dp(activity, 7), 0);
    pill.setMinHeight(dp(activity, 24));
    // A 999 dp radius fully rounds both ends. A stroke colour of 0 has zero alpha, so rounded
    // draws no border.
    pill.setBackground(rounded(activity, background, 999, 0, 0));
    return pill;
  }

  /**
   * Error statuses get the danger colour, and the three signed-in or in-progress statuses get
   * success. Anything else, including null, falls through to muted.
   */
  private static int connectionColor(MobileTheme theme, String status) {
    if (isConnectionError(status)) return theme.danger;
    if ("logged_in".equals(status) || "connecting".equals(status) || "authenticating".equals(status)) return theme.success;
    return theme.muted;
  }

  private static int connectionBackground(MobileTheme theme, String status) {
    if (isConnectionError(status)) return theme.dangerBackground();
    if ("logged_in".equals(status) || "connecting".equals(status) || "authenticating".equals(status)) return theme.successBackground();
    return theme.secondary;
  }

  /**
   * Lists every status treated as a failure; a status missing here and from the success list shows
   * in neutral colours.
   */
  private static boolean isConnectionError(String status) {
    return "missing_broker".equals(status) || "invalid_broker".equals(status) || "connection_failed".equals(status) || "disconnected".equals(status) || "server_error".equals(status) || "auth_failed".equals(status);
  }

  private static LinearLayout row(Activity activity) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    return row;
  }

  private static TextView text(Activity activity, String value, int sp, int color, int style) {
    TextView text = new TextView(activity);
    text.setText(value);
    text.setTextSize(sp);
    text.setTextColor(color);
    text.setTypeface(Typeface.DEFAULT, style);
    return text;
  }

  /**
   * A border is drawn only when the stroke colour has nonzero alpha and a positive width;
   * otherwise the shape is fill-only.
   */
  private static GradientDrawable rounded(Activity activity, int fill, int radiusDp, int stroke, int strokeDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(activity, radiusDp));
    if (Color.alpha(stroke) > 0 && strokeDp > 0) drawable.setStroke(dp(activity, strokeDp), stroke);
    return drawable;
  }

  private static LinearLayout.LayoutParams matchWidthWrapHeight() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private static LinearLayout.LayoutParams wrapContent() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Zero width with weight 1 makes sibling buttons share the row equally, while the height stays
   * fixed at 36 dp.
   */
  private static LinearLayout.LayoutParams weightedChoice(Activity activity, int leftDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity, 36), 1);
    params.setMargins(dp(activity, leftDp), 0, 0, 0);
    return params;
  }

  /**
   * Besides the given top margin, always adds a 6 dp bottom margin so section labels keep a gap
   * above their content.
   */
  private static LinearLayout.LayoutParams marginTop(Activity activity, int topDp) {
    LinearLayout.LayoutParams params = matchWidthWrapHeight();
    params.setMargins(0, dp(activity, topDp), 0, dp(activity, 6));
    return params;
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 11 dp becomes
   * round(30.25) = 30 px.
   */
  private static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
