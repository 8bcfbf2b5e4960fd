/*
 * Builds the main workspace for one open project and keeps it in step with event-bus traffic. A
 * horizontal tools split sits above the footer: the navigator, tools panel and a status panel of
 * server links are on the left, and a help split over the console is on the right. Project-state
 * and server-refresh events rebuild the status links from the project's Tomcat port and configured
 * context names. Splitter-click and help events collapse or restore the tools and help panes,
 * remember the last open widths in savedSplitPositions, and save help preferences with the
 * project. The constructor registers with the bus and page navigator; initTimer must run
 * afterwards to create the timer and apply the stored help state, and dispose undoes both.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.ConfigScope;
import com.telsaria.studio.backend.database.connection.DbInfoService;
import com.telsaria.studio.backend.project.ProjectRepository2;
import com.telsaria.studio.backend.preferences.AppPreferences;
import com.telsaria.studio.backend.preferences.KeywordMode;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.JelasticService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.HelpCloseEvent;
import com.telsaria.studio.common.events.HelpDisplayEvent;
import com.telsaria.studio.common.events.HelpSplitterClickEvent;
import com.telsaria.studio.common.events.HelpToggleEvent;
import com.telsaria.studio.common.events.HelpVisibilityEvent;
import com.telsaria.studio.common.events.ModelChangedEvent2;
import com.telsaria.studio.common.events.ProjectOptionEvent;
import com.telsaria.studio.common.events.ProjectStateEvent;
import com.telsaria.studio.common.events.ProjectViewEvent;
import com.telsaria.studio.common.events.ServerRefreshEvent;
import com.telsaria.studio.common.events.ToolsSplitterClickEvent;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.jelastic.JelasticConfig;
import com.telsaria.studio.common.model.polymer.PolymerProject;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.Icons;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.Responsive;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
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
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class ProjectView extends VerticalLayout implements Refreshable, Focusable {
    /**
     * Smallest width in pixels the left tools pane can be dragged to; onToolsSplitterClick also
     * collapses the pane to this width.
     */
    private static final int MIN_TOOLS_SPLIT_POSITION = 40;
    /**
     * Smallest help pane width in pixels. The help split is positioned from its right edge, so
     * this bounds the help panel's own width.
     */
    private static final int MIN_HELP_SPLIT_POSITION = 9;
    /**
     * Split position in pixels above which a tools or help pane counts as open. For example, 342
     * is open and 40 is closed.
     */
    private static final int SPLIT_COLLAPSE_THRESHOLD = 70;
    /**
     * Tools pane width restored when no open width was saved before collapsing.
     */
    private static final float DEFAULT_TOOLS_SPLIT_POSITION = 342;

    private final EventEngine eventBus;

    Project project;
    Messages messages;
    AppSettings projectSettings;
    ProjectRepository2 projectStorage;
    private AppProperties configStore;
    private final App app;

    final ToolsPanel toolsPanel;
    final NavigatorPanel sideNavigator;
    GridLayout statusGrid;

    /**
     * Context name meaning the server root. It is matched case-insensitively and replaced by an
     * empty path.
     */
    private static final String ROOT_CONTEXT = "ROOT";
    private JelasticService jelasticService;

    ToolsSplitPanel toolsSplit;
    HorizontalSplitPanel helpSplit;
    private Component shortcutComponent;

    Label backgroundTasksIndicator;

    Label ideStatusLabel;
    Label webAppUrlLabel;
    Label portalLabel;
    Label portalUrlLabel;
    Label polymerLabel;
    Label polymerUrlLabel;
    Label cloudLabel;
    Label cloudUrlLabel;
    Label webstartUrlLabel;
    Label webstartLabel;

    LinkedList<HelpDisplayEvent> pendingHelpEvents = new LinkedList<>();
    /**
     * Last open widths, keyed by "helpPanel" and "toolsPanel". They are written just before a pane
     * collapses and read when it is restored.
     */
    private Map<String, Float> savedSplitPositions = new HashMap<>();

    HorizontalLayout dbStatusLayout;
    Label ideLabel;
    DbInfoService dbInfoService;
    Label hsqlStatusLabel;

    StatusButton ideStatusButton;
    StatusButton portalStatusButton;
    StatusButton polymerStatusButton;
    StatusButton webstartStatusButton;
    StatusButton cloudStatusButton;

    /**
     * Assigned only in initTimer and cancelled in dispose, so dispose relies on initTimer having
     * run first.
     */
    Timer timer;

    public ProjectView(Project project, ToolsPanel toolsPanel,
                       NavigatorPanel navigator, EventEngine eventBus, ConsolePanel consolePanel,
                       PageNavigator pageNavigator,
                       HelpPanel helpPanel, Messages messages, AppSettings projectSettings,
                       ProjectRepository2 projectStorage, AppProperties configStore,
                       App app, JelasticService jelasticService,
                       DbInfoService dbInfoService, FooterComponent footer) {
        this.project = project;
        this.messages = messages;
        this.projectSettings = projectSettings;
        this.projectStorage = projectStorage;
        this.configStore = configStore;
        this.app = app;
        this.toolsPanel = toolsPanel;
        this.sideNavigator = navigator;
        this.jelasticService = jelasticService;
        this.eventBus = eventBus;
        this.dbInfoService = dbInfoService;

        pageNavigator.addListener(this);
        // Registration happens here, during construction, and is undone only in dispose.
        eventBus.register(this);

        addStyleName("project-view");

        setSizeFull();

        toolsSplit = new ToolsSplitPanel(this);
        toolsSplit.addStyleName("project-view-hsplit");
        toolsSplit.setSizeFull();
        // The position is measured from the left, so the tools pane starts 342 px wide.
        toolsSplit.setSplitPosition(DEFAULT_TOOLS_SPLIT_POSITION, Unit.PIXELS);
        toolsSplit.setMinSplitPosition(MIN_TOOLS_SPLIT_POSITION, Unit.PIXELS);
        // A splitter click becomes a ToolsSplitterClickEvent on the bus, which this view itself
        // handles in onToolsSplitterClick.
        toolsSplit.addSplitterClickListener(event -> eventBus.post(new ToolsSplitterClickEvent(this)));
        toolsSplit.addSplitPositionChangeListener(new ToolsSplitPositionListener(this));
        addComponent(toolsSplit);
        // Expand ratio 1 gives the tools split all the height the footer leaves free.
        setExpandRatio(toolsSplit, 1);

        CssLayout responsiveLayout = new CssLayout();
        responsiveLayout.setSizeFull();
        Responsive.makeResponsive(responsiveLayout);
        responsiveLayout.addStyleName("project-view-responsive-content");

        VerticalLayout leftPanelLayout = new VerticalLayout();
        responsiveLayout.addComponent(leftPanelLayout);
        leftPanelLayout.setStyleName("project-view-left-panel");
        toolsSplit.addComponent(responsiveLayout);

        VerticalLayout navBarLayout = new VerticalLayout();
        navBarLayout.addStyleName("navigator");
        navBarLayout.addComponent(toolsPanel);
        navBarLayout.addComponent(navigator);
        // The navigator takes the spare height, so the tools panel above it and the status panel
        // below keep their natural heights.
        navBarLayout.setExpandRatio(navigator, 1);
        navBarLayout.setSizeFull();
        leftPanelLayout.addComponent(navBarLayout);

        leftPanelLayout.addComponent(createStatusPanel());

        leftPanelLayout.setSizeFull();
        leftPanelLayout.setExpandRatio(navBarLayout, 1);

        VerticalSplitPanel vsplit = new VerticalSplitPanel();
        vsplit.addStyleName("project-view-vsplit");
        vsplit.setSizeFull();

        vsplit.setSecondComponent(consolePanel);
        ComponentIds.setId(consolePanel, "CONSOLE_PANEL");
        consolePanel.addStyleName("console");
        // Without a unit the position keeps the panel's current unit, percent by default. The
        // upper help area gets 90% and the console the rest.
        vsplit.setSplitPosition(90);
        consolePanel.setWidth("100%");
        toolsSplit.addComponent(vsplit);

        CssLayout helpSplitResponsiveLayout = new CssLayout();
        helpSplitResponsiveLayout.setSizeFull();
        Responsive.makeResponsive(helpSplitResponsiveLayout);
        helpSplitResponsiveLayout.addStyleName("help-split-responsive-content");
        helpSplitResponsiveLayout.addComponent(helpPanel);

        helpSplit = new HorizontalSplitPanel();
        helpSplit.setStyleName("project-view-help-hsplit");
        helpSplit.setSizeFull();
        // The reverse flag measures the 350 px from the right edge, so this is the width of the
        // help panel (the second component), not of the shortcut area.
        helpSplit.setSplitPosition(350, Unit.PIXELS, true);
        helpSplit.setSecondComponent(helpSplitResponsiveLayout);
        helpSplit.setMinSplitPosition(MIN_HELP_SPLIT_POSITION, Unit.PIXELS);
        helpSplit.addSplitPositionChangeListener(new HelpSplitPositionListener(this));
        helpSplit.addSplitterClickListener(event -> eventBus.post(new HelpSplitterClickEvent(this)));

        helpPanel.setHeight("100%");
        // The shortcut hint fills the first side of the help split until help content replaces it.
        // onHelpContentChanged puts it back when content is removed.
        shortcutComponent = createShortcutComponent();
        helpSplit.setFirstComponent(shortcutComponent);
        vsplit.setFirstComponent(helpSplit);

        addComponent(footer);
    }

    @PostConstruct
    public void initTimer() {
        timer = new Timer("ProjectViewTimer", true);

        // Applies the stored help visibility once the split exists. updateHelpPanel moves the
        // splitter only when the pane's current state matches its argument.
        updateHelpPanel(!AppPreferences.isHelpHidden(project));
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
        timer.cancel();
    }

    @Subscribe
    public void onProjectStateChanged(ProjectStateEvent event) {
        // Pending and not-ready states are ignored, so links are rebuilt only once the project
        // reports ready. This is the only handler that also refreshes the cloud link.
        if (event.isPending()) {
            return;
        }

        if (!event.isReady()) {
            return;
        }

        updateWebAppUrl();
        updatePortalUrl();
        updatePolymerUrl();
        updateWebstartUrl();
        updateJelasticUrl();
    }

    @Subscribe
    public void onServerRefresh(ServerRefreshEvent event) {
        // Refreshes the four local server links but not the cloud link, which needs a lookup
        // through jelasticService.
        updateWebAppUrl();
        updatePortalUrl();
        updatePolymerUrl();
        updateWebstartUrl();
    }

    private Component createStatusPanel() {
        Panel statusPanel = new Panel();
        statusPanel.setStyleName("status-panel");

        VerticalLayout statusLeftLayout = new VerticalLayout();
        statusLeftLayout.setSizeFull();
        statusPanel.setContent(statusLeftLayout);

        VerticalLayout smallUrlLayout = new VerticalLayout();
        smallUrlLayout.setStyleName("small-url-content");
        smallUrlLayout.setSizeFull();
        statusLeftLayout.addComponent(smallUrlLayout);
        // The IDE web button is always shown; the others appear only for the matching project
        // features. All start disabled until they get a URL.
        ideStatusButton = createStatusButton(Icons.WEB_BOLD, smallUrlLayout, true);
        portalStatusButton = createStatusButton(Icons.PORTAL_BOLD, smallUrlLayout, project.isPortal());
        polymerStatusButton = createStatusButton(Icons.POLYMER, smallUrlLayout, project.isPolymerClient());
        webstartStatusButton = createStatusButton(Icons.DESKTOP, smallUrlLayout, project.isDesktopClient());
        cloudStatusButton = createStatusButton(Icons.CLOUD_FILL, smallUrlLayout, project.isCloud());
        // Unlike the other status buttons, the cloud button is enabled at once.
        cloudStatusButton.setEnabled(true);

        // Two columns (caption, value) by six rows: IDE, web app, portal, polymer, webstart and
        // cloud, filled in that order by the row counter.
        statusGrid = new GridLayout(2, 6);
        statusGrid.setHideEmptyRowsAndColumns(true);
        statusGrid.setWidth("100%");
        statusGrid.setMargin(true);
        statusGrid.addStyleName("left-bottom-layout");
        statusLeftLayout.addComponent(statusGrid);

        int row = 0;

        Label hsqlLabel = new Label(messages.getMessage("ProjectView.hsql"));
        hsqlLabel.setWidthUndefined();

        // The status text is the message formatted with the code dbInfoService returns for the
        // project's main database settings.
        hsqlStatusLabel = new Label(messages.getMessage("ProjectView.hsqlStatus",
                dbInfoService.getStatusCode(project.getMainDbProperties())));
        hsqlStatusLabel.setWidthUndefined();

        dbStatusLayout = new HorizontalLayout();
        dbStatusLayout.setSpacing(true);
        dbStatusLayout.setWidthUndefined();
        dbStatusLayout.setStyleName("conn-status");
        dbStatusLayout.addComponent(hsqlLabel);
        dbStatusLayout.addComponent(hsqlStatusLabel);

        ideLabel = new Label(messages.getMessage("ProjectView.ide"));
        ideLabel.setWidthUndefined();
        ideStatusLabel = new Label(messages.getMessage("ProjectView.ideStatusOff"));
        ideStatusLabel.setWidthUndefined();
        ideStatusLabel.setEnabled(false);
        statusGrid.addComponent(wrapComponentAligned(ideLabel, Alignment.TOP_RIGHT), 0, row);
        statusGrid.addComponent(wrapComponent(ideStatusLabel), 1, row);
        row++;

        Label webAppLabel = new Label(messages.getMessage("ProjectView.webApp"));
        statusGrid.addComponent(wrapComponentAligned(webAppLabel, Alignment.TOP_RIGHT), 0, row);
        webAppUrlLabel = new Label();
        webAppUrlLabel.setStyleName("url-label");
        // HTML mode lets the anchor built by buildLinkHtml render as a clickable link instead of
        // escaped text.
        webAppUrlLabel.setContentMode(ContentMode.HTML);
        webAppUrlLabel.setEnabled(false);
        statusGrid.addComponent(wrapComponent(webAppUrlLabel), 1, row);
        // The width is set after wrapping because wrapComponentAligned resets the component to
        // undefined width. Reversing the order would lose the 100%.
        webAppUrlLabel.setWidth(100, Unit.PERCENTAGE);
        row++;

        portalLabel = new Label(messages.getMessage("ProjectView.portal"));
        portalLabel.setVisible(project.isPortal());
        statusGrid.addComponent(wrapComponentAligned(portalLabel, Alignment.TOP_RIGHT), 0, row);
        portalUrlLabel = new Label();
        portalUrlLabel.setStyleName("url-label");
        portalUrlLabel.setContentMode(ContentMode.HTML);
        portalUrlLabel.setVisible(project.isPortal());
        portalUrlLabel.setEnabled(false);
        statusGrid.addComponent(wrapComponent(portalUrlLabel), 1, row);
        portalUrlLabel.setWidth(100, Unit.PERCENTAGE);
        row++;

        polymerLabel = new Label(messages.getMessage("ProjectView.polymerClient"));
        polymerLabel.setVisible(project.isPolymerClient());
        statusGrid.addComponent(wrapComponentAligned(polymerLabel, Alignment.TOP_RIGHT), 0, row);
        polymerUrlLabel = new Label();
        polymerUrlLabel.setStyleName("url-label");
        polymerUrlLabel.setContentMode(ContentMode.HTML);
        polymerUrlLabel.setVisible(project.isPolymerClient());
        polymerUrlLabel.setEnabled(false);
        statusGrid.addComponent(wrapComponent(polymerUrlLabel), 1, row);
        polymerUrlLabel.setWidth(100, Unit.PERCENTAGE);
        row++;

        webstartLabel = new Label(messages.getMessage("ProjectView.webStart"));
        webstartLabel.setVisible(project.isDesktopClient());
        statusGrid.addComponent(wrapComponentAligned(webstartLabel, Alignment.TOP_RIGHT), 0, row);
        webstartUrlLabel = new Label();
        webstartUrlLabel.setStyleName("url-label");
        webstartUrlLabel.setContentMode(ContentMode.HTML);
        webstartUrlLabel.setVisible(project.isDesktopClient());
        webstartUrlLabel.setEnabled(false);
        statusGrid.addComponent(wrapComponent(webstartUrlLabel), 1, row);
        webstartUrlLabel.setWidth(100, Unit.PERCENTAGE);
        row++;

        cloudLabel = new Label(messages.getMessage("ProjectView.cloud"));
        cloudLabel.setVisible(project.isCloud());
        statusGrid.addComponent(wrapComponentAligned(cloudLabel, Alignment.TOP_RIGHT), 0, row);
        cloudUrlLabel = new Label();
        cloudUrlLabel.setStyleName("url-label");
        cloudUrlLabel.setContentMode(ContentMode.HTML);
        cloudUrlLabel.setVisible(project.isCloud());
        statusGrid.addComponent(wrapComponent(cloudUrlLabel), 1, row);
        cloudUrlLabel.setWidth(100, Unit.PERCENTAGE);

        // Starts with the idle style; markBackgroundTasksActive swaps in the active style.
        backgroundTasksIndicator = new Label();
        backgroundTasksIndicator.setStyleName("background-tasks-indicator-idle");
        statusLeftLayout.addComponent(backgroundTasksIndicator);
        statusLeftLayout.setComponentAlignment(backgroundTasksIndicator, Alignment.MIDDLE_CENTER);


        return statusPanel;
    }

    /**
     * Buttons are created disabled and get their URLs later from the update methods. Visibility is
     * decided once, here, from the project's features.
     */
    private StatusButton createStatusButton(Resource icon, VerticalLayout parent, boolean visibility) {
        StatusButton statusButton = new StatusButton(this);
        statusButton.setEnabled(false);
        statusButton.setVisible(visibility);
        statusButton.setIcon(icon);
        statusButton.addStyleName("borderless");
        parent.addComponent(statusButton);
        parent.setComponentAlignment(statusButton, Alignment.MIDDLE_CENTER);
        return statusButton;
    }

    private String getTomcatAddress() {
        // Host is always localhost plus the project's Tomcat port; port 8080 gives
        // "localhost:8080".
        return "localhost:" + project.getTomcatPort();
    }

    /**
     * The desktop module's webstart base path wins when set. Otherwise the context is the module
     * prefix plus "-webstart"; prefix "abc" gives path /abc-webstart.
     */
    final void updateWebstartUrl() {
        String webStartContextName = null;
        DesktopModule configuration = project.getModel(DesktopModule.class);
        if (configuration != null && configuration.getWebstartBasePath() != null)
            webStartContextName = configuration.getWebstartBasePath();
        else
            webStartContextName = project.getModulePrefix() + "-webstart";
        // Each update method sets both the grid link and the matching status button from one
        // context name, which keeps the two in step.
        webstartUrlLabel.setValue(buildLinkHtml(webStartContextName));
        webstartStatusButton.setUrl(buildUrl(webStartContextName));
    }

    final void updateWebAppUrl() {
        // Context comes from the web app's cuba.webContextName setting and defaults to "app".
        // "ROOT" in any case becomes empty, so the link is localhost:8080/ rather than
        // localhost:8080/ROOT.
        String webContextName = configStore.getValue(ConfigScope.WEB_APP, "cuba.webContextName");
        if (webContextName == null) {
            webContextName = "app";
        }
        if (ROOT_CONTEXT.equalsIgnoreCase(webContextName)) {
            webContextName = "";
        }

        webAppUrlLabel.setValue(buildLinkHtml(webContextName));
        ideStatusButton.setUrl(buildUrl(webContextName));
    }

    final void updatePortalUrl() {
        // Same rules as the web app link, but read from the portal scope, with the module prefix
        // plus "-portal" as the default.
        String webContextName = configStore.getValue(ConfigScope.PORTAL, "cuba.webContextName");
        if (webContextName == null) {
            webContextName = project.getModulePrefix() + "-portal";
        }
        if (ROOT_CONTEXT.equalsIgnoreCase(webContextName)) {
            webContextName = "";
        }

        portalUrlLabel.setValue(buildLinkHtml(webContextName));
        portalStatusButton.setUrl(buildUrl(webContextName));
    }

    final void updatePolymerUrl() {
        // The default context is the module prefix plus "-front". A base path in the polymer
        // project's descriptor overrides it when the project, descriptor and path are all present.
        String webContextName = project.getModulePrefix() + "-front";
        PolymerProject polymerProject = project.getPolymerProject();
        if (polymerProject != null && polymerProject.getDescriptor() != null
                && polymerProject.getDescriptor().getBasePath() != null) {
            webContextName = polymerProject.getDescriptor().getBasePath();
        }

        // One leading slash is dropped because buildUrl adds its own. Base path "/front" therefore
        // yields ".../front", not "...//front".
        if (webContextName.startsWith("/")) {
            webContextName = webContextName.substring(1);
        }

        polymerUrlLabel.setValue(buildLinkHtml(webContextName));
        polymerStatusButton.setUrl(buildUrl(webContextName));
    }

    final void updateJelasticUrl() {
        JelasticConfig elaConf = project.getJelastic();
        // Any RuntimeException, including one from an absent cloud configuration or a failed
        // environment lookup, hides the cloud caption, link and button instead of propagating.
        try {
            String address = jelasticService.fetchEnvironment(elaConf.getEnvironment(),
                    elaConf.getLogin(), elaConf.getPassword(), elaConf.getApi()).getEnv().getFullDomain();
            // A non-empty context is appended as a path, so full domain D with context C gives the
            // address D/C. Unlike the other links, this one points at the cloud host, not
            // localhost.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(elaConf.getContext())) {
                address = address + "/" + elaConf.getContext();
            }
            cloudUrlLabel.setValue("<a href='http://" + address + "' target='_blank'>" + address + "</a>");
            cloudStatusButton.setUrl("http://" + address);
            // On success, visibility follows project.isCloud(), so a cloud project gets its row
            // back after an earlier failure hid it.
            cloudLabel.setVisible(project.isCloud());
            cloudUrlLabel.setVisible(project.isCloud());
            cloudStatusButton.setVisible(project.isCloud());
        } catch (RuntimeException e) {
            cloudLabel.setVisible(false);
            cloudUrlLabel.setVisible(false);
            cloudStatusButton.setVisible(false);
        }
    }

    private String buildUrl(String contextName) {
        return "http://" + getTomcatAddress() + "/" + contextName;
    }

    /**
     * Produces an anchor that opens in a new tab. Its visible text is the same address without the
     * scheme.
     */
    private String buildLinkHtml(String contextName) {
        return "<a href='http://" + getTomcatAddress() + "/" + contextName + "' target='_blank'>"
                + getTomcatAddress() + "/" + contextName + "</a>";
    }

    private Component wrapComponent(Component component) {
        return wrapComponentAligned(component, null);
    }

    /**
     * Clears the component's width, then wraps it in a VerticalLayout with only a right margin.
     * Alignment is applied only when one is given, so wrapComponent leaves the default.
     */
    private Component wrapComponentAligned(Component component, Alignment alignment) {
        component.setWidthUndefined();

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(new MarginInfo(false, true, false, false));
        layout.addComponent(component);
        if (alignment != null) {
            layout.setComponentAlignment(component, alignment);
        }
        return layout;
    }

    @Override
    public void onHelpContentChanged(ViewContent oldContent, ViewContent newContent) {
        // Removing old content first puts the shortcut hint back, so with no new content the hint
        // stays visible. When both arguments are present, the new component then replaces the
        // hint.
        if (oldContent != null) {
            helpSplit.removeComponent(oldContent.getComponent());
            helpSplit.setFirstComponent(shortcutComponent);
        }

        if (newContent != null) {
            helpSplit.setFirstComponent(newContent.getComponent());
        }
    }

    private Component createShortcutComponent() {
        String descr = getShortcutDescription();
        Label descrLabel = new Label(descr, ContentMode.HTML);
        descrLabel.setStyleName("shortcut-descr");
        descrLabel.setHeightUndefined();
        descrLabel.setWidth(340, Unit.PIXELS);

        VerticalLayout root = new VerticalLayout();
        root.setSizeFull();
        root.addComponent(descrLabel);
        root.setComponentAlignment(descrLabel, Alignment.MIDDLE_CENTER);
        return root;
    }

    /**
     * Uses the default text when the app has no page or browser details, and the OS X variant only
     * for Mac browsers.
     */
    private String getShortcutDescription() {
        String defaultDescr = messages.getMessage("ProjectView.defaultShortcutDescr");

        Page page = app.getPage();
        if (page == null) {
            return defaultDescr;
        }

        WebBrowser webBrowser = page.getWebBrowser();
        if (webBrowser == null) {
            return defaultDescr;
        }

        if (webBrowser.isMacOSX()) {
            return messages.getMessage("ProjectView.osxShortcutDescr");
        } else {
            return defaultDescr;
        }
    }

    @Subscribe
    public void onToolsOpen(ModelChangedEvent2 event) {
        // The event is wrapped in a task object and run through app.accessSynchronously instead of
        // being handled here. The project-view and help toggle, close and display handlers below
        // do the same.
        app.accessSynchronously(new ToolsEventTask(this, event));
    }

    @Subscribe
    public void onProjectViewEvent(ProjectViewEvent event) {
        app.accessSynchronously(new ProjectViewEventTask(this, event));
    }

    private boolean isWebstartAvailable(boolean isDesktop) {
        if (!isDesktop || !project.isDesktopClient())
            return false;

        String webStartContextName = null;
        DesktopModule desktopModule = project.getModel(DesktopModule.class);
        if (desktopModule != null && desktopModule.getWebstartBasePath() != null)
            webStartContextName = desktopModule.getWebstartBasePath();
        else
            webStartContextName = project.getModulePrefix() + "-webstart";

        String url = "http://" + getTomcatAddress() + "/" + webStartContextName;
        try {
            URL web = new URL(url);
            URLConnection conn = web.openConnection();
            conn.getInputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Subscribe
    public void onHelpToggle(HelpToggleEvent event) {
        app.accessSynchronously(new HelpToggleTask(this, event));
    }

    @Subscribe
    public void onHelpClose(HelpCloseEvent event) {
        app.accessSynchronously(new HelpCloseTask(this, event));
    }

    @Subscribe
    public void onHelpDisplay(HelpDisplayEvent event) {
        app.accessSynchronously(new HelpDisplayTask(this, event));
    }

    @Subscribe
    public void onHelpVisibility(HelpVisibilityEvent event) {
        // Stores the current help width before calling updateHelpPanel unless the splitter is
        // locked. It then persists the hidden flag by saving the whole project.
        boolean open = !event.isHidden();

        if (open && !helpSplit.isLocked()) {
            savedSplitPositions.put("helpPanel", helpSplit.getSplitPosition());
        }

        updateHelpPanel(open);
        AppPreferences.setHelpHidden(project, !open);
        projectStorage.save(project);
    }

    @Subscribe
    public void onProjectOption(ProjectOptionEvent event) {
        // An enabled option is stored with a null value and a disabled one with "false", using the
        // default keyword mode. The project is then saved.
        project.setOption(event.getKey(),
                event.isEnabled() ? null : "false",
                KeywordMode.DEFAULT);
        projectStorage.save(project);
    }

    private void refreshHelpContent() {
        // Looks only inside the CssLayout built in the constructor, and asks each HelpPanel child
        // there to select its context tab.
        if (helpSplit.getSecondComponent() instanceof CssLayout) {
            for (Component component : (CssLayout) helpSplit.getSecondComponent()) {
                if (component instanceof HelpPanel) {
                    ((HelpPanel) component).selectContextTab();
                }
            }
        }
    }

    @Subscribe
    public void onHelpSplitterClick(HelpSplitterClickEvent event) {
        // Works as a toggle. A position above 70 means the help pane is showing, so its width is
        // saved and it collapses; otherwise it is restored, refreshing the help tabs first when
        // the event is forced. The state is then passed to the tools panel and saved with the
        // project.
        boolean open = helpSplit.getSplitPosition() > SPLIT_COLLAPSE_THRESHOLD;
        if (open) {
            savedSplitPositions.put("helpPanel", helpSplit.getSplitPosition());
        } else if (event.isForced()) {
            refreshHelpContent();
        }
        updateHelpPanel(open);
        toolsPanel.setHelpPanelChecked(!open);
        AppPreferences.setHelpHidden(project, !open);
        projectStorage.save(project);
    }

    @Subscribe
    public void onToolsSplitterClick(ToolsSplitterClickEvent event) {
        // Example: at 342 px the pane is open, so 342 is saved and the splitter moves to the 40 px
        // minimum. The next click sees 40, which is not above 70, and restores the saved 342, or
        // the 342 px default if nothing was saved.
        boolean open = toolsSplit.getSplitPosition() > SPLIT_COLLAPSE_THRESHOLD;

        if (open) {
            savedSplitPositions.put("toolsPanel", toolsSplit.getSplitPosition());
        }

        Float pos = savedSplitPositions.get("toolsPanel");
        float splitPosition = open ? toolsSplit.getMinSplitPosition() :
                (pos != null ? pos : DEFAULT_TOOLS_SPLIT_POSITION);
        // Without a unit the call keeps the current unit, which is pixels from the constructor.
        toolsSplit.setSplitPosition(splitPosition);

        if (!open) {
            toolsSplit.collapseTools();
        }
    }

    // collapse == true hides a displayed help panel; false restores a hidden one to its saved width
    private void updateHelpPanel(boolean collapse) {
        // Returns early unless the pane's current state equals the argument. Passing true to an
        // already hidden pane, or false to a showing one, does nothing.
        boolean displayed = helpSplit.getSplitPosition() > SPLIT_COLLAPSE_THRESHOLD;
        if (displayed != collapse) {
            return;
        }

        Float pos = savedSplitPositions.get("helpPanel");
        // Restoring uses the saved width, or 350 px, the constructor's starting width, when
        // nothing was saved.
        float splitPosition = collapse ? 0 : (pos != null ? pos : 350);
        // The reverse flag keeps the position measured from the right, so it stays the help
        // panel's width.
        helpSplit.setSplitPosition(splitPosition, true);
    }

    @Override
    public void markBackgroundTasksActive() {
        backgroundTasksIndicator.setStyleName("background-tasks-indicator-active");
    }

    public boolean isRightSplitterMode() {
        // StringUtils.contains returns false for a null style name, so a split without styles
        // reports false.
        return StringUtils.contains(toolsSplit.getStyleName(), "right-splitter-mode");
    }
}
