/*
 * Builds and refreshes a code-built Android screen for a remote agent console. It has a
 * conversation pane (header, scrolling message list, composer), a slide-in drawer listing
 * workspaces with their sessions and a settings panel, and a full-screen overlay shown while a
 * workspace is being prepared. createView must run first: it builds the views and keeps references
 * to them. Each render call then stores a full snapshot of state in fields and rebuilds every
 * section from that snapshot. Selecting, sending, stopping, deleting and settings changes are only
 * forwarded through Actions, so the host must call render again before the screen reflects them.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps no data of its own beyond the last snapshot passed to render, plus view references and the
 * last rendered session id used to decide scrolling.
 */
final class WorkspaceScreen {
	/**
	 * Callbacks into the host, invoked from click listeners and from the settings panel adapter.
	 * None of them changes this screen's fields; changes only appear after the host calls render
	 * with new state.
	 */
	interface Actions {
		void refreshWorkspaces();
		void selectWorkspace(int index);
		void selectSession(String sessionId);
		void sendCommand();
		void stopCommand();
		void deleteMessage(String sessionId, String messageId);
		void openLocalChat();
		void createSession();
		void logout();
		void toggleSettings();
		void changeTheme(MobileTheme.Name theme);
		void changeLocale(MobileStrings.LocaleName locale);
		void checkForUpdates();
		void requestModelConfig(String workspaceId);
		void updateModelConfig(String workspaceId, String providerId, String modelId, String reasoningEffort, String revision);
	}

	private final Activity activity;
	private final Actions actions;
	private final MobileTheme theme;
	private final MobileStrings strings;
	/**
	 * True on screens narrower than 720dp. It narrows message bubbles and makes choosing a session
	 * also close the drawer.
	 */
	private final boolean compact;
	private final MarkdownRenderer markdownRenderer;

	/**
	 * View references are assigned only by createView and stay null before it runs. That is why
	 * each render helper and the command-text accessors check for null first.
	 */
	private FrameLayout root;
	private LinearLayout drawer;
	private View scrim;
	private TextView sessionTitleView;
	private TextView sessionSubtitleView;
	private TextView connectionStatusView;
	private Button sendButton;
	private LinearLayout messageListView;
	private ScrollView messagesScroll;
	private EditText commandInput;
	private FrameLayout workspaceTransitionView;
	private TextView workspaceTransitionMessageView;
	private LinearLayout workspaceListView;
	private ScrollView workspaceScroll;
	private ScrollView settingsScroll;
	private LinearLayout settingsPanelView;
	private TextView workspaceCountView;
	private LinearLayout workspaceSyncView;
	private Button settingsButton;
	private MobileDrawerController drawerController;

	/**
	 * Snapshot fields are replaced wholesale by render. Their empty defaults let lookups such as
	 * selectedSession and selectedWorkspace run safely before the first render.
	 */
	private List<JSONObject> workspaces = Collections.emptyList();
	private List<SessionItem> sessions = Collections.emptyList();
	private List<String> eventLines = Collections.emptyList();
	private Set<String> expandedWorkspaceIds = Collections.emptySet();
	/**
	 * -1 means no workspace is selected. selectedWorkspace also treats any index at or past the
	 * list size as no selection.
	 */
	private int selectedWorkspaceIndex = -1;
	private String selectedSessionId;
	private String connectionState = "disconnected";
	/**
	 * Last session id that render acted on. It lets the message list jump to the bottom only when
	 * the selection changes, not on every refresh of the same session.
	 */
	private String previousSessionId;
	private boolean workspaceSyncing;
	/**
	 * While true, the overlay is shown, the composer input and send button are disabled, and the
	 * back key is swallowed.
	 */
	private boolean workspaceTransitioning;
	private String workspaceTransitionLabel = "";
	private boolean settingsExpanded;
	private boolean connected;
	private Bitmap userAvatarBitmap;
	private RemoteModelConfigState remoteModelConfig;
	private boolean remoteModelConfigLoading;
	private String remoteModelConfigNotice = "";

	/**
	 * Colors are copied once from the theme in the constructor. Several are aliases of the same
	 * theme value; for example COLOR_DRAWER_BOTTOM and COLOR_ACCENT_SOFT both come from
	 * theme.secondary. A theme change therefore needs a new instance.
	 */
	private final int COLOR_CANVAS;
	private final int COLOR_SURFACE;
	private final int COLOR_SURFACE_SOFT;
	private final int COLOR_BORDER;
	private final int COLOR_TEXT;
	private final int COLOR_MUTED;
	private final int COLOR_ACCENT;
	private final int COLOR_ACCENT_DARK;
	private final int COLOR_ACCENT_SOFT;
	private final int COLOR_ACCENT_CONTRAST;
	private final int COLOR_DRAWER_TOP;
	private final int COLOR_DRAWER_BOTTOM;
	private final int COLOR_DRAWER_SURFACE;
	private final int COLOR_DRAWER_BORDER;
	private final int COLOR_DRAWER_TEXT;
	private final int COLOR_DRAWER_MUTED;
	private final int COLOR_SUCCESS;
	private final int COLOR_DANGER;

	WorkspaceScreen(Activity activity, Actions actions, MobileTheme theme, MobileStrings strings) {
		this.activity = activity;
		this.actions = actions;
		this.theme = theme;
		this.strings = strings;
		// Read once at construction. For example, a 600dp-wide screen is compact and an 800dp one
		// is not; a later width change is not seen by this instance.
		this.compact = activity.getResources().getConfiguration().screenWidthDp < 720;
		this.markdownRenderer = new MarkdownRenderer(activity, theme);
		COLOR_CANVAS = theme.background;
		COLOR_SURFACE = theme.card;
		COLOR_SURFACE_SOFT = theme.cardAlt;
		COLOR_BORDER = theme.border;
		COLOR_TEXT = theme.text;
		COLOR_MUTED = theme.muted;
		COLOR_ACCENT = theme.primary;
		COLOR_ACCENT_DARK = theme.primaryHover;
		COLOR_ACCENT_SOFT = theme.secondary;
		COLOR_ACCENT_CONTRAST = theme.primaryContrast;
		COLOR_DRAWER_TOP = theme.chrome;
		COLOR_DRAWER_BOTTOM = theme.secondary;
		COLOR_DRAWER_SURFACE = theme.cardAlt;
		COLOR_DRAWER_BORDER = theme.border;
		COLOR_DRAWER_TEXT = theme.text;
		COLOR_DRAWER_MUTED = theme.muted;
		COLOR_SUCCESS = theme.success;
		COLOR_DANGER = theme.danger;
	}

