/*
 * Builds the main project workspace and keeps its status and panel layout in step with project
 * events. A horizontal split has the tools panel, the navigator and a status panel on the left. On
 * the right, a vertical split stacks a help split (the current page or a shortcut hint, beside the
 * help panel) over the console. The view registers itself with the event engine, and its
 * subscriber methods refresh local and cloud URLs, redraw the database connection row, or collapse
 * and restore the tools and help panels. Panel widths are remembered in a shared map, and help
 * visibility is written to the project and saved. init must run after construction to create the
 * timer and apply the stored help visibility, and dispose undoes the registration.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ed.ddl.DbMetadataService;
import com.telsaria.studio.backend.ed.ddl.ReservedWords;
import com.telsaria.studio.backend.settings.ConfigSource;
import com.telsaria.studio.backend.settings.ProjectHelper;
import com.telsaria.studio.backend.pm.ProjectStore;
import com.telsaria.studio.common.CloudService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioEnvironment;
import com.telsaria.studio.common.exceptions.ConnectionException;
import com.telsaria.studio.common.events.BackgroundTasksEvent;
import com.telsaria.studio.common.events.ButtonStateEvent;
import com.telsaria.studio.common.events.DatabaseChangedEvent;
import com.telsaria.studio.common.events.DialogSettingEvent;
import com.telsaria.studio.common.events.HelpPanelToggleEvent;
import com.telsaria.studio.common.events.HelpSplitChangedEvent;
import com.telsaria.studio.common.events.IdeStatusEvent;
import com.telsaria.studio.common.events.PolymerClientChangedEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.RefreshAllEvent;
import com.telsaria.studio.common.events.RefreshUrlsEvent;
import com.telsaria.studio.common.events.ToolsToggleEvent;
import com.telsaria.studio.common.events.ViewRefreshEvent;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.dbprop.CoreDbProperties;
import com.telsaria.studio.common.model.jelastic.Credentials;
import com.telsaria.studio.common.model.polymer.PolymerProject;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.jelastic.api.environment.response.EnvironmentInfoResponse;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.Responsive;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractSplitPanel.SplitterClickListener;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

/**
 * Package-private fields and the `this` reference handed to TimedSplitPanel, the splitter
 * listeners and the updater tasks let those same-package classes read and change the view's
 * labels, icons and splits.
 */
public class ProjectView extends VerticalLayout implements RefreshableComponent, PageChangeListener {

    /**
     * Smallest pixel position of the tools split; onToolsToggle collapses the tools panel down to
     * this width.
     */
    private final static int minToolsSplitPosition = 40;
    /**
     * Smallest pixel width of the help split, which is measured from the right edge.
     */
    private final static int minHelpSplitPosition = 9;
    /**
     * A split position at or below this value counts as collapsed, and one above it counts as
     * open, for both the tools and the help split.
     */
    private final static int panelCollapseThreshold = 70;
    /**
     * Tools width restored when no earlier width was remembered; it matches the 342 px used when
     * the split is built.
     */
    private final static float defaultToolsSplitPosition = 342;

    private final EventEngine eventEngine;

    Project project;

    Messages messages;

    StudioEnvironment studioEnvironment;

    ProjectStore projectManager;

    private AppPropertiesFacade appProperties;

    private final App app;

    final ToolsPanel sidebar;

    final NavigatorLayout navigator;

    private GridLayout statusGrid;

    private static final String ROOT_CONTEXT_NAME = "ROOT";

    private CloudService jelasticClient;

    TimedSplitPanel mainSplit;

    HorizontalSplitPanel helpSplit;

    private Component shortcutPanel;

    Label backgroundTasksIndicator;

    Label ideOffLabel;

    Label webAppLabel;
    Label webUrlLabel;

    Label portalLabel;
    Label portalUrlLabel;

    Label polymerLabel;
    Label polymerUrlLabel;

    Label cloudLabel;
    Label cloudUrlLabel;

    Label webStartUrlLabel;
    Label webStartLabel;

    /**
     * Queue of BackgroundTasksEvent objects, kept package-private so same-package classes can
     * reach it.
     */
    LinkedList<BackgroundTasksEvent> pendingEvents = new LinkedList<>();

    /**
     * Last open widths, keyed "toolsPanel" and "helpPanel". A width is stored just before its
     * panel collapses, so the next expand can restore it.
     */
    private Map<String, Float> splitPositions = new HashMap<>();
    private HorizontalLayout connectionStatusLayout;
    private Label ideLabel;
    DbMetadataService dbMetadataService;
    Label hsqlStatusLabel;

