/*
 * Builds the project tools strip as a Vaadin vertical layout with three parts: a title row, a
 * Build/Run/Help menu bar and an icon toolbar. Its actions go through ProjectManager,
 * DdlGenerator/DdlScripts and a set of confirmation dialogs. Starting or restarting always takes
 * one path: restartWithConfirm or toggleStartStop, then checkDatabaseAndRun, then possibly
 * checkDbSchemaOutdated, then lockRunControls. That last step disables the run items until a
 * RunningStateChangeEvent re-enables them. Event-bus handlers keep the shared fields appRunning
 * and stopRequested and the item visibility in step with the running state, the project settings,
 * the build results and the polymer server.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ScriptService;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorProvider;
import com.telsaria.studio.backend.ed.ddl.DdlScripts;
import com.telsaria.studio.backend.ed.ddl.ReservedWords;
import com.telsaria.studio.backend.history.BackendService;
import com.telsaria.studio.backend.settings.ConfigSource;
import com.telsaria.studio.backend.settings.ProjectHelper;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.backend.pm.ProjectStore;
import com.telsaria.studio.backend.polymer.PolymerServer;
import com.telsaria.studio.backend.update.QueryService;
import com.telsaria.studio.backend.update.UpdateInfo;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.CloudService;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioEnvironment;
import com.telsaria.studio.common.exception.ConnectionException;
import com.telsaria.studio.common.events.BuildEnvironmentChangedEvent;
import com.telsaria.studio.common.events.BuildFinishedEvent;
import com.telsaria.studio.common.events.BuildStartedEvent;
import com.telsaria.studio.common.events.ConsoleStateEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.HelpPanelToggleEvent;
import com.telsaria.studio.common.events.PolymerServeStartedEvent;
import com.telsaria.studio.common.events.PolymerServeStoppedEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.RunningStateChangeEvent;
import com.telsaria.studio.common.events.SelectActiveNodeEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.jelastic.Credentials;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.common.ConfirmCallback;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbupdate.DbSchemaManager;
import com.telsaria.studio.ui.dbupdate.OutdatedSchemaChecker;
import com.telsaria.studio.ui.enumdesign.EnumDesignPage;
import com.telsaria.studio.ui.explorer.EntityDesignPage;
import com.telsaria.studio.ui.explorer.GenerateDbUpdatesController;
import com.telsaria.studio.ui.explorer.UnappliedScriptsDialog;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.telsaria.studio.ui.listener.ListenerDesignPage;
import com.telsaria.studio.ui.md.fts.FtsPage;
import com.telsaria.studio.ui.namelist.StudioSettingsPage;
import com.telsaria.studio.ui.screendesigner.ScreenDesignPage;
import com.telsaria.studio.ui.service.ServiceDesignPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.jelastic.api.environment.response.EnvironmentInfoResponse;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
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
 * Keeps each menu item and most buttons in a field so later event handlers can change their
 * caption, visibility or enabled state after the UI has been built.
 */
public class ToolsPanel extends VerticalLayout {

    /**
     * Used as the test id of the menu bar in createMenuPanel.
     */
    public static final String TOOLS_PANEL_NAME = "toolsPanel";
    Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Supplies the read-only flag, every dialog and notification, bean lookup and the
     * accessSynchronously wrapper that event handlers use to touch components.
     */
    final App app;
    
    private ScriptService backendService;
    Messages messages;
    /**
     * Carries out every build, run, deploy and database command. Its run, updateDb and createDb
     * return a boolean, and the run items are disabled only when that boolean is true.
     */
    ProjectManager projectActions;
    private ReservedWords dbChecker;
    private OutdatedSchemaChecker outdatedChecker;
    private EventBus eventBus;
    private Project project;
    private StudioEnvironment globalSettings;
    /**
     * Shows the stop failure message. updateSearchCaption also checks whether it is a
     * ConsolePanel.
     */
    ConfigurationStore consoleView;
    private QueryService updateChecker;
    /**
     * Despite its type name, this is the source of snapshot-channel update checks in showAbout,
     * while updateChecker serves the regular channel.
     */
    private UpdateChecker versionInfo;
    /**
     * Backs the Create database and Update database menu items.
     */
    private DbSchemaManager outputPanel;
    private GenerateDbUpdatesController dbManagerOpener;
    private DdlGeneratorProvider ddlGeneratorProvider;
    private DdlScripts dbScripts;
    /**
     * Gates search (checkProjectProperties) and every start path (checkBaseSources). Both calls
     * pass true.
     */
    private ProjectStateHandler accessChecker;
    private PageNavigator windowManager;
    private PolymerServer polymerServer;
    private final ProjectStore projectUpdater;
    private final BackendService localHistory;

    /**
     * Mirrors the last RunningStateChangeEvent and starts false. It is written inside
     * accessSynchronously and read by click handlers, stopAppServer and confirmCloseProject, so it
     * is volatile.
     */
    volatile boolean appRunning;

    /**
     * Assigned only in createMenuPanel. The constructor builds the menu before it registers on the
     * event bus, so handlers never see these fields as null.
     */
    private MenuItem assembleItem;
    private MenuItem createGradleWrapperItem;
    private MenuItem restartItem;
    private MenuItem runMenu;
    /**
     * Its caption switches between start and stop in onRunningStateChange, and toggleStartStop
     * uses appRunning to decide which action to take.
     */
    MenuItem startItem;
    private MenuItem startPolymerItem;
    private MenuItem stopPolymerItem;
    private MenuItem cleanItem;
    MenuItem deployItem;
    MenuItem undeployItem;
    private MenuItem hotDeployItem;
    private MenuItem webStartItem;
    private MenuItem cloudDeployItem;
    private MenuItem installItem;
    private MenuItem createDbItem;
    private MenuItem updateDbItem;
    private MenuItem createIdeaItem;
    private MenuItem createEclipseItem;
    private MenuItem cleanIdeaItem;
    private MenuItem cleanEclipseItem;
    private MenuItem helpPanelItem;
    private MenuItem aboutItem;
    private MenuItem settingsItem;
    /**
     * Kept as a field so updateMenuItemVisibility can hide it together with the core-only items
     * around it.
     */
    private MenuItem runSeparator;
    private MenuItem helpSeparator;

    private Button startButton;
    private Button stopButton;
    private Button deployButton;
    private Button updateDbButton;

    /**
     * Runs the delayed follow-up tasks after a stop attempt and after builds that need a refresh.
     * It is cancelled in dispose.
     */
    private Timer commandTimer;

    /**
     * Set when the user chooses to stop the app while closing the project. The next not-running
     * event consumes it and closes the project instead of updating the UI.
     */
    private volatile boolean stopRequested;