	/**
	 * Adds four layers to one FrameLayout in drawing order: conversation pane, scrim, drawer,
	 * transition overlay. A FrameLayout draws later children over earlier ones, so this order
	 * keeps the scrim above the conversation and the overlay above everything.
	 */
	View createView() {
		root = new FrameLayout(activity);
		root.setBackgroundColor(COLOR_CANVAS);
		MobileWindowStyle.applyInsets(root);

		LinearLayout mainPane = buildConversationPane();
		root.addView(mainPane, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		scrim = new View(activity);
		// The scrim covers the conversation while the drawer is open; tapping it closes the drawer
		// with animation.
		scrim.setBackgroundColor(Color.argb(150, 9, 14, 27));
		scrim.setOnClickListener(v -> setDrawerOpen(false, true));
		scrim.setVisibility(View.GONE);
		root.addView(scrim, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		drawer = buildDrawer();
		// The width is at most 336dp and leaves a 36dp strip of screen, but the max below never
		// lets it drop under 280dp. At density 2 on a 360dp screen: min(672, 720 - 72) = 648px. On
		// a 300dp screen: min(672, 600 - 72) = 528, raised to 560px, so the 280dp floor wins over
		// the margin.
		int drawerWidth = Math.min(
			dp(336),
			activity.getResources().getDisplayMetrics().widthPixels - dp(36)
		);
		FrameLayout.LayoutParams drawerParams = new FrameLayout.LayoutParams(
			Math.max(dp(280), drawerWidth),
			FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.START
		);
		drawerParams.setMargins(dp(8), dp(8), 0, dp(8));
		root.addView(drawer, drawerParams);

		// Created only after drawer and scrim are attached to root, because it receives those
		// views. setDrawerOpen and handleBackPressed both go through this controller and do
		// nothing while it is null.
		drawerController = new MobileDrawerController(
			activity,
			root,
			drawer,
			scrim,
			COLOR_SURFACE,
			COLOR_BORDER,
			COLOR_ACCENT,
			dp(30),
			dp(64),
			dp(16),
			strings.text(MobileStrings.Key.OPEN_NAV_DESCRIPTION),
			strings.text(MobileStrings.Key.CLOSE_NAV_DESCRIPTION)
		);
		// Added last so it sits above the drawer as well as the conversation and blocks both while
		// a workspace is prepared.
		workspaceTransitionView = buildWorkspaceTransitionView();
		root.addView(
			workspaceTransitionView,
			new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
		);
		return root;
	}

	/**
	 * Stores every argument before calling the render helpers because the helpers read only
	 * fields. Each call rebuilds the workspace list and the message list from scratch with
	 * removeAllViews, so views created on an earlier call are discarded.
	 */
	void render(
		List<JSONObject> workspaces,
		List<SessionItem> sessions,
		List<String> eventLines,
		Set<String> expandedWorkspaceIds,
		int selectedWorkspaceIndex,
		String selectedSessionId,
		String connectionState,
		boolean workspaceSyncing,
		boolean workspaceTransitioning,
		String workspaceTransitionLabel,
		boolean settingsExpanded,
		boolean connected,
		Bitmap userAvatarBitmap,
		RemoteModelConfigState remoteModelConfig,
		boolean remoteModelConfigLoading,
		String remoteModelConfigNotice
	) {
		this.workspaces = workspaces;
		this.sessions = sessions;
		this.eventLines = eventLines;
		this.expandedWorkspaceIds = expandedWorkspaceIds;
		this.selectedWorkspaceIndex = selectedWorkspaceIndex;
		this.selectedSessionId = selectedSessionId;
		this.connectionState = connectionState;
		this.workspaceSyncing = workspaceSyncing;
		this.workspaceTransitioning = workspaceTransitioning;
		// A null label is stored as "" because renderWorkspaceTransition calls isEmpty on it to
		// choose its fallback text.
		this.workspaceTransitionLabel =
			workspaceTransitionLabel == null ? "" : workspaceTransitionLabel;
		this.settingsExpanded = settingsExpanded;
		this.connected = connected;
		this.userAvatarBitmap = userAvatarBitmap;
		this.remoteModelConfig = remoteModelConfig;
		this.remoteModelConfigLoading = remoteModelConfigLoading;
		this.remoteModelConfigNotice = remoteModelConfigNotice;
		renderWorkspaceList();
		renderConversation();
		renderSettingsPanel();
		renderWorkspaceTransition();
		// TextUtils.equals treats two nulls as equal, so the scroll happens on any change of
		// selection, including from none to a session, but not when the same session is rendered
		// again with new messages.
		if (!TextUtils.equals(previousSessionId, selectedSessionId)) {
			previousSessionId = selectedSessionId;
			scrollMessagesToBottom();
		}
	}

	/**
	 * Returns the trimmed input text, or "" before createView has built the input. commandTextRaw
	 * gives the untrimmed text.
	 */
	String commandText() {
		return commandInput == null ? "" : commandInput.getText().toString().trim();
	}

	String commandTextRaw() {
		return commandInput == null ? "" : commandInput.getText().toString();
	}

	/**
	 * Does nothing if createView has not run yet.
	 */
	void setCommandText(String value) {
		if (commandInput != null) commandInput.setText(value);
	}

	void clearCommand() {
		if (commandInput != null) commandInput.setText("");
	}

	/**
	 * The scroll is posted so it runs after the message views added by the current render have
	 * been laid out. Scrolling immediately would use the old content height and stop short of the
	 * newest message.
	 */
	void scrollMessagesToBottom() {
		if (messagesScroll == null) return;
		messagesScroll.post(() -> messagesScroll.fullScroll(ScrollView.FOCUS_DOWN));
	}

	/**
	 * Stacks three parts vertically: a header with session title, subtitle and connection pill; a
	 * message scroll area that takes the remaining height; and a composer with the input and the
	 * send/stop button.
	 */
	private LinearLayout buildConversationPane() {
		LinearLayout pane = column();
		pane.setPadding(dp(10), dp(10), dp(10), dp(10));

		LinearLayout header = new LinearLayout(activity);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(10), dp(9), dp(10), dp(9));
		header.setBackground(rounded(COLOR_SURFACE, 22, COLOR_BORDER));
		header.setElevation(dp(2));
		LinearLayout sessionText = column();
		sessionText.setPadding(dp(4), 0, dp(8), 0);
		sessionTitleView = text(strings.text(MobileStrings.Key.SELECT_SESSION), 18, COLOR_TEXT, Typeface.BOLD);
		sessionTitleView.setSingleLine(true);
		sessionTitleView.setEllipsize(TextUtils.TruncateAt.END);
		sessionSubtitleView = text(strings.text(MobileStrings.Key.SELECT_FROM_NAV), 11, COLOR_MUTED, Typeface.NORMAL);
		sessionSubtitleView.setSingleLine(true);
		sessionSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
		sessionSubtitleView.setPadding(0, dp(3), 0, 0);
		sessionText.addView(sessionTitleView, matchWidthWrapHeight());
		sessionText.addView(sessionSubtitleView, matchWidthWrapHeight());
		header.addView(sessionText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		// Shows the default "disconnected" state until the first render. renderConversation then
		// sets the text, color and background from the current state.
		connectionStatusView = pill("\u25cf " + strings.connectionStatus(connectionState), COLOR_ACCENT_SOFT, COLOR_ACCENT, false);
		header.addView(connectionStatusView, wrapContent());
		pane.addView(header, matchWidthWrapHeight());

		messageListView = column();
		messageListView.setPadding(dp(4), dp(18), dp(4), dp(10));
		messagesScroll = new ScrollView(activity);
		// fillViewport lets the centered empty-state block stretch to the visible height when
		// there are few or no messages.
		messagesScroll.setFillViewport(true);
		messagesScroll.setClipToPadding(false);
		messagesScroll.addView(messageListView, matchWidthWrapHeight());
		// A zero height with weight 1 makes the message area fill the space between header and
		// composer, keeping the composer pinned at the bottom.
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0,
			1f
		);
		pane.addView(messagesScroll, messageParams);

		LinearLayout composer = column();
		composer.setPadding(dp(14), dp(10), dp(10), dp(10));
		composer.setBackground(rounded(COLOR_SURFACE, 22, COLOR_BORDER));
		composer.setElevation(dp(6));
		commandInput = new EditText(activity);
		commandInput.setSingleLine(false);
		// The input starts two lines tall and grows up to five lines.
		commandInput.setMinLines(2);
		commandInput.setMaxLines(5);
		commandInput.setGravity(Gravity.TOP | Gravity.START);
		commandInput.setHint(strings.text(MobileStrings.Key.COMMAND_HINT));
		commandInput.setHintTextColor(COLOR_MUTED);
		commandInput.setTextColor(COLOR_TEXT);
		commandInput.setTextSize(14);
		commandInput.setPadding(0, dp(4), dp(4), dp(6));
		commandInput.setBackgroundColor(Color.TRANSPARENT);
		composer.addView(commandInput, matchWidthWrapHeight());

		LinearLayout composerToolbar = new LinearLayout(activity);
		composerToolbar.setOrientation(LinearLayout.HORIZONTAL);
		composerToolbar.setGravity(Gravity.CENTER_VERTICAL);
		TextView composerHint = text(strings.text(MobileStrings.Key.REMOTE_AGENT).toUpperCase(Locale.ROOT), 10, COLOR_MUTED, Typeface.BOLD);
		composerHint.setLetterSpacing(0.12f);
		composerToolbar.addView(composerHint, wrapContent());
		View toolbarSpacer = new View(activity);
		// A zero-width, weight-1 spacer pushes the send button to the right end of the toolbar.
		composerToolbar.addView(toolbarSpacer, new LinearLayout.LayoutParams(0, 1, 1f));
		sendButton = accentButton(strings.text(MobileStrings.Key.SEND));
		// One button serves as both Send and Stop. At click time it checks the status of the
		// session from the last render: an active command calls stopCommand, anything else calls
		// sendCommand. renderConversation chooses the label with the same check.
		sendButton.setOnClickListener(v -> {
			SessionItem session = selectedSession();
			if (session != null && MobileMessagePresentation.isActiveCommandStatus(session.status)) actions.stopCommand();
			else actions.sendCommand();
		});
		composerToolbar.addView(sendButton, new LinearLayout.LayoutParams(dp(82), dp(42)));
		composer.addView(composerToolbar, matchWidthWrapHeight());
		LinearLayout.LayoutParams composerParams = matchWidthWrapHeight();
		composerParams.setMargins(0, dp(7), 0, 0);
		pane.addView(composer, composerParams);
		return pane;
	}

	private FrameLayout buildWorkspaceTransitionView() {
		FrameLayout overlay = new FrameLayout(activity);
		// Clickable and focusable so touches on the dimmed area are consumed instead of reaching
		// the drawer or composer beneath. The dimming is stronger in dark themes.
		overlay.setBackgroundColor(Color.argb(theme.dark ? 184 : 116, 4, 11, 21));
		overlay.setClickable(true);
		overlay.setFocusable(true);
		overlay.setVisibility(View.GONE);

		LinearLayout card = column();
		card.setGravity(Gravity.CENTER_HORIZONTAL);
		card.setPadding(dp(24), dp(22), dp(24), dp(22));
		card.setBackground(rounded(COLOR_SURFACE, 20, COLOR_BORDER));
		card.setElevation(dp(16));

		ProgressBar progress = new ProgressBar(activity);
		progress.setIndeterminate(true);
		progress.setIndeterminateTintList(
			ColorStateList.valueOf(COLOR_ACCENT)
		);
		card.addView(progress, new LinearLayout.LayoutParams(dp(42), dp(42)));

		TextView title = text(
			strings.text(MobileStrings.Key.PREPARING_WORKSPACE),
			16,
			COLOR_TEXT,
			Typeface.BOLD
		);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, dp(14), 0, 0);
		card.addView(title, matchWidthWrapHeight());

		workspaceTransitionMessageView = text("", 12, COLOR_MUTED, Typeface.NORMAL);
		workspaceTransitionMessageView.setGravity(Gravity.CENTER);
		workspaceTransitionMessageView.setLineSpacing(dp(3), 1f);
		workspaceTransitionMessageView.setPadding(0, dp(8), 0, 0);
		card.addView(workspaceTransitionMessageView, matchWidthWrapHeight());

		// The card is at most 326dp wide and leaves 20dp on each side of narrower screens.
		int width = Math.min(dp(326), activity.getResources().getDisplayMetrics().widthPixels - dp(40));
		overlay.addView(card, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return overlay;
	}

	/**
	 * Builds the drawer top to bottom: brand row, local chat button, navigation header with
	 * workspace count and refresh, sync indicator, a stacked pair of workspace-list and settings
	 * panels, and a footer with new session, settings and logout buttons.
	 */
	private LinearLayout buildDrawer() {
		SwipeDismissLinearLayout drawer = new SwipeDismissLinearLayout(activity);
		drawer.setPadding(dp(14), dp(16), dp(14), dp(14));
		drawer.setBackground(gradient(
			COLOR_DRAWER_TOP,
			COLOR_DRAWER_BOTTOM,
			GradientDrawable.Orientation.TOP_BOTTOM,
			26,
			COLOR_DRAWER_BORDER
		));
		drawer.setElevation(dp(18));

		LinearLayout brand = new LinearLayout(activity);
		brand.setOrientation(LinearLayout.HORIZONTAL);
		brand.setGravity(Gravity.CENTER_VERTICAL);
		ImageView logoView = MobileBrandIcon.create(activity);
		brand.addView(logoView, new LinearLayout.LayoutParams(dp(44), dp(44)));
		LinearLayout brandText = column();
		brandText.setPadding(dp(11), 0, 0, 0);
		TextView logo = text("CallaTia", 17, COLOR_DRAWER_TEXT, Typeface.BOLD);
		TextView logoHint = text("REMOTE CONSOLE", 9, COLOR_DRAWER_MUTED, Typeface.BOLD);
		logoHint.setLetterSpacing(0.18f);
		logoHint.setPadding(0, dp(2), 0, 0);
		brandText.addView(logo, matchWidthWrapHeight());
		brandText.addView(logoHint, matchWidthWrapHeight());
		brand.addView(brandText, new LinearLayout.LayoutParams(
			0,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			1f
		));
		drawer.addView(brand, matchWidthWrapHeight());

		// Uses a separate LocalChatStrings built from the same locale as this screen's strings.
		Button localChatButton = drawerPrimaryButton(new LocalChatStrings(strings.locale).text(
			LocalChatStrings.Key.ENTER_MOBILE_CHAT
		));
		localChatButton.setOnClickListener(v -> actions.openLocalChat());
		LinearLayout.LayoutParams localChatParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			dp(40)
		);
		localChatParams.setMargins(0, dp(16), 0, 0);
		drawer.addView(localChatButton, localChatParams);

		LinearLayout navHeader = new LinearLayout(activity);
		navHeader.setOrientation(LinearLayout.HORIZONTAL);
		navHeader.setGravity(Gravity.CENTER_VERTICAL);
		navHeader.setPadding(dp(2), dp(20), dp(2), dp(10));
		LinearLayout navTitleBlock = column();
		navTitleBlock.addView(text(strings.text(MobileStrings.Key.NAV_TITLE), 14, COLOR_DRAWER_TEXT, Typeface.BOLD), matchWidthWrapHeight());
		// Starts at a count of zero; renderWorkspaceList replaces it with the real count on each
		// render.
		workspaceCountView = text(strings.workspaceCount(0), 11, COLOR_DRAWER_MUTED, Typeface.NORMAL);
		workspaceCountView.setPadding(0, dp(3), 0, 0);
		navTitleBlock.addView(workspaceCountView, matchWidthWrapHeight());
		navHeader.addView(navTitleBlock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button refreshButton = iconButton("\u21bb", true);
		refreshButton.setContentDescription(strings.text(MobileStrings.Key.REFRESH_DESCRIPTION));
		refreshButton.setOnClickListener(v -> actions.refreshWorkspaces());
		navHeader.addView(refreshButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
		drawer.addView(navHeader, matchWidthWrapHeight());

		// Shown only while workspaceSyncing is true; renderWorkspaceList toggles its visibility.
		workspaceSyncView = new LinearLayout(activity);
		workspaceSyncView.setOrientation(LinearLayout.HORIZONTAL);
		workspaceSyncView.setGravity(Gravity.CENTER_VERTICAL);
		workspaceSyncView.setPadding(dp(10), dp(8), dp(10), dp(8));
		workspaceSyncView.setBackground(rounded(COLOR_DRAWER_SURFACE, 12, COLOR_DRAWER_BORDER));
		ProgressBar syncProgress = new ProgressBar(activity);
		syncProgress.setIndeterminate(true);
		workspaceSyncView.addView(syncProgress, new LinearLayout.LayoutParams(dp(22), dp(22)));
		workspaceSyncView.addView(
			text(strings.text(MobileStrings.Key.SYNCING), 11, COLOR_DRAWER_MUTED, Typeface.NORMAL),
			wrapContentWithLeftMargin(8)
		);
		drawer.addView(workspaceSyncView, matchWidthWrapHeight());

		// Both scroll panels sit on top of each other in one FrameLayout. renderSettingsPanel
		// keeps exactly one of them visible.
		FrameLayout drawerPanels = new FrameLayout(activity);
		workspaceListView = column();
		workspaceListView.setPadding(0, dp(5), 0, dp(8));
		workspaceScroll = new ScrollView(activity);
		workspaceScroll.setClipToPadding(false);
		workspaceScroll.setFillViewport(true);
		workspaceScroll.addView(workspaceListView, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));
		drawerPanels.addView(workspaceScroll, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		));

		settingsPanelView = column();
		settingsScroll = new ScrollView(activity);
		settingsScroll.setClipToPadding(false);
		settingsScroll.setFillViewport(true);
		settingsScroll.setVisibility(View.GONE);
		FrameLayout.LayoutParams settingsScrollParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		settingsScrollParams.setMargins(0, dp(8), 0, 0);
		settingsScroll.addView(settingsPanelView, settingsScrollParams);
		drawerPanels.addView(settingsScroll, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		));
		// Weight 1 with zero height lets the panels take all space between the header area and the
		// footer.
		drawer.addView(drawerPanels, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0,
			1f
		));

		LinearLayout footer = new LinearLayout(activity);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER_VERTICAL);
		footer.setPadding(0, dp(10), 0, 0);
		Button newSessionButton = drawerPrimaryButton(strings.text(MobileStrings.Key.NEW_SESSION));
		newSessionButton.setOnClickListener(v -> actions.createSession());
		footer.addView(newSessionButton, new LinearLayout.LayoutParams(
			0,
			dp(42),
			1f
		));
		// Kept in a field so renderSettingsPanel can switch its accessibility description between
		// open and close.
		settingsButton = iconButton("\u2699", true);
		settingsButton.setContentDescription(strings.text(MobileStrings.Key.OPEN_SETTINGS_DESCRIPTION));
		settingsButton.setOnClickListener(v -> actions.toggleSettings());
		LinearLayout.LayoutParams settingsButtonParams = new LinearLayout.LayoutParams(dp(42), dp(42));
		settingsButtonParams.setMargins(dp(8), 0, 0, 0);
		footer.addView(settingsButton, settingsButtonParams);
		Button logoutButton = iconButton("\u2197", true);
		logoutButton.setContentDescription(strings.text(MobileStrings.Key.LOGOUT_DESCRIPTION));
		logoutButton.setOnClickListener(v -> actions.logout());
		LinearLayout.LayoutParams logoutParams = new LinearLayout.LayoutParams(dp(42), dp(42));
		logoutParams.setMargins(dp(8), 0, 0, 0);
		footer.addView(logoutButton, logoutParams);
		drawer.addView(footer, matchWidthWrapHeight());
		return drawer;
	}

	/**
	 * Rebuilds the drawer list. Each workspace gets a row. If its id is in expandedWorkspaceIds,
	 * the row is followed by every session whose workspaceId matches, in the order of the sessions
	 * list, or by a "no sessions" line. The inner loop scans all sessions for each expanded
	 * workspace.
	 */
	private void renderWorkspaceList() {
		if (workspaceListView == null) return;
		workspaceCountView.setText(strings.workspaceCount(workspaces.size()));
		// Sync visibility is updated before the empty check, so the indicator still shows while
		// the list is empty.
		workspaceSyncView.setVisibility(workspaceSyncing ? View.VISIBLE : View.GONE);
		workspaceListView.removeAllViews();
		if (workspaces.isEmpty()) {
			LinearLayout empty = column();
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(dp(16), dp(36), dp(16), dp(36));
			TextView icon = text("\u2301", 28, COLOR_DRAWER_MUTED, Typeface.NORMAL);
			icon.setGravity(Gravity.CENTER);
			empty.addView(icon, matchWidthWrapHeight());
			TextView message = text(strings.text(MobileStrings.Key.NO_WORKSPACES), 12, COLOR_DRAWER_MUTED, Typeface.NORMAL);
			message.setGravity(Gravity.CENTER);
			message.setPadding(0, dp(7), 0, 0);
			empty.addView(message, matchWidthWrapHeight());
			workspaceListView.addView(empty, matchWidthWrapHeight());
			return;
		}
		for (int index = 0; index < workspaces.size(); index++) {
			JSONObject workspace = workspaces.get(index);
			LinearLayout workspaceRow = workspaceRow(workspace, index);
			workspaceListView.addView(workspaceRow, matchWidthWrapHeight());
			// Expansion is keyed by workspace id rather than position, so it follows a workspace
			// if the list order changes between renders.
			if (expandedWorkspaceIds.contains(MobileFormatters.workspaceId(workspace))) {
				boolean hasSessions = false;
				for (SessionItem session : sessions) {
					if (MobileFormatters.workspaceId(workspace).equals(session.workspaceId)) {
						hasSessions = true;
						workspaceListView.addView(sessionRow(session), matchWidthWrapHeight());
					}
				}
				if (!hasSessions) {
					TextView emptySession = text(strings.text(MobileStrings.Key.NO_SESSIONS), 11, COLOR_DRAWER_MUTED, Typeface.NORMAL);
					// The large left padding indents the placeholder under its workspace row.
					emptySession.setPadding(dp(56), dp(9), dp(10), dp(10));
					workspaceListView.addView(emptySession, matchWidthWrapHeight());
				}
			}
		}
	}

	/**
	 * A row is marked selected by position, matching selectedWorkspaceIndex. A click reports that
	 * same position to selectWorkspace.
	 */
	private LinearLayout workspaceRow(JSONObject workspace, int index) {
		boolean selected = index == selectedWorkspaceIndex;
		boolean expanded = expandedWorkspaceIds.contains(MobileFormatters.workspaceId(workspace));
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(10), dp(10), dp(10), dp(10));
		row.setBackground(rounded(selected ? COLOR_DRAWER_SURFACE : Color.TRANSPARENT, 15, selected ? COLOR_DRAWER_BORDER : Color.TRANSPARENT));
		row.setOnClickListener(v -> actions.selectWorkspace(index));

		// A missing label falls back to "workspace"; renderConversation uses the same fallback, so
		// header and drawer agree.
		String label = workspace.optString("label", "workspace");
		TextView badge = text(MobileFormatters.shortLabel(label), 12, selected ? COLOR_ACCENT_CONTRAST : COLOR_TEXT, Typeface.BOLD);
		badge.setGravity(Gravity.CENTER);
		// Selected workspaces get an accent gradient badge with contrast text; others use the
		// neutral avatar color fading into the drawer surface.
		badge.setBackground(gradient(
			selected ? COLOR_ACCENT : theme.neutralAvatar(),
			selected ? COLOR_ACCENT_DARK : COLOR_DRAWER_SURFACE,
			GradientDrawable.Orientation.TL_BR,
			12,
			Color.TRANSPARENT
		));
		row.addView(badge, new LinearLayout.LayoutParams(dp(38), dp(38)));

		LinearLayout labels = column();
		labels.setPadding(dp(10), 0, dp(6), 0);
		TextView title = text(label, 13, COLOR_DRAWER_TEXT, Typeface.BOLD);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		labels.addView(title, matchWidthWrapHeight());
		TextView subtitle = text(workspace.optString("deviceName", strings.text(MobileStrings.Key.DESKTOP)), 10, COLOR_DRAWER_MUTED, Typeface.NORMAL);
		subtitle.setSingleLine(true);
		subtitle.setEllipsize(TextUtils.TruncateAt.END);
		subtitle.setPadding(0, dp(3), 0, 0);
		labels.addView(subtitle, matchWidthWrapHeight());
		row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		// The chevron glyph changes with expansion state, and its color follows selection.
		TextView chevron = text(expanded ? "\u2304" : "\u203a", 20, selected ? COLOR_ACCENT : COLOR_DRAWER_MUTED, Typeface.NORMAL);
		chevron.setGravity(Gravity.CENTER);
		row.addView(chevron, new LinearLayout.LayoutParams(dp(26), dp(36)));
		LinearLayout.LayoutParams params = matchWidthWrapHeight();
		params.setMargins(0, dp(5), 0, 0);
		row.setLayoutParams(params);
		return row;
	}

	/**
	 * A session row is selected when its id equals selectedSessionId. Tapping it reports the id
	 * and, on compact screens, also closes the drawer so the conversation becomes visible.
	 */
	private LinearLayout sessionRow(SessionItem session) {
		boolean selected = session.id.equals(selectedSessionId);
		LinearLayout wrap = new LinearLayout(activity);
		wrap.setOrientation(LinearLayout.HORIZONTAL);
		wrap.setPadding(dp(22), dp(3), 0, 0);
		wrap.setOnClickListener(v -> {
			actions.selectSession(session.id);
			if (compact) setDrawerOpen(false, true);
		});
		// A 2dp vertical rule on the left links the session to its workspace above; it turns
		// accent-colored for the selected session.
		View line = new View(activity);
		line.setBackgroundColor(selected ? COLOR_ACCENT : COLOR_DRAWER_BORDER);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT);
		lineParams.setMargins(0, 0, dp(10), 0);
		wrap.addView(line, lineParams);

		LinearLayout content = column();
		content.setPadding(dp(10), dp(9), dp(9), dp(9));
		content.setBackground(rounded(selected ? COLOR_ACCENT_SOFT : Color.TRANSPARENT, 12, selected ? COLOR_DRAWER_BORDER : Color.TRANSPARENT));
		LinearLayout titleRow = new LinearLayout(activity);
		titleRow.setOrientation(LinearLayout.HORIZONTAL);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = text(
			strings.sessionTitle(session.titleKey, session.title),
			12,
			selected ? COLOR_DRAWER_TEXT : COLOR_TEXT,
			Typeface.BOLD
		);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		titleRow.addView(
			pill(
				strings.statusLabel(session.status),
				selected ? COLOR_ACCENT : COLOR_DRAWER_SURFACE,
				selected ? COLOR_ACCENT_CONTRAST : COLOR_DRAWER_MUTED,
				true
			),
			wrapContentWithLeftMargin(5)
		);
		content.addView(titleRow, matchWidthWrapHeight());
		TextView meta = text(session.updatedAt, 10, COLOR_DRAWER_MUTED, Typeface.NORMAL);
		meta.setSingleLine(true);
		meta.setEllipsize(TextUtils.TruncateAt.END);
		meta.setPadding(0, dp(4), 0, 0);
		content.addView(meta, matchWidthWrapHeight());
		wrap.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return wrap;
	}

	/**
	 * Updates the header and composer, then rebuilds the message list. For a workspace labelled
	 * "Home" on "Laptop" with a selected session, the subtitle reads "Home · Laptop · <status
	 * label>". With no workspace, the open-navigation prompt replaces the first part.
	 */
	private void renderConversation() {
		if (messageListView == null) return;
		SessionItem session = selectedSession();
		JSONObject workspace = selectedWorkspace();
		sessionTitleView.setText(
			session == null
				? strings.text(MobileStrings.Key.SELECT_SESSION)
				: strings.sessionTitle(session.titleKey, session.title)
		);
		String workspaceText = workspace == null
			? strings.text(MobileStrings.Key.OPEN_NAV_TO_SELECT)
			: workspace.optString("label", "workspace") + " \u00b7 " + workspace.optString("deviceName", strings.text(MobileStrings.Key.DESKTOP));
		String statusText = session == null ? workspaceText : workspaceText + " \u00b7 " + strings.statusLabel(session.status);
		sessionSubtitleView.setText(statusText);
		connectionStatusView.setText("\u25cf " + strings.connectionStatus(connectionState));
		connectionStatusView.setTextColor(MobileFormatters.connectionColor(theme, connectionState));
		connectionStatusView.setBackground(rounded(MobileFormatters.connectionBackground(theme, connectionState), 999, Color.TRANSPARENT));

		// activeCommand only chooses the Stop label. canSend needs a connection, a workspace, a
		// session, no transition in progress, and a status other than "cancelling". The button is
		// therefore disabled while a stop is already in progress, which prevents a repeated stop.
		boolean activeCommand = session != null
			&& MobileMessagePresentation.isActiveCommandStatus(session.status);
		boolean sessionCancelling = session != null && "cancelling".equals(session.status);
		boolean canSend = connected && workspace != null && session != null
			&& !workspaceTransitioning
			&& !sessionCancelling;
		sendButton.setText(strings.text(activeCommand ? MobileStrings.Key.STOP : MobileStrings.Key.SEND));
		sendButton.setEnabled(canSend);
		// Disabled buttons are also dimmed, because the custom gradient background does not show
		// an enabled state by itself.
		sendButton.setAlpha(canSend ? 1.0f : 0.42f);
		// The input is blocked only during a workspace transition, so text can still be typed
		// while disconnected or with no session selected.
		commandInput.setEnabled(!workspaceTransitioning);
		commandInput.setAlpha(workspaceTransitioning ? 0.58f : 1.0f);

		messageListView.removeAllViews();
		// With no session selected, the list shows a centered brand block and a button that opens
		// the drawer instead of messages.
		if (session == null) {
			LinearLayout empty = column();
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(dp(18), dp(116), dp(18), dp(40));
			ImageView emptyLogo = MobileBrandIcon.create(activity);
			LinearLayout.LayoutParams emptyLogoParams = new LinearLayout.LayoutParams(dp(64), dp(64));
			emptyLogoParams.gravity = Gravity.CENTER_HORIZONTAL;
			empty.addView(emptyLogo, emptyLogoParams);
			TextView title = text(strings.text(MobileStrings.Key.EMPTY_TITLE), 19, COLOR_TEXT, Typeface.BOLD);
			title.setGravity(Gravity.CENTER);
			title.setPadding(0, dp(18), 0, 0);
			empty.addView(title, matchWidthWrapHeight());
			TextView body = text(strings.text(MobileStrings.Key.EMPTY_DESCRIPTION), 13, COLOR_MUTED, Typeface.NORMAL);
			body.setGravity(Gravity.CENTER);
			body.setLineSpacing(dp(2), 1f);
			body.setPadding(dp(20), dp(8), dp(20), 0);
			empty.addView(body, matchWidthWrapHeight());
			Button openDrawer = accentButton(strings.text(MobileStrings.Key.OPEN_NAV));
			openDrawer.setOnClickListener(v -> setDrawerOpen(true, true));
			LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(dp(168), dp(44));
			openParams.gravity = Gravity.CENTER_HORIZONTAL;
			openParams.setMargins(0, dp(20), 0, 0);
			empty.addView(openDrawer, openParams);
			messageListView.addView(empty, matchWidthWrapHeight());
			return;
		}
		for (MessageItem message : session.messages) {
			messageListView.addView(messageRow(message), matchWidthWrapHeight());
		}
	}

	/**
	 * User messages are right-aligned with the avatar after the bubble; other messages are
	 * left-aligned with the avatar first. The bubble fill, corner radius and elevation also differ
	 * by sender.
	 */
	private LinearLayout messageRow(MessageItem message) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(message.user ? Gravity.RIGHT : Gravity.LEFT);
		row.setPadding(dp(2), 0, dp(2), dp(12));
		LinearLayout bubble = column();
		bubble.setPadding(dp(13), dp(10), dp(13), dp(11));
		// The user check comes first, so a user message flagged as an error keeps the soft accent
		// fill. Its border and author text still turn danger-colored, because those checks look
		// only at error.
		int bubbleFill = message.user
			? COLOR_ACCENT_SOFT
			: message.error
				? theme.dangerBackground()
				: COLOR_SURFACE;
		int border = message.error ? COLOR_DANGER : COLOR_BORDER;
		bubble.setBackground(rounded(bubbleFill, message.user ? 20 : 16, border));
		bubble.setElevation(message.user ? 0 : dp(1));
		// The author line reads "<You or author> · <status label of meta>" on one ellipsized line.
		TextView author = text(
			(message.user ? strings.text(MobileStrings.Key.YOU) : message.author)
				+ " \u00b7 "
				+ strings.statusLabel(message.meta),
			10,
			message.error ? COLOR_DANGER : COLOR_MUTED,
			Typeface.BOLD
		);
		author.setSingleLine(true);
		author.setEllipsize(TextUtils.TruncateAt.END);
		bubble.addView(author, matchWidthWrapHeight());
		// Messages whose meta counts as waiting get an animated indicator between the author line
		// and the body.
		if (MobileMessagePresentation.isWaitingStatus(message.meta)) {
			MobileBreathingIndicator indicator = new MobileBreathingIndicator(activity, COLOR_ACCENT);
			LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dp(46), dp(18));
			indicatorParams.setMargins(0, dp(4), 0, 0);
			bubble.addView(indicator, indicatorParams);
		}
		// The body is localized from a key and argument when available, otherwise taken as given.
		// The same text is rendered as markdown and offered for copying.
		String renderedBody = strings.localMessage(message.bodyKey, message.bodyArgument, message.body);
		renderMessageBody(bubble, renderedBody);
		// The long-press menu is attached only when the message has an id and a non-empty rendered
		// body. For a waiting agent reply, deleteAction is null, so the menu receives no delete
		// callback.
		if (!message.id.isEmpty() && !renderedBody.isEmpty()) {
			// Replies still waiting for the agent cannot be deleted.
			Runnable deleteAction = message.user
					|| !MobileMessagePresentation.isWaitingStatus(message.meta)
						? () -> actions.deleteMessage(selectedSessionId, message.id)
						: null;
			bubble.setLongClickable(true);
			bubble.setOnLongClickListener(v -> {
				MobileMessageActions.show(
					activity,
					theme,
					strings.text(MobileStrings.Key.COPY_MESSAGE),
					strings.text(MobileStrings.Key.DELETE_MESSAGE),
					strings.text(MobileStrings.Key.MESSAGE_COPIED),
					strings.text(MobileStrings.Key.DELETE_MESSAGE_CONFIRM),
					renderedBody,
					deleteAction
				);
				return true;
			});
		}
		View avatar = messageAvatarView(message);
		// The bubble is at most 310dp wide on compact screens or 620dp otherwise, at most the
		// screen width minus 82dp, and never under 170dp. Example: a compact 360dp screen gives
		// min(310, 278) = 278dp.
		int bubbleWidth = Math.min(
			dp(compact ? 310 : 620),
			activity.getResources().getDisplayMetrics().widthPixels - dp(82)
		);
		LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(
			Math.max(dp(170), bubbleWidth),
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(32), dp(32));
		// The 7dp gap is placed on the avatar side that faces the bubble: left for user avatars,
		// right for others.
		avatarParams.setMargins(message.user ? dp(7) : 0, 0, message.user ? 0 : dp(7), 0);
		if (message.user) {
			row.addView(bubble, bubbleParams);
			row.addView(avatar, avatarParams);
		} else {
			row.addView(avatar, avatarParams);
			row.addView(bubble, bubbleParams);
		}
		return row;
	}

	/**
	 * Agent messages get a generated avatar from the message's avatarLabel. User messages get the
	 * user's bitmap, which may be null; the "You" text is also passed in.
	 */
	private View messageAvatarView(MessageItem message) {
		if (!message.user) {
			return MobileModelAvatar.create(
				activity,
				message.avatarLabel,
				theme.neutralAvatar(),
				COLOR_DRAWER_SURFACE,
				COLOR_BORDER,
				COLOR_TEXT
			);
		}
		return MobileUserAvatar.create(
			activity,
			userAvatarBitmap,
			strings.text(MobileStrings.Key.YOU),
			COLOR_ACCENT,
			COLOR_ACCENT_DARK,
			Color.TRANSPARENT,
			COLOR_ACCENT_CONTRAST
		);
	}

	/**
	 * Switches the drawer between the workspace list and the settings panel. The settings content
	 * is rebuilt only while expanded, so a closed panel costs nothing on each render. The selected
	 * workspace id is passed, or "" when there is none.
	 */
	private void renderSettingsPanel() {
		if (settingsPanelView == null || settingsScroll == null || workspaceScroll == null) return;
		settingsButton.setContentDescription(
			settingsExpanded
				? strings.text(MobileStrings.Key.CLOSE_SETTINGS_DESCRIPTION)
				: strings.text(MobileStrings.Key.OPEN_SETTINGS_DESCRIPTION)
		);
		if (!settingsExpanded) {
			settingsScroll.setVisibility(View.GONE);
			workspaceScroll.setVisibility(View.VISIBLE);
			return;
		}
		workspaceScroll.setVisibility(View.GONE);
		settingsScroll.setVisibility(View.VISIBLE);
		WorkspaceSettingsView.render(
			activity,
			settingsPanelView,
			theme,
			strings,
			connectionState,
			eventLines,
			selectedWorkspace() == null ? "" : MobileFormatters.workspaceId(selectedWorkspace()),
			remoteModelConfig,
			remoteModelConfigLoading,
			remoteModelConfigNotice,
			new WorkspaceSettingsView.Actions() {
				public void changeTheme(MobileTheme.Name theme) { actions.changeTheme(theme); }
				public void changeLocale(MobileStrings.LocaleName locale) { actions.changeLocale(locale); }
				public void checkForUpdates() { actions.checkForUpdates(); }
				public void requestModelConfig(String workspaceId) { actions.requestModelConfig(workspaceId); }
				public void updateModelConfig(String workspaceId, String providerId, String modelId, String reasoningEffort, String revision) {
					actions.updateModelConfig(workspaceId, providerId, modelId, reasoningEffort, revision);
				}
			}
		);
	}

	/**
	 * When shown, the message names the workspace being prepared and falls back to the desktop
	 * string for an empty label. The same text goes into the overlay's content description for
	 * screen readers.
	 */
	private void renderWorkspaceTransition() {
		if (workspaceTransitionView == null || workspaceTransitionMessageView == null) return;
		if (!workspaceTransitioning) {
			workspaceTransitionView.setVisibility(View.GONE);
			return;
		}
		String label = workspaceTransitionLabel.isEmpty()
			? strings.text(MobileStrings.Key.DESKTOP)
			: workspaceTransitionLabel;
		String message = strings.workspacePreparing(label);
		workspaceTransitionMessageView.setText(message);
		workspaceTransitionView.setContentDescription(
			strings.text(MobileStrings.Key.PREPARING_WORKSPACE) + ". " + message
		);
		workspaceTransitionView.setVisibility(View.VISIBLE);
		// bringToFront keeps the overlay above the drawer and scrim even if the child order of
		// root has changed since createView.
		workspaceTransitionView.bringToFront();
	}

	/**
	 * Returns true when the back press was handled here. Priority order: a transition swallows it,
	 * open settings are closed through toggleSettings (the host flips the state), and an open
	 * drawer is closed. Otherwise it returns false so the host can handle back.
	 */
	boolean handleBackPressed() {
		if (workspaceTransitioning) return true;
		if (settingsExpanded) {
			actions.toggleSettings();
			return true;
		}
		if (drawerController != null && drawerController.isOpen()) {
			setDrawerOpen(false, true);
			return true;
		}
		return false;
	}

	private void renderMessageBody(LinearLayout bubble, String body) {
		markdownRenderer.renderInto(bubble, body);
	}

	private void setDrawerOpen(boolean open, boolean animate) {
		if (drawerController != null) drawerController.setOpen(open, animate);
	}

	/**
	 * Returns null for -1 or any index outside the current workspace list, so a stale index after
	 * the list shrinks means no selection.
	 */
	private JSONObject selectedWorkspace() {
		if (selectedWorkspaceIndex < 0 || selectedWorkspaceIndex >= workspaces.size()) return null;
		return workspaces.get(selectedWorkspaceIndex);
	}

	/**
	 * Linear search by id. Returns null when nothing is selected or when the selected id is not
	 * among the rendered sessions.
	 */
	private SessionItem selectedSession() {
		if (selectedSessionId == null) return null;
		for (SessionItem session : sessions) {
			if (selectedSessionId.equals(session.id)) return session;
		}
		return null;
	}

	/**
	 * Zero minimum height and width let the layout params alone set the button size. A 999dp
	 * radius rounds the ends into a pill at any height.
	 */
	private Button accentButton(String label) {
		Button button = new Button(activity);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextColor(COLOR_ACCENT_CONTRAST);
		button.setTextSize(13);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setPadding(dp(14), 0, dp(14), 0);
		button.setMinHeight(0);
		button.setMinWidth(0);
		button.setBackground(gradient(COLOR_ACCENT, COLOR_ACCENT_DARK, GradientDrawable.Orientation.LEFT_RIGHT, 999, Color.TRANSPARENT));
		return button;
	}

	private Button drawerPrimaryButton(String label) {
		Button button = accentButton(label);
		button.setTextSize(12);
		return button;
	}

	/**
	 * The drawer flag picks drawer colors or the plain surface colors for text, fill and border.
	 */
	private Button iconButton(String label, boolean drawer) {
		Button button = new Button(activity);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextSize(18);
		button.setTextColor(drawer ? COLOR_DRAWER_TEXT : COLOR_TEXT);
		button.setGravity(Gravity.CENTER);
		button.setPadding(0, 0, 0, dp(1));
		button.setMinHeight(0);
		button.setMinWidth(0);
		button.setBackground(rounded(
			drawer ? COLOR_DRAWER_SURFACE : COLOR_SURFACE_SOFT,
			14,
			drawer ? COLOR_DRAWER_BORDER : COLOR_BORDER
		));
		return button;
	}

	/**
	 * compactStyle shrinks text, minimum height and side padding; the 999dp radius makes the
	 * background a capsule.
	 */
	private TextView pill(String label, int background, int foreground, boolean compactStyle) {
		TextView view = text(label, compactStyle ? 9 : 10, foreground, Typeface.BOLD);
		view.setGravity(Gravity.CENTER);
		view.setMinHeight(dp(compactStyle ? 22 : 28));
		view.setPadding(dp(compactStyle ? 7 : 9), 0, dp(compactStyle ? 7 : 9), 0);
		view.setBackground(rounded(background, 999, Color.TRANSPARENT));
		return view;
	}

	private TextView text(String value, int sp, int color, int style) {
		TextView view = new TextView(activity);
		view.setText(value);
		view.setTextSize(sp);
		view.setTextColor(color);
		view.setTypeface(Typeface.DEFAULT, style);
		return view;
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/**
	 * The 1dp border is drawn only when the stroke color has non-zero alpha, so callers pass
	 * Color.TRANSPARENT to mean no border.
	 */
	private GradientDrawable rounded(int fill, int radiusDp, int stroke) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(dp(radiusDp));
		if (Color.alpha(stroke) > 0) drawable.setStroke(dp(1), stroke);
		return drawable;
	}

	/**
	 * Same border rule as rounded, with a two-color linear fill along the given orientation.
	 */
	private GradientDrawable gradient(
		int start,
		int end,
		GradientDrawable.Orientation orientation,
		int radiusDp,
		int stroke
	) {
		GradientDrawable drawable = new GradientDrawable(
			orientation,
			new int[]{start, end}
		);
		drawable.setCornerRadius(dp(radiusDp));
		if (Color.alpha(stroke) > 0) drawable.setStroke(dp(1), stroke);
		return drawable;
	}

	private LinearLayout.LayoutParams matchWidthWrapHeight() {
		return new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
	}

	private LinearLayout.LayoutParams wrapContent() {
		return new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
	}

	private LinearLayout.LayoutParams wrapContentWithLeftMargin(int left) {
		LinearLayout.LayoutParams params = wrapContent();
		params.setMargins(dp(left), 0, 0, 0);
		return params;
	}

	/**
	 * Converts dp to pixels with rounding. For example, at density 2.75, dp(10) = 27.5, which
	 * rounds to 28px.
	 */
	private int dp(int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}
}
