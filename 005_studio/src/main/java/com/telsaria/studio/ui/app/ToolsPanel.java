/*
 * Builds the top tools area for one open project: a title row with the project name and a close
 * button, a menu bar with Build, Run and Help menus, and a toolbar of icon buttons. Most commands
 * hand straight off to ProjectControl. Starting instead goes through a two-stage database check:
 * first that the database exists, has its required tables and has no unapplied scripts, then that
 * the schema is not outdated and the base project tables exist. The dialogs in these checks let
 * the user create or update the database, open the database manager, or run anyway. The
 * constructor registers the panel on the EventEngine and stop() unregisters it; the subscribed
 * handlers flip enabled and visible states when the server's running state, project properties,
 * polymer serve or background tasks change. The running state is kept in the volatile started
 * flag, and a private daemon Timer runs delayed follow-up tasks after stop attempts and start/stop
 * Gradle tasks.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.history.LocalHistoryFacade;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.backend.polymer.PolymerServe;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.um.NewVersionInfo;
import com.telsaria.studio.backend.um.StudioUpdates;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.JelasticIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.events.AppComponentDescriptorChangeEvent;
import com.telsaria.studio.common.events.BackgroundTaskEvent;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.PolymerServeStartedEvent;
import com.telsaria.studio.common.events.PolymerServeStoppedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.events.SelectActiveNodeEvent;
import com.telsaria.studio.backend.exceptions.JelasticException;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.jelastic.Jelastic;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbupdates.DbState;
import com.telsaria.studio.ui.dbupdates.DbUtils;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.ed.GenerateDbUpdatesButtonFactory;
import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.enumd.EnumDesignPage;
import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.telsaria.studio.ui.md.fts.FtsDesignPage;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.serviced.ServiceDesignPage;
import com.telsaria.studio.ui.settings.StudioSettingsPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.jelastic.api.environment.response.EnvironmentInfoResponse;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.MenuItem;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vaadin vertical layout whose three rows are added once, in the constructor; everything
 * afterwards only changes captions, icons, visibility and enabled flags of components kept in
 * fields.
 */
public class ToolsPanel extends VerticalLayout {

    public static final String NAME = "toolsPanel";

    Logger log = LoggerFactory.getLogger(getClass());

    final App app;
    ModelHolder modelHolder;
    Messages msg;
    ProjectControl projectControl;
    private DbManager dbManager;
    private DbState dbState;
    private EventEngine eventEngine;
    Project project;
    private Config config;
    Console console;
    private StudioUpdates studioUpdates;
    private StudioElectronUpdate studioElectronUpdate;
    private DbUtils dbUtils;
    private GenerateDbUpdatesButtonFactory generateDbUpdatesButtonFactory;
    private DdlGeneratorFactory ddlGeneratorFactory;
    private DdlLoader ddlLoader;
    private ProjectState projectState;
    private PageContainer pageContainer;
    private PolymerServe polymerServe;

    private final RegisteredProjectsLoader projectsLoader;
    final LocalHistoryFacade localHistoryFacade;
    /**
     * Last running state reported by RunningStateChangeEvent, false until the first event; it
     * decides toolbar states and whether start() stops or starts, and is read outside the UI lock
     * by stopProject and start.
     */
    volatile boolean started;

    /**
     * Menu items kept so that state handlers, runMenuItem and getMenuItems can reach them; all are
     * assigned in createMenuPanel before the panel registers for events.
     */
    private MenuItem assembleProject;
    private MenuItem createGradleWrapper;
    private MenuItem restartMenuItem;
    private MenuItem runItem;
    MenuItem startStopMenuItem;
    private MenuItem startPolymerServeItem;
    private MenuItem stopPolymerServeItem;
    private MenuItem cleanMenuItem;
    MenuItem deployMenuItem;
    MenuItem undeployMenuItem;
    private MenuItem hotdeployMenuItem;
    private MenuItem webStartMenuItem;
    private MenuItem cloudDeployMenuItem;
    private MenuItem installMenuItem;
    private MenuItem createDbItem;
    MenuItem updateDbItem;
    private MenuItem createIdeaItem;
    private MenuItem createEclipseItem;
    private MenuItem cleanIdeaItem;
    private MenuItem cleanEclipseItem;
    private MenuItem contextHelpItem;
    private MenuItem aboutItem;
    private MenuItem studioSettingsItem;

    private MenuItem runMenuFirstSeparator;
    private MenuItem runMenuSecondSeparator;

    /**
     * Toolbar buttons whose enabled state depends on project type and running state;
     * handleButtonsEditable sets all four together.
     */
    private Button restartBtn;
    private Button stopBtn;
    private Button deployBtn;
    private Button updateDbBtn;

    /**
     * Created in the constructor and cancelled in stop(); scheduling on a cancelled Timer throws
     * IllegalStateException, so stopProject and onGradleTaskEnd need a live panel.
     */
    private Timer timer;

    /**
     * Marks a pending close: the next RunningStateChangeEvent that reports the server stopped
     * clears it and closes the project instead of updating the menus.
     */
    volatile boolean closingProject;

    /**
     * The confirmation dialog last shown by openConfirmDialog; cancel closes it.
     */
    OptionsDialog confirmDialog;

    /**
     * In seconds: the console message shows 10, and the Timer delay is 10 * 1000 = 10000 ms.
     */
    public static final int STOP_RETRY_TIMEOUT = 10;

    private Button searchBtn;
    private Button createRevisionBtn;

    private JelasticIntegration jelasticIntegration;
    private final ProjectStudioSettings projectStudioSettings;

    /**
     * Stores the collaborators and adds the title, menu and toolbar rows; the order here is their
     * top-to-bottom order on screen.
     */
    public ToolsPanel(App app, ModelHolder modelHolder, Messages msg, ProjectControl projectControl,
                      DbManager dbManager, DbState dbState, EventEngine eventEngine, Project project,
                      Config config, Console console, StudioUpdates studioUpdates,
                      StudioElectronUpdate studioElectronUpdate, DbUtils dbUtils,
                      GenerateDbUpdatesButtonFactory generateDbUpdatesButtonFactory,
                      DdlGeneratorFactory ddlGeneratorFactory, DdlLoader ddlLoader,
                      ProjectState projectState, PageContainer pageContainer, RegisteredProjectsLoader projectsLoader,
                      LocalHistoryFacade localHistoryFacade, JelasticIntegration jelasticIntegration,
                      PolymerServe polymerServe, ProjectStudioSettings projectStudioSettings) {
        this.app = app;
        this.modelHolder = modelHolder;
        this.msg = msg;
        this.projectControl = projectControl;
        this.dbManager = dbManager;
        this.dbState = dbState;
        this.eventEngine = eventEngine;
        this.project = project;
        this.config = config;
        this.console = console;
        this.studioUpdates = studioUpdates;
        this.studioElectronUpdate = studioElectronUpdate;
        this.dbUtils = dbUtils;
        this.generateDbUpdatesButtonFactory = generateDbUpdatesButtonFactory;
        this.ddlGeneratorFactory = ddlGeneratorFactory;
        this.ddlLoader = ddlLoader;
        this.projectState = projectState;
        this.pageContainer = pageContainer;
        this.projectsLoader = projectsLoader;
        this.localHistoryFacade = localHistoryFacade;
        this.jelasticIntegration = jelasticIntegration;
        this.polymerServe = polymerServe;
        this.projectStudioSettings = projectStudioSettings;

        // The true flag makes the timer thread a daemon, so a pending task does not keep the JVM
        // running.
        timer = new Timer("CommandRefreshTimer", true);

        setWidth("100%");
        setMargin(false);
        setStyleName("tools-panel");

        Component titlePanel = createTitlePanel();
        addComponent(titlePanel);

        Component menuPanel = createMenuPanel();
        addComponent(menuPanel);

        Component toolBar = createToolBar();
        addComponent(toolBar);

        // Registration comes last because handlers such as onRunningStateChange and
        // onProjectChanged dereference the menu items and buttons built above; an earlier event
        // would meet null fields.
        eventEngine.register(this);
    }