    /**
     * Shown in the "unable to stop" message. The follow-up check in stopAppServer is scheduled
     * after 10000 ms, which is the same ten seconds.
     */
    public static final int STOP_WAIT_SECONDS = 10;
    private Button searchButton;
    private Button revisionButton;
    private CloudService jelasticClient;

    /**
     * Stores the collaborators, then builds the title, the menu and the toolbar in that order, and
     * registers for events last. The toolbar's initial state reads project and app flags, and the
     * handlers touch menu items and buttons, so both must exist before the first event can arrive.
     */
    public ToolsPanel(App app, ScriptService scriptService, Messages messages, ProjectManager projectActions, ReservedWords dbChecker,
                      OutdatedSchemaChecker outdatedChecker, EventBus eventBus, Project project,
                      StudioEnvironment globalSettings, ConfigurationStore consoleView, QueryService updateChecker,
                      UpdateChecker versionInfo, DbSchemaManager outputPanel, GenerateDbUpdatesController dbManagerOpener,
                      DdlGeneratorProvider ddlGeneratorProvider, DdlScripts dbScripts,
                      ProjectStateHandler accessChecker, PageNavigator windowManager,
                      ProjectStore projectUpdater, BackendService localHistory,
                      CloudService jelasticClient, PolymerServer polymerServer) {
        this.app = app;
        this.backendService = scriptService;
        this.messages = messages;
        this.projectActions = projectActions;
        this.dbChecker = dbChecker;
        this.outdatedChecker = outdatedChecker;
        this.eventBus = eventBus;
        this.project = project;
        this.globalSettings = globalSettings;
        this.consoleView = consoleView;
        this.updateChecker = updateChecker;
        this.versionInfo = versionInfo;
        this.outputPanel = outputPanel;
        this.dbManagerOpener = dbManagerOpener;
        this.ddlGeneratorProvider = ddlGeneratorProvider;
        this.dbScripts = dbScripts;
        this.accessChecker = accessChecker;
        this.windowManager = windowManager;
        this.projectUpdater = projectUpdater;
        this.localHistory = localHistory;
        this.jelasticClient = jelasticClient;
        this.polymerServer = polymerServer;

        // Passing true makes the timer thread a daemon, so a pending task does not keep the JVM
        // alive.
        commandTimer = new Timer("CommandRefreshTimer", true);

        setWidth("100%");
        setMargin(false);
        setStyleName("tools-panel");

        addComponent(createTitlePanel());
        addComponent(createMenuPanel());
        addComponent(createToolBar());

        eventBus.register(this);
    }

    /**
     * Cancels the timer, which drops any pending stop check or refresh task, and unregisters so
     * the bus no longer calls into a discarded panel.
     */
    @PreDestroy
    public void dispose() {
        if (commandTimer != null) {
            commandTimer.cancel();
        }
        eventBus.unregister(this);
    }

    /**
     * Most buttons only forward to a menu item through runMenuItem, so a button obeys the same
     * enabled state and command as its menu entry. The lambdas read the item fields at click time,
     * not when the toolbar is built.
     */
    private Component createToolBar() {
        CssLayout toolBar = new CssLayout();
        toolBar.setWidth("100%");
        toolBar.setHeightUndefined();
        toolBar.setStyleName("toolspanel-buttons");
        toolBar.addStyleName("toolbar");

        // Created disabled. updateToolBarState at the end of this method sets its real state from
        // appRunning.
        stopButton = createToolButton("toolbar-stop", false, "Stop",
                (Button.ClickListener & Serializable) (clickEvent) -> stopAppServer());
        stopButton.setIcon(StudioIcon.STOP);

        // Bound to restartWithConfirm, not to toggleStartStop, so clicking it while the app runs
        // does not stop it. It goes through the same unsaved-page check and start path as the
        // Restart menu item.
        startButton = createToolButton("toolbar-start", !app.isReadOnly(), "(Re)start (Ctrl+Shift+F9)",
                (Button.ClickListener & Serializable) (clickEvent) -> restartWithConfirm());
        startButton.setIcon(StudioIcon.PLAY);

        Button cleanButton = createToolButton("toolbar-clean", !app.isReadOnly(),
                "Clean",
                (Button.ClickListener & Serializable) (clickEvent) -> runMenuItem(cleanItem));
        cleanButton.setIcon(StudioIcon.CLEAR);
        Button assembleButton = createToolButton("toolbar-assemble", !app.isReadOnly(),
                "Assemble",
                (Button.ClickListener & Serializable) clickEvent -> runMenuItem(assembleItem));
        assembleButton.setIcon(StudioIcon.ASSEMBLE);
        deployButton = createToolButton("toolbar-deploy", !app.isReadOnly(),
                "Deploy",
                (Button.ClickListener & Serializable) clickEvent -> runMenuItem(deployItem));
        deployButton.setIcon(StudioIcon.DEPLOY);
        updateDbButton = createToolButton("toolbar-updatedb", !app.isReadOnly(),
                "Update database",
                (Button.ClickListener & Serializable) clickEvent -> runMenuItem(updateDbItem));
        updateDbButton.setIcon(StudioIcon.UPDATE_DB);
        revisionButton = createToolButton("tool-bar-revision-commit", !app.isReadOnly(),
                messages.getMessage("LocalHistory.createRevision"),
                (Button.ClickListener & Serializable) clickEvent -> createRevision());
        revisionButton.setIcon(StudioIcon.BOOKMARK);
        // Must come after revisionButton is assigned, because updateRevisionButton dereferences it
        // to apply the local-history setting.
        updateRevisionButton();

        Button showInActiveNode = createToolButton("toolbar-show-in-tree", true,
                messages.getMessage("ToolsPanel.selectActiveNode"),
                (Button.ClickListener & Serializable) (clickEvent) ->
                        eventBus.post(new SelectActiveNodeEvent()));
        showInActiveNode.setIcon(StudioIcon.RADIO_BUTTON);

        // Search opens only if the project properties check passes. If app.findWindow returns no
        // SearchWindow, the click does nothing.
        searchButton = createToolButton("toolbar-search", true,
                "Search (Alt+/)",
                (Button.ClickListener & Serializable) (clickEvent) -> {
                    if (!accessChecker.checkProjectProperties(true))
                        return;

                    SearchWindow searchWindow = app.findWindow(SearchWindow.class);
                    if (searchWindow != null) {
                        searchWindow.show(SearchWindow.Mode.SEARCH);
                    }
                }
        );
        // searchButton is already assigned at this point, so the null guard in focusSearch passes
        // and the button receives focus as soon as the toolbar is built.
        focusSearch();
        searchButton.setIcon(StudioIcon.SEARCH);
        // HTML captions are needed so that the "&nbsp;&nbsp;" set by updateSearchCaption renders
        // as spacing and not as literal text.
        searchButton.setCaptionAsHtml(true);

        toolBar.addComponent(startButton);
        toolBar.addComponent(stopButton);
        toolBar.addComponent(cleanButton);
        toolBar.addComponent(assembleButton);
        toolBar.addComponent(deployButton);
        toolBar.addComponent(updateDbButton);
        toolBar.addComponent(showInActiveNode);
        toolBar.addComponent(revisionButton);
        toolBar.addComponent(searchButton);
        searchButton.addStyleName("right-btn");
        toolBar.addComponent(showInActiveNode);
        showInActiveNode.addStyleName("right-btn");

        // Overrides the initial enabled flags of start, stop, deploy and update-database, which
        // createToolButton set only from the read-only flag.
        updateToolBarState();

        return toolBar;
    }

