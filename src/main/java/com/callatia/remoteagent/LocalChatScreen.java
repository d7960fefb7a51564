/*
 * Builds the local chat view tree once in createView and then redraws its dynamic parts on every
 * render call from the state snapshot the activity passes in. The conversation pane, a translucent
 * scrim and the drawer are stacked in one FrameLayout. The drawer's body swaps between the chat
 * list and the settings form. render stores the snapshot in fields, then rebuilds the chat list
 * and the message rows from scratch; the settings form is rebuilt only when the panel goes from
 * closed to open. The callers must call createView before render can draw anything, because render
 * only stores state while the root view does not exist.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Builds the mobile chat screen once in createView and redraws it from the activity's state in
 * render, in the layout language of WorkspaceScreen: a conversation pane with a composer, and a
 * drawer holding the conversation list or the settings panel. Every user action goes out through
 * Actions.
 */
final class LocalChatScreen {
	interface Actions {
		void createChat();
		void selectChat(String sessionId);
		void sendMessage();
		void stopGeneration();
		void toggleSettings();
		void closeToRemote();
		void saveConfig(String baseUrl, String apiKey, String defaultModel, String reasoningEffort);
		void clearApiKey();
		void changeTheme(MobileTheme.Name theme);
		void changeLocale(MobileStrings.LocaleName locale);
		void checkForUpdates();
		void deleteCurrentChat();
		void deleteMessage(String messageId);
	}

	/**
	 * The six effort choices are laid out in two rows of three: index / 3 picks the row and index
	 * % 3 the column. For example, "high" at index 3 goes first in the second row, with no left
	 * margin.
	 */
	private static final String[] REASONING_EFFORTS = { "minimal", "low", "medium", "high", "xhigh", "max" };

	private final Activity activity;
	private final Actions actions;
	private final MobileTheme theme;
	private final MobileStrings.LocaleName localeName;
	private final LocalChatStrings strings;
	private final MobileStrings appStrings;
	/**
	 * True below 720dp screen width. It closes the drawer after a chat is picked and caps message
	 * bubbles at 310dp instead of 620dp.
	 */
	private final boolean compact;
	private final MarkdownRenderer markdownRenderer;

	private FrameLayout root;
	private LinearLayout drawer;
	private View scrim;
	private TextView titleView;
	private TextView subtitleView;
	private TextView noticeView;
	private LinearLayout messageListView;
	private ScrollView messagesScroll;
	private EditText messageInput;
	private Button sendButton;
	private LinearLayout chatListView;
	private ScrollView chatScroll;
	private LinearLayout settingsPanelView;
	private ScrollView settingsScroll;
	private Button settingsButton;
	private MobileDrawerController drawerController;

	/**
	 * The snapshot from the last render call. The defaults let the renderers run before any render
	 * has arrived.
	 */
	private List<LocalChatSession> sessions = Collections.emptyList();
	private String selectedSessionId;
	private LocalAgentConfig config = LocalAgentConfig.defaults();
	private Bitmap userAvatarBitmap;
	private boolean generating;
	private boolean settingsExpanded;
	private String notice = "";
	/** "API key configured" and Clear key, shown while a key is stored. */
	private LinearLayout apiKeyRow;
	/**
	 * Reset from config each time the settings panel opens. The effort buttons change it directly,
	 * without a render, and Save reads it.
	 */
	private String selectedEffort = LocalAgentConfig.DEFAULT_REASONING_EFFORT;

	LocalChatScreen(Activity activity, Actions actions, MobileTheme theme, MobileStrings.LocaleName localeName, LocalChatStrings strings) {
		this.activity = activity;
		this.actions = actions;
		this.theme = theme;
		this.localeName = localeName;
		this.strings = strings;
		this.appStrings = new MobileStrings(localeName);
		// Computed once, from the width at construction time.
		this.compact = activity.getResources().getConfiguration().screenWidthDp < 720;
		this.markdownRenderer = new MarkdownRenderer(activity, theme);
	}