    ExternalLink webAppIcon;
    ExternalLink portalIcon;
    ExternalLink polymerIcon;
    ExternalLink desktopIcon;
    ExternalLink cloudIcon;

    /**
     * Daemon timer created in init and cancelled in dispose, so it never keeps the JVM alive on
     * its own.
     */
    Timer timer;

    private ReservedWords reservedWords;

    /**
     * Only wires collaborators and builds the component tree. Help visibility from the project is
     * applied later, in init.
     */
    public ProjectView(Project project,
                       ToolsPanel toolsPanel,
                       NavigatorLayout navigator,
                       EventEngine eventEngine,
                       ConsolePanel consolePanel,
                       PageNavigator pageNavigator,
                       HelpPanel helpPanel,
                       Messages messages,
                       StudioEnvironment studioEnvironment,
                       ProjectStore projectManager,
                       AppPropertiesFacade appProperties,
                       App app,
                       CloudService jelasticClient,
                       DbMetadataService dbMetadataService,
                       SearchWindow searchWindow,
                       ReservedWords reservedWords) {
        this.project = project;
        this.messages = messages;
        this.studioEnvironment = studioEnvironment;
        this.projectManager = projectManager;
        this.appProperties = appProperties;
        this.app = app;
        this.sidebar = toolsPanel;
        this.navigator = navigator;
        this.jelasticClient = jelasticClient;
        this.eventEngine = eventEngine;
        this.dbMetadataService = dbMetadataService;
        this.reservedWords = reservedWords;

        // The view is told of every page switch, so it can swap the page's root layout into the
        // help split.
        pageNavigator.addPageListener(this);

        // Registering here makes every @Subscribe method below receive events, including the
        // toggle events this view posts itself.
        eventEngine.register(this);

        addStyleName("project-view");
        setSizeFull();

        // The main split is measured from the left in pixels, so its position equals the tools
        // column width.
        mainSplit = new TimedSplitPanel(this);
        mainSplit.addStyleName("project-view-hsplit");
        mainSplit.setSizeFull();
        mainSplit.setSplitPosition(342, Unit.PIXELS);
        mainSplit.setMinSplitPosition(minToolsSplitPosition, Unit.PIXELS);
        // The cast to an intersection type makes the lambda Serializable, as Vaadin listeners are
        // stored in the serializable session. A click on the splitter posts ToolsToggleEvent,
        // which comes back to onToolsToggle on this same view.
        mainSplit.addSplitterClickListener((SplitterClickListener & Serializable) event -> eventEngine.post(new ToolsToggleEvent(this)));
        // RightSplitterListener gets this view, so drag changes on the main split are handled
        // outside this class.
        mainSplit.addSplitPositionChangeListener(new RightSplitterListener(this));

        addComponent(mainSplit);
        setExpandRatio(mainSplit, 1);

        // Left side of the main split: a responsive CSS wrapper around a column with the tools and
        // navigator stack on top and the status panel below.
        final CssLayout contentLayout = new CssLayout();
        contentLayout.setSizeFull();
        Responsive.makeResponsive(contentLayout);
        contentLayout.addStyleName("project-view-responsive-content");

        final VerticalLayout leftPanelLayout = new VerticalLayout();
        contentLayout.addComponent(leftPanelLayout);
        leftPanelLayout.setStyleName("project-view-left-panel");
        mainSplit.addComponent(contentLayout);

        final VerticalLayout navigatorLayout = new VerticalLayout();
        navigatorLayout.addStyleName("navigator");
        navigatorLayout.addComponent(toolsPanel);
        navigatorLayout.addComponent(navigator);
        // Only the navigator gets an expand ratio, so it takes all the height the tools panel does
        // not use.
        navigatorLayout.setExpandRatio(navigator, 1f);
        navigatorLayout.setSizeFull();
        leftPanelLayout.addComponent(navigatorLayout);

        leftPanelLayout.addComponent(createStatusPanel());

        leftPanelLayout.setSizeFull();
        leftPanelLayout.setExpandRatio(navigatorLayout, 1f);

        // Right side of the main split: help split on top, console at the bottom.
        final VerticalSplitPanel consoleSplit = new VerticalSplitPanel();
        consoleSplit.addStyleName("project-view-vsplit");
        consoleSplit.setSizeFull();
        consoleSplit.setSecondComponent(consolePanel);
        TestIds.setComponentId(consolePanel, "CONSOLE_PANEL");

        consolePanel.addStyleName("console");

        // Without a unit this sets a percentage, so the top area gets 90% of the height and the
        // console the rest.
        consoleSplit.setSplitPosition(90);
        consolePanel.setWidth("100%");
        mainSplit.addComponent(consoleSplit);

        final CssLayout helpContentLayout = new CssLayout();
        helpContentLayout.setSizeFull();
        Responsive.makeResponsive(helpContentLayout);
        helpContentLayout.addStyleName("help-split-responsive-content");
        helpContentLayout.addComponent(helpPanel);

        helpSplit = new HorizontalSplitPanel();
        helpSplit.setStyleName("project-view-help-hsplit");
        helpSplit.setSizeFull();
        // The third argument reverses the split, so 350 px is the help panel's width from the
        // right edge. updateHelpPanel and the help handlers depend on that orientation.
        helpSplit.setSplitPosition(350, Unit.PIXELS, true);
        helpSplit.setSecondComponent(helpContentLayout);
        helpSplit.setMinSplitPosition(minHelpSplitPosition, Unit.PIXELS);
        helpSplit.addSplitPositionChangeListener(new LeftSplitterListener(this));
        // A click on the help splitter posts HelpSplitChangedEvent, handled by onHelpSplitChanged
        // below.
        helpSplit.addSplitterClickListener((SplitterClickListener & Serializable) event -> eventEngine.post(new HelpSplitChangedEvent(this)));
        helpPanel.setHeight("100%");

        // The shortcut panel is kept in a field because onPageChanged puts it back whenever a page
        // is removed.
        shortcutPanel = createShortcutPanel();
        helpSplit.setFirstComponent(shortcutPanel);

        consoleSplit.setFirstComponent(helpSplit);

        addComponent(searchWindow);

        // Runs last, so the JavaScript callback is registered once the view is fully built.
        registerJsFunctions();
    }