    private void updateToolBarState() {
        // The stop button is usable only while the application runs and deploy only while it is
        // stopped; start, deploy and update-database need a core project and no read-only mode.
        stopButton.setEnabled(project.isCore() && appRunning);
        startButton.setEnabled(project.isCore() && !app.isReadOnly());
        deployButton.setEnabled(project.isCore() && !appRunning && !app.isReadOnly());
        updateDbButton.setEnabled(project.isCore() && !app.isReadOnly());
    }

    /**
     * If hasChanges fails with IOException or GitAPIException, the project is treated as changed,
     * so the label dialog is still offered instead of a "no changes" notice. The dialog callback
     * returns true only after commit has run.
     */
    private void createRevision() {
        boolean changed;
        try {
            changed = localHistory.hasChanges(project);
        } catch (IOException | GitAPIException e) {
            changed = true;
        }
        if (!changed) {
            app.showNotification(messages.getMessage("LocalHistory.notChanges"));
        } else {
            app.showInputDialog(messages.getMessage("LocalHistory.putLabel"), messages.getMessage("LocalHistory.putLabelMsg"), null,
                    label -> {
                        try {
                            // Labels starting with "Revert " (case-sensitive, with the trailing
                            // space) are refused with a notification. A null label skips this test
                            // and is passed straight to commit.
                            if (label != null && label.startsWith("Revert ")) {
                                app.showNotification(messages.getMessage("LocalHistory.errorCommitMsg"));
                                return false;
                            } else {
                                localHistory.commit(project, label, true);
                                return true;
                            }
                        } catch (Exception e) {
                            app.showNotification(messages.getMessage("LocalHistory.couldNotCreateRevision"),
                                    e.getMessage());
                        }
                        return false;
                    });
        }
    }

    /**
     * A null item does nothing. A disabled item shows a notification instead of running. Otherwise
     * the item's command is invoked directly with the item itself. For example, while the app runs
     * onRunningStateChange disables deployItem, so runMenuItem(deployItem) only notifies.
     */
    private void runMenuItem(MenuItem menuItem) {
        if (menuItem != null && !menuItem.isEnabled()) {
            app.showNotification(messages.getMessage("ToolsPanel.enabledMenuItem"));
        } else if (menuItem != null) {
            menuItem.getCommand().menuSelected(menuItem);
        }
    }

    /**
     * Every toolbar button is borderless, and the description becomes its tooltip. The caller sets
     * the icon afterwards.
     */
    private Button createToolButton(String styleName, boolean enabled, String description, Button.ClickListener listener) {
        Button button = new StudioButton();
        button.setStyleName(styleName);
        button.addStyleName("borderless");
        button.setEnabled(enabled);
        button.addClickListener(listener);
        button.setDescription(description);
        return button;
    }

    /**
     * Three columns: title label, project name and close button. Column 1 has expand ratio 1, so
     * the project name takes the spare width and sits right-aligned against the close button.
     */
    private Component createTitlePanel() {
        GridLayout titlePanel = new GridLayout(3, 1);
        titlePanel.setWidth("100%");
        titlePanel.setHeightUndefined();
        titlePanel.setMargin(true);
        titlePanel.setSpacing(true);
        titlePanel.setStyleName("toolspanel-title");

        Label logo = new Label(messages.getMessage("ToolsPanel.title"));
        logo.setStyleName("cuba-studio");
        logo.setWidthUndefined();
        titlePanel.addComponent(logo);
        titlePanel.setComponentAlignment(logo, Alignment.MIDDLE_LEFT);

        Label caption = new Label();
        String labelText = project.getName();
        // In read-only mode the caption gets a localized read-only suffix after the project name.
        if (app.isReadOnly()) {
            labelText += " " + messages.getMessage("ToolsPanel.readOnly");
        }
        caption.setValue(labelText);
        caption.setStyleName("project-name");
        titlePanel.addComponent(caption);
        titlePanel.setComponentAlignment(caption, Alignment.MIDDLE_RIGHT);
        titlePanel.setColumnExpandRatio(1, 1f);

        Button closeButton = new StudioButton();
        closeButton.setIcon(FontAwesome.TIMES);
        TestIds.setComponentId(closeButton, "CLOSE_PROJECT_BTN");
        closeButton.setStyleName("close-project");
        closeButton.addStyleName("borderless");
        closeButton.addStyleName("icon-align-top");
        closeButton.addClickListener((Button.ClickListener & Serializable) (clickEvent) -> confirmCloseProject());
        titlePanel.addComponent(closeButton);
        titlePanel.setComponentAlignment(closeButton, Alignment.MIDDLE_LEFT);
        return titlePanel;
    }

