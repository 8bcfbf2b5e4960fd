/*
 * Builds the project tool panel: a title bar with the project name and a close button, a menu bar
 * of build, run and help commands, and a toolbar whose clean, assemble, deploy and update-database
 * buttons replay menu commands through executeMenuItem. Menu commands delegate to
 * AppServerManager, but starting the application first runs a chain of database checks
 * (checkDbAndStart, then checkOutdatedScheme) that can open option dialogs whose callback classes
 * call back into this panel. The panel registers on the event bus at construction and reacts to
 * running-state, command-finished and model events, routing component updates through
 * app.accessSynchronously. A daemon timer runs delayed tasks after a failed stop or after a
 * command that needs a restart, and dispose cancels that timer and unregisters from the bus.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppEventListener;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ProjectContext;
import com.telsaria.studio.backend.db.scripts.DatabaseSession;
import com.telsaria.studio.backend.db.scripts.DbChecker;
import com.telsaria.studio.backend.db.scripts.DbModelGenerator;
import com.telsaria.studio.backend.db.scripts.DbScriptProvider;
import com.telsaria.studio.backend.history.DataService;
import com.telsaria.studio.backend.project.AppServerManager;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.project.ProjectRepository2;
import com.telsaria.studio.backend.settings.AppPreferences;
import com.telsaria.studio.backend.um.NewVersionInfo;
import com.telsaria.studio.backend.um.UpdateChecker;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.JelasticService;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.event.CommandsFinishedEvent;
import com.telsaria.studio.common.event.ContentChangedEvent;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.HelpDisplayEvent;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.event.ProjectStateEvent;
import com.telsaria.studio.common.event.ProjectViewEvent;
import com.telsaria.studio.common.event.SelectActiveNodeEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.ArtifactVersion;
import com.telsaria.studio.common.model.cloud.JelasticConfig;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.DialogCallback;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.datamodel.DbUpdateGenerator;
import com.telsaria.studio.ui.datamodel.EntityDesignPage;
import com.telsaria.studio.ui.datamodel.UnappliedScriptsDialog;
import com.telsaria.studio.ui.viewproperties.ViewDesignPage;
import com.telsaria.studio.ui.db.DbCreationChecker;
import com.telsaria.studio.ui.db.DatabaseInitializer;
import com.telsaria.studio.ui.enumdesign.EnumDesignPage;
import com.telsaria.studio.ui.listener.EntityListenerDesignPage;
import com.telsaria.studio.ui.menuitem.design.MenuItemDesignPage;
import com.telsaria.studio.ui.rest.ServiceDesignPage;
import com.telsaria.studio.ui.screendesign.ScreenDesignPage;
import com.telsaria.studio.ui.transactionlistener.TransactionListenerDesignPage;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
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
 * Package-private fields and final methods are the surface used by the callback and task classes,
 * which receive this panel in their constructors.
 */
public class ToolsPanel extends VerticalLayout {
    public static final String TOOLS_PANEL_ID = "toolsPanel";
    Logger log = LoggerFactory.getLogger(getClass());
    final App app;
    AppEventListener context;
    Messages messages;
    AppServerManager appServer;
    private DbChecker dbState;
    private DbCreationChecker schemeChecker;
    EventBus eventBus;
    Project project;
    private AppSettings projectCloseState;
    Notifier notifier;

    private UpdateChecker updates;
    DatabaseInitializer uiContext;
    DbUpdateGenerator dialogs;
    private DbScriptProvider scriptProvider;
    private DbModelGenerator dbScripts;
    AppComponentsPanel dbAccess;
    PageNavigator tabController;
    final ProjectRepository2 serverControl;
    final DataService versionControl;
    /**
     * Read by stopAppServer, stopOrRun and confirmCloseProject; volatile so each read sees the
     * latest write, whichever thread made it.
     */
    volatile boolean appRunning;

    MenuBar.MenuItem assembleItem;
    private MenuBar.MenuItem createGradleWrapperItem;
    MenuBar.MenuItem restartItem;
    MenuBar.MenuItem startItem;
    MenuBar.MenuItem cleanItem;
    MenuBar.MenuItem deployItem;
    MenuBar.MenuItem undeployItem;
    MenuBar.MenuItem hotDeployItem;
    MenuBar.MenuItem webStartItem;
    MenuBar.MenuItem cloudDeployItem;
    private MenuBar.MenuItem installItem;
    private MenuBar.MenuItem createDbItem;
    MenuBar.MenuItem updateDbItem;
    MenuBar.MenuItem createIdeaFilesItem;
    MenuBar.MenuItem createEclipseFilesItem;
    MenuBar.MenuItem cleanIdeaItem;
    MenuBar.MenuItem cleanEclipseItem;
    private MenuBar.MenuItem helpPanelItem;
    private MenuBar.MenuItem aboutItem;
    private MenuBar.MenuItem studioSettingsItem;

