/*
 * Builds the main project screen and keeps its status panel and split panes in step with event-bus
 * traffic. The constructor lays out a horizontal tools split with the navigator, project pane and
 * status panel on the left. Its right side is a vertical split holding the help split above the
 * console. Project load and refresh events rebuild the local server URLs from the Tomcat port,
 * module prefix and app properties, and rebuild the cloud URL from the environment service. Toggle
 * events collapse or restore the tools and help dividers, remembering earlier positions in
 * splitPositions, and help visibility and setting changes are saved through ProjectStore. Several
 * handlers hand an updater object to App.accessSynchronously instead of changing components
 * directly.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.ModuleKind;
import com.telsaria.studio.backend.db.status.DbStatusService;
import com.telsaria.studio.backend.project.ProjectStore;
import com.telsaria.studio.backend.settings.ProjectSettings;
import com.telsaria.studio.backend.settings.PropertyScope;
import com.telsaria.studio.common.EnvironmentService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.LocalMessages;
import com.telsaria.studio.common.events.ActionEvent;
import com.telsaria.studio.common.events.DatabaseChangeEvent;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.events.HelpPanelToggleEvent;
import com.telsaria.studio.common.events.ProjectLoadEvent;
import com.telsaria.studio.common.events.ProjectRefreshEvent;
import com.telsaria.studio.common.events.SettingChangeEvent;
import com.telsaria.studio.common.events.StatusUpdateEvent;
import com.telsaria.studio.common.events.TasksUpdatedEvent;
import com.telsaria.studio.common.events.ToggleEvent;
import com.telsaria.studio.common.events.UserProfile;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.WebStartPluginModel;
import com.telsaria.studio.common.model.jelastic.JelasticSettings;
import com.telsaria.studio.ui.HelpContent;
import com.telsaria.studio.ui.common.StudioFontIcon;
import com.telsaria.studio.ui.common.UiIds;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.Responsive;
import com.vaadin.server.Sizeable;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class ProjectView extends VerticalLayout implements ViewComponent, BackgroundTasksListener {
    /**
     * Pixel minimum for the tools divider. onToolsPanelClicked also uses it, via
     * getMinSplitPosition, as the collapsed position.
     */
    private static final int LEFT_MIN_POSITION = 40;
    /**
     * Pixel minimum for the help divider, which is measured from the right edge.
     */
    private static final int HELP_MIN_POSITION = 9;
    /**
     * Both toggle handlers and updateHelpSplit compare the raw getSplitPosition value against this
     * number. Above 70 counts as expanded; 70 or below counts as collapsed.
     */
    private static final int PANEL_COLLAPSE_THRESHOLD = 70;

    private final EventEngine eventEngine;
    com.telsaria.studio.common.model.ProjectModel project;
    Messages messages;
    LocalMessages notifier;
    ProjectStore projectStore;
    private AppProperties appProperties;
    private final App app;
    private final ServerController navigator;
    GridLayout statusGrid;
    /**
     * A context name equal to this, ignoring case, becomes an empty path, so the link points at
     * the server root.
     */
    private static final String ROOT_CONTEXT = "ROOT";
    private EnvironmentService environmentService;

    TimedSplitPanel toolsSplit;
    HorizontalSplitPanel helpSplit;
    private Component shortcutHelp;

    Label backgroundIndicator;

    Label ideStatusLabel;

    Label webAppUrl;

    Label portalLabel;
    Label portalUrl;

    Label polymerLabel;
    Label polymerUrl;

    Label cloudLabel;
    Label cloudUrl;

    Label webStartUrl;

    Label webStartLabel;

    LinkedList<EntityChangedEvent> pendingMessages = new LinkedList<>();

    /**
     * Keys are "helpPanel" and "toolsPanel". Each holds the divider position saved just before a
     * collapse and is read back on expand. When a key is missing, the fallbacks are 350 and 342.
     */
    private Map<String, Float> splitPositions = new HashMap<>();
    HorizontalLayout connStatusLayout;
    Label ideLabel;
    DbStatusService dbStatusService;
    Label hsqlStatusLabel;
    ExternalLink webIcon;
    ExternalLink portalIcon;
    ExternalLink polymerIcon;
    ExternalLink desktopIcon;
    ExternalLink cloudIcon;
    /**
     * Daemon timer created in init and cancelled in destroy, so destroy relies on init having run
     * first.
     */
    Timer refreshTimer;

    public ProjectView(ProjectModel project, ServerController navigator, ProjectPane sidebar, EventEngine eventEngine, ConsolePanel consolePanel,
                       ActiveTabHolder activeTabHolder, HelpPanel helpPanel, Messages messages,
                       LocalMessages notifier, ProjectStore projectStore,
                       AppProperties appProperties, App app, EnvironmentService environmentService, DbStatusService dbStatusService) {
        this.project = project;
        this.messages = messages;
        this.notifier = notifier;
        this.projectStore = projectStore;
        this.appProperties = appProperties;
        this.app = app;
        this.navigator = navigator;
        this.environmentService = environmentService;
        this.eventEngine = eventEngine;
        this.dbStatusService = dbStatusService;
        // Registers this view with the active tab holder so its listener callbacks, such as
        // onHelpComponentSwapped and markTasksActive, reach it.
        activeTabHolder.addListener(this);
        // Event-bus registration happens before any layout fields are assigned.
        eventEngine.register(this);

        addStyleName("project-view");
        setSizeFull();

        // setup horizontal split panel with tools and active panel

        toolsSplit = new TimedSplitPanel(this);
        toolsSplit.addStyleName("project-view-hsplit");
        toolsSplit.setSizeFull();
        // 342 px is also the fallback width that onToolsPanelClicked restores when no earlier
        // position was saved.
        toolsSplit.setSplitPosition(342, Sizeable.Unit.PIXELS);
        toolsSplit.setMinSplitPosition(LEFT_MIN_POSITION, Sizeable.Unit.PIXELS);
        // A splitter click posts an ActionEvent, which comes back through the bus to
        // onToolsPanelClicked. The intersection cast makes the lambda Serializable, as a Vaadin
        // listener held in the session must be.
        toolsSplit.addSplitterClickListener((AbstractSplitPanel.SplitterClickListener & Serializable) event -> eventEngine.post(new ActionEvent(this)));
        toolsSplit.addSplitPositionChangeListener(new RightSplitterListener(this));
        addComponent(toolsSplit);
        setExpandRatio(toolsSplit, 1);

        // left side with navigation, project pane and status bar

        CssLayout toolsContainer = new CssLayout();
        toolsContainer.setSizeFull();
        Responsive.makeResponsive(toolsContainer);
        toolsContainer.addStyleName("project-view-responsive-content");

        VerticalLayout leftLayout = new VerticalLayout();
        toolsContainer.addComponent(leftLayout);
        leftLayout.setStyleName("project-view-left-panel");
        toolsSplit.addComponent(toolsContainer);

        VerticalLayout navigationStatusContainer = new VerticalLayout();
        navigationStatusContainer.addStyleName("navigator");
        navigationStatusContainer.addComponent(navigator);
        navigationStatusContainer.addComponent(sidebar);
        navigationStatusContainer.setExpandRatio(sidebar, 1f);
        navigationStatusContainer.setSizeFull();

        leftLayout.addComponent(navigationStatusContainer);
        leftLayout.addComponent(createStatusPanel());
        leftLayout.setSizeFull();
        leftLayout.setExpandRatio(navigationStatusContainer, 1f);

        // setup vertical split for the active panel and the console

        VerticalSplitPanel rightPaneSplit = new VerticalSplitPanel();
        rightPaneSplit.addStyleName("project-view-vsplit");
        rightPaneSplit.setSizeFull();
        rightPaneSplit.setSecondComponent(consolePanel);
        UiIds.setId(consolePanel, "CONSOLE_PANEL");
        consolePanel.addStyleName("console");
        // This one-argument overload keeps the panel's current unit; the console takes the space
        // below the first component.
        rightPaneSplit.setSplitPosition(90);
        consolePanel.setWidth("100%");

        toolsSplit.addComponent(rightPaneSplit);

        // setup active panel

        CssLayout responsiveHelpSplitLayout = new CssLayout();
        responsiveHelpSplitLayout.setSizeFull();
        Responsive.makeResponsive(responsiveHelpSplitLayout);
        responsiveHelpSplitLayout.addStyleName("help-split-responsive-content");
        responsiveHelpSplitLayout.addComponent(helpPanel);

        helpSplit = new HorizontalSplitPanel();
        helpSplit.setStyleName("project-view-help-hsplit");
        helpSplit.setSizeFull();
        // With reverse set to true, the 350 px is measured from the right, so the help panel on
        // the second side keeps that width while the first side takes up any resizing.
        helpSplit.setSplitPosition(350, Sizeable.Unit.PIXELS, true);
        helpSplit.setSecondComponent(responsiveHelpSplitLayout);
        helpSplit.setMinSplitPosition(HELP_MIN_POSITION, Sizeable.Unit.PIXELS);
        helpSplit.addSplitPositionChangeListener(new LeftSplitterListener(this));
        // A click on this splitter posts a ToggleEvent, which onHelpPanelClicked handles by
        // toggling the help divider.
        helpSplit.addSplitterClickListener((AbstractSplitPanel.SplitterClickListener & Serializable) event -> {
            ToggleEvent showHelp = new ToggleEvent(this);
            eventEngine.post(showHelp);
        }
        );
        helpPanel.setHeight("100%");

        // Kept in a field so onHelpComponentSwapped can put the shortcut hint back once a help
        // component is removed.
        shortcutHelp = createShortcutHelp();
        helpSplit.setFirstComponent(shortcutHelp);

        rightPaneSplit.setFirstComponent(helpSplit);
    }

    @PostConstruct
    public void init() {
        refreshTimer = new Timer("ProjectViewTimer", true);

        // Applies the saved help visibility: a hidden help panel means the divider starts
        // collapsed.
        updateHelpSplit(!ProjectSettings.isHelpVisible(project));
    }

    @PreDestroy
    public void destroy() {
        eventEngine.unregister(this);
        refreshTimer.cancel();
    }

    /**
     * Acts only on finished, successful loads and refreshes all five addresses, including the
     * cloud lookup.
     */
    @Subscribe
    public void onProjectReady(ProjectLoadEvent event) {
        if (!event.isStart()) {
            if (event.isSuccess()) {
                updateWebAppUrl();
                updatePortalUrl();
                updatePolymerUrl();
                updateWebStartUrl();
                updateCloudUrl();
            }
        }
    }

    /**
     * Unlike onProjectReady, this skips updateCloudUrl, so the cloud address changes only after a
     * successful project load.
     */
    @Subscribe
    public void onProjectRefresh(ProjectRefreshEvent event) {
        updateWebAppUrl();
        updatePortalUrl();
        updatePolymerUrl();
        updateWebStartUrl();
    }

    private Component createStatusPanel() {
        // top-left with servers icons

        Panel leftBottomPanel = new Panel();
        leftBottomPanel.setStyleName("status-panel");

        VerticalLayout leftBottomLayout = new VerticalLayout();
        leftBottomLayout.setSizeFull();

        leftBottomPanel.setContent(leftBottomLayout);

        VerticalLayout webIconsLayout = new VerticalLayout();
        webIconsLayout.setStyleName("small-url-content");
        webIconsLayout.setSizeFull();
        leftBottomLayout.addComponent(webIconsLayout);

        webIcon = createStatusIcon(StudioFontIcon.WEB_BOLD, webIconsLayout, true);
        portalIcon = createStatusIcon(StudioFontIcon.PORTAL_BOLD, webIconsLayout, project.isPortal());
        polymerIcon = createStatusIcon(StudioFontIcon.POLYMER, webIconsLayout, project.isPolymerClient());
        desktopIcon = createStatusIcon(StudioFontIcon.DESKTOP, webIconsLayout, project.isDesktopClient());
        cloudIcon = createStatusIcon(StudioFontIcon.CLOUD_FILL, webIconsLayout, project.isCloud());

        // createStatusIcon leaves every icon disabled, but this one is then enabled straight away.
        cloudIcon.setEnabled(true);

        // bottom-left with server addresses

        statusGrid = new GridLayout(2, 6);
        statusGrid.setHideEmptyRowsAndColumns(true);
        statusGrid.setWidth("100%");
        statusGrid.setMargin(true);
        statusGrid.addStyleName("left-bottom-layout");
        leftBottomLayout.addComponent(statusGrid);

        int row = 0;

        Label hsqlLabel = new Label(messages.getMessage("ProjectView.hsql"));
        hsqlLabel.setWidthUndefined();
        // The database status is fetched once, at build time, for the project's main DB
        // properties. This label and its caption go into connStatusLayout, not into the status
        // grid.
        hsqlStatusLabel = new Label(messages.getMessage("ProjectView.hsqlStatus",
                new Object[]{dbStatusService.getStatus(project.getMainDbProperties())}));
        hsqlStatusLabel.setWidthUndefined();


        connStatusLayout = new HorizontalLayout();
        connStatusLayout.setSpacing(true);
        connStatusLayout.setWidthUndefined();
        connStatusLayout.setStyleName("conn-status");
        connStatusLayout.addComponent(hsqlLabel);
        connStatusLayout.addComponent(hsqlStatusLabel);

        ideLabel = new Label(messages.getMessage("ProjectView.ide"));
        ideLabel.setWidthUndefined();
        ideStatusLabel = new Label(messages.getMessage("ProjectView.ideStatusOff"));
        ideStatusLabel.setWidthUndefined();
        // Starts with the "off" text and disabled.
        ideStatusLabel.setEnabled(false);
        statusGrid.addComponent(wrapComponentAligned(ideLabel, Alignment.TOP_RIGHT), 0, row);
        statusGrid.addComponent(wrapComponent(ideStatusLabel), 1, row);
        row++;

        Label webAppLabel = new Label(messages.getMessage("ProjectView.webApp"));
        statusGrid.addComponent(wrapComponentAligned(webAppLabel, Alignment.TOP_RIGHT), 0, row);
        webAppUrl = new Label();
        webAppUrl.setStyleName("url-label");
        // HTML mode is needed because updateWebAppUrl fills this label with the anchor markup
        // built by linkLabel. The same holds for the other URL labels.
        webAppUrl.setContentMode(ContentMode.HTML);
        webAppUrl.setEnabled(false);
        statusGrid.addComponent(wrapComponent(webAppUrl), 1, row);
        webAppUrl.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row++;

        portalLabel = new Label(messages.getMessage("ProjectView.portal"));
        // The portal row is shown only for portal projects. The polymer, web start and cloud rows
        // below follow their own project flags the same way.
        portalLabel.setVisible(project.isPortal());
        statusGrid.addComponent(wrapComponentAligned(portalLabel, Alignment.TOP_RIGHT), 0, row);
        portalUrl = new Label();
        portalUrl.setStyleName("url-label");
        portalUrl.setContentMode(ContentMode.HTML);
        portalUrl.setVisible(project.isPortal());
        portalUrl.setEnabled(false);
        statusGrid.addComponent(wrapComponent(portalUrl), 1, row);
        portalUrl.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row++;

        polymerLabel = new Label(messages.getMessage("ProjectView.polymerClient"));
        polymerLabel.setVisible(project.isPolymerClient());
        statusGrid.addComponent(wrapComponentAligned(polymerLabel, Alignment.TOP_RIGHT), 0, row);
        polymerUrl = new Label();
        polymerUrl.setStyleName("url-label");
        polymerUrl.setContentMode(ContentMode.HTML);
        polymerUrl.setVisible(project.isPolymerClient());
        polymerUrl.setEnabled(false);
        statusGrid.addComponent(wrapComponent(polymerUrl), 1, row);
        polymerUrl.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row++;

        webStartLabel = new Label(messages.getMessage("ProjectView.webStart"));
        webStartLabel.setVisible(project.isDesktopClient());
        statusGrid.addComponent(wrapComponentAligned(webStartLabel, Alignment.TOP_RIGHT), 0, row);
        webStartUrl = new Label();
        webStartUrl.setStyleName("url-label");
        webStartUrl.setContentMode(ContentMode.HTML);
        webStartUrl.setVisible(project.isDesktopClient());
        webStartUrl.setEnabled(false);
        statusGrid.addComponent(wrapComponent(webStartUrl), 1, row);
        webStartUrl.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row++;

        cloudLabel = new Label(messages.getMessage("ProjectView.cloud"));
        cloudLabel.setVisible(project.isCloud());
        statusGrid.addComponent(wrapComponentAligned(cloudLabel, Alignment.TOP_RIGHT), 0, row);
        cloudUrl = new Label();
        cloudUrl.setStyleName("url-label");
        cloudUrl.setContentMode(ContentMode.HTML);
        cloudUrl.setVisible(project.isCloud());
        // Unlike the other URL labels, the cloud label is not disabled at creation.
        statusGrid.addComponent(wrapComponent(cloudUrl), 1, row);
        cloudUrl.setWidth(100, Sizeable.Unit.PERCENTAGE);


        backgroundIndicator = new Label();
        // Starts in the idle style; markTasksActive switches it to the active style.
        backgroundIndicator.setStyleName("background-tasks-indicator-idle");
        leftBottomLayout.addComponent(backgroundIndicator);
        leftBottomLayout.setComponentAlignment(backgroundIndicator, Alignment.MIDDLE_CENTER);

        return leftBottomPanel;
    }

    /**
     * Creates an icon link that starts disabled, uses the given visibility, and is centred in the
     * icon column. The returned field later gets its URL from one of the update methods.
     */
    private ExternalLink createStatusIcon(Resource resource, VerticalLayout iconsLayout, boolean visible) {
        ExternalLink befIconElement = new ExternalLink(this);
        befIconElement.setEnabled(false);
        befIconElement.setVisible(visible);
        befIconElement.setIcon(resource);
        befIconElement.addStyleName("borderless");
        iconsLayout.addComponent(befIconElement);
        iconsLayout.setComponentAlignment(befIconElement, Alignment.MIDDLE_CENTER);
        return befIconElement;
    }

    private String tomcatAddress() {
        // For example, port 8080 gives "localhost:8080". localUrl and linkLabel both build on
        // this.
        return "localhost:" + project.getTomcatPort();
    }

    final void updateWebStartUrl() {

        WebStartPluginModel webStartPluginModel = (WebStartPluginModel) project.getPlugin(WebStartPluginModel.class);
        String webStartContext = webStartPluginModel != null && webStartPluginModel.getWebstartBasePath() != null
                ? webStartPluginModel.getWebstartBasePath() : project.getModulePrefix() + "-webstart";
        webStartUrl.setValue(linkLabel(webStartContext));
        desktopIcon.setUrl(localUrl(webStartContext));
    }

    final void updateWebAppUrl() {
        String webContext = appProperties.getProperty(ModuleKind.WEB, "cuba.webContextName");
        if (webContext == null) {
            webContext = "app";
        }

        if (webContext.equalsIgnoreCase(ROOT_CONTEXT)) {
            webContext = "";
        }

        webAppUrl.setValue(linkLabel(webContext));
        webIcon.setUrl(localUrl(webContext));
    }

    final void updatePortalUrl() {
        // Same rules as updateWebAppUrl, but the fallback is the module prefix plus "-portal".
        String webContext = appProperties.getProperty(ModuleKind.PORTAL, "cuba.webContextName");

        if (webContext == null) {
            webContext = project.getModulePrefix() + "-portal";
        }
        if (webContext.equalsIgnoreCase(ROOT_CONTEXT)) {
            webContext = "";
        }

        portalUrl.setValue(linkLabel(webContext));
        portalIcon.setUrl(localUrl(webContext));
    }

    final void updatePolymerUrl() {
        // No property lookup here: the polymer context is always the module prefix plus "-front".
        String webContext = project.getModulePrefix() + "-front";
        polymerUrl.setValue(linkLabel(webContext));
        polymerIcon.setUrl(localUrl(webContext));
    }

    final void updateCloudUrl() {
        JelasticSettings jelastic = project.getJelastic();
        // Any RuntimeException thrown while reading the settings or asking the environment service
        // hides the cloud caption, URL and icon. On success, their visibility follows
        // project.isCloud().
        try {
            String fullDomain = environmentService.getEnvironmentInfo(jelastic.getEnvironment(), jelastic.getLogin(),
                    jelastic.getPassword(), jelastic.getApi()).getEnv().getFullDomain();
            if (StringUtils.isNotEmpty(jelastic.getContext())) {
                fullDomain += "/" + jelastic.getContext();
            }
            cloudUrl.setValue("<a href='http://" + fullDomain + "' target='_blank'>" + fullDomain + "</a>");
            cloudIcon.setUrl("http://" + fullDomain);
            cloudLabel.setVisible(project.isCloud());
            cloudUrl.setVisible(project.isCloud());
            cloudIcon.setVisible(project.isCloud());
        } catch (RuntimeException ex) {
            cloudLabel.setVisible(false);
            cloudUrl.setVisible(false);
            cloudIcon.setVisible(false);
        }
    }

    private String localUrl(String context) {
        return "http://" + tomcatAddress() + "/" + context;
    }

    private String linkLabel(String context) {
        return "<a href='http://" + tomcatAddress() + "/" + context + "' target='_blank'>" + tomcatAddress() + "/" + context + "</a>";
    }

    private Component wrapComponent(Component component) {
        return wrapComponentAligned(component, null);
    }

    /**
     * Sets the component to undefined width so it sizes to its content, then wraps it in a layout
     * with only a right margin. A null alignment keeps the layout's default placement.
     */
    private Component wrapComponentAligned(Component component, Alignment alignment) {
        component.setWidthUndefined();

        VerticalLayout wrapperLayout = new VerticalLayout();
        wrapperLayout.setMargin(new MarginInfo(false, true, false, false));
        wrapperLayout.addComponent(component);

        if (alignment != null) {
            wrapperLayout.setComponentAlignment(component, alignment);
        }

        return wrapperLayout;
    }

    @Override
    public void onHelpComponentSwapped(HelpContent oldHelp, HelpContent help) {
        // Removing the old help first puts the shortcut hint back, so a swap to null leaves the
        // hint visible, while a non-null new help then replaces it.
        if (oldHelp != null) {
            helpSplit.removeComponent(oldHelp.getComponent());
            helpSplit.setFirstComponent(shortcutHelp);
        }
        if (help != null) {
            helpSplit.setFirstComponent(help.getComponent());
        }
    }

    private Component createShortcutHelp() {
        String descr = shortcutDescription();
        Label label = new Label(descr, ContentMode.HTML);
        label.setStyleName("shortcut-descr");
        label.setHeightUndefined();
        label.setWidth(340, Sizeable.Unit.PIXELS);

        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        return layout;
    }

    /**
     * Uses the macOS wording only when the page and browser are both available and report macOS.
     * Every other case, including a null page or browser, gets the default text.
     */
    private String shortcutDescription() {
        String defaultDescr = messages.getMessage("ProjectView.defaultShortcutDescr");
        Page page = app.getPage();
        if (page == null) {
            return defaultDescr;
        }
        WebBrowser browser = page.getWebBrowser();
        if (browser == null) {
            return defaultDescr;
        }
        if (browser.isMacOSX()) {
            return messages.getMessage("ProjectView.osxShortcutDescr");
        }
        return defaultDescr;
    }

    @Subscribe
    public void onNavigationRequest(UserProfile profileEvent) {
        // The updater runs under the UI session lock through accessSynchronously, so bus events
        // from other threads change components safely. The handlers below follow the same pattern
        // with their own updater types.
        app.accessSynchronously(new ClientFeatureUpdater(this, profileEvent));
    }

    @Subscribe
    public void onStatusUpdate(StatusUpdateEvent statusEvent) {
        app.accessSynchronously(new WebStartUpdater(this, statusEvent));
    }

    /**
     * Probes the web start address by opening and closing a stream. Any IO error, including a
     * refused connection, counts as unavailable. Without a base path, the fallback context is the
     * module prefix plus "-webstart".
     */
    private boolean isWebStartAvailable(boolean plugin) {

        // Returns false without any network call unless plugin is true and the project has a
        // desktop client.
        if (plugin && project.isDesktopClient()) {
            WebStartPluginModel webStartPluginModel = (WebStartPluginModel) project.getPlugin(WebStartPluginModel.class);
            String context = webStartPluginModel != null && webStartPluginModel.getWebstartBasePath() != null
                    ? webStartPluginModel.getWebstartBasePath() : project.getModulePrefix() + "-webstart";

            String url = "http://" + tomcatAddress() + "/" + context;

            try {
                URL wsUrl = new URL(url);
                URLConnection urlConnection = wsUrl.openConnection();
                InputStream is = urlConnection.getInputStream();
                // Reaching this line means the server answered, so the stream is closed at once
                // and the result is true.
                is.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    @Subscribe
    public void onTasksUpdated(TasksUpdatedEvent event) {
        app.accessSynchronously(new StatusLayoutUpdater(this, event));
    }

    @Subscribe
    public void onDatabaseChange(DatabaseChangeEvent event) {
        app.accessSynchronously(new IdeStatusUpdater(this, event));
    }

    @Subscribe
    public void onEntityChanged(EntityChangedEvent message) {
        app.accessSynchronously(new BackgroundTasksUpdater(this, message));
    }

    @Subscribe
    public void onHelpPanelToggled(HelpPanelToggleEvent event) {
        // Here the event says the target state directly, unlike onHelpPanelClicked, which flips
        // the current state.
        boolean collapse = !event.isVisible();

        // save divider position for help split panel before it is collapsed
        if (collapse && !helpSplit.isLocked()) {
            // A locked divider's position is not saved, so the next expand uses the last saved
            // value or 350. This handler also leaves the navigator's help flag unchanged.
            splitPositions.put("helpPanel", helpSplit.getSplitPosition());
        }

        updateHelpSplit(collapse);

        // update project model
        ProjectSettings.setHelpVisible(project, !collapse);
        projectStore.save(project);
    }

    @Subscribe
    public void onPropertyChanged(SettingChangeEvent event) {
        // An enabled setting stores null in LOCAL scope, and a disabled one stores "false"; the
        // project is then saved at once.
        project.setProperty(event.getName(),
                event.isEnabled() ? null : "false",
                PropertyScope.LOCAL);

        projectStore.save(project);
    }

    private void hideHelpComponent() {
        // Looks for a HelpPanel directly inside the CssLayout holding the help side and resets its
        // help. Any other second component is left alone.
        if (helpSplit.getSecondComponent() instanceof CssLayout) {
            for (Component component : (CssLayout) helpSplit.getSecondComponent()) {
                if (component instanceof HelpPanel) {
                    ((HelpPanel) component).resetHelp();
                }
            }
        }
    }

    @Subscribe
    public void onHelpPanelClicked(ToggleEvent event) {
        // Toggles the panel: a position above 70 collapses it, otherwise it expands. For example,
        // 350 collapses to 0 after saving 350, and a later click at 0 restores 350.
        boolean collapse = helpSplit.getSplitPosition() > PANEL_COLLAPSE_THRESHOLD;

        // save divider position for help split panel before it is collapsed
        if (collapse) {
            splitPositions.put("helpPanel", helpSplit.getSplitPosition());
        } else if (event.isResetHelp()) {
            hideHelpComponent();
        }

        updateHelpSplit(collapse);

        // update navigator
        navigator.setHelpShown(!collapse);

        // update project model
        ProjectSettings.setHelpVisible(project, !collapse);
        projectStore.save(project);
    }

    @Subscribe
    public void onToolsPanelClicked(ActionEvent event) {
        // Toggles the tools divider. For example, 342 is above 70, so it is saved and the divider
        // moves to the 40 px minimum; the next click at 40 restores 342.
        boolean collapse = toolsSplit.getSplitPosition() > PANEL_COLLAPSE_THRESHOLD;

        // save divider position for tools split panel before it is collapsed
        if (collapse) {
            splitPositions.put("toolsPanel", toolsSplit.getSplitPosition());
        }

        toolsSplit.setSplitPosition(collapse ?
                toolsSplit.getMinSplitPosition() : splitPositions.getOrDefault("toolsPanel", 342f));

        if (!collapse) {
            // Only the expand path asks TimedSplitPanel to schedule a refresh.
            toolsSplit.scheduleRefresh();
        }
    }

    private void updateHelpSplit(boolean collapse) {
        // Returns early when the divider is already in the requested state, which is what makes
        // init and repeated toggles safe to call. For example, collapse=true with position 0
        // changes nothing.
        if ((helpSplit.getSplitPosition() <= PANEL_COLLAPSE_THRESHOLD) == collapse) {
            return;
        }
        // set new divider position for help split panel
        Float splitPosition = splitPositions.get("helpPanel");
        // Collapsing sets 0; expanding uses the saved position or 350. Both are measured from the
        // right because reverse is true.
        helpSplit.setSplitPosition(collapse ? 0 : (splitPosition != null ? splitPosition : 350), true);
    }

    @Override
    public void markTasksActive() {
        // Nothing in this view switches the indicator back to the idle style.
        backgroundIndicator.setStyleName("background-tasks-indicator-active");
    }
}