    /**
     * Builds Build, Run and Help. Item visibility comes from the project flags at build time, and
     * the event handlers keep it current afterwards. In read-only mode every Build and Run child
     * is disabled at the end, while Help stays usable.
     */
    private Component createMenuPanel() {
        HorizontalLayout menuPanel = new HorizontalLayout();
        menuPanel.setWidth("100%");
        menuPanel.setHeightUndefined();
        menuPanel.setMargin(new MarginInfo(false, false, true, false));
        menuPanel.addStyleName("toolspanel");

        MenuBar menubar = new MenuBar();
        TestIds.setComponentId(menubar, TOOLS_PANEL_NAME);
        menuPanel.addComponent(menubar);

        MenuBar.MenuItem buildMenu = menubar.addItem(messages.getMessage("ToolsPanel.build"), null);
        assembleItem = buildMenu.addItem(messages.getMessage("ToolsPanel.assemble"),
                (MenuBar.Command & Serializable) menuItem -> assemble());
        // Shown only for platform project groups. It is not kept in a field, so no handler changes
        // it later and getToolMenuItems leaves it out.
        if (ProjectGroups.isPlatformGroup(project.getBaseProjectsGroup())) {
            buildMenu.addItem(messages.getMessage("ToolsPanel.zipProject"),
                    (MenuBar.Command & Serializable) menuItem -> zipProject());
        }
        createIdeaItem = buildMenu.addItem(messages.getMessage("ToolsPanel.createIdeaFiles"),
                (MenuBar.Command & Serializable) menuItem -> createIdeaFiles());
        createIdeaItem.setVisible(project.isIdeIdea());
        createEclipseItem = buildMenu.addItem(messages.getMessage("ToolsPanel.createEclipseFiles"),
                (MenuBar.Command & Serializable) menuItem -> createEclipseFiles());
        createEclipseItem.setVisible(project.isIdeEclipse());
        createGradleWrapperItem = buildMenu.addItem(messages.getMessage("ToolsPanel.createGradleWrapper"),
                (MenuBar.Command & Serializable) menuItem -> createGradleWrapper());
        buildMenu.addSeparator();
        cleanItem = buildMenu.addItem(messages.getMessage("ToolsPanel.clean"),
                (MenuBar.Command & Serializable) menuItem -> cleanProject());
        cleanIdeaItem = buildMenu.addItem(messages.getMessage("ToolsPanel.cleanIdea"),
                (MenuBar.Command & Serializable) menuItem -> cleanIdeaFiles());
        cleanIdeaItem.setVisible(project.isIdeIdea());
        cleanEclipseItem = buildMenu.addItem(messages.getMessage("ToolsPanel.cleanEclipse"),
                (MenuBar.Command & Serializable) menuItem -> cleanEclipseFiles());
        cleanEclipseItem.setVisible(project.isIdeEclipse());

        runMenu = menubar.addItem(messages.getMessage("ToolsPanel.run"), null);
        startItem = runMenu.addItem(messages.getMessage("ToolsPanel.start"),
                (MenuBar.Command & Serializable) menuItem -> toggleStartStop());
        restartItem = runMenu.addItem(messages.getMessage("ToolsPanel.restart"),
                (MenuBar.Command & Serializable) menuItem -> restartWithConfirm());
        startPolymerItem = runMenu.addItem(messages.getMessage("ToolsPanel.startPolymerServe"),
                (MenuBar.Command & Serializable) menuItem -> startPolymerServe());
        stopPolymerItem = runMenu.addItem(messages.getMessage("ToolsPanel.stopPolymerServe"),
                (MenuBar.Command & Serializable) menuItem -> stopPolymerServe());
        // Starts hidden. The polymer start and stop events swap it with startPolymerItem.
        stopPolymerItem.setVisible(false);

        // Stored so the separator can be hidden together with the core-only items it divides.
        runSeparator = runMenu.addSeparator();
        deployItem = runMenu.addItem(messages.getMessage("ToolsPanel.deploy"),
                (MenuBar.Command & Serializable) menuItem -> deployApp());
        undeployItem = runMenu.addItem(messages.getMessage("ToolsPanel.undeploy"),
                (MenuBar.Command & Serializable) menuItem -> undeployApp());
        hotDeployItem = runMenu.addItem(messages.getMessage("ToolsPanel.hotdeploy"),
                (MenuBar.Command & Serializable) menuItem -> hotDeployApp());
        webStartItem = runMenu.addItem(messages.getMessage("ToolsPanel.webStart"),
                (MenuBar.Command & Serializable) menuItem -> startWebStart());
        cloudDeployItem = runMenu.addItem(messages.getMessage("ToolsPanel.cloudDeploy"),
                (MenuBar.Command & Serializable) menuItem -> deployToCloud());
        installItem =runMenu.addItem(messages.getMessage("ToolsPanel.install"),
                (MenuBar.Command & Serializable) menuItem -> installApp());
        // Depends on the descriptor file existing when the menu is built.
        // onBuildEnvironmentChanged later forces it visible.
        installItem.setVisible(hasAppComponentDescriptor());

        helpSeparator = runMenu.addSeparator();
        // Create calls updateDatabase(true), while the Update item below uses the no-argument
        // overload of the same DbSchemaManager method.
        createDbItem = runMenu.addItem(messages.getMessage("ToolsPanel.createDb"),
                (MenuBar.Command & Serializable) menuItem -> outputPanel.updateDatabase(true));
        updateDbItem = runMenu.addItem(messages.getMessage("ToolsPanel.updateDb"),
                (MenuBar.Command & Serializable) menuItem -> outputPanel.updateDatabase());

        // Called before the Help menu exists. This is fine because it touches only Run-menu items
        // and runSeparator/helpSeparator.
        updateMenuItemVisibility();

        MenuBar.MenuItem helpMenu = menubar.addItem(messages.getMessage("ToolsPanel.help"), null);
        aboutItem = helpMenu.addItem(messages.getMessage("ToolsPanel.about"),
                (MenuBar.Command & Serializable) menuItem -> showAbout());
        settingsItem = helpMenu.addItem(messages.getMessage("ToolsPanel.studioSettings"),
                (MenuBar.Command & Serializable) menuItem -> windowManager.showPage(app.getBean(StudioSettingsPage.class)));
        // Posts the item's checked state at the moment of the click, so the help panel follows the
        // checkbox. setHelpPanelChecked keeps the checkbox in step from outside.
        helpPanelItem = helpMenu.addItem(messages.getMessage("ToolsPanel.helpPanel"),
                (MenuBar.Command & Serializable) menuItem ->
                        eventBus.post(new HelpPanelToggleEvent(this, menuItem.isChecked())));
        helpPanelItem.setCheckable(true);
        boolean helpChecked = ProjectHelper.isHelpPanelVisible(project);
        helpPanelItem.setChecked(helpChecked);

        // These items stay disabled for good, because setItemsEnabled returns early in read-only
        // mode and so cannot re-enable them.
        if (app.isReadOnly()) {
            for (MenuItem menuItem : buildMenu.getChildren()) {
                menuItem.setEnabled(false);
            }
            for (MenuItem menuItem : runMenu.getChildren()) {
                menuItem.setEnabled(false);
            }
        }

        return menuPanel;
    }

    /**
     * Every Run entry except install and the polymer stop item requires a core project. The Run
     * menu itself stays enabled if the project is core or the descriptor file exists. For example,
     * a non-core project without a descriptor gets a disabled Run menu.
     */
    private void updateMenuItemVisibility() {
        startItem.setVisible(project.isCore());
        restartItem.setVisible(project.isCore());
        startPolymerItem.setVisible(project.isCore() && isPolymerAvailable());
        deployItem.setVisible(project.isCore());
        undeployItem.setVisible(project.isCore());
        hotDeployItem.setVisible(project.isCore());
        webStartItem.setVisible(project.isCore() && project.isDesktopClient());
        cloudDeployItem.setVisible(project.isCore() && isCloudDbType());
        createDbItem.setVisible(project.isCore());
        updateDbItem.setVisible(project.isCore());
        runSeparator.setVisible(project.isCore());
        helpSeparator.setVisible(project.isCore());
        runMenu.setEnabled(project.isCore() || hasAppComponentDescriptor());
    }