    Button startButton;
    Button stopButton;
    Button deployButton;
    private Button updateDbButton;

    /**
     * Created as a daemon timer (second argument true), so pending tasks do not keep the JVM
     * alive; once dispose cancels it, any later schedule call throws IllegalStateException.
     */
    private Timer commandTimer;
    /**
     * Checked in onRunningStateChange2: when it is set and a not-running event arrives, the flag
     * is cleared and AfterStopTask runs instead of the usual RunningStateTask.
     */
    volatile boolean stopPending;

    /**
     * Used twice in stopAppServer: as the number in the warning text and, times 1000, as the timer
     * delay, so 10 gives a 10000 ms wait.
     */
    public static final int STOP_WAIT_SECONDS = 10;

    private Button searchButton;
    private Button revisionButton;

    private JelasticService cloudService;

    /**
     * Stores every collaborator before building the UI, because the three create methods read
     * messages, project, app and others. projectContext is accepted but not stored.
     */
    public ToolsPanel(App app, AppEventListener context, Messages messages, AppServerManager appServer,
                      DbChecker dbState, DbCreationChecker schemeChecker, EventBus eventBus,
                      Project project, AppSettings projectCloseState, Notifier notifier,
                      UpdateChecker updates,
                      DatabaseInitializer uiContext, DbUpdateGenerator dialogs,
                      DbScriptProvider scriptProvider, DbModelGenerator dbScripts, AppComponentsPanel dbAccess,
                      ProjectContext projectContext, PageNavigator tabController,
                      ProjectRepository2 serverControl, DataService versionControl,
                      JelasticService cloudService) {
        this.app = app;
        this.context = context;
        this.messages = messages;
        this.appServer = appServer;
        this.dbState = dbState;
        this.schemeChecker = schemeChecker;
        this.eventBus = eventBus;
        this.project = project;
        this.projectCloseState = projectCloseState;
        this.notifier = notifier;
        this.updates = updates;
        this.uiContext = uiContext;
        this.dialogs = dialogs;
        this.scriptProvider = scriptProvider;
        this.dbScripts = dbScripts;
        this.dbAccess = dbAccess;
        this.tabController = tabController;
        this.serverControl = serverControl;
        this.versionControl = versionControl;
        this.cloudService = cloudService;

        commandTimer = new Timer("CommandRefreshTimer", true);

        setWidth("100%");
        setMargin(false);
        setStyleName("tools-panel");

        // Order matters: the menu bar must exist before the toolbar, whose buttons call
        // executeMenuItem on cleanItem, assembleItem, deployItem and updateDbItem.
        addComponent(createTitleBar());
        addComponent(createMenuBar());
        addComponent(createToolBar());
        // Registration comes last, so handlers such as onCloudInstallReady and updateSearchCaption
        // find installItem and searchButton already assigned.
        eventBus.register(this);
    }

    @PreDestroy
    public void dispose() {
        if (commandTimer != null) {
            commandTimer.cancel();
        }
        eventBus.unregister(this);
    }

    /**
     * Builds the toolbar row and assigns the startButton, stopButton, deployButton,
     * updateDbButton, revisionButton and searchButton fields as it goes.
     */
    private Component createToolBar() {
        CssLayout layout = new CssLayout();
        layout.setWidth("100%");
        layout.setHeightUndefined();
        layout.setStyleName("toolspanel-buttons");
        layout.addStyleName("toolbar");

        // Stop starts disabled whatever the mode; all other action buttons except highlight and
        // search are disabled when app.isDevMode() is true.
        stopButton = createToolButton("toolbar-stop", false, "Stop", event -> stopAppServer());
        stopButton.setIcon(Icons.STOP);
        // The start button toggles: stopOrRun stops a running application or runs the database
        // checks before starting.
        startButton = createToolButton("toolbar-start", !app.isDevMode(), "(Re)start (Ctrl+Shift+F9)", event -> stopOrRun());
        startButton.setIcon(Icons.PLAY);
        Button cleanButton = createToolButton("toolbar-clean", !app.isDevMode(), "Clean", event -> executeMenuItem(cleanItem));
        cleanButton.setIcon(Icons.CLEAR);
        Button assembleButton = createToolButton("toolbar-assemble", !app.isDevMode(), "Assemble", event -> executeMenuItem(assembleItem));
        assembleButton.setIcon(Icons.ASSEMBLE);
        deployButton = createToolButton("toolbar-deploy", !app.isDevMode(), "Deploy", event -> executeMenuItem(deployItem));
        deployButton.setIcon(Icons.DEPLOY);
        updateDbButton = createToolButton("toolbar-updatedb", !app.isDevMode(), "Update database", event -> executeMenuItem(updateDbItem));
        updateDbButton.setIcon(Icons.UPDATE_DB);

        revisionButton = createToolButton("tool-bar-revision-commit", !app.isDevMode(), messages.getMessage("LocalHistory.createRevision"), event -> createRevision());
        revisionButton.setIcon(Icons.BOOKMARK);
        // Called right after revisionButton is assigned, since updateRevisionVisibility
        // dereferences it; the button shows only when local history is enabled for the project.
        updateRevisionVisibility();

        // The intersection cast makes the lambda Serializable as well as a ClickListener.
        Button highlightInTree = createToolButton("toolbar-show-in-tree", true, messages.getMessage("ToolsPanel.selectActiveNode"),
                (Button.ClickListener & Serializable) (event) -> eventBus.post(new SelectActiveNodeEvent()));
        highlightInTree.setIcon(Icons.RADIO_BUTTON);

        searchButton = createToolButton("toolbar-search", true, "Search (Alt+/)",
                event -> focusSearch());
        // Must follow the searchButton assignment, because focusSearch does nothing while the
        // field is still null.
        focusSearch();
        searchButton.setIcon(Icons.SEARCH);
        // The caption is rendered as HTML, which lets updateSearchCaption use "&nbsp;" entities as
        // a blank caption.
        searchButton.setCaptionAsHtml(true);

        layout.addComponent(startButton);
        layout.addComponent(stopButton);
        layout.addComponent(cleanButton);
        layout.addComponent(assembleButton);
        layout.addComponent(deployButton);
        layout.addComponent(updateDbButton);
        layout.addComponent(highlightInTree);
        layout.addComponent(revisionButton);
        layout.addComponent(searchButton);
        searchButton.addStyleName("right-btn");
        layout.addComponent(highlightInTree);
        highlightInTree.addStyleName("right-btn");

        return layout;
    }