    @PostConstruct
    public void init() {
        timer = new Timer("ProjectViewTimer", true);

        // At this point the help split is still 350 px. A hidden-help setting collapses it to 0,
        // and a visible one leaves it untouched because updateHelpPanel returns early.
        updateHelpPanel(!ProjectHelper.isHelpVisible(project));
    }

    @PreDestroy
    public void dispose() {
        eventEngine.unregister(this);
        timer.cancel();
    }

    /**
     * Refreshes all five URL rows, but only for an event that is running and not stopped; any
     * other state is ignored.
     */
    @Subscribe
    public void onRefreshAll(RefreshAllEvent event) {
        if (event.isStopped() || !event.isRunning()) {
            return;
        }

        refreshWebUrl();
        refreshPortalUrl();
        refreshPolymerUrl();
        refreshWebStartUrl();
        refreshCloudUrl();
    }

    /**
     * Unlike onRefreshAll, this skips the cloud URL, so no request is made to the cloud service.
     */
    @Subscribe
    public void onRefreshUrls(RefreshUrlsEvent event) {
        refreshWebUrl();
        refreshPortalUrl();
        refreshPolymerUrl();
        refreshWebStartUrl();
    }

    /**
     * Builds a row of client icons over a 2x6 grid. Grid rows are fixed: 0 IDE/database status, 1
     * web app, 2 portal, 3 Polymer client, 4 web start, 5 cloud. updateConnectionStatus later
     * replaces the two cells of row 0.
     */
    private Component createStatusPanel() {
        final Panel leftBottomPanel = new Panel();
        leftBottomPanel.setStyleName("status-panel");

        final VerticalLayout statusLayout = new VerticalLayout();
        statusLayout.setSizeFull();
        leftBottomPanel.setContent(statusLayout);

        final VerticalLayout iconLayout = new VerticalLayout();
        iconLayout.setStyleName("small-url-content");
        iconLayout.setSizeFull();
        statusLayout.addComponent(iconLayout);

        // Each icon is visible only when the project has the matching client type and starts
        // disabled.
        webAppIcon = createStatusIcon(StudioIcon.WEB_BOLD, iconLayout,
                project.isWebClient());
        portalIcon = createStatusIcon(StudioIcon.PORTAL_BOLD, iconLayout,
                project.isPortal());
        polymerIcon = createStatusIcon(StudioIcon.POLYMER, iconLayout,
                project.isPolymerClient());
        desktopIcon = createStatusIcon(StudioIcon.DESKTOP, iconLayout,
                project.isDesktopClient());
        cloudIcon = createStatusIcon(StudioIcon.CLOUD_FILL, iconLayout,
                project.isCloud());
        // Unlike the other icons, the cloud icon is enabled from the start.
        cloudIcon.setEnabled(true);

        statusGrid = new GridLayout(2, 6);
        statusGrid.setHideEmptyRowsAndColumns(true);
        statusGrid.setWidth("100%");
        statusGrid.setMargin(true);
        statusGrid.addStyleName("left-bottom-layout");
        statusLayout.addComponent(statusGrid);

        int row = 0;

        Label ideTitle = new Label(messages.getMessage("ProjectView.hsql"));
        ideTitle.setWidthUndefined();

        // The message is filled with the main database's table count, read once while the panel is
        // built.
        hsqlStatusLabel = new Label(messages.getMessage("ProjectView.hsqlStatus",
                        dbMetadataService.getTableCount(project.getMainDbProperties())));
        hsqlStatusLabel.setWidthUndefined();

        // This layout is not placed in the grid here. updateConnectionStatus(true) puts it into
        // cell (0,0), and onDatabaseChanged checks for its presence to avoid repeating that.
        connectionStatusLayout = new HorizontalLayout();
        connectionStatusLayout.setSpacing(true);
        connectionStatusLayout.setWidthUndefined();
        connectionStatusLayout.setStyleName("conn-status");
        connectionStatusLayout.addComponent(ideTitle);
        connectionStatusLayout.addComponent(hsqlStatusLabel);

        ideLabel = new Label(messages.getMessage("ProjectView.ide"));
        ideLabel.setWidthUndefined();

        ideOffLabel = new Label(messages.getMessage("ProjectView.ideStatusOff"));
        ideOffLabel.setWidthUndefined();
        ideOffLabel.setEnabled(false);

        // Initial row 0 shows the IDE label with the disabled "off" label.
        statusGrid.addComponent(wrapComponentAligned(ideLabel, Alignment.TOP_RIGHT), 0, row);
        statusGrid.addComponent(wrapComponent(ideOffLabel), 1, row);

        row++;

        webAppLabel = new Label(messages.getMessage("ProjectView.webApp"));
        webAppLabel.setVisible(project.isWebClient());

        statusGrid.addComponent(wrapComponentAligned(webAppLabel, Alignment.TOP_RIGHT), 0, row);

        webUrlLabel = new Label();
        webUrlLabel.setStyleName("url-label");
        webUrlLabel.setContentMode(ContentMode.HTML);
        webUrlLabel.setVisible(project.isWebClient());
        webUrlLabel.setEnabled(false);

        statusGrid.addComponent(wrapComponent(webUrlLabel), 1, row);
        // Width is set after wrapping because wrapComponentAligned resets the label's width to
        // undefined. Setting it earlier would be lost.
        webUrlLabel.setWidth(100, Unit.PERCENTAGE);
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

        webStartLabel = new Label(messages.getMessage("ProjectView.webStart"));
        webStartLabel.setVisible(project.isDesktopClient());

        statusGrid.addComponent(wrapComponentAligned(webStartLabel, Alignment.TOP_RIGHT), 0, row);

        webStartUrlLabel = new Label();
        webStartUrlLabel.setStyleName("url-label");
        webStartUrlLabel.setContentMode(ContentMode.HTML);
        webStartUrlLabel.setVisible(project.isDesktopClient());
        webStartUrlLabel.setEnabled(false);

        statusGrid.addComponent(wrapComponent(webStartUrlLabel), 1, row);
        webStartUrlLabel.setWidth(100, Unit.PERCENTAGE);
        row++;

        cloudLabel = new Label(messages.getMessage("ProjectView.cloud"));
        cloudLabel.setVisible(project.isCloud());

        statusGrid.addComponent(wrapComponentAligned(cloudLabel, Alignment.TOP_RIGHT), 0, row);

        cloudUrlLabel = new Label();
        cloudUrlLabel.setStyleName("url-label");
        cloudUrlLabel.setContentMode(ContentMode.HTML);
        // Unlike the other URL labels, the cloud URL label is not disabled.
        cloudUrlLabel.setVisible(project.isCloud());

        statusGrid.addComponent(wrapComponent(cloudUrlLabel), 1, row);
        cloudUrlLabel.setWidth(100, Unit.PERCENTAGE);

        // The indicator starts with the idle style, so the background task view begins idle.
        backgroundTasksIndicator = new Label();
        backgroundTasksIndicator.setStyleName("background-tasks-indicator-idle");
        statusLayout.addComponent(backgroundTasksIndicator);
        statusLayout.setComponentAlignment(backgroundTasksIndicator, Alignment.MIDDLE_CENTER);

        return leftBottomPanel;
    }