    private void installApp() {
        projectActions.install();
    }

    /**
     * Checks the file system on each call, so the answer follows the current state of the
     * descriptor path.
     */
    private boolean hasAppComponentDescriptor() {
        return Files.exists(project.getPaths().getAppComponentDescriptorPath());
    }

    /**
     * Shows the install item and enables the Run menu unconditionally, whatever the descriptor
     * check would say.
     */
    @Subscribe
    public void onBuildEnvironmentChanged(BuildEnvironmentChangedEvent event) {
        installItem.setVisible(true);
        runMenu.setEnabled(true);
    }

    /**
     * Needs cloud credentials on the project; without them it shows a notice and stops. It then
     * queries the environment. Success requires both isOK and a non-null environment; otherwise a
     * ConnectionException naming the environment is thrown out of the menu command.
     */
    private void deployToCloud() {
        Credentials jelastic = project.getJelastic();
        if (jelastic == null) {
            app.showNotification(messages.getMessage("ToolsPanel.jelasticNotFound"));
            return;
        }

        String environment = jelastic.getEnvironment();
        EnvironmentInfoResponse response = jelasticClient.getEnvironmentInfo(environment, jelastic.getLogin(), jelastic.getPassword(), jelastic.getApi());
        if (response.isOK() && response.getEnv() != null) {
            String fullDomain = response.getEnv().getFullDomain();
            String context = jelastic.getContext();
            // The context is appended unless it is empty or equals ROOT in any case. For example,
            // domain env.host with context app gives env.host/app, while context root leaves
            // env.host unchanged.
            if (StringUtils.isNotEmpty(context) && !"ROOT".equalsIgnoreCase(context)) {
                fullDomain += "/" + context;
            }

            app.showConfirmDialog(messages.getMessage("ToolsPanel.warnDeployToCloud", new Object[]{"http://" + fullDomain, fullDomain}),
                    confirmed -> {
                        if (confirmed) {
                            projectActions.deployToCloud();
                        }
                    });

        } else {
            throw new ConnectionException("Environment '" + environment + "' not found");
        }
    }

    /**
     * Fills the About message with the home and data directories. The update check runs
     * synchronously while the dialog is being prepared. A found update swaps in a different
     * message and may add a link-style button passed to the dialog under the key updateBtn.
     */
    private void showAbout() {
        String studioHome = AppDirectories.getHomeDir();
        String studioData = AppDirectories.getDataDir();

        String baseMsg = messages.getMessage("About.msg", new Object[] {
                studioHome, studioData });
        boolean showSnapshotVersion = globalSettings.isSnapshotChannel();

        Map<String, Component> options = new HashMap<>();

        // Update checks happen only when the setting enables them and either the OS is not macOS
        // or the snapshot channel is selected. On macOS with the regular channel the plain About
        // text is shown.
        if (globalSettings.isCheckUpdates()
                && (!SystemUtils.IS_OS_MAC || showSnapshotVersion)) {
            // The snapshot channel asks versionInfo and the regular channel asks updateChecker.
            UpdateInfo newVersionInfo = showSnapshotVersion
                    ? versionInfo.checkSnapshotUpdates()
                    : updateChecker.checkForUpdates();

            // An installable update takes precedence. If there is none but a newer version exists,
            // the message only names that version and a download address, without any button.
            if (newVersionInfo.isUpdateAvailable()) {
                baseMsg = messages.getMessage("About.updateBtnMsg",
                        new Object[] {
                                studioHome,
                                studioData,
                                newVersionInfo.getVersion()});

                Button updateButton = new StudioButton("Update");
                updateButton.addClickListener(
                        (Button.ClickListener & Serializable) (event) ->
                                WelcomeView.showUpdateDialog(
                                        newVersionInfo.getVersion(),
                                        updateChecker,
                                        versionInfo,
                                        app,
                                        messages,
                                        globalSettings));
                updateButton.setStyleName("link");
                options.put("updateBtn", updateButton);
            } else if (newVersionInfo.isNewVersionAvailable()) {
                baseMsg = messages.getMessage("About.newVersionMsg", new Object[] {
                        studioHome,
                        studioData,
                        newVersionInfo.getVersion(),
                        "https://www.vendor.example/download"});
            }
        }

        app.showMessageDialog(messages.getMessage("About.title"), baseMsg,
                new String[]{
                        messages.getMessage(Messages.Common.OK)},
                options, null)
                .setWidth("350px");
    }

    /**
     * Does nothing when the app is not running. If stop reports failure, the wait message is shown
     * and a check task runs on commandTimer ten seconds later. On success, the UI update arrives
     * through onRunningStateChange.
     */
    public void stopAppServer() {
        if (appRunning && !projectActions.stop()) {
            consoleView.showMessage(messages.getMessage("ToolsPanel.unableToStopAppServer",
                    new Object[]{STOP_WAIT_SECONDS}));
            commandTimer.schedule(new AppStopCheckTask(this), 10000);
        }
    }

    /**
     * Chooses the action from appRunning, so the Start item stops a running app.
     */
    private void toggleStartStop() {
        if (appRunning) {
            stopAppServer();
        } else {
            checkDatabaseAndRun();
        }
    }