    /**
     * Asks the version-control service whether the project has changes; if there are none, only a
     * tray message is shown, otherwise a label dialog opens and RevisionLabelCallback handles the
     * answer.
     */
    final void createRevision() {
        boolean needSave;
        try {
            needSave = versionControl.hasChanges(project);
        } catch (IOException | GitAPIException exception) {
            // When the change check fails, it assumes there are changes, so the user can still try
            // to create a revision instead of being told nothing changed.
            needSave = true;
        }

        if (!needSave) {
            app.showTrayNotification(messages.getMessage("LocalHistory.notChanges"));
        } else {
            app.showDialog(messages.getMessage("LocalHistory.putLabel"),
                    messages.getMessage("LocalHistory.putLabelMsg"),
                    null,
                    new RevisionLabelCallback(this));
        }
    }

    /**
     * Lets toolbar buttons reuse a menu item's command, so a disabled item (for example in dev
     * mode) also blocks its button, with a tray message instead of a silent no-op. A null item
     * does nothing.
     */
    private void executeMenuItem(MenuBar.MenuItem menuItem) {
        if (menuItem != null && !menuItem.isEnabled()) {
            app.showTrayNotification(messages.getMessage("ToolsPanel.enabledMenuItem"));
        } else if (menuItem != null) {
            menuItem.getCommand().menuSelected(menuItem);
        }
    }

    /**
     * All toolbar buttons share the borderless style; the description becomes the tooltip text.
     */
    private Button createToolButton(String style, boolean enabled, String description, Button.ClickListener clickListener) {
        Button button = new StudioButton();
        button.setStyleName(style);
        button.addStyleName("borderless");
        button.setEnabled(enabled);
        button.addClickListener(clickListener);
        button.setDescription(description);
        return button;
    }

    private Component createTitleBar() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setHeightUndefined();
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setStyleName("toolspanel-title");

        Label studioLabel = new Label(messages.getMessage("ToolsPanel.title"));
        studioLabel.setStyleName("cuba-studio");
        studioLabel.setWidthUndefined();
        layout.addComponent(studioLabel);
        layout.setComponentAlignment(studioLabel, Alignment.MIDDLE_LEFT);

        // The empty label takes expand ratio 1, soaking up the free width so the project name and
        // close button sit at the right end.
        Label emptyLabel = new Label();
        emptyLabel.setWidthUndefined();
        layout.addComponent(emptyLabel);
        layout.setExpandRatio(emptyLabel, 1);

        Label projectNameLabel = new Label();
        String caption = project.getName();
        // In dev mode the project name gets the localized read-only suffix, matching the disabled
        // build and run menus.
        if (app.isDevMode()) {
            caption += " " + messages.getMessage("ToolsPanel.readOnly");
        }
        projectNameLabel.setValue(caption);
        projectNameLabel.setStyleName("project-name");
        projectNameLabel.setWidthUndefined();
        layout.addComponent(projectNameLabel);
        layout.setComponentAlignment(projectNameLabel, Alignment.MIDDLE_RIGHT);

