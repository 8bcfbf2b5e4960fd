/*
 * Builds the project workspace. On the left are the navigator and a status grid; on the right is a
 * console split whose upper part is a help split. The constructor registers the view with the page
 * navigator and the event bus. Bus handlers either change the layout directly or hand a Runnable
 * from this package to the application's accessSynchronously, and those Runnables read and write
 * the package-private labels and task list declared here. Split positions are stored in a map
 * keyed by panel name before panels collapse and read back when they reopen, and help visibility
 * changes are saved with the project through the project store.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.PropertyScope;
import com.telsaria.studio.backend.settings.ConfigKeys;
import com.telsaria.studio.backend.settings.ProjectVisibility;
import com.telsaria.studio.backend.storage.ProjectStore;
import com.telsaria.studio.common.IdeInfo;
import com.telsaria.studio.common.JelasticService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.AskBeforeClosingEvent;
import com.telsaria.studio.common.event.BackgroundTaskEvent;
import com.telsaria.studio.common.event.ConsoleRequestEvent;
import com.telsaria.studio.common.event.ConsoleToggleEvent;
import com.telsaria.studio.common.event.EntityListenerHistoryAction;
import com.telsaria.studio.common.event.HelpPanelEvent;
import com.telsaria.studio.common.event.IdeStatusEvent;
import com.telsaria.studio.common.event.IdeStatusLayoutEvent;
import com.telsaria.studio.common.event.PanelsLockedEvent;
import com.telsaria.studio.common.event.ProjectRefreshEvent;
import com.telsaria.studio.common.event.ProjectStateEvent;
import com.telsaria.studio.common.event.WebStartStatusEvent;
import com.telsaria.studio.common.model.DesktopDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.jelastic.JelasticSettings;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.event.LockChangeEvent;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;

public class ProjectView extends VerticalLayout implements ActivatableComponent, PageChangeListener {

	private final EventBus eventBus;

	Project project;
	private PageNavigator viewState;

	Messages messages;
	IdeInfo ideInfo;
	private ProjectStore projectStore;
	private AppProperties appProperties;

	private final App application;

	private final ToolsPanel sideNavigator;

	/**
	 * Two columns by seven rows. Row 0 is rewritten by IdeStatusLayoutUpdate, and the background
	 * tasks indicator spans both columns of the last used row.
	 */
	GridLayout statusGrid;

	/**
	 * Compared case-insensitively, so this context name becomes an empty path and the link ends in
	 * a slash after the port.
	 */
	private static final String ROOT_CONTEXT_NAME = "ROOT";
	private JelasticService jelasticService;
	private HorizontalSplitPanel toolsSplit;
	private VerticalSplitPanel consoleSplit;
	private HorizontalSplitPanel helpSplit;
	private Component defaultHelp;

	public ProjectView(Project project, ToolsPanel sideNavigator, final NavigatorView navigatorView, EventBus eventBus, ConsolePanel consolePanel,
					   final PageNavigator viewState, HelpPanel2 helpPanel, Messages messages, IdeInfo ideInfo, ProjectStore projectStore,
					   AppProperties appProperties, App application, JelasticService jelasticService) {
		this.project = project;
		this.messages = messages;
		this.ideInfo = ideInfo;
		this.projectStore = projectStore;
		this.appProperties = appProperties;
		this.application = application;
		this.sideNavigator = sideNavigator;
		this.viewState = viewState;
		this.jelasticService = jelasticService;
		this.eventBus = eventBus;

		viewState.addListener(this);
		eventBus.register(this);


		addStyleName("project-view");
		setSizeFull();

		toolsSplit = new HorizontalSplitPanel();
		toolsSplit.addStyleName("project-view-hsplit");
		toolsSplit.setSizeFull();
		// The left pane starts at 370 pixels. The tools lock later sets it to 0 and restores it
		// from the saved position.
		toolsSplit.setSplitPosition(370, Unit.PIXELS);
		addComponent(toolsSplit);
		setExpandRatio(toolsSplit, 1f);

		VerticalLayout leftPanel = new VerticalLayout();
		leftPanel.setStyleName("project-view-left-panel");

		toolsSplit.addComponent(leftPanel);

		VerticalLayout navigatorLayout = new VerticalLayout();
		navigatorLayout.addStyleName("navigator");
		navigatorLayout.addComponent(sideNavigator);
		navigatorLayout.addComponent(navigatorView);
		navigatorLayout.setExpandRatio(navigatorView, 1);
		navigatorLayout.setSizeFull();

		leftPanel.addComponent(navigatorLayout);
		leftPanel.addComponent(createStatusPanel());
		leftPanel.setSizeFull();
		leftPanel.setExpandRatio(navigatorLayout, 1);

		consoleSplit = new VerticalSplitPanel();
		consoleSplit.addStyleName("project-view-vsplit");
		consoleSplit.setSizeFull();
		consoleSplit.setSecondComponent(consolePanel);
		ComponentIds.assign(consolePanel, "CONSOLE_PANEL");
		consolePanel.addStyleName("console");
		// No unit is given, so the position uses the split's default percentage unit: the upper
		// part takes 90 percent of the height and the console 10.
		consoleSplit.setSplitPosition(90f);
		consolePanel.setWidth("100%");

		toolsSplit.addComponent(consoleSplit);

		helpSplit = new HorizontalSplitPanel();
		helpSplit.setStyleName("project-view-help-hsplit");
		helpSplit.setSizeFull();
		// The trailing true measures the 350 pixels from the right edge, so the help panel keeps a
		// fixed width when the window is resized.
		helpSplit.setSplitPosition(350, Unit.PIXELS, true);
		helpSplit.setSecondComponent(helpPanel);
		helpPanel.setHeight("100%");
		// Kept in a field so onHelpComponentChanged can put it back after a page's help is
		// removed.
		defaultHelp = createShortcutHelp();
		helpSplit.setFirstComponent(defaultHelp);

		consoleSplit.setFirstComponent(helpSplit);
	}

	/**
	 * Collapses the help split when the saved project setting hides help. When help is visible the
	 * split is already unlocked, so the call returns early.
	 */
	@PostConstruct
	public void applyProjectVisibility() {
		applyHelpLock(!ProjectVisibility.isHelpVisible(project), true);
	}

	@Subscribe
	public void onProjectStateChanged(ProjectStateEvent e) {
		// Nothing is refreshed while loading. Only the loaded state rebuilds the URLs, and any
		// other state is ignored.
		if (e.isLoading())
			return;

		if (e.isLoaded()) {
			updateWebAppUrl();
			updatePortalUrl();
			updateWebStartUrl();
			// Only the loaded state refreshes the cloud link, which calls the cloud service;
			// onProjectRefresh rebuilds the local links only.
			updateCloudUrl();
		}
	}

	@Subscribe
	public void onProjectRefresh(ProjectRefreshEvent e) {
		updateWebAppUrl();
		updatePortalUrl();
		updateWebStartUrl();
	}

	Label backgroundTasksLabel;

	Label ideLabel;
	Label ideStatusLabel;
	Label webAppUrlLabel;
	Label portalLabel;
	Label portalUrlLabel;
	Label cloudLabel;
	Label cloudUrlLabel;
	Label webStartUrlLabel;
	Label webStartLabel;

	/**
	 * Start events still running, in arrival order, which sets the order of names in the tooltip.
	 * BackgroundTasksUpdate fills and empties it, and hasNoBackgroundTasks reads it.
	 */
	LinkedList<BackgroundTaskEvent> backgroundTasks = new LinkedList<>();
	/**
	 * Last known split positions under "helpPanel", "consolePanel" and "toolsPanel". They are
	 * written before a panel collapses and read when it reopens.
	 */
	private Map<String, Float> panelPositions = new HashMap<>();
	/**
	 * Built here but placed in the grid only when IdeStatusLayoutUpdate switches row 0 to combined
	 * mode.
	 */
	HorizontalLayout databaseStatusLayout;


	private Component createStatusPanel() {
		Panel statusPanel = new Panel();
		statusGrid = new GridLayout(2, 7);
		statusGrid.setWidth("100%");
		statusGrid.setMargin(true);

		// row is post-incremented after each right-hand cell, so every label pair gets its own
		// row. The IDE pair lands in row 0, the row IdeStatusLayoutUpdate replaces.
		int row = 0;

		Label hsqlLabel = new Label(messages.getMessage("ProjectView.hsql"));
		hsqlLabel.setWidthUndefined();
		Label hsqlStatusLabel = new Label(messages.getMessage("ProjectView.hsqlStatus", 9001));
		hsqlStatusLabel.setWidthUndefined();

		databaseStatusLayout = new HorizontalLayout();
		databaseStatusLayout.setSpacing(true);
		databaseStatusLayout.setWidthUndefined();
		databaseStatusLayout.addComponent(hsqlLabel);
		databaseStatusLayout.addComponent(hsqlStatusLabel);

		ideLabel = new Label(messages.getMessage("ProjectView.ide"));
		ideLabel.setWidthUndefined();
		ideStatusLabel = new Label(messages.getMessage("ProjectView.ideStatusOff"));
		ideStatusLabel.setWidthUndefined();
		// Starts disabled with the off text until an IDE status event arrives.
		ideStatusLabel.setEnabled(false);

		statusGrid.addComponent(wrapComponentAligned(ideLabel, Alignment.TOP_RIGHT), 0, row);
		statusGrid.addComponent(wrapComponent(ideStatusLabel), 1, row++);
		Label webAppLabel = new Label(messages.getMessage("ProjectView.webApp"));
		statusGrid.addComponent(wrapComponentAligned(webAppLabel, Alignment.TOP_RIGHT), 0, row);
		webAppUrlLabel = new Label();
		webAppUrlLabel.setStyleName("url-label");
		webAppUrlLabel.setContentMode(ContentMode.HTML);
		// URL labels start disabled until a running-state update enables them.
		webAppUrlLabel.setEnabled(false);
		statusGrid.addComponent(wrapComponent(webAppUrlLabel), 1, row++);
		webAppUrlLabel.setWidth(100, Unit.PERCENTAGE);

		portalLabel = new Label(messages.getMessage("ProjectView.portal"));
		// Optional sections are shown only when the project has the matching feature;
		// ProjectSettingsUpdate toggles them later.
		portalLabel.setVisible(project.isPortal());
		statusGrid.addComponent(wrapComponentAligned(portalLabel, Alignment.TOP_RIGHT), 0, row);
		portalUrlLabel = new Label();
		portalUrlLabel.setStyleName("url-label");
		portalUrlLabel.setContentMode(ContentMode.HTML);
		portalUrlLabel.setVisible(project.isPortal());
		portalUrlLabel.setEnabled(false);
		statusGrid.addComponent(wrapComponent(portalUrlLabel), 1, row++);
		portalUrlLabel.setWidth(100, Unit.PERCENTAGE);

		webStartLabel = new Label(messages.getMessage("ProjectView.webStart"));
		webStartLabel.setVisible(project.isDesktopClient());
		statusGrid.addComponent(wrapComponentAligned(webStartLabel, Alignment.TOP_RIGHT), 0, row);
		webStartUrlLabel = new Label();
		webStartUrlLabel.setStyleName("url-label");
		webStartUrlLabel.setContentMode(ContentMode.HTML);
		webStartUrlLabel.setVisible(project.isDesktopClient());
		webStartUrlLabel.setEnabled(false);
		statusGrid.addComponent(wrapComponent(webStartUrlLabel), 1, row++);
		webStartUrlLabel.setWidth(100, Unit.PERCENTAGE);

		cloudLabel = new Label(messages.getMessage("ProjectView.cloud"));
		cloudLabel.setVisible(project.isCloud());
		statusGrid.addComponent(wrapComponentAligned(cloudLabel, Alignment.TOP_RIGHT), 0, row);
		cloudUrlLabel = new Label();
		cloudUrlLabel.setStyleName("url-label");
		cloudUrlLabel.setContentMode(ContentMode.HTML);
		cloudUrlLabel.setVisible(project.isCloud());
		statusGrid.addComponent(wrapComponent(cloudUrlLabel), 1, row++);
		cloudUrlLabel.setWidth(100, Unit.PERCENTAGE);

		backgroundTasksLabel = new Label();
		backgroundTasksLabel.setStyleName("background-tasks-indicator-idle");
		// Spans both columns of the row after the cloud row.
		statusGrid.addComponent(backgroundTasksLabel, 0, row, 1, row);
		statusPanel.setContent(statusGrid);
		statusPanel.setStyleName("status-panel");
		return statusPanel;
	}

	/**
	 * Every local link points at localhost on the project's server port. For example, port 8080
	 * gives localhost:8080.
	 */
	private String getTomcatAddress() {
		return "localhost:" + project.getTomcatPort();
	}

	/**
	 * Uses the desktop extension's web start base path when both the extension and the path exist.
	 * Otherwise it uses the module prefix plus "-webstart", so a prefix of "shop" links to
	 * localhost:<port>/shop-webstart.
	 */
	final void updateWebStartUrl() {
		String url;
		DesktopDependencies desktopDependencies = (DesktopDependencies) project.getExtension(DesktopDependencies.class);
		String webstartBasePath = desktopDependencies != null && desktopDependencies.getWebstartBasePath() != null
				? desktopDependencies.getWebstartBasePath()
				: project.getModulePrefix() + "-webstart";
		url = webstartBasePath;
		webStartUrlLabel.setValue(buildUrlLink(url));

	}

	/**
	 * Reads the web context name from web-app scope properties and falls back to "app" when it is
	 * absent. A value equal to ROOT in any case becomes empty, giving a link ending at
	 * "localhost:<port>/".
	 */
	final void updateWebAppUrl() {
		String url;
		String webContextProperty = appProperties.getProperty(PropertyScope.WEB_APP_SCOPE, "cuba.webContextName");
		if (webContextProperty == null)
			webContextProperty = "app";

		if (webContextProperty.equalsIgnoreCase(ROOT_CONTEXT_NAME))
			webContextProperty = "";

		url = webContextProperty;
		webAppUrlLabel.setValue(buildUrlLink(url));

	}

	/**
	 * Same rules as the web app URL, but it reads portal-scope properties and falls back to the
	 * module prefix plus "-portal".
	 */
	final void updatePortalUrl() {
		String url;
		String webContextProperty = appProperties.getProperty(PropertyScope.PORTAL_SCOPE, "cuba.webContextName");
		if (webContextProperty == null)
			webContextProperty = project.getModulePrefix() + "-portal";

		if (webContextProperty.equalsIgnoreCase(ROOT_CONTEXT_NAME))
			webContextProperty = "";

		url = webContextProperty;
		portalUrlLabel.setValue(buildUrlLink(url));

	}

	/**
	 * Asks the cloud service for the environment's full domain, adds the context path when one is
	 * set, and shows the link. Any RuntimeException from the lookup, including one from null
	 * settings, hides both cloud labels instead of reaching the caller.
	 */
	final void updateCloudUrl() {
		JelasticSettings jelasticSettings = project.getJelastic();
		String url;
		try {
			url = jelasticService.fetchEnvironment(jelasticSettings.getEnvironment(),
					jelasticSettings.getLogin(), jelasticSettings.getPassword(), jelasticSettings.getApi())
					.getEnv().getFullDomain();
			if (StringUtils.isNotEmpty(jelasticSettings.getContext()))
				url += "/" + jelasticSettings.getContext();
			// Unlike buildUrlLink, this link uses the remote domain rather than the local server
			// address.
			cloudUrlLabel.setValue("<a href='http://" + url + "' target='_blank'>" + url + "</a>");
			// Visibility is taken again from the project flag after a successful lookup, which
			// undoes a hide left by an earlier failed one.
			cloudLabel.setVisible(project.isCloud());
			cloudUrlLabel.setVisible(project.isCloud());
		} catch (RuntimeException e) {
			cloudLabel.setVisible(false);
			cloudUrlLabel.setVisible(false);
		}
	}

	/**
	 * Produces an HTML anchor that opens in a new tab and repeats the address as its text; the URL
	 * labels use HTML content mode to render it.
	 */
	private String buildUrlLink(String url) {
		return "<a href='http://" + getTomcatAddress() + "/" + url + "' target='_blank'>" + getTomcatAddress() + "/" + url + "</a>";
	}

	Component wrapComponent(Component component) {
		return wrapComponentAligned(component, null);
	}

	/**
	 * Wraps the component in a vertical layout with only a right margin (MarginInfo order is top,
	 * right, bottom, left). The component's width is set undefined so it sizes to its content, and
	 * a null alignment keeps the layout's default.
	 */
	Component wrapComponentAligned(Component component, Alignment alignment) {
		component.setWidthUndefined();
		VerticalLayout layout = new VerticalLayout();
		layout.setMargin(new MarginInfo(false, true, false, false));
		layout.addComponent(component);

		if (alignment != null)
			layout.setComponentAlignment(component, alignment);

		return layout;
	}

	/**
	 * Removes the old page's help and puts the default shortcut help back before showing the new
	 * page's help; when there is no new page, the default stays.
	 */
	@Override
	public void onHelpComponentChanged(PageView oldComponent, PageView newComponent) {
		if (oldComponent != null) {
			helpSplit.removeComponent(oldComponent.getRootLayout());
			helpSplit.setFirstComponent(defaultHelp);
		}
		if (newComponent != null) {
			helpSplit.setFirstComponent(newComponent.getRootLayout());
		}
	}

	private Component createShortcutHelp() {
		String str = getShortcutDescription();
		Label l = new Label(str, ContentMode.HTML);
		l.setStyleName("shortcut-descr");
		l.setHeightUndefined();
		l.setWidth(340, Unit.PIXELS);
		VerticalLayout layout = new VerticalLayout();
		layout.setSizeFull();
		layout.addComponent(l);
		layout.setComponentAlignment(l, Alignment.MIDDLE_CENTER);
		return layout;
	}

	/**
	 * Falls back to the default shortcut text when there is no page or no browser info. Only macOS
	 * clients get the alternative text.
	 */
	private String getShortcutDescription() {
		String str = messages.getMessage("ProjectView.defaultShortcutDescr");
		final Page page = application.getPage();
		if (page == null) {
			return str;
		}
		final WebBrowser webBrowser = page.getWebBrowser();
		if (webBrowser == null) {
			return str;
		}
		if (webBrowser.isMacOSX()) {
			str = messages.getMessage("ProjectView.osxShortcutDescr");
		}

		return str;
	}

	/**
	 * This handler and the other bus handlers below that build a Runnable defer their component
	 * changes to the application's accessSynchronously call.
	 */
	@Subscribe
	public void onSettingsChanged(EntityListenerHistoryAction event) {
		application.accessSynchronously(new ProjectSettingsUpdate(this, event));
	}

	@Subscribe
	public void onWebStartStatusChanged(WebStartStatusEvent event) {
		application.accessSynchronously(new WebStartStatusUpdate(this, event));
	}

	/**
	 * True only when running, the project has a desktop client, and a stream to the web start URL
	 * opens and closes. Any IOException gives false. The path rule matches updateWebStartUrl, and
	 * the caller waits until the connection succeeds or fails.
	 */
	boolean isWebStartReachable(boolean running) {
		if (running && project.isDesktopClient()) {
			DesktopDependencies desktopDependencies = (DesktopDependencies) project.getExtension(DesktopDependencies.class);
			String path = desktopDependencies != null && desktopDependencies.getWebstartBasePath() != null
					? desktopDependencies.getWebstartBasePath()
					: project.getModulePrefix() + "-webstart";
			String url = "http://" + getTomcatAddress() + "/" + path;
			try {
				new URL(url).openConnection().getInputStream().close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	@Subscribe
	public void onIdeStatusLayoutChanged(IdeStatusLayoutEvent event) {
		application.accessSynchronously(new IdeStatusLayoutUpdate(this, event));
	}

	@Subscribe
	public void onIdeStatusChanged(IdeStatusEvent event) {
		application.accessSynchronously(new IdeStatusUpdate(this, event));
	}

	@Subscribe
	public void onBackgroundTaskChanged(BackgroundTaskEvent event) {
		application.accessSynchronously(new BackgroundTasksUpdate(this, event));
	}

	public boolean hasNoBackgroundTasks() {
		return backgroundTasks.isEmpty();
	}

	/**
	 * When help is hidden while its split is unlocked, the current position is saved first so
	 * reopening returns to it. force is true so the change applies whatever the stored visibility,
	 * and the new visibility is then saved with the project.
	 */
	@Subscribe
	public void onHelpPanelToggled(HelpPanelEvent event) {
		final boolean hidden = !event.isVisible();
		if (hidden) {
			if (!helpSplit.isLocked())
				panelPositions.put("helpPanel", helpSplit.getSplitPosition());
		}
		applyHelpLock(hidden, true);
		// Update settings
		ProjectVisibility.setHelpVisible(project, !hidden);
		projectStore.save(project);
	}

	@Subscribe
	public void onAskBeforeClosingChanged(AskBeforeClosingEvent event) {
		// A true setting passes null as the value and a false one passes "false".
		project.setProperty("askBeforeClosing", (event.isAskBeforeClosing() == true) ? null : "false", ConfigKeys.ASK_BEFORE_CLOSING);
		projectStore.save(project);
	}

	/**
	 * Toggles help from its current lock state. An unlocked split has its position saved and
	 * collapses; a locked one reopens. The side navigator's check and the stored visibility are
	 * then set to match.
	 */
	@Subscribe
	public void onConsoleToggled(ConsoleToggleEvent event) {
		final boolean visible = !helpSplit.isLocked();
		if (visible)
			panelPositions.put("helpPanel", helpSplit.getSplitPosition());
		applyHelpLock(visible, true);
		sideNavigator.setHelpPanelChecked(!visible);
		// Update settings
		ProjectVisibility.setHelpVisible(project, !visible);
		projectStore.save(project);
	}


	/**
	 * Acts only when a page is open or the console or tools split is already locked. A locked
	 * state reopens all panels and an unlocked one collapses them, with emit false.
	 */
	@Subscribe
	public void onConsoleRequested(ConsoleRequestEvent event) {
		final boolean locked = isConsoleOrToolsLocked();
		if (viewState.getCurrentPage() != null || locked)
			applyLockState(locked, false);
	}

	/**
	 * Only a locked layout is affected: applyLockState(true, true) reopens every panel and posts
	 * with emit true.
	 */
	@Subscribe
	public void onLockChanged(LockChangeEvent event) {
		if (isConsoleOrToolsLocked()) {
			applyLockState(true, true);
		}
	}

	private boolean isConsoleOrToolsLocked() {
		return consoleSplit.isLocked() || toolsSplit.isLocked();
	}

	/**
	 * locked describes the current state and the call flips it. When false, the console and tools
	 * positions are saved, along with the help position if help is unlocked, and all three splits
	 * collapse; when true, they reopen. Help uses force false, so it reopens only if the project
	 * still shows help. A PanelsLockedEvent with the new state is posted each time.
	 */
	private void applyLockState(boolean locked, boolean emit) {
		if (!locked) {
			panelPositions.put("consolePanel", consoleSplit.getSplitPosition());

			panelPositions.put("toolsPanel", toolsSplit.getSplitPosition());

			if (!helpSplit.isLocked())
				panelPositions.put("helpPanel", helpSplit.getSplitPosition());
		}
		applyHelpLock(!locked, false);
		applyConsoleLock(!locked);
		applyToolsLock(!locked);
		eventBus.post(new PanelsLockedEvent(!locked, emit));
	}

	/**
	 * A null position gives 0, and values over 50 are mirrored to 100 minus the value: 90 becomes
	 * 10, while 30 stays 30.
	 */
	private float toSplitPosition(Float position) {
		if (position == null)
			return 0;
		return (position > 50) ? 100 - position : position;
	}

	private void applyConsoleLock(boolean lock) {
		// Returns early when already in the requested state, so repeated calls neither move the
		// split nor toggle styles.
		if (consoleSplit.isLocked() == lock)
			return;
		float position = toSplitPosition(panelPositions.get("consolePanel"));
		// A collapse sets 0 and adds the invisible style. Reopening uses the mapped position with
		// reverse true, measured from the bottom, so a saved 90 percent becomes 10 from the
		// bottom, the same place.
		consoleSplit.setSplitPosition((lock == false) ? position : 0, true);
		consoleSplit.setLocked(lock);
		if (lock)
			consoleSplit.addStyleName("invisible");
		else
			consoleSplit.removeStyleName("invisible");
	}

	private void applyToolsLock(boolean lock) {
		if (toolsSplit.isLocked() == lock)
			return;
		// Reopening unboxes the saved tools position, so it relies on applyLockState having stored
		// one before the collapse.
		toolsSplit.setSplitPosition(lock == false ? panelPositions.get("toolsPanel") : 0);
		toolsSplit.setLocked(lock);
		if (lock)
			toolsSplit.addStyleName("invisible");
		else
			toolsSplit.removeStyleName("invisible");
	}

	/**
	 * Returns early when already in the requested state. A collapse always applies; reopening
	 * applies only when the project shows help or force is set. Reopening uses the saved help
	 * position, or 350 if none, measured from the right edge, and the help panel itself is hidden
	 * while the split is collapsed.
	 */
	private void applyHelpLock(boolean lock, boolean force) {
		if (helpSplit.isLocked() == lock)
			return;
		boolean helpVisible = ProjectVisibility.isHelpVisible(project);
		if (lock || helpVisible || force) {
			Float helpPosition = panelPositions.get("helpPanel");
			helpSplit.setSplitPosition(lock == false ? (helpPosition != null ? helpPosition : 350) : 0, true);
			helpSplit.setLocked(lock);

			if (helpSplit.getSecondComponent() instanceof HelpPanel2) {
				helpSplit.getSecondComponent().setVisible(!lock);
			}

			if (lock)
				helpSplit.addStyleName("invisible");
			else
				helpSplit.removeStyleName("invisible");
		}
	}

	/**
	 * Activation only switches the tasks label to the active style; the task list is not
	 * consulted.
	 */
	@Override
	public void activate() {
		backgroundTasksLabel.setStyleName("background-tasks-indicator-active");
	}
}