    /**
     * Runs when the container destroys the bean: cancels queued timer tasks and unsubscribes, so
     * events posted afterwards no longer reach this panel.
     */
    @PreDestroy
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        eventEngine.unregister(this);
    }

    /**
     * Buttons start enabled unless the app is read-only; handleButtonsEditable at the end then
     * narrows stop, restart, deploy and update-database by project type and running state.
     */
    private Component createToolBar() {
        CssLayout buttonsLayout = new CssLayout();
        buttonsLayout.setWidth("100%");
        buttonsLayout.setHeightUndefined();
        buttonsLayout.setStyleName("toolspanel-buttons");
        buttonsLayout.addStyleName("toolbar");

        // Starts disabled; it becomes usable only through handleButtonsEditable, when the project
        // is core and started.
        stopBtn = createToolBarBtn("toolbar-stop", false, "Stop", new StopButtonListener(this));
        stopBtn.setIcon(StudioMoon.STOP);

        restartBtn = createToolBarBtn("toolbar-start", !app.isReadOnlyMode(), "(Re)start (Ctrl+Shift+F9)", new AppButtonClickDefault(this));
        restartBtn.setIcon(StudioMoon.PLAY);

        // These two buttons call runMenuItem on the Build menu items instead of ProjectControl, so
        // a disabled menu item makes the button show a notification rather than run.
        Button cleanBtn = createToolBarBtn("toolbar-clean", !app.isReadOnlyMode(), "Clean", (Button.ClickListener & Serializable) event -> runMenuItem(cleanMenuItem));
        cleanBtn.setIcon(StudioMoon.CLEAR);

        Button assembleBtn = createToolBarBtn("toolbar-assemble", !app.isReadOnlyMode(), "Assemble", (Button.ClickListener & Serializable) event -> runMenuItem(assembleProject));
        assembleBtn.setIcon(StudioMoon.ASSEMBLE);

        deployBtn = createToolBarBtn("toolbar-deploy", !app.isReadOnlyMode(), "Deploy", new PrimaryActionClickListener(this));
        deployBtn.setIcon(StudioMoon.DEPLOY);

        updateDbBtn = createToolBarBtn("toolbar-updatedb", !app.isReadOnlyMode(), "Update database", new OpenProjectListener(this));
        updateDbBtn.setIcon(StudioMoon.UPDATE_DB);

        // Shown or hidden by the remember-local-changes setting; updateLocalHistoryButton needs
        // createRevisionBtn assigned, hence the call right after.
        createRevisionBtn = createToolBarBtn("tool-bar-revision-commit",  !app.isReadOnlyMode(), msg.get("LocalHistory.createRevision"), new RefreshClickListener(this));
        createRevisionBtn.setIcon(StudioMoon.BOOKMARK);
        updateLocalHistoryButton();

        // Posts a SelectActiveNodeEvent for other subscribers; like search, it stays enabled in
        // read-only mode.
        Button selectActiveNode = createToolBarBtn("toolbar-show-in-tree", true, msg.get("ToolsPanel.selectActiveNode"), (ClickListener & Serializable) event -> eventEngine.post(new SelectActiveNodeEvent()));
        selectActiveNode.setIcon(StudioMoon.RADIO_BUTTON);

        // Does nothing until the Gradle project properties are loaded; the search window is
        // fetched with getBeanOrNull on each click and skipped when absent.
        searchBtn = createToolBarBtn("toolbar-search", true, "Search (Alt+/)", (ClickListener & Serializable) event -> {
            if (!projectState.checkGradleProjectPropertiesLoaded(true)) {
                return;
            }
            SearchWindow searchWindow = app.getBeanOrNull(SearchWindow.class);
            if (searchWindow != null) {
                searchWindow.showPopup(SearchWindow.Mode.SEARCH);
            }
        });
        // Called right after searchBtn is assigned, so the null guard in focusSearchBtn lets the
        // focus through.
        focusSearchBtn();
        searchBtn.setIcon(StudioMoon.SEARCH);
        // onBackgroundTaskEvent sets the caption to two &nbsp; entities, which render as spaces
        // only because HTML captions are turned on here.
        searchBtn.setCaptionAsHtml(true);

        buttonsLayout.addComponent(restartBtn);
        buttonsLayout.addComponent(stopBtn);
        buttonsLayout.addComponent(cleanBtn);
        buttonsLayout.addComponent(assembleBtn);
        buttonsLayout.addComponent(deployBtn);
        buttonsLayout.addComponent(updateDbBtn);
        buttonsLayout.addComponent(selectActiveNode);
        buttonsLayout.addComponent(createRevisionBtn);

        // The buttons added from here on carry the extra right-btn style name.
        buttonsLayout.addComponent(searchBtn);
        searchBtn.addStyleName("right-btn");

        buttonsLayout.addComponent(selectActiveNode);
        selectActiveNode.addStyleName("right-btn");

        // Runs last because it reads all four buttons that were just assigned.
        handleButtonsEditable();

        return buttonsLayout;
    }

    /**
     * Only core projects get any of these four enabled. Example: core, started, writable gives
     * stop on, restart on, deploy off, update database on; core, stopped, read-only gives all four
     * off.
     */
    private void handleButtonsEditable() {
        stopBtn.setEnabled(project.isCore() && started);
        restartBtn.setEnabled(project.isCore() && !app.isReadOnlyMode());
        deployBtn.setEnabled(project.isCore() && !started && !app.isReadOnlyMode());
        updateDbBtn.setEnabled(project.isCore() && !app.isReadOnlyMode());
    }

    /**
     * A failed change check (I/O or Git error) counts as having changes, so the label prompt still
     * appears; with no changes only a notification is shown.
     */
    void showLabelCreateWindow() {
        boolean hasChanges;
        try {
            hasChanges = localHistoryFacade.hasChanges(project);
        } catch (IOException | GitAPIException e) {
            hasChanges = true;
        }

        if (!hasChanges) {
            app.showWrapNotification(msg.get("LocalHistory.notChanges"));
        } else {
            app.showInputDialog(msg.get("LocalHistory.putLabel"),
                    msg.get("LocalHistory.putLabelMsg"), null, new CommitConfirmListener(this));
        }
    }

    /**
     * Runs the item's command as if the user had picked it. A null item is ignored silently; a
     * disabled item shows a notification and does not run.
     */
    void runMenuItem(MenuItem menuItem) {
        if (menuItem != null && !menuItem.isEnabled()) {
            app.showWrapNotification(msg.get("ToolsPanel.enabledMenuItem"));
        } else if (menuItem != null) {
            menuItem.getCommand().menuSelected(menuItem);
        }
    }

    /**
     * setStyleName replaces all styles, so it must come before addStyleName or borderless would be
     * lost; the description becomes the button's tooltip.
     */
    private Button createToolBarBtn(String styleName, boolean enabled, String description, Button.ClickListener clickListener) {
        Button result = new StudioButton();
        result.setStyleName(styleName);
        result.addStyleName("borderless");
        result.setEnabled(enabled);
        result.addClickListener(clickListener);
        result.setDescription(description);
        return result;
    }

    private Component createTitlePanel() {
        // Three columns, one row: title, project name, close button, filled left to right by
        // addComponent.
        GridLayout titleLayout = new GridLayout(3, 1);
        titleLayout.setWidth("100%");
        titleLayout.setHeightUndefined();
        titleLayout.setMargin(true);
        titleLayout.setSpacing(true);
        titleLayout.setStyleName("toolspanel-title");

        Label titleLab = new Label(msg.get("ToolsPanel.title"));
        titleLab.setStyleName("cuba-studio");
        titleLab.setWidthUndefined();
        titleLayout.addComponent(titleLab);
        titleLayout.setComponentAlignment(titleLab, Alignment.MIDDLE_LEFT);

        Label projectLabel = new Label();
        String projectTitleValue = project.getName();
        if (app.isReadOnlyMode()) {
            // In read-only mode the displayed name is the project name, a space, then the
            // read-only text from the messages.
            projectTitleValue = projectTitleValue + " " + msg.get("ToolsPanel.readOnly");
        }
        projectLabel.setValue(projectTitleValue);
        projectLabel.setStyleName("project-name");
        titleLayout.addComponent(projectLabel);
        titleLayout.setComponentAlignment(projectLabel, Alignment.MIDDLE_RIGHT);

        // Column 1, the project name, takes all spare width, which pushes the close button to the
        // right edge; the name is right-aligned against it.
        titleLayout.setColumnExpandRatio(1, 1.0f);
        Button closeProjectBtn = new StudioButton();
        closeProjectBtn.setIcon(FontAwesome.TIMES);
        DebugIdHelper.setDebugId(closeProjectBtn, "CLOSE_PROJECT_BTN");
        closeProjectBtn.setStyleName("close-project");
        closeProjectBtn.addStyleName("borderless");
        closeProjectBtn.addStyleName("icon-align-top");
        closeProjectBtn.addClickListener(new CloseProjectClickListener(this));
        titleLayout.addComponent(closeProjectBtn);
        titleLayout.setComponentAlignment(closeProjectBtn, Alignment.MIDDLE_LEFT);

        return titleLayout;
    }

    /**
     * Builds Build, Run and Help and keeps the items that state handlers toggle later; read-only
     * mode disables every Build and Run entry at the end.
     */
    private Component createMenuPanel() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setHeightUndefined();
        // MarginInfo takes top, right, bottom, left, so only a bottom margin is set.
        layout.setMargin(new MarginInfo(false, false, true, false));
        layout.addStyleName("toolspanel");

        MenuBar menubar = new MenuBar();
        DebugIdHelper.setDebugId(menubar, "toolsPanel");
        layout.addComponent(menubar);

        MenuItem buildItem = menubar.addItem(msg.get("ToolsPanel.build"), null);
        assembleProject = buildItem.addItem(msg.get("ToolsPanel.assemble"), new AssembleProjectCommand(this));
        // Added only on platform 6.1 or later; the item is not stored in a field, so getMenuItems
        // never returns it.
        if (BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup())) {
            buildItem.addItem(msg.get("ToolsPanel.zipProject"), new ExportProjectCommand(this));
        }
        createIdeaItem = buildItem.addItem(msg.get("ToolsPanel.createIdeaFiles"), new CreateIdeaFilesCommand(this));
        // Each IDE pair follows the project's IDE flag here and again in onProjectChanged.
        createIdeaItem.setVisible(project.isIdeIdea());
        createEclipseItem = buildItem.addItem(msg.get("ToolsPanel.createEclipseFiles"), new CreateEclipseFilesCommand(this));
        createEclipseItem.setVisible(project.isIdeEclipse());
        createGradleWrapper = buildItem.addItem(msg.get("ToolsPanel.createGradleWrapper"), new CreateGradleWrapperCommand(this));
        buildItem.addSeparator();
        cleanMenuItem = buildItem.addItem(msg.get("ToolsPanel.clean"), new CleanProjectCommand(this));
        cleanIdeaItem = buildItem.addItem(msg.get("ToolsPanel.cleanIdea"), new ConfirmCleanIdeaCommand(this));
        cleanIdeaItem.setVisible(project.isIdeIdea());
        cleanEclipseItem = buildItem.addItem(msg.get("ToolsPanel.cleanEclipse"), new ConfirmCleanEclipseCommand(this));
        cleanEclipseItem.setVisible(project.isIdeEclipse());

        runItem = menubar.addItem(msg.get("ToolsPanel.run"), null);
        startStopMenuItem = runItem.addItem(msg.get("ToolsPanel.start"), new StartOrStopCommand(this));
        restartMenuItem = runItem.addItem(msg.get("ToolsPanel.restart"), new AppMenuCommandDefault(this));
        // Only one of the two polymer serve items is visible at a time: stop starts hidden, and
        // the started/stopped event handlers swap them.
        startPolymerServeItem = runItem.addItem(msg.get("ToolsPanel.startPolymerServe"), (MenuBar.Command & Serializable) selectedItem -> startPolymerServe());
        stopPolymerServeItem = runItem.addItem(msg.get("ToolsPanel.stopPolymerServe"), (MenuBar.Command & Serializable) selectedItem -> stopPolymerServe());
        stopPolymerServeItem.setVisible(false);
        runMenuFirstSeparator = runItem.addSeparator();
        deployMenuItem = runItem.addItem(msg.get("ToolsPanel.deploy"), new DeployAppCommand(this));
        undeployMenuItem = runItem.addItem(msg.get("ToolsPanel.undeploy"), new UndeployAppCommand(this));
        hotdeployMenuItem = runItem.addItem(msg.get("ToolsPanel.hotdeploy"), new HotDeployAppCommand(this));
        webStartMenuItem = runItem.addItem(msg.get("ToolsPanel.webStart"), (MenuBar.Command & Serializable) selectedItem -> deployDesktopWebStart());
        cloudDeployMenuItem = runItem.addItem(msg.get("ToolsPanel.cloudDeploy"), (MenuBar.Command & Serializable) selectedItem -> deployProjectToCloud());
        installMenuItem = runItem.addItem(msg.get("ToolsPanel.install"),
                (MenuBar.Command & Serializable) selectedItem -> installAppComponent());
        // Visible only when the app component descriptor file exists on disk at build time;
        // onAppComponentDescriptorChange shows it later.
        installMenuItem.setVisible(isInstallMenuItemVisible());
        runMenuSecondSeparator = runItem.addSeparator();
        createDbItem = runItem.addItem(msg.get("ToolsPanel.createDb"), new CreateDbCommand(this));
        updateDbItem = runItem.addItem(msg.get("ToolsPanel.updateDb"), new UpdateDbCommand(this));

        // Called once every Run item exists; it overrides the polymer start item's visibility and
        // hides core-only items for other projects.
        handleRunMenuItemVisibility();

        MenuItem helpItem = menubar.addItem(msg.get("ToolsPanel.help"), null);
        aboutItem = helpItem.addItem(msg.get("ToolsPanel.about"), new OpenAboutCommand(this));
        studioSettingsItem = helpItem.addItem(msg.get("ToolsPanel.studioSettings"), new OpenSettingsCommand(this));
        contextHelpItem = helpItem.addItem(msg.get("ToolsPanel.helpPanel"), new ToggleCommand(this));
        contextHelpItem.setCheckable(true);
        // The help entry is a checkbox whose initial tick comes from the project settings.
        boolean showHelpPanel = SettingsHelper.isShowHelpPanel(project);
        contextHelpItem.setChecked(showHelpPanel);

        // Separators are children too and get disabled. Since enable() returns at once in
        // read-only mode, no later state change re-enables these items.
        if (app.isReadOnlyMode()) {
            for (MenuItem item : buildItem.getChildren()) {
                item.setEnabled(false);
            }

            for (MenuItem item : runItem.getChildren()) {
                item.setEnabled(false);
            }
        }
        return layout;
    }

    /**
     * For a non-core project every core item and both separators are hidden, leaving only the
     * install item when its descriptor exists, and Run itself is enabled only if the project is
     * core or installable. The stop polymer serve item is left to the polymer events.
     */
    private void handleRunMenuItemVisibility() {
        startStopMenuItem.setVisible(project.isCore());
        restartMenuItem.setVisible(project.isCore());

        startPolymerServeItem.setVisible(project.isCore() && isPolymerServeAvailable());

        deployMenuItem.setVisible(project.isCore());
        undeployMenuItem.setVisible(project.isCore());
        hotdeployMenuItem.setVisible(project.isCore());
        webStartMenuItem.setVisible(project.isCore() && project.isDesktopClient());
        cloudDeployMenuItem.setVisible(project.isCore() && isCloudDeploymentMenuItemVisible());

        createDbItem.setVisible(project.isCore());
        updateDbItem.setVisible(project.isCore());

        runMenuFirstSeparator.setVisible(project.isCore());
        runMenuSecondSeparator.setVisible(project.isCore());
        runItem.setEnabled(project.isCore() || isInstallMenuItemVisible());
    }

    private void installAppComponent() {
        projectControl.installAppComponent();
    }

    /**
     * Checks the file system on every call rather than caching, so each
     * handleRunMenuItemVisibility call sees the current file.
     */
    private boolean isInstallMenuItemVisible() {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        return Files.exists(appComponentDescriptorPath);
    }

    /**
     * Shows the install item and enables Run unconditionally, without rechecking that the
     * descriptor file exists.
     */
    @Subscribe
    public void onAppComponentDescriptorChange(AppComponentDescriptorChangeEvent event) {
        installMenuItem.setVisible(true);
        runItem.setEnabled(true);
    }

    /**
     * Needs Jelastic settings on the project, otherwise only a notification appears. With them it
     * queries the environment using the stored login, password and API setting; a failed or empty
     * reply throws JelasticException rather than notifying.
     */
    private void deployProjectToCloud() {
        Jelastic jelastic = project.getJelastic();
        if (jelastic == null) {
            app.showWrapNotification(msg.get("ToolsPanel.jelasticNotFound"));
            return;
        }

        String envName = jelastic.getEnvironment();
        EnvironmentInfoResponse response = jelasticIntegration.getEnvironmentInfo(envName, jelastic.getLogin(), jelastic.getPassword(), jelastic.getApi());
        if (response.isOK() && response.getEnv() != null) {
            String url = response.getEnv().getFullDomain();
            String context = jelastic.getContext();
            // Context ROOT (any case) or empty means the domain alone; for example, domain d with
            // context shop gives d/shop.
            if (StringUtils.isNotEmpty(context) && !"ROOT".equalsIgnoreCase(context)) {
                url = url + "/" + context;
            }

            app.showConfirmDialog(msg.format("ToolsPanel.warnDeployToCloud", "http://" + url, url),
                    confirmed -> {
                        if (confirmed) {
                            projectControl.deployProjectToCloud();
                        }
                    });
        } else {
            throw new JelasticException("Environment '" + envName + "' not found");
        }
    }

    /**
     * Update info is fetched only when update checks are on and the OS is not macOS or the studio
     * runs from Electron, and Electron runs use their own update source. Auto-updatable releases
     * add an Update link button that opens the update confirmation; otherwise a newer release only
     * changes the message text.
     */
    void showAbout() {
        String version = Studio.getReleaseNumber();
        String timestamp = Studio.getReleaseTimestamp();
        String message = msg.format("About.msg", version, timestamp);
        boolean isElectron = config.isRunFromElectron();

        Map<String, Component> customComponents = new HashMap<>();
        if (config.getCheckForUpdates() && (!SystemUtils.IS_OS_MAC || isElectron)) {
            NewVersionInfo versionInfo = isElectron ? studioElectronUpdate.getNewVersionInfo() : studioUpdates.getNewVersionInfo();
            if (versionInfo.isAutoUpdate()) {
                message = msg.format("About.updateBtnMsg", version, timestamp, versionInfo.getLastReleaseNumber());
                Button updateButton = new StudioButton("Update");
                updateButton.addClickListener((Button.ClickListener & Serializable) click ->
                        WelcomeView.showConfirmUpdateDialog(versionInfo.getLastReleaseNumber(), studioUpdates, studioElectronUpdate, app, msg, config));
                updateButton.setStyleName("link");
                customComponents.put("updateBtn", updateButton);
            } else {
                if (versionInfo.isNewRelease()) {
                    message = msg.format("About.newVersionMsg", version, timestamp, versionInfo.getLastReleaseNumber(), "https://www.cuba-platform.com/download");
                }
            }
        }

        // A single OK button; customComponents stays empty when no update button was made.
        OptionsDialog dialog = app.showCustomDialog(msg.get("About.title"), message,
                new String[]{msg.get(Messages.Common.OK)}, customComponents, null);
        dialog.setWidth("350px");
    }

    /**
     * No-op when not started. When ProjectControl reports that stopping failed, it prints the
     * retry delay and schedules AppStopCheckTask 10000 ms later on the panel timer.
     */
    public void stopProject() {
        if (started) {
            if (!projectControl.stopProject()) {
                console.println(msg.format("ToolsPanel.unableToStopAppServer", STOP_RETRY_TIMEOUT));
                timer.schedule(new AppStopCheckTask(this), STOP_RETRY_TIMEOUT * 1000);
            }
        }
    }

    /**
     * Toggle: a running server is stopped, and a stopped one goes through the database checks
     * before restarting.
     */
    void start() {
        if (started) {
            stopProject();
        } else {
            checkDbStateAndRestart();
        }
    }

    /**
     * First stage of the start checks; it quits early unless entities are loaded and the project
     * is core. It checks in turn that the database exists, that required tables exist on platform
     * 6.1 or later, and that no update scripts are unapplied. Each failing check shows a dialog
     * and returns, leaving the next step to the user's choice; only when all pass does the second
     * stage run. SQL errors are posted as an ExceptionEvent.
     */
    void checkDbStateAndRestart() {
        if (!projectState.checkEntitiesLoaded(true) || !project.isCore()) {
            return;
        }

        try {
            if (!dbManager.dbInitialized()) {

                OptionsDialog dialog = app.showOptionsDialog(msg.get("ToolsPanel.warning.title"),
                        msg.get("ToolsPanel.dbNotExist.msg"),
                        new String[]{
                                msg.get("ToolsPanel.dbOutdated.createDbInBackground"),
                                msg.get("ToolsPanel.dbOutdated.openDbManager"),
                                msg.get("ToolsPanel.dbOutdated.run"),
                                msg.get("ToolsPanel.dbOutdated.cancel")
                        },
                        result -> {
                            // The index is the caption position: 0 creates the database in the
                            // background, 1 opens the database manager, 2 restarts without
                            // changes, and 3 or any other value does nothing.
                            switch (result) {
                                case 0:
                                    generateInitScriptsAndCreateDatabase();
                                    break;
                                case 1:
                                    generateDbUpdatesButtonFactory.openDbManager();
                                    break;
                                case 2:
                                    restartProject();
                                    break;
                                case 3:
                                default:
                                    break;
                            }
                        });
                dialog.setWidth("600px");
                return;
            }

            if (BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup())
                    && !dbManager.requiredTablesExist()) {
                app.showOptionsDialog(msg.get("ToolsPanel.warning.title"),
                        msg.get("ToolsPanel.dbNotContainsRequiredTables.msg"),
                        new String[] {
                                msg.get("ToolsPanel.dbOutdated.updateDbInBackground"),
                                msg.get("ToolsPanel.dbOutdated.cancel")
                        },
                        result -> {
                            // 0 generates init scripts only if none exist, then updates the
                            // database and restarts; 1 cancels.
                            switch (result) {
                                case 0:
                                    generateInitScriptsAndUpdateDatabase();
                                    break;
                                case 1:
                                default:
                                    break;
                            }
                        });
                return;
            }

            List<String> scripts;
            // The list is fetched once and kept in scripts; an empty list skips the dialog and
            // goes straight to the second stage.
            if (!(scripts = ddlLoader.getUnappliedUpdates()).isEmpty()) {
                UnappliedScriptsDialog dialog = app.getBean(UnappliedScriptsDialog.class);
                // Both listener callbacks resume with the second stage, so whichever one the
                // dialog reports, the outdated-schema checks still run.
                dialog.show(scripts, new UnappliedScriptsDialog.Listener() {
                    @Override
                    public void onContinue() {
                        checkDbStateAfterCheckUnappliedScriptsAndRestart();
                    }

                    @Override
                    public void onUpdate() {
                        checkDbStateAfterCheckUnappliedScriptsAndRestart();
                    }
                });
                return;

            }
            checkDbStateAfterCheckUnappliedScriptsAndRestart();

        } catch (SQLException e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    /**
     * Second stage: warns about an outdated schema, then about missing base project tables, and
     * restarts only when neither applies. Each warning shows a dialog and returns, so the restart
     * then depends on the user's choice.
     */
    private void checkDbStateAfterCheckUnappliedScriptsAndRestart() {
        try {
            String showOutdatedValue = project.getSettingsValue("showInfoOutdatedScheme");
            // A missing setting means the warning is shown; Boolean.valueOf gives true only for
            // "true" in any case, so "false" or any other text hides it.
            boolean showOutdated = showOutdatedValue == null || Boolean.valueOf(showOutdatedValue);
            BaseProjectsGroup baseProjectsGroup = project.getBaseProjectsGroup();
            DbState.OutdatedInfo outdatedInfo;
            // The short-circuit && calls getOutdatedInfo only when the warning is wanted, and its
            // result is kept for the dialog callback.
            if (showOutdated && (outdatedInfo = dbState.getOutdatedInfo()).isOutdated) {
                // Holds the do-not-show checkbox state keyed by its caption, starting false; the
                // result callback reads it back.
                Map<String, Boolean> options = new HashMap<>();
                String doNotShowMsg = msg.get("ToolsPanel.dbOutdated.doNotShow");
                options.put(doNotShowMsg, false);
                List<String> captions = new ArrayList<>();
                captions.add(msg.get("ToolsPanel.dbOutdated.openDbManager"));

                // The update option is dropped when the updates contain drop scripts, so the
                // captions are either open, update, run, cancel or open, run, cancel.
                if (!outdatedInfo.containsDropScripts) {
                    captions.add(msg.get("ToolsPanel.dbOutdated.updateDbInBackground"));
                }

                captions.add(msg.get("ToolsPanel.dbOutdated.run"));
                captions.add(msg.get("ToolsPanel.dbOutdated.cancel"));
                OptionsDialog dialog = app.showOptionsDialog(msg.get("ToolsPanel.warning.title"),
                        msg.get("ToolsPanel.dbOutdated.msg"),
                        captions.toArray(new String[captions.size()]),
                        options,
                        result -> {
                            // Indexes shift with the captions. Without drop scripts: 0 open, 1
                            // update and restart, 2 run, 3 cancel (no case). With drop scripts: 0
                            // open, 1 run, 2 cancel.
                            switch (result) {
                                case 0:
                                    generateDbUpdatesButtonFactory.openDbManager();
                                    break;
                                case 1:
                                    if (outdatedInfo.containsDropScripts) {
                                        restartProject();
                                    } else {
                                        generateUpdateScriptsAndUpdateDatabase();
                                    }
                                    break;
                                case 2:
                                    if (outdatedInfo.containsDropScripts) {
                                        //do nothing
                                    } else {
                                        restartProject();
                                    }
                                    break;
                            }
                            // Read after any choice, cancel included, so ticking the box
                            // suppresses future warnings even when the user cancels.
                            boolean notShow = options.get(doNotShowMsg);
                            if (notShow) {
                                // Stored as a project setting and saved at once, so later checks
                                // read "false" and skip the warning.
                                project.setSettingsValue("showInfoOutdatedScheme", "false", SettingsType.PROJECT);
                                projectsLoader.saveProjectAndSettings(project);
                            }
                        });
                dialog.setWidth(600, Sizeable.Unit.PIXELS);
                return;
            }

            // && binds tighter than ||: the dialog shows when required tables for all base
            // projects are missing, or, on platform 6.3 or later, when component base project
            // tables are missing.
            if (!dbManager.requiredTablesExist(project.allBaseProjects())
                    || BaseProjectVersions.platform_6_3_plus(baseProjectsGroup)
                    && !dbManager.baseProjectsTablesExist(project.getComponentBaseProjects(true))) {

                OptionsDialog dialog = app.showOptionsDialog(msg.get("ToolsPanel.warning.title"),
                        msg.get("ToolsPanel.dbHasNoBaseProjectTables.msg"),
                        new String[]{
                                msg.get("ToolsPanel.dbHasNoBaseProjectTables.updateDb"),
                                msg.get("ToolsPanel.dbHasNoBaseProjectTables.createDb"),
                                msg.get("ToolsPanel.dbHasNoBaseProjectTables.run"),
                                msg.get("ToolsPanel.dbHasNoBaseProjectTables.cancel")
                        },
                        result -> {
                            // 0 regenerates update scripts and updates the database, 1 regenerates
                            // init scripts and creates it, 2 runs as is, and 3 cancels by having
                            // no case.
                            switch (result) {
                                case 0:
                                    generateUpdateScriptsAndUpdateDatabase();
                                    break;
                                case 1:
                                    generateInitScriptsAndCreateDatabase();
                                    break;
                                case 2:
                                    restartProject();
                                    break;
                            }
                        });
                dialog.setWidth("520px");
                return;
            }

            // Reached only when no warning applied.
            restartProject();

        } catch (SQLException e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    /**
     * The start/stop, restart and deploy items are disabled only when ProjectControl accepts the
     * restart; onRunningStateChange enables the right ones again once the new state is reported.
     */
    private void restartProject() {
        if (projectControl.restartProject()) {
            enable(false, startStopMenuItem, restartMenuItem, deployMenuItem, undeployMenuItem, hotdeployMenuItem);
        }
    }

    private void startPolymerServe() {
        polymerServe.run();
    }

    private void stopPolymerServe() {
        polymerServe.stop();
    }

    /**
     * Deletes unapplied scripts first so regenerated updates replace them. The generator returns a
     * map of script name to SQL: the three main init scripts are written and taken out of the map,
     * then base project init files, and what is left after exclusions is saved as update scripts
     * before the database update and restart.
     */
    private void generateUpdateScriptsAndUpdateDatabase() {
        ddlLoader.deleteUnappliedScripts();
        Map<String, String> updates = ddlGeneratorFactory.getDdlGenerator().generateUpdates();
        ddlLoader.saveInitScript("10.create-db.sql", updates.get("10.create-db.sql"));
        updates.remove("10.create-db.sql");
        ddlLoader.saveInitScript("20.create-db.sql", updates.get("20.create-db.sql"));
        updates.remove("20.create-db.sql");
        // Only the third init script defaults to empty text when the generator has none; the first
        // two are passed on as returned.
        ddlLoader.saveInitScript("30.create-db.sql", Strings.nullToEmpty(updates.get("30.create-db.sql")));
        updates.remove("30.create-db.sql");

        for (BaseProject baseProject : project.allBaseProjectsNeededGenerateDbScripts()) {
            String baseProjectName = baseProject.getName();

            String baseTablesDef = DdlLoader.getBaseInitFileName(baseProjectName);
            String baseTableDef = updates.get(baseTablesDef);
            // A base project's tables and constraints entries move from the map into init scripts
            // only when its tables DDL is not blank.
            if (StringUtils.isNotBlank(baseTableDef)) {
                ddlLoader.saveInitScript(baseTablesDef, baseTableDef);
                updates.remove(baseTablesDef);

                String baseConstraintsDef = DdlLoader.getBaseConstraintsFileName(baseProjectName);
                ddlLoader.saveInitScript(baseConstraintsDef, updates.get(baseConstraintsDef));
                updates.remove(baseConstraintsDef);
            }
        }

        // Two exclusion lists are applied before anything is saved: one from the studio settings
        // for the main database type and project path, and one of existing manual scripts. Both
        // remove matching scripts or statements from the map.
        DbUtils.removeExcludeScriptsAndStatements(updates, projectStudioSettings.getExcludeScripts(project.getMainDbProperties().getType(), project.getPath()));
        DbUtils.removeExcludeScriptsAndStatements(updates, ddlLoader.getExistingManualScripts());

        ddlLoader.saveDdlUpdates(updates);

        // The same item disabling as restartProject, applied only when ProjectControl accepts the
        // update.
        if (projectControl.updateDatabaseAndRestart()) {
            enable(false, startStopMenuItem, restartMenuItem, deployMenuItem, undeployMenuItem, hotdeployMenuItem);
        }
    }

    /**
     * Keeps existing init scripts and generates them only when none exist, unlike the create path,
     * which always regenerates.
     */
    private void generateInitScriptsAndUpdateDatabase() {
        if (!ddlLoader.initScriptsExist()) {
            generateInitScripts();
        }
        if (projectControl.updateDatabaseAndRestart()) {
            enable(false, startStopMenuItem, restartMenuItem, deployMenuItem, undeployMenuItem, hotdeployMenuItem);
        }
    }

    private void generateInitScriptsAndCreateDatabase() {
        generateInitScripts();
        if (projectControl.createDatabaseAndRestart()) {
            enable(false, startStopMenuItem, restartMenuItem, deployMenuItem, undeployMenuItem, hotdeployMenuItem);
        }
    }

    /**
     * Overwrites the first two init scripts every time, but writes the third as an empty file only
     * when it is missing, so its existing content survives. Base project scripts are written in
     * pairs, and only for base projects with non-blank DDL.
     */
    private void generateInitScripts() {
        DdlGenerator ddlGenerator = ddlGeneratorFactory.getDdlGenerator();
        String initDdl = ddlGenerator.generateInitDdl();
        ddlLoader.saveInitScript("10.create-db.sql", initDdl);
        String initConstraints = ddlGenerator.generateInitConstraints();
        ddlLoader.saveInitScript("20.create-db.sql", initConstraints);

        Path dbInitScriptsPath = ddlLoader.getDbInitScriptsPath();
        Path dataDefPath = dbInitScriptsPath.resolve("30.create-db.sql");
        if (!Files.exists(dataDefPath)) {
            ddlLoader.saveInitScript("30.create-db.sql", "");
        }

        for (BaseProject baseProject : project.allBaseProjectsNeededGenerateDbScripts()) {
            String baseInitDdl = ddlGenerator.generateBaseInitDdl(baseProject);
            if (StringUtils.isNotBlank(baseInitDdl)) {
                ddlLoader.saveInitScript(DdlLoader.getBaseInitFileName(baseProject.getName()), baseInitDdl);
                ddlLoader.saveInitScript(DdlLoader.getBaseConstraintsFileName(baseProject.getName()), ddlGenerator.generateBaseInitConstraint(baseProject));
            }
        }
    }

    /**
     * Builds a new mutable list on each call. Six items are always there, install included even
     * when hidden. Core projects add seven more, the IDE flags add their pairs, and core cloud
     * projects on HSQL or Postgres add cloud deploy. The polymer, web start, zip and help panel
     * items are never returned.
     */
    public List<MenuItem> getMenuItems() {
        List<MenuItem> result = new ArrayList<>(Arrays.asList(assembleProject, createGradleWrapper, cleanMenuItem, aboutItem, studioSettingsItem, installMenuItem));
        if (project.isCore()) {
            result.add(startStopMenuItem);
            result.add(restartMenuItem);
            result.add(deployMenuItem);
            result.add(undeployMenuItem);
            result.add(hotdeployMenuItem);
            result.add(createDbItem);
            result.add(updateDbItem);
        }
        if (project.isIdeIdea()) {
            result.add(createIdeaItem);
            result.add(cleanIdeaItem);
        }
        if (project.isIdeEclipse()) {
            result.add(createEclipseItem);
            result.add(cleanEclipseItem);
        }

        if (project.isCore()) {
            if (isCloudDeploymentMenuItemVisible()) {
                result.add(cloudDeployMenuItem);
            }
        }

        return result;
    }

    /**
     * Design pages listed here are committed first, and notChanged is asked only when the commit
     * succeeds. If either check fails, the user confirms through ReloadConfirmListener; any other
     * page, or no AbstractPage at all, goes straight to the database checks.
     */
    public void restart() {
        if (!(pageContainer.getPage() instanceof AbstractPage)) {
            checkDbStateAndRestart();
            return;
        }
        AbstractPage currPage = (AbstractPage) pageContainer.getPage();

        if ((currPage instanceof EntityDesignPage) || (currPage instanceof EntityListenerDesignPage) || (currPage instanceof EnumDesignPage) ||
                (currPage instanceof FtsDesignPage) || (currPage instanceof ScreenDesignPage) || (currPage instanceof ServiceDesignPage) ||
                (currPage instanceof TransactionListenerDesignPage) || (currPage instanceof ViewDesignPage)) {
            if (currPage.commit() && currPage.notChanged()) {
                checkDbStateAndRestart();
            } else {
                app.showConfirmDialog(msg.get("ToolsPanel.hasUnsavedData"),
                        msg.get(Messages.Common.CONTINUE), msg.get(Messages.Common.CANCEL),
                        new ReloadConfirmListener(this));
            }
        } else {
            checkDbStateAndRestart();
        }
    }

    void assembleProject() {
        projectControl.buildProject();
    }

    void zipProject() {
        projectControl.zipProject();
    }

    void createIdeaFiles() {
        projectControl.createIdeaFiles();
    }

    void createEclipseFiles() {
        projectControl.createEclipseFiles();
    }

    void createGradleWrapper() {
        projectControl.createGradleWrapper();
    }

    /**
     * The IDE files are removed only after the user confirms.
     */
    void removeIdeaFiles() {
        app.showConfirmDialog(msg.get("ToolsPanel.cleanIdeaConfirm"),
                confirmed -> {
                    if (confirmed) {
                        projectControl.removeIdeaFiles();
                    }
                });
    }

    void removeEclipseFiles() {
        app.showConfirmDialog(msg.get("ToolsPanel.cleanEclipseConfirm"),
                confirmed -> {
                    if (confirmed) {
                        projectControl.removeEclipseFiles();
                    }
                });
    }

    void cleanProject() {
        projectControl.cleanProject();
    }

    void deployProject() {
        projectControl.deployProject();
    }

    void undeployProject() {
        projectControl.undeployProject();
    }

    void hotdeployProject() {
        projectControl.hotdeployProject();
    }

    /**
     * The notification is shown before the web start deploy is started.
     */
    private void deployDesktopWebStart() {
        app.showWrapNotification(msg.get("ToolsPanel.webStartNotification"));
        projectControl.deployDesktopWebStart();
    }

    /**
     * With a writable config and a running server, the user picks between stop, do not stop and
     * cancel, handled by ChoiceDialogListener; otherwise a plain close confirmation goes to
     * CloseConfirmListener.
     */
    public void closeProject() {
        if (!config.isReadOnlyMode() && started) {
            app.showOptionsDialog(
                    msg.get("ConfirmDialog.title"),
                    msg.get("ToolsPanel.stopOnCloseProjectConfirm"),
                    new String[]{
                            msg.get("ToolsPanel.stopOnCloseProjectConfirm.stop"),
                            msg.get("ToolsPanel.stopOnCloseProjectConfirm.doNotStop"),
                            msg.get(Messages.Common.CANCEL)
                    },
                    new ChoiceDialogListener(this));

        } else {
            app.showConfirmDialog(msg.get("ToolsPanel.closeProjectConfirm"),
                    new CloseConfirmListener(this));
        }
    }

    /**
     * The imported project opens in place of this one, so this one is closed first (once the user
     * confirms), and the welcome view's import window is shown.
     */
    void importProject() {
        app.showConfirmDialog(msg.get("ToolsPanel.closeProjectConfirm"),
                confirmed -> {
                    if (confirmed) {
                        modelHolder.closeProject();
                        app.getBean(ProjectSelectionScreen.class).showImportProjectWindow();
                    }
                });
    }

    /**
     * Closes the studio's UI, as the desktop shell's closeUI does: its beans are disposed.
     */
    void exit() {
        app.close();
    }

    /**
     * Saves the open page as its Apply button does; false when the page refuses its commit.
     */
    boolean save() {
        // No open page, or one that is not an AbstractPage, counts as saved, since instanceof is
        // false for null.
        return !(pageContainer.getPage() instanceof AbstractPage) || ((AbstractPage) pageContainer.getPage()).save();
    }

    /**
     * Exits only once the open page is saved.
     */
    void saveAndExit() {
        if (save()) {
            exit();
        }
    }

    /**
     * No-op before any dialog has been opened through openConfirmDialog.
     */
    void cancel() {
        if (confirmDialog != null) {
            confirmDialog.close();
        }
    }

    /**
     * Shows the dialog and keeps it, so that cancel closes it.
     */
    void openConfirmDialog(OptionsDialog dialog) {
        confirmDialog = dialog;
        dialog.show(app);
    }

    /**
     * Re-reads the app server's running state (a change comes back as RunningStateChangeEvent)
     * and the toolbar and Run menu states that follow the project.
     */
    void refresh() {
        app.getBean(RunningProjectWatcher.class).checkRunning();
        handleButtonsEditable();
        handleRunMenuItemVisibility();
    }

    void openSupport() {
        // Opens the support page in a new browser tab.
        app.getPage().open(Studio.STUDIO_SUPPORT_PAGE_URL, "_blank");
    }

    /**
     * Shows the Studio log in the console, as its Studio log button does.
     */
    void openLog() {
        app.getBean(ConsolePanel.class).openStudioLog();
    }

    /**
     * Applies changes while holding the UI session lock through accessSynchronously. Each changed
     * property refreshes only what depends on it, and a change of core recomputes the buttons and
     * the whole Run menu.
     */
    @Subscribe
    public void onProjectChanged(ProjectChangeEvent event) {
        app.accessSynchronously(() -> {
            if (event.getChanges().isChanged("desktopClient")) {
                webStartMenuItem.setVisible(project.isCore() && project.isDesktopClient());
            }

            if (event.getChanges().isChanged("core")) {
                handleButtonsEditable();
                handleRunMenuItemVisibility();
            }

            if (event.getChanges().isChanged("ideIdea")) {
                createIdeaItem.setVisible(project.isIdeIdea());
                cleanIdeaItem.setVisible(project.isIdeIdea());
            }

            if (event.getChanges().isChanged("ideEclipse")) {
                createEclipseItem.setVisible(project.isIdeEclipse());
                cleanEclipseItem.setVisible(project.isIdeEclipse());
            }

            // Cloud deploy depends on the cloud flag and the main database type, so a change to
            // either property rechecks it.
            if (event.getChanges().isChanged("jelastic") || event.getChanges().isChanged("mainDbProperties")) {
                cloudDeployMenuItem.setVisible(project.isCore() && isCloudDeploymentMenuItemVisible());
            }

            if (event.getChanges().isChanged("polymerClient")) {
                startPolymerServeItem.setVisible(project.isCore() && isPolymerServeAvailable());
            }
        });
    }

    /**
     * Only cloud projects whose main database is HSQL or POSTGRES qualify.
     */
    private boolean isCloudDeploymentMenuItemVisible() {
        DbType dbType = project.getMainDbProperties().getType();
        return project.isCloud() && (DbType.HSQL.equals(dbType) || DbType.POSTGRES.equals(dbType));
    }

    /**
     * When a close is pending and the server reports stopped, it closes the project and skips all
     * menu updates. Otherwise it stores the state and swaps items: running gives the stop caption,
     * deploy and undeploy off, restart and hotdeploy on, and the REPEAT icon; stopped gives the
     * reverse with PLAY. Start/stop is re-enabled in both cases, undoing restartProject.
     */
    @Subscribe
    public void onRunningStateChange(RunningStateChangeEvent event) {
        log.debug("onRunningStateChange(): running=" + event.isRunning());
        if (closingProject && !event.isRunning()) {
            closingProject = false;
            app.accessSynchronously(() -> modelHolder.closeProject());
            return;
        }
        app.accessSynchronously(() -> {
            started = event.isRunning();
            handleButtonsEditable();
            if (event.isRunning()) {
                startStopMenuItem.setText(msg.get("ToolsPanel.stop"));
                enable(false, deployMenuItem, undeployMenuItem);
                enable(true, restartMenuItem, hotdeployMenuItem);
                restartBtn.setIcon(StudioMoon.REPEAT);
            } else {
                startStopMenuItem.setText(msg.get("ToolsPanel.start"));
                enable(true, deployMenuItem, undeployMenuItem);
                enable(false, restartMenuItem, hotdeployMenuItem);
                restartBtn.setIcon(StudioMoon.PLAY);
            }
            enable(true, startStopMenuItem);
        });
    }

    @Subscribe
    public void onBackgroundTaskEvent(BackgroundTaskEvent event) {
        // Acts only in Chrome, and returns when the page or browser info is missing.
        app.accessSynchronously(() -> {
            Page page = app.getPage();
            if (page == null) {
                return;
            }

            WebBrowser webBrowser = page.getWebBrowser();
            if (webBrowser == null) {
                return;
            }

            if (!webBrowser.isChrome()) {
                return;
            }

            // Precedence groups this as (base sources loading, or a Gradle task list containing
            // properties) and a start event and an empty ConsolePanel console. Any other
            // background event, including an end, clears the caption.
            if (((event instanceof BaseSourcesLoadingEvent)
                    || (event instanceof GradleTaskEvent)
                    && Arrays.asList(((GradleTaskEvent) event).getTask()).contains("properties"))
                    && event.isStart()
                    && console instanceof ConsolePanel
                    && ((ConsolePanel) console).consoleIsEmpty()) {
                // Set only when blank, so repeated start events leave it alone.
                if (StringUtils.isBlank(searchBtn.getCaption())) {
                    searchBtn.setCaption("&nbsp;&nbsp;");
                }
            } else {
                searchBtn.setCaption("");
            }
        });
    }

    /**
     * Ignores starts. After a non-empty task list that ProjectControl counts as start/stop,
     * GradleTaskEndTask runs 5000 ms later on the panel timer.
     */
    @Subscribe
    public void onGradleTaskEnd(GradleTaskEvent event) {
        if (event.isStart()) {
            return;
        }
        if (event.getTask().length > 0 && projectControl.isStartStopTask(Arrays.asList(event.getTask()))) {
            timer.schedule(new GradleTaskEndTask(this), 5000);
        }
    }

    @Subscribe
    public void onPolymerServeStarted(PolymerServeStartedEvent startedEvent) {
        // access may run the change later instead of blocking as accessSynchronously does.
        app.access(() -> {
            startPolymerServeItem.setVisible(false);
            stopPolymerServeItem.setVisible(true);
        });
    }

    @Subscribe
    public void onPolymerServeStopped(PolymerServeStoppedEvent stoppedEvent) {
        app.access(() -> {
            startPolymerServeItem.setVisible(true);
            stopPolymerServeItem.setVisible(false);
        });
    }

    /**
     * Does nothing in read-only mode, which keeps the items disabled by createMenuPanel off; it
     * takes any number of items.
     */
    void enable(boolean value, MenuItem... items) {
        if (app.isReadOnlyMode()) {
            return;
        }

        for (MenuItem item : items) {
            item.setEnabled(value);
        }
    }

    /**
     * The null guard covers calls made before createToolBar assigns the button.
     */
    public void focusSearchBtn() {
        if (searchBtn != null) {
            searchBtn.focus();
        }
    }

    public void setCheckedHelpItem(boolean checked) {
        contextHelpItem.setChecked(checked);
    }

    /**
     * Re-reads the setting on each call, so the button can follow a later settings change.
     */
    public void updateLocalHistoryButton() {
        boolean rememberLocalChanges = SettingsHelper.isRememberLocalChanges(project);
        createRevisionBtn.setVisible(rememberLocalChanges);
    }

    public MenuItem getStudioSettingsItem() {
        return studioSettingsItem;
    }

    /**
     * Needs platform 6.8 or later and a polymer client in the project.
     */
    private boolean isPolymerServeAvailable() {
        return BaseProjectVersions.platform_6_8_plus(project.getBaseProjectsGroup())
                && project.isPolymerClient();
    }

    /**
     * Enters the second stage directly, skipping the entity, core, database-exists, required-table
     * and unapplied-script checks; it still ends in restartProject when its own checks pass.
     */
    public void checkDbSchemaOutdated() {
        checkDbStateAfterCheckUnappliedScriptsAndRestart();
    }
}