    /**
     * Creates a borderless icon link, adds it centred to the icon column and returns it, so the
     * refresh methods can set its URL later.
     */
    private ExternalLink createStatusIcon(Resource icon, VerticalLayout iconLayout, boolean visible) {
        final ExternalLink iconLink = new ExternalLink(this);
        iconLink.setEnabled(false);
        iconLink.setVisible(visible);
        iconLink.setIcon(icon);
        iconLink.addStyleName("borderless");
        iconLayout.addComponent(iconLink);
        iconLayout.setComponentAlignment(iconLink, Alignment.MIDDLE_CENTER);
        return iconLink;
    }

    /**
     * All local URLs point to localhost on the project's port; with port 8080 this gives
     * "localhost:8080".
     */
    private String getHostAddress() {
        return "localhost:" + project.getTomcatPort();
    }

    final void refreshWebStartUrl() {
        DesktopModule desktopModule = project.getModule(DesktopModule.class);
        String webStartUrl = desktopModule != null && desktopModule.getWebstartBasePath() != null ?
                desktopModule.getWebstartBasePath() : project.getModulePrefix() + "-webstart";
        webStartUrlLabel.setValue(buildLink(webStartUrl));
        desktopIcon.setUrl(buildUrl(webStartUrl));
    }

    /**
     * Reads the web context name from the WEB scope of the app properties.
     */
    final void refreshWebUrl() {
        String webUrl = appProperties.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.webContextName");
        // A missing property falls back to the context "app".
        if (webUrl == null)
            webUrl = "app";

        if (webUrl.equalsIgnoreCase(ROOT_CONTEXT_NAME)) {
            webUrl = "";
        }
        webUrlLabel.setValue(buildLink(webUrl));
        webAppIcon.setUrl(buildUrl(webUrl));
    }