	/**
	 * Adds children in z-order: the pane at the bottom, the scrim over it, and the drawer on top.
	 * No content is filled in here, so the screen stays blank until the next render call.
	 */
	View createView() {
		root = new FrameLayout(activity);
		root.setBackgroundColor(theme.background);
		MobileWindowStyle.applyInsets(root);
		root.addView(buildConversationPane(), new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		scrim = new View(activity);
		scrim.setBackgroundColor(Color.argb(150, 9, 14, 27));
		// A tap anywhere outside the drawer lands on the scrim and closes the drawer.
		scrim.setOnClickListener(v -> setDrawerOpen(false));
		root.addView(scrim, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		drawer = buildDrawer();
		// The width is min(336dp, screen width - 36dp), then raised to at least 280dp. At density
		// 1, a 360px screen gives min(336, 324) = 324px; a 300px screen gives 264px, which is
		// raised to 280px.
		int drawerWidth = Math.min(dp(336), activity.getResources().getDisplayMetrics().widthPixels - dp(36));
		FrameLayout.LayoutParams drawerParams = new FrameLayout.LayoutParams(
			Math.max(dp(280), drawerWidth),
			FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.START
		);
		drawerParams.setMargins(dp(8), dp(8), 0, dp(8));
		root.addView(drawer, drawerParams);

		// Created last, after the drawer and the scrim are attached to root. Until it exists,
		// setDrawerOpen and closeDrawerIfOpen do nothing.
		drawerController = new MobileDrawerController(
			activity,
			root,
			drawer,
			scrim,
			theme.card,
			theme.border,
			theme.primary,
			dp(30),
			dp(64),
			dp(16),
			strings.text(LocalChatStrings.Key.OPEN_NAV_DESCRIPTION),
			strings.text(LocalChatStrings.Key.CLOSE_NAV_DESCRIPTION)
		);
		return root;
	}

	void render(
		List<LocalChatSession> sessions,
		String selectedSessionId,
		LocalAgentConfig config,
		Bitmap userAvatarBitmap,
		boolean generating,
		boolean settingsExpanded,
		String notice
	) {
		// Must be computed before the field is overwritten. It is true only on a closed-to-open
		// transition. Two renders in a row with settingsExpanded true give true and then false, so
		// the form is built once and keeps its typed text.
		boolean opening = settingsExpanded && !this.settingsExpanded;
		this.sessions = sessions;
		this.selectedSessionId = selectedSessionId;
		this.config = config;
		this.userAvatarBitmap = userAvatarBitmap;
		this.generating = generating;
		this.settingsExpanded = settingsExpanded;
		// A null notice becomes "" so that the renderers can call isEmpty on it.
		this.notice = notice == null ? "" : notice;
		// Before createView, the state is only stored; it is drawn on the first render after the
		// views exist.
		if (root == null) return;
		renderChatList();
		renderConversation();
		renderSettingsPanel(opening);
		// Settings live in the drawer, so settings opened from elsewhere (an invalid config on
		// send) bring the drawer along.
		if (opening) setDrawerOpen(true);
	}

	/**
	 * Returns "" before createView, when there is no input field yet.
	 */
	String draftText() {
		return messageInput == null ? "" : messageInput.getText().toString();
	}

	void setDraftText(String text) {
		if (messageInput != null) messageInput.setText(text);
	}

	void clearDraft() {
		setDraftText("");
	}

	void scrollMessagesToBottom() {
		if (messagesScroll == null) return;
		// Posted so the scroll runs after the pending layout has measured the rows just added; an
		// immediate fullScroll would stop at the old height.
		messagesScroll.post(() -> messagesScroll.fullScroll(ScrollView.FOCUS_DOWN));
	}

	/** True when Back closed the drawer. */
	boolean closeDrawerIfOpen() {
		// Returns false before createView or while the drawer is closed, so the caller can fall
		// back to its own Back handling.
		if (drawerController == null || !drawerController.isOpen()) return false;
		setDrawerOpen(false);
		return true;
	}

	/**
	 * Keeps references to the title, subtitle, notice, message list, input and send button, which
	 * renderConversation updates on every render.
	 */
	private LinearLayout buildConversationPane() {
		LinearLayout pane = column();
		pane.setPadding(dp(10), dp(10), dp(10), dp(10));

		LinearLayout header = column();
		header.setPadding(dp(14), dp(9), dp(10), dp(9));
		header.setBackground(rounded(theme.card, 22, theme.border));
		header.setElevation(dp(2));
		titleView = text("", 18, theme.text, Typeface.BOLD);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		header.addView(titleView, matchWidthWrapHeight());
		subtitleView = text("", 11, theme.muted, Typeface.NORMAL);
		subtitleView.setSingleLine(true);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		subtitleView.setPadding(0, dp(3), 0, 0);
		header.addView(subtitleView, matchWidthWrapHeight());
		pane.addView(header, matchWidthWrapHeight());

		noticeView = text("", 11, theme.muted, Typeface.NORMAL);
		noticeView.setPadding(dp(14), dp(6), dp(14), 0);
		noticeView.setVisibility(View.GONE);
		pane.addView(noticeView, matchWidthWrapHeight());

		messageListView = column();
		messageListView.setPadding(dp(4), dp(18), dp(4), dp(10));
		messagesScroll = new ScrollView(activity);
		messagesScroll.setFillViewport(true);
		messagesScroll.setClipToPadding(false);
		messagesScroll.addView(messageListView, matchWidthWrapHeight());
		// A height of 0 with weight 1 gives the message list all the height left between the
		// header or notice and the composer, which keeps the composer at the bottom.
		pane.addView(messagesScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout composer = new LinearLayout(activity);
		composer.setOrientation(LinearLayout.HORIZONTAL);
		composer.setGravity(Gravity.BOTTOM);
		composer.setPadding(dp(14), dp(10), dp(10), dp(10));
		composer.setBackground(rounded(theme.card, 22, theme.border));
		composer.setElevation(dp(6));
		messageInput = new EditText(activity);
		messageInput.setSingleLine(false);
		messageInput.setMinLines(2);
		messageInput.setMaxLines(5);
		messageInput.setGravity(Gravity.TOP | Gravity.START);
		messageInput.setHint(strings.text(LocalChatStrings.Key.MESSAGE_HINT));
		messageInput.setHintTextColor(theme.muted);
		messageInput.setTextColor(theme.text);
		messageInput.setTextSize(14);
		messageInput.setBackgroundColor(Color.TRANSPARENT);
		composer.addView(messageInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		sendButton = accentButton(strings.text(LocalChatStrings.Key.SEND));
		// One button: Stop while a reply streams, Send otherwise, decided at tap time.
		sendButton.setOnClickListener(v -> {
			if (generating) actions.stopGeneration();
			else actions.sendMessage();
		});
		composer.addView(sendButton, new LinearLayout.LayoutParams(dp(82), dp(42)));
		LinearLayout.LayoutParams composerParams = matchWidthWrapHeight();
		composerParams.setMargins(0, dp(7), 0, 0);
		pane.addView(composer, composerParams);
		return pane;
	}

	/**
	 * The chat list and the settings form share one FrameLayout cell; renderSettingsPanel shows
	 * one of them and hides the other.
	 */
	private LinearLayout buildDrawer() {
		SwipeDismissLinearLayout drawer = new SwipeDismissLinearLayout(activity);
		drawer.setPadding(dp(14), dp(16), dp(14), dp(14));
		drawer.setBackground(gradient(theme.chrome, theme.secondary, 26, theme.border));
		drawer.setElevation(dp(18));

		LinearLayout brand = new LinearLayout(activity);
		brand.setOrientation(LinearLayout.HORIZONTAL);
		brand.setGravity(Gravity.CENTER_VERTICAL);
		ImageView logoView = MobileBrandIcon.create(activity);
		brand.addView(logoView, new LinearLayout.LayoutParams(dp(44), dp(44)));
		LinearLayout brandText = column();
		brandText.setPadding(dp(11), 0, 0, 0);
		brandText.addView(text(strings.text(LocalChatStrings.Key.MOBILE_AGENT), 17, theme.text, Typeface.BOLD), matchWidthWrapHeight());
		TextView tagline = text(strings.text(LocalChatStrings.Key.TAGLINE), 9, theme.muted, Typeface.BOLD);
		tagline.setLetterSpacing(0.18f);
		tagline.setPadding(0, dp(2), 0, 0);
		brandText.addView(tagline, matchWidthWrapHeight());
		brand.addView(brandText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		drawer.addView(brand, matchWidthWrapHeight());

		Button remoteButton = accentButton("\u2190 " + strings.text(LocalChatStrings.Key.BACK_TO_REMOTE));
		remoteButton.setTextSize(12);
		remoteButton.setOnClickListener(v -> actions.closeToRemote());
		LinearLayout.LayoutParams remoteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
		remoteParams.setMargins(0, dp(16), 0, 0);
		drawer.addView(remoteButton, remoteParams);

		TextView listTitle = text(strings.text(LocalChatStrings.Key.CONVERSATIONS), 14, theme.text, Typeface.BOLD);
		listTitle.setPadding(dp(2), dp(20), dp(2), dp(6));
		drawer.addView(listTitle, matchWidthWrapHeight());

		FrameLayout drawerPanels = new FrameLayout(activity);
		chatListView = column();
		chatScroll = new ScrollView(activity);
		chatScroll.setFillViewport(true);
		chatScroll.addView(chatListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		drawerPanels.addView(chatScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		settingsPanelView = column();
		settingsScroll = new ScrollView(activity);
		settingsScroll.setFillViewport(true);
		settingsScroll.setVisibility(View.GONE);
		settingsScroll.addView(settingsPanelView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		drawerPanels.addView(settingsScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Weight 1 makes the panels fill the height between the list title and the footer, which
		// pins the footer to the bottom of the drawer.
		drawer.addView(drawerPanels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout footer = new LinearLayout(activity);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER_VERTICAL);
		footer.setPadding(0, dp(10), 0, 0);
		Button newChatButton = accentButton("\uff0b " + strings.text(LocalChatStrings.Key.NEW_CHAT));
		newChatButton.setTextSize(12);
		newChatButton.setOnClickListener(v -> actions.createChat());
		footer.addView(newChatButton, new LinearLayout.LayoutParams(0, dp(42), 1f));
		// Kept in a field because renderSettingsPanel switches its content description between
		// Settings and Close.
		settingsButton = iconButton("\u2699");
		settingsButton.setContentDescription(strings.text(LocalChatStrings.Key.SETTINGS));
		settingsButton.setOnClickListener(v -> actions.toggleSettings());
		LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(dp(42), dp(42));
		settingsParams.setMargins(dp(8), 0, 0, 0);
		footer.addView(settingsButton, settingsParams);
		drawer.addView(footer, matchWidthWrapHeight());
		return drawer;
	}

	/** Newest first, as the activity sorts them; the selected chat is marked. */
	private void renderChatList() {
		// The rows are rebuilt on every render, so no row outlives a list change. An empty list
		// shows a centred title and hint instead.
		chatListView.removeAllViews();
		if (sessions.isEmpty()) {
			TextView empty = text(strings.text(LocalChatStrings.Key.NO_CHATS), 13, theme.text, Typeface.BOLD);
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(dp(16), dp(36), dp(16), 0);
			chatListView.addView(empty, matchWidthWrapHeight());
			TextView hint = text(strings.text(LocalChatStrings.Key.NO_CHATS_HINT), 11, theme.muted, Typeface.NORMAL);
			hint.setGravity(Gravity.CENTER);
			hint.setPadding(dp(16), dp(7), dp(16), 0);
			chatListView.addView(hint, matchWidthWrapHeight());
			return;
		}
		for (LocalChatSession session : sessions) {
			// selectedSessionId may be null; equals then returns false and no row is marked.
			// session.id must not be null.
			boolean selected = session.id.equals(selectedSessionId);
			LinearLayout row = column();
			row.setPadding(dp(12), dp(9), dp(10), dp(9));
			row.setBackground(rounded(selected ? theme.primary : Color.TRANSPARENT, 12, selected ? theme.primary : Color.TRANSPARENT));
			// On compact screens, picking a chat also closes the drawer; on wide screens the
			// drawer stays open.
			row.setOnClickListener(v -> {
				actions.selectChat(session.id);
				if (compact) setDrawerOpen(false);
			});
			TextView title = text(session.title, 13, selected ? theme.primaryContrast : theme.text, Typeface.BOLD);
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);
			row.addView(title, matchWidthWrapHeight());
			TextView meta = text(MobileFormatters.timeLabel(session.updatedAt), 10, selected ? theme.primaryContrast : theme.muted, Typeface.NORMAL);
			meta.setPadding(0, dp(3), 0, 0);
			row.addView(meta, matchWidthWrapHeight());
			LinearLayout.LayoutParams params = matchWidthWrapHeight();
			params.setMargins(0, dp(4), 0, 0);
			chatListView.addView(row, params);
		}
	}

	private void renderConversation() {
		LocalChatSession session = selectedSession();
		titleView.setText(session == null ? strings.text(LocalChatStrings.Key.MOBILE_CHAT) : session.title);
		// The subtitle is the Running or Ready string, a middle dot, then config.model.
		subtitleView.setText(strings.text(generating ? LocalChatStrings.Key.RUNNING : LocalChatStrings.Key.READY) + " \u00b7 " + config.model);
		noticeView.setText(notice);
		noticeView.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
		sendButton.setText(strings.text(generating ? LocalChatStrings.Key.STOP : LocalChatStrings.Key.SEND));

		messageListView.removeAllViews();
		// The welcome block shows when no session matches the selection or the selected session
		// has no messages. Its body uses the ready text only when config.isConfigured().
		if (session == null || session.messages.isEmpty()) {
			LinearLayout welcome = column();
			welcome.setGravity(Gravity.CENTER_HORIZONTAL);
			welcome.setPadding(dp(18), dp(96), dp(18), dp(40));
			welcome.addView(MobileBrandIcon.create(activity), new LinearLayout.LayoutParams(dp(64), dp(64)));
			TextView title = text(strings.text(LocalChatStrings.Key.WELCOME_TITLE), 19, theme.text, Typeface.BOLD);
			title.setGravity(Gravity.CENTER);
			title.setPadding(0, dp(18), 0, 0);
			welcome.addView(title, matchWidthWrapHeight());
			TextView body = text(strings.text(config.isConfigured() ? LocalChatStrings.Key.WELCOME_READY_BODY : LocalChatStrings.Key.WELCOME_BODY), 13, theme.muted, Typeface.NORMAL);
			body.setGravity(Gravity.CENTER);
			body.setPadding(dp(20), dp(8), dp(20), 0);
			welcome.addView(body, matchWidthWrapHeight());
			messageListView.addView(welcome, matchWidthWrapHeight());
			return;
		}
		for (LocalChatMessage message : session.messages) {
			messageListView.addView(messageRow(message), matchWidthWrapHeight());
		}
	}

	/**
	 * A user message is right-aligned with its avatar after the bubble; any other message is
	 * left-aligned with the avatar first. A failed message gets the danger fill and stroke.
	 */
	private LinearLayout messageRow(LocalChatMessage message) {
		boolean user = LocalChatMessage.ROLE_USER.equals(message.role);
		boolean running = "running".equals(message.status);
		boolean failed = "failed".equals(message.status);
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(user ? Gravity.RIGHT : Gravity.LEFT);
		row.setPadding(dp(2), 0, dp(2), dp(12));
		LinearLayout bubble = column();
		bubble.setPadding(dp(13), dp(10), dp(13), dp(11));
		bubble.setBackground(rounded(
			user ? theme.secondary : failed ? theme.dangerBackground() : theme.card,
			user ? 20 : 16,
			failed ? theme.danger : theme.border
		));
		bubble.setElevation(user ? 0 : dp(1));
		TextView author = text(
			(user ? appStrings.text(MobileStrings.Key.YOU) : message.model) + " \u00b7 " + statusText(message),
			10,
			failed ? theme.danger : theme.muted,
			Typeface.BOLD
		);
		author.setSingleLine(true);
		author.setEllipsize(TextUtils.TruncateAt.END);
		bubble.addView(author, matchWidthWrapHeight());
		// A streaming reply gets a pulsing indicator between the author line and the rendered
		// text.
		if (running) {
			LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dp(46), dp(18));
			indicatorParams.setMargins(0, dp(4), 0, 0);
			bubble.addView(new MobileBreathingIndicator(activity, theme.primary), indicatorParams);
		}
		markdownRenderer.renderInto(bubble, message.content);
		// A message with empty content gets no long-press menu.
		if (!message.content.isEmpty()) {
			// Messages cannot be deleted while a reply streams; copying stays possible.
			Runnable deleteAction = generating ? null : () -> actions.deleteMessage(message.id);
			bubble.setLongClickable(true);
			bubble.setOnLongClickListener(v -> {
				MobileMessageActions.show(
					activity,
					theme,
					strings.text(LocalChatStrings.Key.COPY_MESSAGE),
					strings.text(LocalChatStrings.Key.DELETE_MESSAGE),
					strings.text(LocalChatStrings.Key.MESSAGE_COPIED),
					strings.text(LocalChatStrings.Key.DELETE_MESSAGE_CONFIRM),
					message.content,
					deleteAction
				);
				return true;
			});
		}
		View avatar = user
			? MobileUserAvatar.create(activity, userAvatarBitmap, appStrings.text(MobileStrings.Key.YOU), theme.primary, theme.primaryHover, Color.TRANSPARENT, theme.primaryContrast)
			: MobileModelAvatar.create(activity, message.model, theme.neutralAvatar(), theme.cardAlt, theme.border, theme.text);
		// The bubble width is min(310 or 620dp, screen width - 82dp), then at least 170dp. At
		// density 1, a compact 360px screen gives min(310, 278) = 278px.
		int bubbleWidth = Math.min(dp(compact ? 310 : 620), activity.getResources().getDisplayMetrics().widthPixels - dp(82));
		LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(Math.max(dp(170), bubbleWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(32), dp(32));
		avatarParams.setMargins(user ? dp(7) : 0, 0, user ? 0 : dp(7), 0);
		if (user) {
			row.addView(bubble, bubbleParams);
			row.addView(avatar, avatarParams);
		} else {
			row.addView(avatar, avatarParams);
			row.addView(bubble, bubbleParams);
		}
		return row;
	}

	/**
	 * Running, cancelled and failed messages show their status label; any other status shows the
	 * creation time.
	 */
	private String statusText(LocalChatMessage message) {
		if ("running".equals(message.status)) return strings.text(LocalChatStrings.Key.RUNNING);
		if ("cancelled".equals(message.status)) return strings.text(LocalChatStrings.Key.CANCELLED);
		if ("failed".equals(message.status)) return strings.text(LocalChatStrings.Key.REQUEST_FAILED);
		return MobileFormatters.timeLabel(message.createdAt);
	}

	/**
	 * The form is built when the panel opens and kept while it stays open, so renders during a
	 * streaming reply or a cleared key keep what is being typed.
	 */
	private void renderSettingsPanel(boolean opening) {
		// These lines run on every render, so the toggle, the panel swap and the key row follow
		// the state even while the form itself is not rebuilt.
		settingsButton.setContentDescription(strings.text(settingsExpanded ? LocalChatStrings.Key.CLOSE : LocalChatStrings.Key.SETTINGS));
		settingsScroll.setVisibility(settingsExpanded ? View.VISIBLE : View.GONE);
		chatScroll.setVisibility(settingsExpanded ? View.GONE : View.VISIBLE);
		// apiKeyRow is null until the panel has opened once. Refreshing its visibility here hides
		// the row after the key is cleared without rebuilding the form.
		if (apiKeyRow != null) apiKeyRow.setVisibility(config.hasApiKey() ? View.VISIBLE : View.GONE);
		if (!opening) return;
		// Unsaved effort choices are dropped when the panel closes and opens again.
		selectedEffort = config.reasoningEffort;
		LinearLayout panel = settingsPanelView;
		panel.removeAllViews();
		panel.setPadding(dp(11), dp(11), dp(11), dp(11));
		panel.setBackground(rounded(theme.cardAlt, 14, theme.border));
		// The notice is read only while the form is being built; a later notice shows only in the
		// conversation pane until the panel reopens.
		if (!notice.isEmpty()) {
			panel.addView(text(notice, 11, theme.danger, Typeface.BOLD), matchWidthWrapHeight());
		}
		panel.addView(text(strings.text(LocalChatStrings.Key.MODEL_SETTINGS), 13, theme.text, Typeface.BOLD), marginTop(6));
		// field appends its label and input straight to settingsPanelView, which is the same
		// object as panel. The call order therefore sets the on-screen order, and these calls must
		// come after removeAllViews.
		EditText baseUrlInput = field(LocalChatStrings.Key.API_BASE_URL, config.baseUrl, LocalAgentConfig.DEFAULT_BASE_URL);
		EditText modelInput = field(LocalChatStrings.Key.MODEL_ID, config.model, LocalAgentConfig.DEFAULT_MODEL);
		// Starts empty rather than showing the stored key; Save passes whatever has been typed,
		// empty included.
		EditText apiKeyInput = field(LocalChatStrings.Key.API_KEY, "", strings.text(LocalChatStrings.Key.API_KEY_HINT));
		// The password variation masks the typed characters.
		apiKeyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		apiKeyRow = row();
		apiKeyRow.addView(text(strings.text(LocalChatStrings.Key.API_KEY_CONFIGURED), 10, theme.success, Typeface.BOLD), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		apiKeyRow.addView(choiceButton(strings.text(LocalChatStrings.Key.CLEAR_API_KEY), false, actions::clearApiKey), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
		apiKeyRow.setVisibility(config.hasApiKey() ? View.VISIBLE : View.GONE);
		panel.addView(apiKeyRow, marginTop(4));

		panel.addView(sectionLabel(strings.text(LocalChatStrings.Key.REASONING_EFFORT)), marginTop(10));
		LinearLayout[] effortRows = { row(), row() };
		Button[] effortButtons = new Button[REASONING_EFFORTS.length];
		for (int index = 0; index < REASONING_EFFORTS.length; index++) {
			String effort = REASONING_EFFORTS[index];
			// A tap sets selectedEffort and restyles all six buttons in place, without going
			// through Actions or render. The array is fully filled before any tap can happen.
			effortButtons[index] = choiceButton(effort, effort.equals(selectedEffort), () -> {
				selectedEffort = effort;
				for (int other = 0; other < REASONING_EFFORTS.length; other++) {
					styleChoice(effortButtons[other], REASONING_EFFORTS[other].equals(effort));
				}
			});
			// The first button in each row gets no left margin; the others get 6dp.
			effortRows[index / 3].addView(effortButtons[index], weighted(index % 3 == 0 ? 0 : 6));
		}
		panel.addView(effortRows[0], matchWidthWrapHeight());
		panel.addView(effortRows[1], marginTop(6));

		Button save = accentButton(strings.text(LocalChatStrings.Key.SAVE_SETTINGS));
		save.setTextSize(12);
		// The fields are read at tap time, so Save sends the current text of all three inputs and
		// the effort picked last.
		save.setOnClickListener(v -> actions.saveConfig(
			baseUrlInput.getText().toString(),
			apiKeyInput.getText().toString(),
			modelInput.getText().toString(),
			selectedEffort
		));
		LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
		saveParams.setMargins(0, dp(12), 0, 0);
		panel.addView(save, saveParams);
		TextView nextRequest = text(strings.text(LocalChatStrings.Key.NEXT_REQUEST_NOTICE), 9, theme.muted, Typeface.NORMAL);
		nextRequest.setPadding(dp(2), dp(5), 0, 0);
		panel.addView(nextRequest, matchWidthWrapHeight());

		panel.addView(sectionLabel(appStrings.text(MobileStrings.Key.LANGUAGE)), marginTop(14));
		LinearLayout languages = row();
		// localeName and strings are final, so these labels and the checked choice change only
		// when a new LocalChatScreen is built.
		languages.addView(choiceButton(appStrings.text(MobileStrings.Key.CHINESE), localeName == MobileStrings.LocaleName.ZH_CN, () -> actions.changeLocale(MobileStrings.LocaleName.ZH_CN)), weighted(0));
		languages.addView(choiceButton(appStrings.text(MobileStrings.Key.ENGLISH), localeName == MobileStrings.LocaleName.EN_US, () -> actions.changeLocale(MobileStrings.LocaleName.EN_US)), weighted(6));
		panel.addView(languages, matchWidthWrapHeight());
		panel.addView(sectionLabel(appStrings.text(MobileStrings.Key.THEME)), marginTop(12));
		LinearLayout[] themeRows = { row(), row() };
		MobileTheme.Name[] names = MobileTheme.Name.values();
		// Theme buttons go two per row: indices 0 and 1 fill the first row, and 2 and 3 the
		// second.
		for (int index = 0; index < names.length; index++) {
			MobileTheme.Name name = names[index];
			boolean selected = theme.name == name;
			Button button = choiceButton((selected ? "\u2713 " : "\u25cf ") + appStrings.themeName(name), selected, () -> actions.changeTheme(name));
			// Unselected themes draw their label in their own primary colour, taken from
			// MobileTheme.forName, as a preview.
			if (!selected) button.setTextColor(MobileTheme.forName(name).primary);
			themeRows[index / 2].addView(button, weighted(index % 2 == 0 ? 0 : 6));
		}
		panel.addView(themeRows[0], matchWidthWrapHeight());
		panel.addView(themeRows[1], marginTop(6));

		MobileUpdateSettingsView.append(activity, panel, theme, localeName, actions::checkForUpdates);

		// Calls deleteCurrentChat directly on tap; this screen shows no confirmation of its own.
		Button delete = choiceButton(strings.text(LocalChatStrings.Key.DELETE_CHAT), false, actions::deleteCurrentChat);
		delete.setTextColor(theme.danger);
		LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
		deleteParams.setMargins(0, dp(16), 0, 0);
		panel.addView(delete, deleteParams);
	}

	/**
	 * Appends a label and a single-line input to settingsPanelView and returns the input so that
	 * Save can read it later.
	 */
	private EditText field(LocalChatStrings.Key label, String value, String hint) {
		settingsPanelView.addView(sectionLabel(strings.text(label)), marginTop(10));
		EditText input = new EditText(activity);
		input.setSingleLine(true);
		input.setText(value);
		input.setHint(hint);
		input.setHintTextColor(theme.muted);
		input.setTextColor(theme.text);
		input.setTextSize(13);
		input.setPadding(dp(10), dp(8), dp(10), dp(8));
		input.setBackground(rounded(theme.input, 10, theme.border));
		settingsPanelView.addView(input, matchWidthWrapHeight());
		return input;
	}

	/**
	 * A linear search over the current snapshot. It returns null when the id is null or no session
	 * has it.
	 */
	private LocalChatSession selectedSession() {
		for (LocalChatSession session : sessions) {
			if (session.id.equals(selectedSessionId)) return session;
		}
		return null;
	}

	private void setDrawerOpen(boolean open) {
		// Animated; it does nothing before createView has built the controller.
		if (drawerController != null) drawerController.setOpen(open, true);
	}

	private Button accentButton(String label) {
		Button button = new Button(activity);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextColor(theme.primaryContrast);
		button.setTextSize(13);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setPadding(dp(14), 0, dp(14), 0);
		button.setMinHeight(0);
		button.setMinWidth(0);
		// A radius far larger than the button height draws fully rounded ends.
		button.setBackground(gradient(theme.primary, theme.primaryHover, 999, Color.TRANSPARENT));
		return button;
	}

	private Button iconButton(String label) {
		Button button = new Button(activity);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextSize(18);
		button.setTextColor(theme.text);
		button.setGravity(Gravity.CENTER);
		button.setPadding(0, 0, 0, dp(1));
		button.setMinHeight(0);
		button.setMinWidth(0);
		button.setBackground(rounded(theme.cardAlt, 14, theme.border));
		return button;
	}

	/**
	 * The Runnable is wrapped in a click listener; styleChoice can restyle the button later
	 * without replacing that listener.
	 */
	private Button choiceButton(String label, boolean selected, Runnable action) {
		Button button = new Button(activity);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextSize(11);
		button.setMinHeight(0);
		button.setMinWidth(0);
		button.setPadding(dp(6), 0, dp(6), 0);
		styleChoice(button, selected);
		button.setOnClickListener(v -> action.run());
		return button;
	}

	/** A selected choice is filled with the primary colour; the others are outlined. */
	private void styleChoice(Button button, boolean selected) {
		button.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
		button.setTextColor(selected ? theme.primaryContrast : theme.text);
		button.setBackground(rounded(selected ? theme.primary : theme.secondary, 10, selected ? theme.primary : theme.border));
	}

	private TextView sectionLabel(String value) {
		TextView label = text(value, 10, theme.muted, Typeface.BOLD);
		label.setLetterSpacing(0.05f);
		return label;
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

	private LinearLayout row() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}

	private GradientDrawable rounded(int fill, int radiusDp, int stroke) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(dp(radiusDp));
		// A stroke is drawn only when its alpha is above zero, so passing Color.TRANSPARENT, as
		// unselected chat rows do, means no border.
		if (Color.alpha(stroke) > 0) drawable.setStroke(dp(1), stroke);
		return drawable;
	}

	private GradientDrawable gradient(int start, int end, int radiusDp, int stroke) {
		// The fill runs top to bottom from start to end.
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{start, end});
		drawable.setCornerRadius(dp(radiusDp));
		if (Color.alpha(stroke) > 0) drawable.setStroke(dp(1), stroke);
		return drawable;
	}

	private LinearLayout.LayoutParams matchWidthWrapHeight() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private LinearLayout.LayoutParams marginTop(int topDp) {
		LinearLayout.LayoutParams params = matchWidthWrapHeight();
		// Besides the top margin, every use also gets 4dp below.
		params.setMargins(0, dp(topDp), 0, dp(4));
		return params;
	}

	private LinearLayout.LayoutParams weighted(int leftDp) {
		// A zero width with weight 1 shares the row equally among its buttons, each 36dp tall.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(36), 1f);
		params.setMargins(dp(leftDp), 0, 0, 0);
		return params;
	}

	private int dp(int value) {
		// Converts dp to pixels and rounds. For example, 14dp at density 2.625 is 36.75, which
		// rounds to 37px.
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}
}