        Button closeButton = new StudioButton();
        closeButton.setIcon(FontAwesome.TIMES);
        ComponentIds.setDebugId(closeButton, "CLOSE_PROJECT_BTN");
        closeButton.setStyleName("close-project");
        closeButton.addStyleName("borderless");
        closeButton.addStyleName("icon-align-top");
        closeButton.addClickListener(event -> confirmCloseProject());
        layout.addComponent(closeButton);
        layout.setComponentAlignment(closeButton, Alignment.MIDDLE_LEFT);

        return layout;
    }

    /**
     * Builds the build, run and help menus and stores each item in its field so toolbar buttons,
     * getMenuItems and event handlers can reach them later.
     */
    private Component createMenuBar() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setHeightUndefined();
        layout.setMargin(new MarginInfo(false, false, true, false));
        layout.addStyleName("toolspanel");

        MenuBar menuBar = new MenuBar();
        ComponentIds.setDebugId(menuBar, TOOLS_PANEL_ID);
        layout.addComponent(menuBar);

        MenuBar.MenuItem buildMenu = menuBar.addItem(messages.getMessage("ToolsPanel.build"), null);
        assembleItem = buildMenu.addItem(messages.getMessage("ToolsPanel.assemble"), selectedItem -> assembleApp());
        createIdeaFilesItem = buildMenu.addItem(messages.getMessage("ToolsPanel.createIdeaFiles"), selectedItem -> createIdeaFiles());
        // IDE-specific create and clean items are shown only for the matching project IDE flag;
        // getMenuItems applies the same flags.
        createIdeaFilesItem.setVisible(project.isIdeIdea());
        createEclipseFilesItem = buildMenu.addItem(messages.getMessage("ToolsPanel.createEclipseFiles"), selectedItem -> createEclipseFiles());
        createEclipseFilesItem.setVisible(project.isIdeEclipse());
        createGradleWrapperItem = buildMenu.addItem(messages.getMessage("ToolsPanel.createGradleWrapper"), selectedItem -> createGradleWrapper());
        buildMenu.addSeparator();
        cleanItem = buildMenu.addItem(messages.getMessage("ToolsPanel.clean"), selectedItem -> cleanApp());
        cleanIdeaItem = buildMenu.addItem(messages.getMessage("ToolsPanel.cleanIdea"), selectedItem -> confirmCleanIdea());
        cleanIdeaItem.setVisible(project.isIdeIdea());
        cleanEclipseItem = buildMenu.addItem(messages.getMessage("ToolsPanel.cleanEclipse"), selectedItem -> confirmCleanEclipse());
        cleanEclipseItem.setVisible(project.isIdeEclipse());


        MenuBar.MenuItem runMenu = menuBar.addItem(messages.getMessage("ToolsPanel.run"), null);
        startItem = runMenu.addItem(messages.getMessage("ToolsPanel.start"), selectedItem -> startAppServer());
        restartItem = runMenu.addItem(messages.getMessage("ToolsPanel.restart"), new RestartCommand(this));
        runMenu.addSeparator();
        deployItem = runMenu.addItem(messages.getMessage("ToolsPanel.deploy"), selectedItem -> deployApp());
        undeployItem = runMenu.addItem(messages.getMessage("ToolsPanel.undeploy"), selectedItem -> undeployApp());
        hotDeployItem = runMenu.addItem(messages.getMessage("ToolsPanel.hotdeploy"), new HotDeployCommand(this));
        webStartItem = runMenu.addItem(messages.getMessage("ToolsPanel.webStart"), selectedItem -> webStart());
        // Web start is offered only for projects with a desktop client.
        if (!project.isDesktopClient()) {
            webStartItem.setVisible(false);
        }
        cloudDeployItem = runMenu.addItem(messages.getMessage("ToolsPanel.cloudDeploy"), selectedItem -> deployToCloud());
        // Visibility is fixed here from the project's cloud flag and database type; installItem
        // can later be shown by onCloudInstallReady.
        cloudDeployItem.setVisible(isCloudDeployAvailable());
        installItem = runMenu.addItem(messages.getMessage("ToolsPanel.install"), selectedItem -> installApp());
        // Install appears only if the app component descriptor file exists at construction time.
        installItem.setVisible(hasAppComponentDescriptor());
        runMenu.addSeparator();

        createDbItem = runMenu.addItem(messages.getMessage("ToolsPanel.createDb"), selectedItem -> createDatabase());
        updateDbItem = runMenu.addItem(messages.getMessage("ToolsPanel.updateDb"), selectedItem -> prepareDatabase());

        MenuBar.MenuItem helpMenu = menuBar.addItem(messages.getMessage("ToolsPanel.help"), null);
        aboutItem = helpMenu.addItem(messages.getMessage("ToolsPanel.about"), selectedItem -> showAbout());
        studioSettingsItem = helpMenu.addItem(messages.getMessage("ToolsPanel.studioSettings"), new StudioSettingsCommand(this));
        helpPanelItem = helpMenu.addItem(messages.getMessage("ToolsPanel.helpPanel"), new HelpPanelCommand(this));
        helpPanelItem.setCheckable(true);
        boolean helpVisible = AppPreferences.isHelpPanelVisible(project);
        // The help panel check mark starts from the stored preference for this project;
        // setHelpPanelChecked keeps it in step later.
        helpPanelItem.setChecked(helpVisible);

        // In dev mode every build and run item is disabled, while the help menu stays usable;
        // setRunItemsEnabled then refuses to re-enable them.
        if (app.isDevMode()) {
            for (MenuBar.MenuItem menuItem : buildMenu.getChildren()) {
                menuItem.setEnabled(false);
            }
            for (MenuBar.MenuItem menuItem : runMenu.getChildren()) {
                menuItem.setEnabled(false);
            }
        }

        return layout;
    }

    final void startAppServer() {
        appServer.startServer();
    }

    /**
     * Checks the file system directly, so the answer reflects the descriptor path at the moment of
     * the call.
     */
    private boolean hasAppComponentDescriptor() {
        Path descriptorPath = project.getProjectLayout().getAppComponentDescriptorPath();
        return Files.exists(descriptorPath);
    }

    @Subscribe
    public void onCloudInstallReady(ContentChangedEvent event) {
        installItem.setVisible(true);
    }

    /**
     * Fails early with a tray message when the project has no cloud configuration; otherwise it
     * looks up the environment's full domain and asks for confirmation before deploying.
     */
    final void deployToCloud() {
        JelasticConfig config = project.getJelastic();
        if (config == null) {
            app.showTrayNotification(messages.getMessage("ToolsPanel.jelasticNotFound"));
            return;
        }
        String fullDomain = cloudService.getEnvironmentInfo(config.getEnvironment(), config.getLogin(),
                config.getPassword(), config.getApi()).getEnv().getFullDomain();
        // A non-empty context path is appended after a slash: domain d with context c gives d/c,
        // and the message gets both the http-prefixed form and the bare one.
        if (StringUtils.isNotEmpty(config.getContext())) {
            fullDomain = fullDomain + "/" + config.getContext();
        }
        app.showConfirmDialog(messages.formatMessage("ToolsPanel.warnDeployToCloud", new Object[]{"http://" + fullDomain, fullDomain}),
                confirmed -> {
                    if (confirmed)
                        appServer.deployToCloud();
                });
    }

    /**
     * Chooses one of three about messages from the version and build number plus update info, then
     * shows them in a 350px options dialog with a single OK button.
     */
    final void showAbout() {
        String version = StudioPaths.getVersion();
        String buildNumber = StudioPaths.getBuildNumber();

        Map<String, Object> options = new HashMap<>();
        NewVersionInfo updateInfo = updates.getNewVersionInfo();

        String message;

        // The update button is offered only when SystemUtils.IS_OS_MAC is false and the update is
        // both available and supported; clicking it opens the update dialog via WelcomeView.
        if (!SystemUtils.IS_OS_MAC && updateInfo.isUpdateAvailable() && updateInfo.isUpdateSupported()) {
            message = messages.formatMessage("About.updateBtnMsg", new Object[]{version, buildNumber, updateInfo.getVersion()});
            Button updateButton = new StudioButton("Update");
            updateButton.addClickListener((Button.ClickListener & Serializable)
                    (event) -> WelcomeView.showUpdateDialog(updateInfo.getVersion(), updates,
                            app, messages, projectCloseState));
            updateButton.setStyleName("link");

            options.put("updateBtn", updateButton);
        } else if (updateInfo.isNewVersionAvailable()) {
            message = messages.formatMessage("About.newVersionMsg", new Object[]{version, buildNumber, updateInfo.getVersion(), "https://www.cuba-platform.com/download"});
        } else {
            message = messages.formatMessage("About.msg", new Object[]{version, buildNumber});
        }

        app.createOptionsDialog(
                messages.getMessage("About.title"),
                message, new String[] {messages.getMessage(MessageKeys.OK)}, options, null)
                .setWidth("350px");
    }

    public void stopAppServer() {
        // A stop request while nothing runs is ignored.
        if (!appRunning) return;

        boolean stopped = appServer.stopServer();
        // When stopServer reports failure, the user is warned and StopTimeoutTask is scheduled to
        // run after STOP_WAIT_SECONDS.
        if (!stopped) {
            notifier.showWarning(messages.formatMessage("ToolsPanel.unableToStopAppServer", new Object[]{STOP_WAIT_SECONDS}));
            commandTimer.schedule(new StopTimeoutTask(this), STOP_WAIT_SECONDS * 1000);
        }
    }

    final void stopOrRun() {
        if (appRunning)
            stopAppServer();
        else
            checkDbAndStart();
    }

    /**
     * Runs the pre-start checks in order, stopping at the first that needs the user: connection,
     * database existence, required system tables, unapplied scripts, then checkOutdatedScheme.
     * Each dialog's callback decides what happens next.
     */
    private void checkDbAndStart() {
        // The argument true is passed to the connection check; a failed check ends the start
        // attempt here.
        if (!dbAccess.checkDbConnection(true)) {
            return;
        }

        try {
            // A missing database gets four choices: create in background, open the manager, run
            // anyway or cancel.
            if (!dbState.databaseExists()) {
                app.showOptionsDialog(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbNotExist.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.createDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.openDbManager"),
                                messages.getMessage("ToolsPanel.dbOutdated.run"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")},
                        new DbNotExistCallback(this))
                        .setWidth("600px");
            } else if (ProjectGroups.requiresSystemTables(project.getBaseProjectsGroup()) && !dbState.hasSystemTables()) {
                // Only base project groups that require system tables get this two-choice dialog
                // when those tables are absent.
                app.showOptionsDialog(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbNotContainsRequiredTables.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.updateDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")},
                        new RequiredTablesCallback(this));
            } else {
                // Pending scripts go to UnappliedScriptsDialog, whose callback continues the
                // chain; with none, the scheme check runs directly.
                List<String> scriptsList = dbScripts.getUnappliedScripts();
                if (!scriptsList.isEmpty()) {
                    app.getBean(UnappliedScriptsDialog.class).showUnappliedScripts(scriptsList, new UnappliedScriptsCallback(this));
                } else {
                    checkOutdatedScheme();
                }
            }
        } catch (SQLException e) {
            // Database errors from any check are posted as an ErrorEvent instead of being thrown
            // to the click handler.
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Either warns about an outdated scheme, starts the application when all project and
     * base-project tables exist, or offers to update or create the database.
     */
    final void checkOutdatedScheme() {
        try {
            String flag = project.getStudioProperty("showInfoOutdatedScheme");
            // A missing property means show the warning; otherwise Boolean.valueOf applies, so
            // only "true" in any letter case keeps it on and a value such as "no" turns it off.
            boolean showInfoOutdatedScheme = flag == null || Boolean.valueOf(flag);

            ArtifactVersion baseProjectVer = project.getBaseProjectsGroup();

            if (showInfoOutdatedScheme && schemeChecker.isSchemeOutdated()) {
                Map<String, Object> options = new HashMap<>();
                // The key is the localized do-not-show text with false as its start value; the
                // same map is passed to OutdatedSchemeCallback so it can read that flag after the
                // dialog.
                options.put(messages.getMessage("ToolsPanel.dbOutdated.doNotShow"), false);

                app.showOptionsDialogWithFlags(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbOutdated.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.openDbManager"),
                                messages.getMessage("ToolsPanel.dbOutdated.updateDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.run"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")},
                        options,
                        new OutdatedSchemeCallback(this, options))
                        .setWidth(600, Sizeable.Unit.PIXELS);

            } else if (dbState.hasProjectTables(project.getTables())
                    && (!ProjectGroups.hasBaseProjects(baseProjectVer) || dbState.hasBaseProjectTables(project.getBaseProjectTables(true)))) {
                // Despite its name, disableRunItems starts the application; the run items are
                // disabled only if the start call reports success.
                disableRunItems();
            } else {
                // Reached when project tables, or required base-project tables, are missing; the
                // user may update, create, run anyway or cancel.
                app.showOptionsDialog(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.updateDb"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.createDb"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.run"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.cancel")},
                        new BaseProjectTablesCallback(this))
                        .setWidth("520px");
            }
        } catch (SQLException e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Starts the application and, when runApplication returns true, disables start, restart,
     * deploy, undeploy and hot deploy.
     */
    final void disableRunItems() {
        if (appServer.runApplication()) {
            setRunItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Regenerates all scripts from a fresh session, writing the three numbered scripts first and
     * then whatever else the session produced.
     */
    final void createDatabase() {
        dbScripts.clearScripts();

        DatabaseSession session = scriptProvider.createSession();
        Map<String, String> scripts = session.getScripts();

        dbScripts.writeScript("10.create-db.sql", scripts.get("10.create-db.sql"));
        // Each numbered entry is removed after writing so writeScripts below does not write it a
        // second time.
        scripts.remove("10.create-db.sql");

        dbScripts.writeScript("20.create-db.sql", scripts.get("20.create-db.sql"));
        scripts.remove("20.create-db.sql");

        // Only the third script goes through nullToEmpty, so a session without it still produces
        // an empty file.
        dbScripts.writeScript("30.create-db.sql", Strings.nullToEmpty(scripts.get("30.create-db.sql")));
        scripts.remove("30.create-db.sql");

        // Write the remaining scripts
        dbScripts.writeScripts(scripts);

        // As after a start, run items are disabled only when the create call returns true.
        if (appServer.createDb()) {
            setRunItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Reuses existing scripts if any are present and generates them only when none exist, then
     * requests the update.
     */
    final void prepareDatabase() {
        if (!dbScripts.hasScripts()) {
            writeDbScripts();
        }
        if (appServer.updateDb()) {
            setRunItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Unlike prepareDatabase, this always rewrites the create and update scripts before requesting
     * the update.
     */
    final void prepareDatabaseScripts() {
        writeDbScripts();

        if (appServer.updateDb()) {
            setRunItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Overwrites the first two scripts from a new session each time.
     */
    private void writeDbScripts() {
        DatabaseSession session = scriptProvider.createSession();
        String createScripts = session.getCreateScript();
        dbScripts.writeScript("10.create-db.sql", createScripts);
        String updateScripts = session.getUpdateScript();
        dbScripts.writeScript("20.create-db.sql", updateScripts);

        Path dir = dbScripts.getScriptsDir();
        Path initDbPath = dir.resolve("30.create-db.sql");
        // The third script is created empty only if absent, so its existing content survives every
        // regeneration.
        if (!Files.exists(initDbPath))
            dbScripts.writeScript("30.create-db.sql", "");
    }

    /**
     * Returns the actionable items: 13 fixed ones, plus the two IDE items per matching IDE flag
     * and the cloud deploy item when available. Web start and the help panel item are never
     * included.
     */
    public List<MenuBar.MenuItem> getMenuItems() {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before the conditional
        // add calls, which would otherwise throw UnsupportedOperationException.
        List<MenuBar.MenuItem> items = new ArrayList<>(Arrays.asList(
                startItem,
                assembleItem,
                createGradleWrapperItem,
                cleanItem,
                restartItem,
                deployItem,
                undeployItem,
                hotDeployItem,

                createDbItem,
                updateDbItem,

                aboutItem,
                studioSettingsItem,
                installItem
        ));
        if (project.isIdeIdea()) {
            items.add(createIdeaFilesItem);
            items.add(cleanIdeaItem);
        }
        if (project.isIdeEclipse()) {
            items.add(createEclipseFilesItem);
            items.add(cleanEclipseItem);
        }
        if (isCloudDeployAvailable())
            items.add(cloudDeployItem);

        return items;
    }

    /**
     * Asks before starting only when the current page is one of the listed design pages and is not
     * both savable and unchanged; anything else, including no page, goes straight to
     * checkDbAndStart.
     */
    public void confirmAndRun() {
        if (!(tabController.getCurrentPage() instanceof AbstractPage)) {
            checkDbAndStart();
            return;
        }

        AbstractPage page = (AbstractPage) tabController.getCurrentPage();
        // A design page whose canSave is false still triggers the question even when unchanged,
        // because the condition requires both canSave and isUnchanged to skip it.
        if ((page instanceof EntityDesignPage || page instanceof EntityListenerDesignPage
                || page instanceof EnumDesignPage
                || page instanceof MenuItemDesignPage
                || page instanceof ScreenDesignPage
                || page instanceof ServiceDesignPage
                || page instanceof TransactionListenerDesignPage
                || page instanceof ViewDesignPage)
                && !(page.canSave() && page.isUnchanged()))
            app.showYesNoDialog(
                    messages.getMessage("ToolsPanel.hasUnsavedData"),
                    messages.getMessage(MessageKeys.CONTINUE),
                    messages.getMessage(MessageKeys.CANCEL),
                    (DialogCallback) confirmed -> {
                        if (confirmed)
                            checkDbAndStart();
                    });
        else
            checkDbAndStart();
    }

    public void confirmCloseProject() {
        // The three-way stop question appears only while the application runs and no stop-on-close
        // choice is remembered; otherwise a plain close confirmation is enough.
        if (!projectCloseState.isStopOnCloseRemembered() && appRunning) {
            app.showOptionsDialog(messages.getMessage("ConfirmDialog.title"), messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm"),
                    new String[] {
                            messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm.stop"),
                            messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm.doNotStop"),
                            messages.getMessage(MessageKeys.CANCEL)
                    }, new StopOnCloseCallback(this));
        } else {
            app.showConfirmDialog(messages.getMessage("ToolsPanel.closeProjectConfirm"),
                    new CloseProjectCallback(this));
        }
    }

    /**
     * Model changes are handled by ModelChangedTask under app.accessSynchronously rather than
     * directly on the posting thread.
     */
    @Subscribe
    public void onUiEvent(ModelChangedEvent2 event) {
        app.accessSynchronously(new ModelChangedTask(this, event));
    }

    /**
     * Cloud deploy needs a cloud project whose main database is MySQL or PostgreSQL; equals on the
     * constant side makes a null type give false.
     */
    final boolean isCloudDeployAvailable() {
        DbType dbType = project.getMainDbProperties().getType();

        return project.isCloud() &&
                (DbType.MYSQL.equals(dbType) || DbType.POSTGRES.equals(dbType));
    }


    /**
     * Logs the new state, then either finishes a pending stop or hands the event to
     * RunningStateTask, both under app.accessSynchronously.
     */
    @Subscribe
    public void onRunningStateChange2(ProjectViewEvent event) {
        log.debug("onRunningStateChange(): running=" + event.isRunning());
        if (stopPending && !event.isRunning()) {
            stopPending = false;
            app.accessSynchronously(new AfterStopTask(this));
            return;
        }

        app.accessSynchronously(new RunningStateTask(this, event));
    }

    /**
     * Sets or clears the search button caption after project-state and properties-command events;
     * it returns early without a page or a browser, or when isChrome is false.
     */
    @Subscribe
    public void updateSearchCaption(HelpDisplayEvent event) {
        app.accessSynchronously(() -> {
            Page page = app.getPage();
            if (page == null) {
                return;
            }
            WebBrowser browser = page.getWebBrowser();
            if (browser == null) {
                return;
            }
            if (!browser.isChrome()) {
                return;
            }

            // Chrome only: the search button gets a blank caption while the console buffer is empty
            if ((event instanceof ProjectStateEvent || (event instanceof CommandsFinishedEvent &&
                    Arrays.asList(((CommandsFinishedEvent) event).getCommands()).contains("properties")))
                    && event.isCompleted()
                    && notifier instanceof ConsolePanel
                    && ((ConsolePanel) notifier).isBufferEmpty()) {
                // A caption is set only if it is currently blank, so repeated events do not
                // overwrite a caption already shown.
                if (StringUtils.isBlank(searchButton.getCaption()))
                    searchButton.setCaption("&nbsp;&nbsp;");
            } else {
                searchButton.setCaption("");
            }
        });
    }

    /**
     * Schedules RefreshCommandsTask five seconds after finished commands that the server manager
     * says need a restart.
     */
    @Subscribe
    public void onDbTaskFinished(CommandsFinishedEvent event) {
        // Cancelled command batches never trigger a refresh.
        if (event.isCancelled()) {
            return;
        }
        // The length check skips empty batches before the restart question is asked.
        if (event.getCommands().length > 0 && appServer.isRestartRequired(Arrays.asList(event.getCommands()))) {
            commandTimer.schedule(new RefreshCommandsTask(this), 5000);
        }
    }

    /**
     * Enables or disables the given items together; in dev mode it returns at once, so items
     * disabled in createMenuBar stay disabled.
     */
    private void setRunItemsEnabled(boolean enabled, MenuBar.MenuItem... items) {
        if (app.isDevMode())
            return;
        for (MenuBar.MenuItem item : items) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Safe to call during construction, before the search button exists.
     */
    public void focusSearch() {
        if (searchButton != null)
            searchButton.focus();
    }

    /**
     * Expects helpPanelItem to be assigned, which createMenuBar does during construction.
     */
    public void setHelpPanelChecked(boolean checked) {
        helpPanelItem.setChecked(checked);
    }

    /**
     * Re-reads the local-history preference, so callers can refresh the revision button after
     * settings change.
     */
    public void updateRevisionVisibility() {
        boolean revision = AppPreferences.isLocalHistoryEnabled(project);
        revisionButton.setVisible(revision);
    }

    public MenuBar.MenuItem getStudioSettingsItem() {
        return studioSettingsItem;
    }

    /**
     * Build and run commands from here on delegate directly to AppServerManager with no checks of
     * their own; menu or dev-mode state is enforced by the items and executeMenuItem.
     */
    final void assembleApp() {
        appServer.assemble();
    }

    final void cleanApp() {
        appServer.clean();
    }

    final void deployApp() {
        appServer.deploy();
    }

    final void undeployApp() {
        appServer.undeploy();
    }

    /**
     * Cleaning the IDE files is confirmed first; CleanIdeaCallback acts on the answer.
     */
    final void confirmCleanIdea() {
        app.showConfirmDialog(messages.getMessage("ToolsPanel.cleanIdeaConfirm"),
                new CleanIdeaCallback(this));
    }

    /**
     * Same confirm-then-callback pattern as confirmCleanIdea, with CleanEclipseCallback.
     */
    final void confirmCleanEclipse() {
        app.showConfirmDialog(messages.getMessage("ToolsPanel.cleanEclipseConfirm"),
                new CleanEclipseCallback(this));
    }

    final void createGradleWrapper() {
        appServer.createGradleWrapper();
    }

    final void createIdeaFiles() {
        appServer.createIdeaFiles();
    }

    final void createEclipseFiles() {
        appServer.createEclipseFiles();
    }

    final void installApp() {
        appServer.install();
    }

    final void webStart() {
        // The tray message is shown before the web start call is made.
        app.showTrayNotification(messages.getMessage("ToolsPanel.webStartNotification"));
        appServer.webStart();
    }
}