    final void refreshPortalUrl() {
        String portalUrl = appProperties.getProperty(AppPropertiesFacade.Scope.PORTAL, "cuba.webContextName");
        // A missing portal context falls back to the module prefix plus "-portal", for example
        // "app-portal".
        if (portalUrl == null)
            portalUrl = project.getModulePrefix() + "-portal";

        if (portalUrl.equalsIgnoreCase(ROOT_CONTEXT_NAME)) {
            portalUrl = "";
        }
        portalUrlLabel.setValue(buildLink(portalUrl));
        portalIcon.setUrl(buildUrl(portalUrl));
    }

    /**
     * Defaults to the module prefix plus "-front", replaced by the Polymer project's base path
     * when one is set.
     */
    final void refreshPolymerUrl() {
        String polymerUrl = project.getModulePrefix() + "-front";
        PolymerProject pp = project.getPolymerProject();
        if (pp != null && pp.getBasePath() != null) {
            polymerUrl = pp.getBasePath();
        }
        // One leading slash is dropped because buildUrl already adds "/". "/front" becomes
        // "front", not "//front".
        if (polymerUrl.startsWith("/")) {
            polymerUrl = polymerUrl.substring(1);
        }

        polymerUrlLabel.setValue(buildLink(polymerUrl));
        polymerIcon.setUrl(buildUrl(polymerUrl));
    }

    /**
     * Resolves the public domain of the project's cloud environment with the project's stored
     * credentials and shows it as a link.
     */
    final void refreshCloudUrl() {
        Credentials crd = project.getJelastic();
        try {
            // Credentials are read inside the try, so a null credentials object ends up in the
            // RuntimeException handler as well.
            String environmentName = crd.getEnvironment();

            EnvironmentInfoResponse response = jelasticClient.getEnvironmentInfo(
                    environmentName,
                    crd.getLogin(),
                    crd.getPassword(),
                    crd.getApi());

            // A failed response or one without an environment is turned into an exception, which
            // sends it to the same handler that hides the cloud row.
            if (!response.isOK() || response.getEnv() == null) {
                throw new ConnectionException("Environment '" + environmentName + "' not found");
            }

            String domain = response.getEnv().getFullDomain();

            String context = crd.getContext();
            // The context is appended unless it is empty or ROOT. For example, domain D with
            // context "shop" gives D/shop.
            if (StringUtils.isNotEmpty(context) && !ROOT_CONTEXT_NAME.equalsIgnoreCase(context)) {
                domain += "/" + context;
            }
            // The cloud link opens in a new tab like the local links, but it points at the
            // resolved domain instead of localhost.
            cloudUrlLabel.setValue("<a href='http://" + domain + "' target='_blank'>" + domain + "</a>");
            cloudIcon.setUrl("http://" + domain);
            cloudLabel.setVisible(project.isCloud());
            cloudUrlLabel.setVisible(project.isCloud());
            cloudIcon.setVisible(project.isCloud());
        } catch (RuntimeException e) {
            // Any runtime failure from lookup or parsing hides the label, URL and icon of the
            // cloud row, whatever the project flag says.
            cloudLabel.setVisible(false);
            cloudUrlLabel.setVisible(false);
            cloudIcon.setVisible(false);
        }
    }