    /**
     * Runs only if the base sources check passes and only for core projects; a non-core project
     * falls through and does nothing. Checks in order: the database exists, then (platform groups
     * only) the required tables, then unapplied scripts, then the outdated-schema check. A
     * SQLException at any step is posted as an ExceptionEvent.
     */
    private void checkDatabaseAndRun() {
        if (!accessChecker.checkBaseSources(true))
            return;

        if (project.isCore()) {
            try {
                if (!dbChecker.dbExists()) {
                    // Choice 0 creates the database in the background, 1 opens the database
                    // manager, 2 runs anyway, and 3 (cancel) matches no case and does nothing.
                    app.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
                            messages.getMessage("ToolsPanel.dbNotExist.msg"),
                            new String[]{
                                    messages.getMessage("ToolsPanel.dbOutdated.createDbInBackground"),
                                    messages.getMessage("ToolsPanel.dbOutdated.openDbManager"),
                                    messages.getMessage("ToolsPanel.dbOutdated.run"),
                                    messages.getMessage("ToolsPanel.dbOutdated.cancel")
                            },
                            (CloseCallback) choice -> {
                                switch (choice) {
                                    case 0:
                                        createDatabase();
                                        break;
                                    case 1:
                                        dbManagerOpener.startGeneration();
                                        break;
                                    case 2:
                                        lockRunControls();
                                        break;
                                }
                            }).setWidth("600px");
                } else if (ProjectGroups.isPlatformGroup(project.getBaseProjectsGroup())
                        && !dbChecker.hasRequiredTables()) {
                    // Only choice 0 has an action, updating the database in the background. Cancel
                    // and any other index leave everything unchanged.
                    app.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
                            messages.getMessage("ToolsPanel.dbNotContainsRequiredTables.msg"),
                            new String[] {
                                    messages.getMessage("ToolsPanel.dbOutdated.updateDbInBackground"),
                                    messages.getMessage("ToolsPanel.dbOutdated.cancel")
                            },
                            (CloseCallback) choice -> {
                                switch (choice) {
                                    case 0:
                                        updateDbInBackground();
                                        break;
                                }
                            });
                } else {
                    List<String> unapplied;
                    // Pending update scripts are shown in a dialog that receives an adapter over
                    // this panel. Only when none are pending does it go straight to the schema
                    // check.
                    if (!(unapplied = dbScripts.getUnappliedScripts()).isEmpty()) {
                        app.getBean(UnappliedScriptsDialog.class).show(unapplied, new ToolsPanelAdapter(this));
                    } else
                        checkDbSchemaOutdated();
                }

            } catch (SQLException e) {
                eventBus.post(new ExceptionEvent(this, e));
            }
        }
    }

    /**
     * Not private, so other code in this package can resume the start path here. The outdated
     * warning is shown only while the showInfoOutdatedScheme property allows it. If it is
     * suppressed, or the schema is current, the missing-tables check comes next, and if every
     * table is present the app runs directly.
     */
    final void checkDbSchemaOutdated() {
        try {
            String showInfoProperty = project.getProperty("showInfoOutdatedScheme");
            // A missing property means show. Otherwise Boolean.valueOf applies, so "TRUE" shows
            // the warning while "false", "no" or "0" suppress it.
            boolean showInformation = showInfoProperty == null || Boolean.valueOf(showInfoProperty);
            BaseProjectsGroup group = project.getBaseProjectsGroup();
            if (showInformation && outdatedChecker.isSchemaOutdated()) {
                Map<String, Object> options = new HashMap<>();
                String doNotShowOption = messages.getMessage("ToolsPanel.dbOutdated.doNotShow");
                // The map is keyed by the checkbox caption and starts at false. The callback reads
                // the same key back after the dialog closes.
                options.put(doNotShowOption, false);
                app.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbOutdated.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.openDbManager"),
                                messages.getMessage("ToolsPanel.dbOutdated.updateDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.run"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")
                        },
                        options,
                        choice -> {
                            // Choice 0 opens the database manager, 1 runs the full updateDatabase
                            // regeneration, 2 runs anyway, and 3 (cancel) does nothing.
                            switch (choice) {
                                case 0:
                                    dbManagerOpener.startGeneration();
                                    break;
                                case 1:
                                    updateDatabase();
                                    break;
                                case 2:
                                    lockRunControls();
                                    break;
                            }

                            // Checked after every choice, cancel included. Once the box is ticked,
                            // the property is set to false in the project config source and saved,
                            // so the next start skips this warning.
                            boolean group1 = (boolean) options.get(doNotShowOption);
                            if (group1) {
                                project.setProperty("showInfoOutdatedScheme", "false", ConfigSource.PROJECT);
                                projectUpdater.save(project);
                            }
                        }).setWidth(600, Unit.PIXELS);
            } else if (!dbChecker.hasTables(project.getTableNames())
                    || (ProjectGroups.hasBaseProjects(group)
                    && !dbChecker.hasBaseTables(project.getBaseTableNames(true)))) {
                app.showOptionDialog(messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.updateDb"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.createDb"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.run"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.cancel")
                        },
                        (CloseCallback) choice -> {
                            // Choice 0 updates the database, 1 recreates it, 2 runs anyway, and 3
                            // (cancel) does nothing.
                            switch (choice) {
                                case 0:
                                    updateDatabase();
                                    break;
                                case 1:
                                    createDatabase();
                                    break;
                                case 2:
                                    lockRunControls();
                                    break;
                            }
                        }).setWidth("520px");
            } else {
                lockRunControls();
            }
        } catch (SQLException e) {
            eventBus.post(new ExceptionEvent(this, e));
        }
    }

    /**
     * The start, restart and deploy family of items is disabled only if run reports that it
     * started. onRunningStateChange re-enables startItem once a state change arrives.
     */
    private void lockRunControls() {
        if (projectActions.run())
            setItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
    }

    private void startPolymerServe() {
        polymerServer.start();
    }

    private void stopPolymerServe() {
        polymerServer.stop();
    }

    /**
     * Clears earlier updates and writes the generated scripts. The fixed 10/20/30 scripts go first
     * and are removed from the map, so the final writeScripts does not write them again. A missing
     * 30 script is written as an empty string.
     */
    private void updateDatabase() {
        dbScripts.clearUpdates();
        DdlGenerator generator = ddlGeneratorProvider.getGenerator();
        Map<String, String> modelUpdates = generator.generateUpdates();
        dbScripts.writeScript("10.create-db.sql", modelUpdates.get("10.create-db.sql"));
        modelUpdates.remove("10.create-db.sql");
        dbScripts.writeScript("20.create-db.sql", modelUpdates.get("20.create-db.sql"));
        modelUpdates.remove("20.create-db.sql");
        dbScripts.writeScript("30.create-db.sql", Strings.nullToEmpty(modelUpdates.get("30.create-db.sql")));
        modelUpdates.remove("30.create-db.sql");
        // A base project's script and its constraints script are written and removed only when the
        // base content is not blank. A blank entry stays in the map and is written by writeScripts
        // with the remaining keys.
        for (BaseProject baseProject : project.getBaseProjects()) {
            String name = baseProject.getName();
            String baseFileName = DdlScripts.getScriptName(name);
            String content = modelUpdates.get(baseFileName);
            if (StringUtils.isNotBlank(content)) {
                dbScripts.writeScript(baseFileName, content);
                modelUpdates.remove(baseFileName);
                String constraintsFileName = DdlScripts.getConstraintsScriptName(name);
                dbScripts.writeScript(constraintsFileName, modelUpdates.get(constraintsFileName));
                modelUpdates.remove(constraintsFileName);
            }
        }

        // Writes whatever is left. For example, keys 10, 20, 30, one non-blank base script with
        // its constraints, and an extra key foo leave only foo for this call.
        dbScripts.writeScripts(modelUpdates);

        if (projectActions.updateDb())
            setItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
    }

    /**
     * Generates init scripts only when none exist yet, then starts the update. Run items are
     * disabled only if updateDb reports it started.
     */
    private void updateDbInBackground() {
        if(!dbScripts.hasInitScripts())
            generateInitScripts();

        if (projectActions.updateDb())
            setItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
    }

    /**
     * Unlike the background update, this always regenerates the init scripts before creating the
     * database.
     */
    private void createDatabase() {
        generateInitScripts();

        if (projectActions.createDb())
            setItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
    }

    /**
     * Always overwrites the 10 (DDL) and 20 (constraints) init scripts. The 30 script is created
     * empty only if it is absent from the init directory, so existing content in it survives. Base
     * projects whose init DDL is blank get no scripts.
     */
    private void generateInitScripts() {
        DdlGenerator generator = ddlGeneratorProvider.getGenerator();
        String initDdl = generator.generateInitDdl();
        dbScripts.writeScript("10.create-db.sql", initDdl);

        String constraintDdl = generator.generateInitConstraints();
        dbScripts.writeScript("20.create-db.sql", constraintDdl);
        Path createDb30Path = dbScripts.getInitDir().resolve("30.create-db.sql");
        if (!Files.exists(createDb30Path))
            dbScripts.writeScript("30.create-db.sql", "");

        for (BaseProject baseProject : project.getBaseProjects()) {
            String baseInitDdl = generator.generateBaseInitDdl(baseProject);
            if(StringUtils.isNotBlank(baseInitDdl)) {
                dbScripts.writeScript(DdlScripts.getScriptName(baseProject.getName()), baseInitDdl);
                dbScripts.writeScript(DdlScripts.getConstraintsScriptName(baseProject.getName()),
                        generator.generateBaseInitConstraint(baseProject));
            }
        }
    }

    /**
     * Always includes six general items, including installItem whatever its visibility. Core adds
     * seven, each IDE adds two, and a core cloud project adds cloud deploy. For example, a core
     * IntelliJ IDEA project without cloud gives 6 + 7 + 2 = 15 items. The zip, web start and
     * polymer items are never included.
     */
    public List<MenuItem> getToolMenuItems() {
        List<MenuItem> items = new ArrayList<>(Arrays.asList(assembleItem, createGradleWrapperItem, cleanItem, aboutItem, settingsItem, installItem));
        if (project.isCore()) {
            items.add(startItem);
            items.add(restartItem);
            items.add(deployItem);
            items.add(undeployItem);
            items.add(hotDeployItem);
            items.add(createDbItem);
            items.add(updateDbItem);
        }

        if (project.isIdeIdea()) {
            items.add(createIdeaItem);
            items.add(cleanIdeaItem);
        }

        if (project.isIdeEclipse()) {
            items.add(createEclipseItem);
            items.add(cleanEclipseItem);
        }

        if (project.isCore() && isCloudDbType()) {
            items.add(cloudDeployItem);
        }
        return items;
    }

    /**
     * Runs the same database checks and start path as Start; no stop call is made here. If the
     * current page is not an AbstractPage (null included, since instanceof fails), it proceeds at
     * once. One of the eight designer pages with unsaved or unapplied changes first asks to
     * continue.
     */
    public void restartWithConfirm() {
        if (!(windowManager.getCurrentPage() instanceof AbstractPage)) {
            checkDatabaseAndRun();
            return;
        }
        AbstractPage currentPage = (AbstractPage) windowManager.getCurrentPage();
        if ((currentPage instanceof EntityDesignPage
                || currentPage instanceof ListenerDesignPage
                || currentPage instanceof EnumDesignPage
                || currentPage instanceof FtsPage
                || currentPage instanceof ScreenDesignPage
                || currentPage instanceof ServiceDesignPage
                || currentPage instanceof TransactionListenerDesignPage
                || currentPage instanceof ViewDesignPage)
                && (!currentPage.isSaved()
                || !currentPage.isApplied())) {

            app.showConfirmDialog(messages.getMessage("ToolsPanel.hasUnsavedData"),
                    messages.getMessage(Messages.Common.CONTINUE),
                    messages.getMessage(Messages.Common.CANCEL), (ConfirmCallback) confirmed -> {
                        if (confirmed)
                            checkDatabaseAndRun();
                    });
        } else {
            checkDatabaseAndRun();
        }
    }

    private void assemble() {
        projectActions.assemble();
    }

    private void zipProject() {
        projectActions.zipProject();
    }

    private void createIdeaFiles() {
        projectActions.createIdeaFiles();
    }

    private void createEclipseFiles() {
        projectActions.createEclipseFiles();
    }

    private void createGradleWrapper() {
        projectActions.createGradleWrapper();
    }

    /**
     * Deletion of the IDE files happens only after the user confirms.
     */
    private void cleanIdeaFiles() {
        app.showConfirmDialog(messages.getMessage("ToolsPanel.cleanIdeaConfirm"),
                confirmed -> {
                    if (confirmed) {
                        projectActions.cleanIdeaFiles();
                    }
                });
    }

    private void cleanEclipseFiles() {
        app.showConfirmDialog(messages.getMessage("ToolsPanel.cleanEclipseConfirm"),
                confirmed -> {
                    if (confirmed) {
                        projectActions.cleanEclipseFiles();
                    }
                });
    }

    private void cleanProject() {
        projectActions.clean();
    }

    private void deployApp() {
        projectActions.deploy();
    }

    private void undeployApp() {
        projectActions.undeploy();
    }

    private void hotDeployApp() {
        projectActions.hotDeploy();
    }

    /**
     * The notification is shown before webStart is called, so it appears even if the call takes a
     * while.
     */
    private void startWebStart() {
        app.showNotification(messages.getMessage("ToolsPanel.webStartNotification"));
        projectActions.webStart();
    }

    /**
     * If the app runs and the skip-stop setting is off, offers three choices: 0 stops the app and
     * sets stopRequested so the project closes on the next not-running event, 1 closes without
     * stopping, and 2 cancels. Otherwise a plain confirmation closes the project.
     */
    public void confirmCloseProject() {
        if (!globalSettings.isSkipStopOnClose() && appRunning) {
            app.showOptionDialog(messages.getMessage("ConfirmDialog.title"),
                    messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm"),
                    new String[] {
                            messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm.stop"),
                            messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm.doNotStop"),
                            messages.getMessage(Messages.Common.CANCEL)
                    },
                    (CloseCallback) answer -> {
                        if (answer == 0) {
                            projectActions.stop();
                            stopRequested = true;
                        } else if (answer == 1) {
                            backendService.closeProject();
                        }
                    });
        } else {
            app.showConfirmDialog(messages.getMessage("ToolsPanel.closeProjectConfirm"),
                    confirmed -> {
                        if (confirmed) {
                            backendService.closeProject();
                        }
                    });
        }
    }

    /**
     * Updates are made under accessSynchronously, and only the items tied to the changed keys are
     * refreshed. A "core" change recomputes both the toolbar state and the whole Run-menu
     * visibility.
     */
    @Subscribe
    public void onProjectSettingsChanged(ProjectChangedEvent event) {
        app.accessSynchronously(() -> {
            if (event.getChangeSet().contains("desktopClient")) {
                webStartItem.setVisible(project.isCore() && project.isDesktopClient());
            }

            if (event.getChangeSet().contains("core")) {
                updateToolBarState();
                updateMenuItemVisibility();
            }

            if (event.getChangeSet().contains("ideIdea")) {
                createIdeaItem.setVisible(project.isIdeIdea());
                cleanIdeaItem.setVisible(project.isIdeIdea());
            }

            if (event.getChangeSet().contains("ideEclipse")) {
                createEclipseItem.setVisible(project.isIdeEclipse());
                cleanEclipseItem.setVisible(project.isIdeEclipse());
            }

            if (event.getChangeSet().contains("jelastic") || event.getChangeSet().contains("mainDbProperties")) {
                cloudDeployItem.setVisible(project.isCore() && isCloudDbType());
            }

            if (event.getChangeSet().contains("polymerClient")) {
                startPolymerItem.setVisible(project.isCore() && isPolymerAvailable());
            }
        });
    }

    /**
     * True only for a cloud project whose main database type is one of the two cloud types. For
     * example, a cloud project with any other database type keeps the cloud deploy item hidden.
     */
    private boolean isCloudDbType() {
        DbType dbType = project.getMainDbProperties().getType();
        return project.isCloud() &&
                (DbType.CLOUD_PRIMARY.equals(dbType) || DbType.CLOUD_SECONDARY.equals(dbType));
    }

    /**
     * A pending close-on-stop consumes the first not-running event: it clears the flag, closes the
     * project and returns without touching items. Otherwise it records the state, refreshes the
     * toolbar and swaps the enabled sets. Deploy and undeploy work only when stopped, while
     * restart and hot deploy work only when running. startItem is re-enabled in both cases,
     * undoing lockRunControls.
     */
    @Subscribe
    public void onRunningStateChange(RunningStateChangeEvent event) {
        logger.debug("onRunningStateChange(): running=" + event.isRunning());
        if (stopRequested && !event.isRunning()) {
            stopRequested = false;
            app.accessSynchronously(() -> backendService.closeProject());
            return;
        }

        app.accessSynchronously(() -> {
            appRunning = event.isRunning();
            updateToolBarState();
            if (event.isRunning()) {
                startItem.setText(messages.getMessage("ToolsPanel.stop"));
                setItemsEnabled(false, deployItem, undeployItem);
                setItemsEnabled(true, restartItem, hotDeployItem);
                startButton.setIcon(StudioIcon.REPEAT);
            } else {
                startItem.setText(messages.getMessage("ToolsPanel.start"));
                setItemsEnabled(true, deployItem, undeployItem);
                setItemsEnabled(false, restartItem, hotDeployItem);
                startButton.setIcon(StudioIcon.PLAY);
            }
            setItemsEnabled(true, startItem);
        });
    }

    @Subscribe
    public void updateSearchCaption(ConsoleStateEvent event) {
        // Does nothing without a page, a browser, or a browser other than Chrome, so other
        // browsers keep whatever caption they have.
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

            // Chrome only: the search button gets a placeholder caption for matching build events
            if ((event instanceof BuildStartedEvent
                    || (event instanceof BuildFinishedEvent &&
                            Arrays.asList(((BuildFinishedEvent) event).getTasks()).contains("properties")))
                    && event.isFailed()
                    && consoleView instanceof ConsolePanel
                    && ((ConsolePanel) consoleView).isExpanded()) {

                // Only a blank caption is replaced, so repeated matching events leave an existing
                // caption as it is.
                if (StringUtils.isBlank(searchButton.getCaption())) {
                    searchButton.setCaption("&nbsp;&nbsp;");
                }
            } else {
                searchButton.setCaption("");
            }
        });
    }

    /**
     * Failed builds are ignored. A refresh task is scheduled five seconds later only if tasks were
     * reported and projectActions says they require a refresh, so an empty task array schedules
     * nothing.
     */
    @Subscribe
    public void onBuildFinished(BuildFinishedEvent event) {
        if (event.isFailed()) {
            return;
        }

        if (event.getTasks().length > 0 &&
                projectActions.requiresRefresh(Arrays.asList(event.getTasks()))) {
            commandTimer.schedule(new GradleTaskEndTask(this), 5000);
        }
    }

    @Subscribe
    public void onPolymerServeStarted(PolymerServeStartedEvent event) {
        // Swaps the two polymer items so only the stop entry is visible while the server runs.
        app.access(() -> {
            startPolymerItem.setVisible(false);
            stopPolymerItem.setVisible(true);
        });
    }

    @Subscribe
    public void onPolymerServeStopped(PolymerServeStoppedEvent event) {
        app.access(() -> {
            startPolymerItem.setVisible(true);
            stopPolymerItem.setVisible(false);
        });
    }

    /**
     * Does nothing in read-only mode, so items that createMenuPanel disabled for read-only can
     * never be switched back on by the running-state handlers.
     */
    private void setItemsEnabled(boolean enabled, MenuItem... items) {
        if (app.isReadOnly())
            return;
        for (MenuItem menuItem : items) {
            menuItem.setEnabled(enabled);
        }
    }

    /**
     * The null guard covers calls made before createToolBar has assigned the button.
     */
    public void focusSearch() {
        if (searchButton != null) {
            searchButton.focus();
        }
    }

    public void setHelpPanelChecked(boolean checked) {
        helpPanelItem.setChecked(checked);
    }

    /**
     * Public so the button can follow later changes to the local-history setting; it only toggles
     * visibility.
     */
    public void updateRevisionButton() {
        boolean b = ProjectHelper.isLocalHistoryEnabled(project);
        revisionButton.setVisible(b);
    }

    public MenuItem getSettingsItem() {
        return settingsItem;
    }

    /**
     * Both the project group must support polymer and the project must have the polymer client
     * enabled.
     */
    private boolean isPolymerAvailable() {
        return ProjectGroups.supportsPolymer(project.getBaseProjectsGroup())
                && project.isPolymerClient();
    }
}
