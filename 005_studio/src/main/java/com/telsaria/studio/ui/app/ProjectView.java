/*
 * Builds the main screen for one open project and keeps it in step with backend events. The
 * constructor lays out a horizontal split: tools, navigator and a status panel on the left, and on
 * the right a vertical split with a help split above the console. The help split shows either the
 * current page or a shortcut hint beside the help panel. @Subscribe handlers receive EventEngine
 * events and refresh URL labels, links, the IDE/HSQL status row and panel visibility. Both splits
 * are judged collapsed against one pixel threshold, and open widths are kept in splitPositionMap.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.HsqlServer;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.HttpRequestHelper;
import com.telsaria.studio.common.JelasticIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AskBeforeClosingEvent;
import com.telsaria.studio.common.events.BackgroundTaskEvent;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.HelpPanelToggleEvent;
import com.telsaria.studio.common.events.HelpPanelVisibleEvent;
import com.telsaria.studio.common.events.HsqlStateChangeEvent;
import com.telsaria.studio.common.events.IdeConnectionStateChangeEvent;
import com.telsaria.studio.common.events.ModulesPrefixChangeEvent;
import com.telsaria.studio.common.events.PolymerLoadedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ProjectReadyEvent;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.events.ToolsPanelToggleEvent;
import com.telsaria.studio.backend.exceptions.JelasticException;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.common.model.jelastic.Jelastic;
import com.telsaria.studio.common.model.polymer.PolymerProject;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.jelastic.api.environment.response.EnvironmentInfoResponse;
import com.vaadin.server.ExternalResource;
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
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class ProjectView extends VerticalLayout implements MainView, PageContainer.Listener {

    /**
     * Smallest width in pixels that the left tools/navigator side can be dragged to;
     * onToolsPanelToggle collapses the panel to exactly this value.
     */
    private static final int MAIN_SPLIT_MIN_SPLIT_POSITION = 40;
    /**
     * Smallest help panel width in pixels. The help split is positioned from its right edge, so
     * this is measured from the right.
     */
    private static final int HELP_SPLIT_MIN_SPLIT_POSITION = 9;

    /**
     * Pixel threshold shared by both splits. A position at or below it counts as collapsed; above
     * it counts as open, and that width is worth remembering.
     */
    private static final int HSPLIT_START_MINIMIZED_SPLIT_POSITION = 70;
    /**
     * Default left-side width in pixels, used at start and when the tools panel is reopened with
     * no remembered width.
     */
    private static final float MAIN_SPLIT_POSITION = 342;

    private final EventEngine eventEngine; // initialized in the constructor

    /**
     * Model of the open project. Its flags (isWebClient, isPortal, isCloud, etc.) decide which
     * status rows and small links are visible, and its module prefix and Tomcat port feed every
     * local URL built below.
     */
    private Project project;
    Messages msg;
    Config config;
    private RegisteredProjectsLoader projectsLoader;
    private AppPropertiesFacade appProperties;
    private final App app;
    private final ToolsPanel toolsPanel;
    private final Navigator navigator;
    private GridLayout leftBottomLayout;
    private JelasticIntegration jelasticIntegration;

    private RefreshingSplitPanel mainSplitPanel;
    private HorizontalSplitPanel helpSplit;
    private Component shortcutDescrComponent;

    Label tasksLab;
    Label ideStatusLab;
    private Label appLab;
    Label appUrlLab;
    private Label portalLab;
    Label portalUrlLab;
    private Label polymerLab;
    Label polymerUrlLab;
    private Label cloudLab;
    private Label cloudUrlLab;
    Label wsUrlLab;
    private Label wsLab;
    /**
     * Queue of background task events, package-private like the status labels around it, so other
     * classes in this package can read it.
     */
    LinkedList<BackgroundTaskEvent> backgroundTasks = new LinkedList<>();

    /**
     * Remembers the last open width of a split before it was collapsed, under the keys "helpPanel"
     * and "toolsPanel". The toggles restore from it, and fall back to the defaults when a key is
     * missing.
     */
    private Map<String, Float> splitPositionMap = new HashMap<>(); // panelName - position

    private HorizontalLayout hsqlBox;
    private Label ideLab;
    /**
     * Used only to read the port shown in the HSQL status label, both at build time and when the
     * main DB properties change.
     */
    private HsqlServer hsqlServer;
    private Label hsqlStatusLab;

    AppUrlButton smallAppUrlLink;
    AppUrlButton smallPortalUrlLink;
    AppUrlButton smallPolymerUrlLink;
    AppUrlButton smallWsUrlLink;
    private AppUrlButton smallCloudUrlLink;

    /**
     * Created in start and cancelled in stop, so it exists only between those two calls.
     */
    Timer timer;

    private DbManager dbManager;

    public ProjectView(Project project, ToolsPanel toolsPanel, Navigator navigator, EventEngine eventEngine,
                       ConsolePanel console, PageContainer pageContainer, HelpPanel helpPanel, Messages msg,
                       Config config, RegisteredProjectsLoader projectsLoader, AppPropertiesFacade appProperties, App app,
                       JelasticIntegration jelasticIntegration, HsqlServer hsqlServer, SearchWindow searchWindow, DbManager dbManager) {
        this.project = project;
        this.msg = msg;
        this.config = config;
        this.projectsLoader = projectsLoader;
        this.appProperties = appProperties;
        this.app = app;
        this.toolsPanel = toolsPanel;
        this.navigator = navigator;
        this.jelasticIntegration = jelasticIntegration;
        this.eventEngine = eventEngine;
        this.hsqlServer = hsqlServer;
        this.dbManager = dbManager;

        // Subscribes to page switches so pageChanged can swap the left part of the help split.
        pageContainer.addListener(this);
        // Registering here lets the splitter-click events posted further down reach this view's
        // own onToolsPanelToggle and onHelpPanelToggle handlers through the bus.
        eventEngine.register(this);

        addStyleName("project-view");
        setSizeFull();

        mainSplitPanel = new RefreshingSplitPanel(this);
        mainSplitPanel.addStyleName("project-view-hsplit");
        mainSplitPanel.setSizeFull();
        mainSplitPanel.setSplitPosition(MAIN_SPLIT_POSITION, Sizeable.Unit.PIXELS);
        mainSplitPanel.setMinSplitPosition(MAIN_SPLIT_MIN_SPLIT_POSITION, Sizeable.Unit.PIXELS);
        // Clicking the splitter only posts an event; the actual collapse or restore happens in
        // onToolsPanelToggle. The cast adds Serializable so the lambda can be serialized with the
        // component tree.
        mainSplitPanel.addSplitterClickListener(
                (AbstractSplitPanel.SplitterClickListener & Serializable) event
                        -> eventEngine.post(new ToolsPanelToggleEvent(this))
        );
        // Enforces snap-to-zero and the collapsed style when the user drags the left side below
        // the threshold.
        mainSplitPanel.addSplitPositionChangeListener(new MinMainSplitPositionChangeListener());
        addComponent(mainSplitPanel);
        setExpandRatio(mainSplitPanel, 1f);

        CssLayout leftResponsiveLayout = new CssLayout();
        leftResponsiveLayout.setSizeFull();
        Responsive.makeResponsive(leftResponsiveLayout);
        leftResponsiveLayout.addStyleName("project-view-responsive-content");

        VerticalLayout leftPanel = new VerticalLayout();
        leftResponsiveLayout.addComponent(leftPanel);
        leftPanel.setStyleName("project-view-left-panel");

        mainSplitPanel.addComponent(leftResponsiveLayout);

        VerticalLayout toolsAndNavigator = new VerticalLayout();
        toolsAndNavigator.addStyleName("navigator");
        toolsAndNavigator.addComponent(toolsPanel);
        toolsAndNavigator.addComponent(navigator);
        toolsAndNavigator.setExpandRatio(navigator, 1f);
        toolsAndNavigator.setSizeFull();

        leftPanel.addComponent(toolsAndNavigator);
        leftPanel.addComponent(createLeftBottomPanel());
        leftPanel.setSizeFull();
        leftPanel.setExpandRatio(toolsAndNavigator, 1f);

        // Right side of the main split: the help split goes on top and the console at the bottom,
        // with the divider at 90 percent of the height.
        VerticalSplitPanel vertSplit = new VerticalSplitPanel();
        vertSplit.addStyleName("project-view-vsplit");
        vertSplit.setSizeFull();
        vertSplit.setSecondComponent(console);
        DebugIdHelper.setDebugId(console, "CONSOLE_PANEL");
        console.addStyleName("console");
        vertSplit.setSplitPosition(90);
        console.setWidth("100%");
        mainSplitPanel.addComponent(vertSplit);

        CssLayout rightResponsiveLayout = new CssLayout();
        rightResponsiveLayout.setSizeFull();
        Responsive.makeResponsive(rightResponsiveLayout);
        rightResponsiveLayout.addStyleName("help-split-responsive-content");
        rightResponsiveLayout.addComponent(helpPanel);

        helpSplit = new HorizontalSplitPanel();
        helpSplit.setStyleName("project-view-help-hsplit");
        helpSplit.setSizeFull();
        // The third argument, true, measures the position from the right edge, so 350 is the help
        // panel's width rather than the page area's.
        helpSplit.setSplitPosition(350, Sizeable.Unit.PIXELS, true);
        helpSplit.setSecondComponent(rightResponsiveLayout);
        helpSplit.setMinSplitPosition(HELP_SPLIT_MIN_SPLIT_POSITION, Sizeable.Unit.PIXELS);
        helpSplit.addSplitPositionChangeListener(new MinHelpSplitPositionChangeListener());
        // Same pattern as the main splitter: a click posts HelpPanelToggleEvent, and
        // onHelpPanelToggle decides whether to open or close.
        helpSplit.addSplitterClickListener(
                (AbstractSplitPanel.SplitterClickListener & Serializable) event
                -> eventEngine.post(new HelpPanelToggleEvent(this))
        );
        helpPanel.setHeight("100%");

        // The shortcut hint fills the help split's first slot until a page is shown, and
        // pageChanged puts it back when a page is removed.
        shortcutDescrComponent = createShortcutDescrComponent();
        helpSplit.setFirstComponent(shortcutDescrComponent);
        vertSplit.setFirstComponent(helpSplit);
        addComponent(searchWindow);
        // Runs last, after all fields used by the registered JavaScript callback are assigned.
        initPortInUseJSFunction();
    }

    /**
     * Runs after construction. Here helpSplit already exists, so the saved "show help panel"
     * setting can be applied. With false the panel collapses to 0; with true the constructor's 350
     * px is already above the threshold, so nothing changes.
     */
    @PostConstruct
    public void start() {
        // The second argument makes the timer thread a daemon, so it cannot keep the JVM alive;
        // stop cancels it explicitly.
        timer = new Timer("ProjectViewTimer", true);

        boolean showHelpPanel = SettingsHelper.isShowHelpPanel(project);
        setHelpPanelLocked(!showHelpPanel);
    }

    /**
     * Undoes start and the constructor's registration, so the bus stops delivering events to a
     * discarded view.
     */
    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
        timer.cancel();
    }

    /**
     * Acts only on the end event of a successful load. The start event and failed loads leave the
     * URLs as they are. The cloud URL is included here but not on a prefix change, since it does
     * not use the module prefix.
     */
    @Subscribe
    public void onLoadedBaseSrc(BaseSourcesLoadingEvent event) {
        if (!event.isStart()) {
            if (event.isSuccess()) {
                updateWebUrl();
                updatePortalUrl();
                updatePolymerUrl();
                updateWebstartUrl();
                updateCloudUrl();
            }
        }
    }

    /**
     * Every local URL except the cloud one embeds project.getModulePrefix() either directly or as
     * a fallback, so all four are rebuilt.
     */
    @Subscribe
    public void onModulesPrefixChange(ModulesPrefixChangeEvent event) {
        updateWebUrl();
        updatePortalUrl();
        updatePolymerUrl();
        updateWebstartUrl();
    }

    /**
     * Builds the status panel. Small icon links sit on top, then a 2-column grid with one row each
     * for IDE/HSQL (0), web app (1), portal (2), polymer client (3), webstart (4) and cloud (5),
     * and the background task indicator at the bottom. Rows whose components are all hidden
     * collapse because of setHideEmptyRowsAndColumns.
     */
    private Component createLeftBottomPanel() {
        Panel panel = new Panel();
        panel.setStyleName("status-panel");

        VerticalLayout statusContent = new VerticalLayout();
        statusContent.setSizeFull();
        panel.setContent(statusContent);

        VerticalLayout smallUrlContent = new VerticalLayout();
        smallUrlContent.setStyleName("small-url-content");
        smallUrlContent.setSizeFull();
        statusContent.addComponent(smallUrlContent);

        // Each small link starts disabled and is shown only when the matching project flag is set.
        smallAppUrlLink = createSmallUrlBtn(StudioMoon.WEB_BOLD, smallUrlContent, project.isWebClient());
        smallPortalUrlLink = createSmallUrlBtn(StudioMoon.PORTAL_BOLD, smallUrlContent, project.isPortal());
        smallPolymerUrlLink = createSmallUrlBtn(StudioMoon.POLYMER, smallUrlContent, project.isPolymerClient());
        smallWsUrlLink = createSmallUrlBtn(StudioMoon.DESKTOP, smallUrlContent, project.isDesktopClient());
        smallCloudUrlLink = createSmallUrlBtn(StudioMoon.CLOUD_FILL, smallUrlContent, project.isCloud());
        // Unlike the other small links, the cloud link is enabled from the start.
        smallCloudUrlLink.setEnabled(true);

        leftBottomLayout = new GridLayout(2, 6);
        leftBottomLayout.setHideEmptyRowsAndColumns(true);
        leftBottomLayout.setWidth("100%");
        leftBottomLayout.setMargin(true);
        leftBottomLayout.addStyleName("left-bottom-layout");
        statusContent.addComponent(leftBottomLayout);

        int row = 0;

        Label hsqlLab = new Label(msg.get("ProjectView.hsql"));
        hsqlLab.setWidthUndefined();

        // The label text is the formatted port taken from the main DB properties. The label is
        // built now but only appears when updateHsqlIdeBox places hsqlBox in the grid.
        hsqlStatusLab = new Label(
                msg.format(
                        "ProjectView.hsqlStatus"
                        , hsqlServer.getPropertiesPort(
                                project.getMainDbProperties()
                        )
                )
        );
        hsqlStatusLab.setWidthUndefined();

        // status line
        hsqlBox = new HorizontalLayout();
        hsqlBox.setSpacing(true);
        hsqlBox.setWidthUndefined();
        hsqlBox.setStyleName("conn-status");
        hsqlBox.addComponent(hsqlLab);
        hsqlBox.addComponent(hsqlStatusLab);

        // status line
        ideLab = new Label(msg.get("ProjectView.ide"));
        ideLab.setWidthUndefined();
        // The IDE status starts as the "off" text and disabled until an
        // IdeConnectionStateChangeEvent is handled.
        ideStatusLab = new Label(msg.get("ProjectView.ideStatusOff"));
        ideStatusLab.setWidthUndefined();
        ideStatusLab.setEnabled(false);

        // Row 0, columns 0 and 1: updateHsqlIdeBox later removes and refills exactly these two
        // cells.
        leftBottomLayout.addComponent(wrapInBox(ideLab, Alignment.TOP_RIGHT), 0, row);
        leftBottomLayout.addComponent(wrapInBox(ideStatusLab), 1, row);
        row++;

        // app line
        appLab = new Label(msg.get("ProjectView.webApp"));
        appLab.setVisible(project.isWebClient());
        leftBottomLayout.addComponent(wrapInBox(appLab, Alignment.TOP_RIGHT), 0, row);

        appUrlLab = new Label();
        appUrlLab.setStyleName("url-label");
        appUrlLab.setContentMode(ContentMode.HTML);
        appUrlLab.setVisible(project.isWebClient());
        // URL labels start disabled; the URL text itself is filled in only after a successful
        // base-sources load or a relevant project change.
        appUrlLab.setEnabled(false);
        leftBottomLayout.addComponent(wrapInBox(appUrlLab), 1, row);
        appUrlLab.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row++;

        // portal line
        portalLab = new Label(msg.get("ProjectView.portal"));
        portalLab.setVisible(project.isPortal());
        leftBottomLayout.addComponent(wrapInBox(portalLab, Alignment.TOP_RIGHT), 0, row);

        portalUrlLab = new Label();
        portalUrlLab.setStyleName("url-label");
        portalUrlLab.setContentMode(ContentMode.HTML);
        portalUrlLab.setVisible(project.isPortal());
        portalUrlLab.setEnabled(false);
        leftBottomLayout.addComponent(wrapInBox(portalUrlLab), 1, row);
        portalUrlLab.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row++;

        // polymer line
        polymerLab = new Label(msg.get("ProjectView.polymerClient"));
        polymerLab.setVisible(project.isPolymerClient());
        leftBottomLayout.addComponent(wrapInBox(polymerLab, Alignment.TOP_RIGHT), 0, row);

        polymerUrlLab = new Label();
        polymerUrlLab.setStyleName("url-label");
        polymerUrlLab.setContentMode(ContentMode.HTML);
        polymerUrlLab.setVisible(project.isPolymerClient());
        polymerUrlLab.setEnabled(false);
        leftBottomLayout.addComponent(wrapInBox(polymerUrlLab), 1, row);
        polymerUrlLab.setWidth(100, Sizeable.Unit.PERCENTAGE);

        row++;

        // Webstart line
        wsLab = new Label(msg.get("ProjectView.webStart"));
        wsLab.setVisible(project.isDesktopClient());
        leftBottomLayout.addComponent(wrapInBox(wsLab, Alignment.TOP_RIGHT), 0, row);

        wsUrlLab = new Label();
        wsUrlLab.setStyleName("url-label");
        wsUrlLab.setContentMode(ContentMode.HTML);
        wsUrlLab.setVisible(project.isDesktopClient());
        wsUrlLab.setEnabled(false);
        leftBottomLayout.addComponent(wrapInBox(wsUrlLab), 1, row);
        wsUrlLab.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row++;

        // Cloud line
        cloudLab = new Label(msg.get("ProjectView.cloud"));
        cloudLab.setVisible(project.isCloud());
        leftBottomLayout.addComponent(wrapInBox(cloudLab, Alignment.TOP_RIGHT), 0, row);

        cloudUrlLab = new Label();
        cloudUrlLab.setStyleName("url-label");
        cloudUrlLab.setContentMode(ContentMode.HTML);
        cloudUrlLab.setVisible(project.isCloud());
        // The cloud URL label is not disabled here, unlike the other URL labels, and its row is
        // the last one, so row is not advanced.
        leftBottomLayout.addComponent(wrapInBox(cloudUrlLab), 1, row);
        cloudUrlLab.setWidth(100, Sizeable.Unit.PERCENTAGE);

        tasksLab = new Label();
        tasksLab.setStyleName("background-tasks-indicator-idle");
        statusContent.addComponent(tasksLab);
        statusContent.setComponentAlignment(tasksLab, Alignment.MIDDLE_CENTER);
        return panel;
    }

    /**
     * Creates one icon-only link, adds it centred to the given layout and returns it. Its URL is
     * set later through setWebUrl.
     */
    private AppUrlButton createSmallUrlBtn(Resource icon, VerticalLayout smallUrlContent, boolean visible) {
        AppUrlButton smallUrlLink = new AppUrlButton();
        smallUrlLink.setEnabled(false);
        smallUrlLink.setVisible(visible);
        smallUrlLink.setIcon(icon);
        smallUrlLink.addStyleName("borderless");

        smallUrlContent.addComponent(smallUrlLink);
        smallUrlContent.setComponentAlignment(smallUrlLink, Alignment.MIDDLE_CENTER);
        return smallUrlLink;
    }

    /**
     * Every local URL points to localhost on the project's Tomcat port; port 8080 gives
     * "localhost:8080".
     */
    private String hostPort() {
        return "localhost:" + project.getTomcatPort();
    }

    private void updateWebstartUrl() {
        // The webstart path is the desktop module's own base path when set, otherwise prefix plus
        // "-webstart". With prefix "demo" that gives "demo-webstart". isWebStartAvailable repeats
        // this rule, so the two must change together.
        Module.Desktop desktop = project.<Module.Desktop>getModuleOrNull(Module.Desktop.class);
        String appPath =
                desktop != null && desktop.getWebstartBasePath() != null ?
                        desktop.getWebstartBasePath() : project.getModulePrefix() + "-webstart";

        // The label receives HTML from makeUrl, while the small link receives the plain http URL
        // from getAppUrl.
        wsUrlLab.setValue(makeUrl(appPath));
        smallWsUrlLink.setWebUrl(
                getAppUrl(appPath)
        );
    }

    private void updateWebUrl() {
        // The context name comes from the web-scope app property; when it is missing the default
        // path is "app".
        String appPath = appProperties.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.webContextName");
        if (appPath == null) {
            appPath = "app";
        }
        // "ROOT" in any case means the root context, so the path becomes empty and the URL ends in
        // a bare slash, e.g. localhost:8080/.
        if (appPath.equalsIgnoreCase("ROOT"))
            appPath = "";

        appUrlLab.setValue(makeUrl(appPath));
        smallAppUrlLink.setWebUrl(
                getAppUrl(appPath)
        );
    }

    private void updatePortalUrl() {
        // Same rules as updateWebUrl, but the fallback path is prefix plus "-portal"; prefix
        // "demo" gives "demo-portal".
        String appPath = appProperties.getProperty(AppPropertiesFacade.Scope.PORTAL, "cuba.webContextName");
        if (appPath == null) {
            appPath = project.getModulePrefix() + "-portal";
        }
        if (appPath.equalsIgnoreCase("ROOT"))
            appPath = "";

        portalUrlLab.setValue(makeUrl(appPath));
        smallPortalUrlLink.setWebUrl(
                getAppUrl(appPath)
        );
    }

    private void updatePolymerUrl() {
        // Default path is prefix plus "-front", replaced by the polymer project's base path when
        // that is set.
        String appPath = project.getModulePrefix() + "-front";
        PolymerProject polymerProject = project.getPolymerProject();
        if (polymerProject != null && polymerProject.getBasePath() != null) {
            appPath = polymerProject.getBasePath();
        }
        // Drops one leading slash so the path joins cleanly after the host: a base path of
        // "/front" becomes "front", giving localhost:8080/front.
        if (appPath.startsWith("/")) {
            appPath = appPath.substring(1);
        }

        polymerUrlLab.setValue(makeUrl(appPath));
        smallPolymerUrlLink.setWebUrl(
                getAppUrl(appPath)
        );
    }

    /**
     * Asks the Jelastic API for the environment's domain and shows it. Any RuntimeException,
     * including a missing jelastic config (null), a failed call or the not-found exception thrown
     * below, hides the cloud label, URL and link instead of failing.
     */
    private void updateCloudUrl() {
        Jelastic jelastic = project.getJelastic();
        try {
            String envName = jelastic.getEnvironment();
            EnvironmentInfoResponse resp = jelasticIntegration.getEnvironmentInfo(
                    envName,
                    jelastic.getLogin(),
                    jelastic.getPassword(),
                    jelastic.getApi()
            );
            // A reply that is not OK or has no environment is turned into an exception, so the
            // catch below handles it like any other failure.
            if (!resp.isOK() || resp.getEnv() == null)
                throw new JelasticException("Environment '" + envName + "' not found");

            String url = resp.getEnv().getFullDomain();
            String context = jelastic.getContext();
            // The context is appended unless it is empty or "ROOT". Domain "env.host" with context
            // "shop" gives env.host/shop; with "ROOT" it stays env.host.
            if (StringUtils.isNotEmpty(context) && !"ROOT".equalsIgnoreCase(context))
                url = url + "/" + context;

            cloudUrlLab.setValue("<a href='http://" + url + "' target='_blank'>" + url + "</a>");
            smallCloudUrlLink.setWebUrl(
                    "http://" + url);
            // Visibility is restored from the project flag, because an earlier failed call may
            // have hidden these three components.
            cloudLab.setVisible(project.isCloud());
            cloudUrlLab.setVisible(project.isCloud());
            smallCloudUrlLink.setVisible(project.isCloud());

        } catch (RuntimeException e) {
            cloudLab.setVisible(false);
            cloudUrlLab.setVisible(false);
            smallCloudUrlLink.setVisible(false);
        }
    }

    private String getAppUrl(String appPath) {
        return "http://" + hostPort()
                + "/" + appPath;
    }

    /**
     * Builds an HTML anchor for the URL labels, which use ContentMode.HTML. The href has the http
     * scheme, the visible text leaves it out, and the link opens in a new tab.
     */
    private String makeUrl(String appPath) {
        return "<a href='http://" + hostPort()
                + "/" + appPath + "' target='_blank'>"
                + hostPort() + "/" + appPath +"</a>";
    }

    /**
     * For better alignment in GridLayout.
     */
    private Component wrapInBox(Component component) {
        return wrapInBox(component, null);
    }

    /**
     * For better alignment in GridLayout.
     */
    private Component wrapInBox(Component component, Alignment alignment) {
        // The inner component takes its natural width, and the box adds only a right margin
        // (MarginInfo order is top, right, bottom, left). A null alignment keeps the layout's
        // default.
        component.setWidthUndefined();
        VerticalLayout box = new VerticalLayout();
        box.setMargin(new MarginInfo(false, true, false, false));
        box.addComponent(component);
        if (alignment != null) {
            box.setComponentAlignment(component, alignment);
        }
        return box;
    }

    /**
     * Swaps what the left part of the help split shows. The shortcut hint returns when a page goes
     * away, and is then replaced by the new page's layout if there is one. Passing both pages
     * therefore ends with the new page shown.
     */
    @Override
    public void pageChanged(Page prevPage, Page currPage) {
        if (prevPage != null) {
            helpSplit.removeComponent(prevPage.getPageLayout());
            helpSplit.setFirstComponent(shortcutDescrComponent);
        }

        if (currPage != null) {
            helpSplit.setFirstComponent(currPage.getPageLayout());
        }
    }

    private Component createShortcutDescrComponent() {
        String shortcutDescr = getShortcutDescr();
        Label descrLabel = new Label(shortcutDescr, ContentMode.HTML);
        descrLabel.setStyleName("shortcut-descr");
        descrLabel.setHeightUndefined();
        descrLabel.setWidth(340, Sizeable.Unit.PIXELS);

        VerticalLayout wrap = new VerticalLayout();
        wrap.setSizeFull();
        wrap.addComponent(descrLabel);
        wrap.setComponentAlignment(descrLabel, Alignment.MIDDLE_CENTER);
        return wrap;
    }

    /**
     * Picks the shortcut text for the user's browser. A missing page or browser info falls back to
     * the default text, and only Mac OS X gets the dedicated text.
     */
    private String getShortcutDescr() {
        String defaultShortcutDescr = msg.get("ProjectView.defaultShortcutDescr");

        com.vaadin.server.Page page = app.getPage();
        if (page == null) {
            return defaultShortcutDescr;
        }
        WebBrowser webBrowser = page.getWebBrowser();

        if (webBrowser == null) {
            return defaultShortcutDescr;
        }

        if (webBrowser.isMacOSX()) {
            return msg.get("ProjectView.osxShortcutDescr");
        }

        return defaultShortcutDescr;
    }

    /**
     * Applies project changes under the session lock, looking only at the property names reported
     * as changed. For each client type it syncs visibility of its label, URL label and small link,
     * and rebuilds the URL only when that client is now enabled.
     */
    @Subscribe
    public void onProjectChanged(final ProjectChangeEvent event) {
        app.accessSynchronously(new Runnable() {
            @Override
            public void run() {
                if (event.getChanges().isChanged("webClient")) {
                    appLab.setVisible(project.isWebClient());
                    appUrlLab.setVisible(project.isWebClient());
                    smallAppUrlLink.setVisible(project.isWebClient());
                    if (project.isWebClient()) {
                        updateWebUrl();
                    }
                }
                if (event.getChanges().isChanged("desktopClient")) {
                    wsLab.setVisible(project.isDesktopClient());
                    wsUrlLab.setVisible(project.isDesktopClient());
                    smallWsUrlLink.setVisible(project.isDesktopClient());
                    if (project.isDesktopClient()) {
                        updateWebstartUrl();
                    }
                }
                if (event.getChanges().isChanged("portal")) {
                    portalLab.setVisible(project.isPortal());
                    portalUrlLab.setVisible(project.isPortal());
                    smallPortalUrlLink.setVisible(project.isPortal());
                    if (project.isPortal()) {
                        updatePortalUrl();
                    }
                }
                if (event.getChanges().isChanged("polymerClient")) {
                    polymerLab.setVisible(project.isPolymerClient());
                    polymerUrlLab.setVisible(project.isPolymerClient());
                    smallPolymerUrlLink.setVisible(project.isPolymerClient());
                    if (project.isPolymerClient()) {
                        updatePolymerUrl();
                    }
                }
                // The port appears in every local URL, so all four are rebuilt; the cloud URL does
                // not use it.
                if (event.getChanges().isChanged("tomcatPort")) {
                    updateWebUrl();
                    updatePortalUrl();
                    updatePolymerUrl();
                    updateWebstartUrl();
                }
                if (event.getChanges().isChanged("jelastic")) {
                    cloudLab.setVisible(project.isCloud());
                    cloudUrlLab.setVisible(project.isCloud());
                    smallCloudUrlLink.setVisible(project.isCloud());
                    if (project.isCloud()) {
                        updateCloudUrl();
                    }
                }

                //HSQLDB port settings changed
                if (event.getChanges().isChanged("mainDbProperties")) {
                    DbProperties prevDbProperties = event.getChanges().getPrev("mainDbProperties");
                    DbProperties currDbProperties = event.getChanges().getCurr("mainDbProperties");
                    // The status text is refreshed only when previous properties exist, both old
                    // and new are HSQL, and the host value differs. A change of DB type or an
                    // unchanged host leaves the label as it is.
                    if (prevDbProperties != null
                            && currDbProperties.getType() == DbType.HSQL
                            && Objects.equals(prevDbProperties.getType(), currDbProperties.getType())
                            && !Objects.equals(prevDbProperties.getHost(), currDbProperties.getHost())) {
                        hsqlStatusLab.setValue(
                                msg.format(
                                        "ProjectView.hsqlStatus",
                                        hsqlServer.getPropertiesPort(
                                                project.getMainDbProperties()
                                        )
                                )
                        );
                    }
                }
            }
        });
    }

    /**
     * The update is delegated to a WebStartUpdater built with this view and the event, and run
     * while holding the session lock.
     */
    @Subscribe
    public void onRunningStateChange(final RunningStateChangeEvent event) {
        app.accessSynchronously(new WebStartUpdater(this, event));
    }

    /**
     * Re-syncs the polymer row and small link with the project flag once the polymer project is
     * loaded, and rebuilds the URL only when the polymer client is enabled.
     */
    @Subscribe
    public void onPolymerLoaded(PolymerLoadedEvent event) {
        app.accessSynchronously(() -> {
            polymerLab.setVisible(project.isPolymerClient());
            polymerUrlLab.setVisible(project.isPolymerClient());
            smallPolymerUrlLink.setVisible(project.isPolymerClient());
            if (project.isPolymerClient()) {
                updatePolymerUrl();
            }
        });
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isWebStartAvailable(boolean running) {
        boolean webStartAvailable = false;
        if (running && project.isDesktopClient()) {
            Module.Desktop desktop = project.<Module.Desktop>getModuleOrNull(Module.Desktop.class);
            String appPath =
                    desktop != null && desktop.getWebstartBasePath() != null ?
                            desktop.getWebstartBasePath() : project.getModulePrefix() + "-webstart";
            String url = "http://" + hostPort()
                    + "/" + appPath;
            try {
                URLConnection connection = HttpRequestHelper.openConnection(url);
                // Opening and closing the stream is the whole check; the content is never read.
                InputStream inputStream = connection.getInputStream();
                inputStream.close();
                webStartAvailable = true;
            } catch (IOException ignored) {
            }
        }

        return webStartAvailable;
    }

    /**
     * Swaps the first grid row between "IDE only" and "HSQL plus IDE" under the session lock.
     */
    @Subscribe
    public void onHsqlStateChange(final HsqlStateChangeEvent event) {
        app.accessSynchronously(new Runnable() {
            @Override
            public void run() {
                updateHsqlIdeBox(event.isRunning());
            }
        });
    }

    /**
     * Rebuilds grid row 0. When HSQL runs, hsqlBox takes column 0 and the IDE label and status
     * move into a new box in column 1; otherwise the plain IDE label and status return. The same
     * label instances are reused, so their current text and enabled state carry over.
     */
    private void updateHsqlIdeBox(boolean isHsqlRunning) {
        //remove ide and hsql components from bottom panel
        leftBottomLayout.removeComponent(0, 0);
        leftBottomLayout.removeComponent(1, 0);
        if (isHsqlRunning) {
            //combine ide and hsql boxes
            HorizontalLayout ideBox = new HorizontalLayout();
            ideBox.setSpacing(true);
            ideBox.setWidthUndefined();
            ideBox.setStyleName("conn-status");
            ideBox.addComponent(ideLab);
            ideBox.addComponent(ideStatusLab);

            leftBottomLayout.addComponent(wrapInBox(hsqlBox, Alignment.TOP_RIGHT), 0, 0);
            leftBottomLayout.addComponent(wrapInBox(ideBox), 1, 0);
        } else {
            leftBottomLayout.addComponent(wrapInBox(ideLab, Alignment.TOP_RIGHT), 0, 0);
            leftBottomLayout.addComponent(wrapInBox(ideStatusLab), 1, 0);
        }

        // Marks the whole grid for repaint after replacing its cells.
        leftBottomLayout.markAsDirtyRecursive();
    }

    /**
     * For a core project on an HSQL database, shows the HSQL status once the project is ready,
     * unless hsqlBox is already in the grid. It only switches the row when a test connection
     * succeeds.
     */
    @Subscribe
    public void onProjectReady(ProjectReadyEvent event) {
        if (project.isCore() &&
                project.getMainDbProperties() instanceof HsqlDbProperties) {

            AtomicBoolean hsqlBoxExists = new AtomicBoolean(false);
            // Walks all descendants looking for hsqlBox by identity. The AtomicBoolean lets the
            // lambda set a flag that the method reads afterwards.
            ModelHelper.acceptChildrenRecursively(leftBottomLayout, child -> {
                if (!hsqlBoxExists.get() && child == hsqlBox) {
                    hsqlBoxExists.set(true);
                }
            });

            if (hsqlBoxExists.get()) {
                return;
            }

            // only checks that the database is reachable
            try (Connection ignored = dbManager.getConnection(project.getMainDbProperties())) {
            } catch (SQLException e) {
                return;
            }

            updateHsqlIdeBox(true);
        }
    }

    /**
     * Delegates the IDE status row update to an IdeStatusUpdate runnable under the session lock.
     */
    @Subscribe
    public void onIdeConnectionStateChange(final IdeConnectionStateChangeEvent event) {
        app.accessSynchronously(new IdeStatusUpdate(this, event));
    }

    /**
     * Delegates the background task indicator update to a BackgroundTasksUpdate runnable under the
     * session lock.
     */
    @Subscribe
    public void onBackgroundTaskEvent(final BackgroundTaskEvent event) {
        app.accessSynchronously(new BackgroundTasksUpdate(this, event));
    }

    /**
     * Shows or hides the help panel as the event requests. When hiding an open panel, its width is
     * saved first so a later toggle can restore it. The choice is stored in the project settings
     * and saved.
     */
    @Subscribe
    public void onHelpPanelVisibilityChange(HelpPanelVisibleEvent event) {
        boolean toLocked = !event.isVisible();

        if (toLocked && helpSplit.getSplitPosition() > HSPLIT_START_MINIMIZED_SPLIT_POSITION) {
            splitPositionMap.put("helpPanel", helpSplit.getSplitPosition());
        }

        setHelpPanelLocked(toLocked);

        SettingsHelper.setShowHelpPanel(project, !toLocked);
        projectsLoader.saveProjectAndSettings(project);
    }

    @Subscribe
    public void onAskBeforeClosingChange(AskBeforeClosingEvent event) {
        // Asking again clears the user setting (null), while not asking stores "false" under the
        // event's setting name.
        project.setSettingsValue(event.getSettingName(), event.isAsk() ? null : "false", SettingsType.USER);

        projectsLoader.saveProjectAndSettings(project);
    }

    /**
     * The help split's second slot holds the responsive CssLayout that wraps the help panel, so
     * the panel is found by scanning that layout's children.
     */
    private void selectContextHelp() {
        if (helpSplit.getSecondComponent() instanceof CssLayout) {
            for (Component component : (CssLayout) helpSplit.getSecondComponent()) {
                if (component instanceof HelpPanel) {
                    ((HelpPanel) component).selectContextHelp();
                }
            }
        }
    }

    /**
     * Flips the help panel based on its current width. Above 70 px it is open, so its width is
     * saved and it collapses; otherwise it reopens, and it opens context help if the event asks.
     * The tools panel check item and the saved setting follow the new state.
     */
    @Subscribe
    public void onHelpPanelToggle(HelpPanelToggleEvent event) {
        boolean toLocked = helpSplit.getSplitPosition() > HSPLIT_START_MINIMIZED_SPLIT_POSITION;
        if (toLocked) {
            splitPositionMap.put("helpPanel", helpSplit.getSplitPosition());
        } else if (event.isOpenContextHelp()){
            selectContextHelp();
        }

        setHelpPanelLocked(toLocked);
        toolsPanel.setCheckedHelpItem(!toLocked);

        SettingsHelper.setShowHelpPanel(project, !toLocked);
        projectsLoader.saveProjectAndSettings(project);
    }

    /**
     * Flips the left side. A width above 70 px, e.g. 342, is saved under "toolsPanel" and the
     * split drops to the 40 px minimum. At 40 px it reopens to the saved width, or to 342 if
     * nothing was saved, and then schedules a refresh of the split.
     */
    @Subscribe
    public void onToolsPanelToggle(ToolsPanelToggleEvent event) {
        boolean toLocked = mainSplitPanel.getSplitPosition() > HSPLIT_START_MINIMIZED_SPLIT_POSITION;
        if (toLocked) {
            splitPositionMap.put("toolsPanel", mainSplitPanel.getSplitPosition());
        }

        Float splitPositionValue = splitPositionMap.get("toolsPanel");
        mainSplitPanel.setSplitPosition(!toLocked ? (splitPositionValue != null ? splitPositionValue : MAIN_SPLIT_POSITION)
                : mainSplitPanel.getMinSplitPosition());

        if (!toLocked) {
            mainSplitPanel.scheduleRefresh();
        }
    }

    /**
     * Does nothing when the panel is already in the requested state, judged as position at or
     * below 70 meaning locked. Otherwise it opens to the remembered width or 350, or collapses to
     * 0, measured from the right edge (reverse = true).
     */
    private void setHelpPanelLocked(boolean toLocked) {
        if ((helpSplit.getSplitPosition() <= HSPLIT_START_MINIMIZED_SPLIT_POSITION) == toLocked) {
            return;
        }

        Float splitPositionValue = splitPositionMap.get("helpPanel");
        helpSplit.setSplitPosition(!toLocked ? (splitPositionValue != null ? splitPositionValue : 350)
                : 0, true);
    }

    @Override
    public void open() {
    }

    /**
     * Collapse state is read from the style name that MinMainSplitPositionChangeListener adds
     * below the threshold and removes above it.
     */
    public boolean isMainSplitPanelCollapsed() {
        return StringUtils.contains(mainSplitPanel.getStyleName(), "right-splitter-mode");
    }

    /**
     * Registers the browser-callable function doNotShowPortInUseWarning on the current page. When
     * the page calls it, the user setting showPortInUse becomes "false" and the project and
     * settings are saved.
     */
    private void initPortInUseJSFunction() {
        //Function to disable ask to change port if it's busy
        app.accessSynchronously(() -> JavaScript.getCurrent().
                addFunction("doNotShowPortInUseWarning",
                        (JavaScriptFunction & Serializable) arguments -> {
                            project.setSettingsValue("showPortInUse", "false", SettingsType.USER);
                            projectsLoader.saveProjectAndSettings(project);
                        }));
    }

    /**
     * Reacts to left-side moves. Below 70 px it adds the "right-splitter-mode" style once, snaps
     * any position above the minimum to 0, and focuses the tools search button. At 70 px or more
     * it removes the style and lets the navigator focus its tree.
     */
    private class MinMainSplitPositionChangeListener implements AbstractSplitPanel.SplitPositionChangeListener {
        @Override
        public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
            float splitPosition = event.getSplitPosition();
            if (splitPosition < HSPLIT_START_MINIMIZED_SPLIT_POSITION) {
                if (!isMainSplitPanelCollapsed()) {
                    mainSplitPanel.addStyleName("right-splitter-mode");
                }
                if (splitPosition > mainSplitPanel.getMinSplitPosition()) {
                    mainSplitPanel.setSplitPosition(0);
                }
                toolsPanel.focusSearchBtn();

            } else {
                mainSplitPanel.removeStyleName("right-splitter-mode");
                navigator.focusTreeIfOpened();
            }
        }
    }

    /**
     * Mirror of the main split listener for the help panel. Below 70 px it adds the
     * "left-splitter-mode" style, snaps to 0 from the right edge, and persists "help hidden" only
     * when the setting was still true, avoiding a save on every small move. At 70 px or more it
     * only removes the style.
     */
    private class MinHelpSplitPositionChangeListener implements AbstractSplitPanel.SplitPositionChangeListener {
        @Override
        public void onSplitPositionChanged(AbstractSplitPanel.SplitPositionChangeEvent event) {
            float splitPosition = event.getSplitPosition();
            if (splitPosition < HSPLIT_START_MINIMIZED_SPLIT_POSITION) {
                if (!StringUtils.contains(helpSplit.getStyleName(), "left-splitter-mode")) {
                    helpSplit.addStyleName("left-splitter-mode");
                }
                if (splitPosition > helpSplit.getMinSplitPosition()) {
                    helpSplit.setSplitPosition(0, true);
                }

                if (SettingsHelper.isShowHelpPanel(project)) {
                    SettingsHelper.setShowHelpPanel(project, false);
                    projectsLoader.saveProjectAndSettings(project);
                }
            } else {
                helpSplit.removeStyleName("left-splitter-mode");
            }
        }
    }

    private class MainSplitPanel extends HorizontalSplitPanel {
        void repaintOnSchedule() {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //repaint the panel once, under the session's lock, then stop the task
                    getUI().accessSynchronously(MainSplitPanel.this::markAsDirtyRecursive);
                    cancel();
                    timer.purge();
                }
            }, 5l, 5l);
        }
    }

    /**
     * Link that always opens in a new browser tab; setWebUrl points it at an absolute URL through
     * an ExternalResource.
     */
    class AppUrlButton extends Link {
        AppUrlButton() {
            setTargetName("_blank");
        }

        void setWebUrl(String webUrl) {
            setResource(new ExternalResource(webUrl));
        }
    }
}