    private String buildUrl(String url) {
        return "http://" + getHostAddress() + "/" + url;
    }

    /**
     * HTML anchor for the URL labels, which are in HTML content mode. The link text omits the
     * scheme, for example localhost:8080/app.
     */
    private String buildLink(String url) {
        String hostAddress = getHostAddress();
        return "<a href='http://" + hostAddress + "/" + url + "' target='_blank'>" + hostAddress + "/" + url + "</a>";
    }

    private Component wrapComponent(Component component) {
        return wrapComponentAligned(component, null);
    }

    /**
     * Clears the component's width so its wrapper can size it, then wraps it in a layout with only
     * a right margin. The MarginInfo order is top, right, bottom, left.
     */
    private Component wrapComponentAligned(Component component, Alignment alignment) {
        component.setWidthUndefined();

        VerticalLayout wrapLayout = new VerticalLayout();
        wrapLayout.setMargin(new MarginInfo(false, true, false, false));
        wrapLayout.addComponent(component);
        if (alignment != null) {
            wrapLayout.setComponentAlignment(component, alignment);
        }

        return wrapLayout;
    }

    /**
     * The help split's first slot holds either the active page or the shortcut panel.
     */
    @Override
    public void onPageChanged(PageView oldPage, PageView newPage) {
        // The old page's root layout is removed and the shortcut panel put back, so the slot is
        // never left empty if newPage is null.
        if (oldPage != null) {
            helpSplit.removeComponent(oldPage.getRootLayout());
            helpSplit.setFirstComponent(shortcutPanel);
        }

        // A new page replaces whatever the slot holds, including the shortcut panel just restored.
        if (newPage != null) {
            helpSplit.setFirstComponent(newPage.getRootLayout());
        }
    }

    private Component createShortcutPanel() {
        String descr = getShortcutDescription();

        Label label = new Label(descr, ContentMode.HTML);
        label.setStyleName("shortcut-descr");
        label.setHeightUndefined();
        // A fixed 340 px width fits inside the 350 px default of the help split.
        label.setWidth(340, Unit.PIXELS);

        VerticalLayout shortcutLayout = new VerticalLayout();
        shortcutLayout.setSizeFull();
        shortcutLayout.addComponent(label);
        shortcutLayout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);

        return shortcutLayout;
    }

    /**
     * Picks the macOS shortcut text only when the browser reports macOS. A missing page or browser
     * info gives the default text.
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

    /**
     * This handler and the updater handlers below hand their work to app.accessSynchronously as
     * tasks that get this view and the event.
     */
    @Subscribe
    public void onProjectChanged(ProjectChangedEvent event) {
        app.accessSynchronously(new ClientVisibilityUpdater(this, event));
    }

    @Subscribe
    public void onButtonStateChanged(ButtonStateEvent event) {
        app.accessSynchronously(new ButtonStateUpdater(this, event));
    }

    @Subscribe
    public void onPolymerClientChanged(PolymerClientChangedEvent event) {
        // Shows or hides all three Polymer items from the current project flag, and rebuilds the
        // URL only when the client is present.
        app.accessSynchronously(() -> {
            polymerLabel.setVisible(project.isPolymerClient());
            polymerUrlLabel.setVisible(project.isPolymerClient());
            polymerIcon.setVisible(project.isPolymerClient());
            if (project.isPolymerClient()) {
                refreshPolymerUrl();
            }
        });
    }

    /**
     * Returns true only when refreshed is true, the project has a desktop client, and an HTTP
     * request to the local web start URL can be opened and closed.
     */
    private boolean isWebstartReachable(boolean refreshed) {
        if (refreshed && project.isDesktopClient()) {
            DesktopModule desktopModule = project.getModule(DesktopModule.class);
            // Same path rule as refreshWebStartUrl: desktop module base path, otherwise prefix
            // plus "-webstart".
            String webStartUrl = desktopModule != null && desktopModule.getWebstartBasePath() != null ?
                    desktopModule.getWebstartBasePath() : project.getModulePrefix() + "-webstart";
            String url = "http://" + getHostAddress() + "/" + webStartUrl;
            try {
                URL webstartUrl = new URL(url);
                // Getting the input stream makes the request. The stream is closed at once because
                // only reachability matters.
                webstartUrl.openConnection().getInputStream().close();
                return true;
            } catch (IOException e) {
                // Any I/O failure, including a malformed URL, counts as unreachable.
                return false;
            }
        }

        return false;
    }

    @Subscribe
    public void onEvent(ViewRefreshEvent event) {
        app.accessSynchronously(new ViewRefreshTask(this,event));
    }

    /**
     * Rebuilds row 0 of the status grid. Both cells are removed first because GridLayout rejects a
     * component placed on an occupied cell.
     */
    private void updateConnectionStatus(boolean connected) {
        statusGrid.removeComponent(0, 0);
        statusGrid.removeComponent(1, 0);
        // When connected, the left cell shows the database title with the table count, and the IDE
        // labels move together into one layout on the right.
        if (connected) {
            final HorizontalLayout ideOnLayout = new HorizontalLayout();
            ideOnLayout.setSpacing(true);
            ideOnLayout.setWidthUndefined();
            ideOnLayout.setStyleName("conn-status");
            ideOnLayout.addComponent(ideLabel);
            ideOnLayout.addComponent(ideOffLabel);

            statusGrid.addComponent(wrapComponentAligned(connectionStatusLayout, Alignment.TOP_RIGHT), 0, 0);
            statusGrid.addComponent(wrapComponent(ideOnLayout), 1, 0);
        } else {
            // When not connected, row 0 returns to its initial IDE label and off label.
            statusGrid.addComponent(wrapComponentAligned(ideLabel, Alignment.TOP_RIGHT), 0, 0);
            statusGrid.addComponent(wrapComponent(ideOffLabel), 1, 0);
        }
        // Marks the whole grid for repaint so the rebuilt row is sent to the client.
        statusGrid.markAsDirtyRecursive();
    }

    /**
     * Runs only for core projects whose main database properties are CoreDbProperties.
     */
    @Subscribe
    public void onDatabaseChanged(DatabaseChangedEvent event) {
        if (!project.isCore() || !(project.getMainDbProperties() instanceof CoreDbProperties)) {
            return;
        }

        // Walks the grid's component tree for connectionStatusLayout. If it is already shown, the
        // row is left as it is and no connection is opened.
        AtomicBoolean present = new AtomicBoolean(false);
        ModelHelper.acceptChildrenRecursively(statusGrid, component -> {
            if (!present.get() && component == connectionStatusLayout) {
                present.set(true);
            }
        });

        if (present.get()) {
            return;
        }

        // Opens a connection only as a probe. try-with-resources closes it at once.
        try (Connection ignored = reservedWords.getConnection(project.getMainDbProperties())) {
            // no operations
        } catch (SQLException e) {
            // A failure to connect, or to close, leaves the status row unchanged.
            return;
        }

        // Only a successful probe switches row 0 to the connected layout.
        updateConnectionStatus(true);
    }

    @Subscribe
    public void onIdeStatusChanged(IdeStatusEvent event) {
        app.accessSynchronously(new IdeStatusUpdater(this, event));
    }

    @Subscribe
    public void onBackgroundTasks(BackgroundTasksEvent event) {
        app.accessSynchronously(new BackgroundTasksUpdater(this, event));
    }

    /**
     * Requests to hide the help store its width, collapse the split, then persist the new
     * visibility with the project.
     */
    @Subscribe
    public void onHelpPanelToggle(HelpPanelToggleEvent event) {
        boolean helpCollapsed = !event.isHelpVisible();
        // The current width is remembered before collapsing, unless the panel is already
        // collapsed, so reopening restores it.
        if (helpCollapsed && helpSplit.getSplitPosition() > panelCollapseThreshold) {
            splitPositions.put("helpPanel", helpSplit.getSplitPosition());
        }

        updateHelpPanel(helpCollapsed);

        // The setting is written and the project saved on every toggle, even if updateHelpPanel
        // changed nothing.
        ProjectHelper.setHelpVisible(project, !helpCollapsed);
        projectManager.save(project);
    }

    /**
     * A reset stores null for the key; any other event stores "false". Both are written in user
     * scope and saved.
     */
    @Subscribe
    public void onSettingChanged(DialogSettingEvent event) {
        project.setSetting(event.getKey(), event.isReset() ? null : "false", ConfigSource.USER);
        projectManager.save(project);
    }

    /**
     * Closes content only in HelpPanel children of the CSS layout in the help split's second slot.
     * Any other component there is ignored.
     */
    private void closeHelpContent() {
        if (helpSplit.getSecondComponent() instanceof CssLayout) {
            for (Component component : (CssLayout) helpSplit.getSecondComponent()) {
                if (component instanceof HelpPanel) {
                    ((HelpPanel) component).closeHelpContent();
                }
            }
        }
    }

    /**
     * Handles a click on the help splitter. A width above 70 is stored and the panel collapsed; a
     * width at or below 70 is reopened. For example, 350 is stored and then set to 0, while 0 is
     * restored to the stored 350.
     */
    @Subscribe
    public void onHelpSplitChanged(HelpSplitChangedEvent event) {
        // The flag is true when the help split is wider than the threshold, so it describes the
        // state the click moves into, not the current one.
        boolean helpCollapsed = helpSplit.getSplitPosition() > panelCollapseThreshold;

        // Help content is closed only when the panel is reopened from a narrow position and the
        // event asks for collapse.
        if (helpCollapsed) {
            splitPositions.put("helpPanel", helpSplit.getSplitPosition());
        } else if (event.isCollapse()) {
            closeHelpContent();
        }

        updateHelpPanel(helpCollapsed);

        // Keeps the sidebar's help checkbox and the saved project setting in line with the new
        // state.
        sidebar.setHelpPanelChecked(!helpCollapsed);

        ProjectHelper.setHelpVisible(project, !helpCollapsed);
        projectManager.save(project);
    }

    /**
     * Toggles the tools column. A width above 70, for example 342, is stored and the split set to
     * its 40 px minimum. A width at or below 70 is restored to the stored width, or 342 if none
     * was stored.
     */
    @Subscribe
    public void onToolsToggle(ToolsToggleEvent event) {
        boolean toolsCollapsed = mainSplit.getSplitPosition() > panelCollapseThreshold;
        if (toolsCollapsed) {
            splitPositions.put("toolsPanel", mainSplit.getSplitPosition());
        }

        Float toolsPos = splitPositions.get("toolsPanel");
        // setSplitPosition without a unit keeps the split's current unit, which is pixels here.
        mainSplit.setSplitPosition(toolsCollapsed ? mainSplit.getMinSplitPosition() :
                toolsPos != null ? toolsPos : defaultToolsSplitPosition);

        // Only an expand schedules a refresh of the timed split panel.
        if (!toolsCollapsed) {
            mainSplit.scheduleRefresh();
        }
    }

    // The help split position is measured from the right, so 0 hides the help panel
    private void updateHelpPanel(boolean helpCollapsed) {
        // Returns when the split is already in the requested state: collapsed at or below 70, open
        // above it. This avoids overwriting a width the user chose.
        if (((helpSplit.getSplitPosition() <= panelCollapseThreshold) == helpCollapsed))
            return;

        Float helpPos = splitPositions.get("helpPanel");
        // Reopening uses the remembered width or 350 px. The true argument keeps the position
        // measured from the right edge.
        helpSplit.setSplitPosition(helpCollapsed ? 0 : helpPos != null ? helpPos : 350, true);
    }

    @Override
    public void refresh() {

    }

    /**
     * Right splitter mode is detected only by a "right-splitter-mode" substring in the main
     * split's style name.
     */
    public boolean isRightSplitterMode() {
        return org.apache.commons.lang.StringUtils.contains(mainSplit.getStyleName(), "right-splitter-mode");
    }

    /**
     * Exposes doNotShowPortInUseWarning to browser JavaScript. The call turns off the port-in-use
     * warning for the user and saves the project.
     */
    private void registerJsFunctions() {
        // The registration runs inside app.accessSynchronously, since JavaScript.getCurrent()
        // resolves the page of the current Vaadin UI.
        app.accessSynchronously(() -> JavaScript.getCurrent().addFunction("doNotShowPortInUseWarning",
                (JavaScriptFunction & Serializable) arguments -> {
                    project.setSetting("showPortInUse", "false", ConfigSource.USER);
                    projectManager.save(project);
                }));
    }
}
