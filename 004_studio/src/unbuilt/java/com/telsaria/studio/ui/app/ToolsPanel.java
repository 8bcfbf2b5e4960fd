/*
 * Builds the top strip of the project workspace as Vaadin layouts: a title bar with the project
 * name and a close button, a menu bar with build, run and help menus, and a toolbar of action
 * buttons. Menu commands and button listeners are small classes that receive this panel and call
 * back into its package-private methods, which mostly delegate to the DatabaseController held in
 * appServer. Starting goes through a chain of database checks before appServer.start is called,
 * and each failed check shows a dialog whose handler decides how to continue. Guava @Subscribe
 * handlers react to bus events once the constructor has registered the panel. One daemon timer,
 * shared by these paths, runs the delayed StopRetryTask and CommandRefreshTask jobs.
 */
package com.telsaria.studio.ui.app;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppServerProcessManager;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TaskManager;
import com.telsaria.studio.backend.database.schema.CreateDbScriptProvider;
import com.telsaria.studio.backend.database.schema.DBScripts;
import com.telsaria.studio.backend.database.schema.DatabaseInspector;
import com.telsaria.studio.backend.database.schema.DbScriptRunner;
import com.telsaria.studio.backend.history.EntityLookup;
import com.telsaria.studio.backend.project.ProjectVisibility;
import com.telsaria.studio.backend.server.DatabaseController;
import com.telsaria.studio.backend.server.ProjectGroups;
import com.telsaria.studio.backend.server.ProjectStore;
import com.telsaria.studio.backend.update.VersionChecker;
import com.telsaria.studio.common.DesignerPaths;
import com.telsaria.studio.common.IdeInfo;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.events.AppComponentEvent;
import com.telsaria.studio.common.events.BackgroundTaskEvent;
import com.telsaria.studio.common.events.DbErrorEvent;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.FilesChangedEvent;
import com.telsaria.studio.common.events.ProjectStateEvent;
import com.telsaria.studio.common.events.SelectActiveNodeEvent;
import com.telsaria.studio.common.events.WebStartStatusEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.groups.ProjectGroupType;
import com.telsaria.studio.ui.common.ButtonIcons;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbstatus.DbExistenceCheck;
import com.telsaria.studio.ui.dbstatus.DbSetupHelper;
import com.telsaria.studio.ui.designer.ChangedScriptsDialog;
import com.telsaria.studio.ui.designer.Dialogs;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vertical stack holding, from top to bottom, the title bar, the menu bar and the toolbar; in
 * debug mode the build and run actions are disabled and the project name is labelled read-only.
 */
public class ToolsPanel extends VerticalLayout {

    public static final String TOOLS_PANEL_STYLE = "toolsPanel";

    Logger logger = LoggerFactory.getLogger(getClass());
    final App app;
    AppServerProcessManager appServerProcessManager;
    Messages messages;
    DatabaseController appServer;
    private DatabaseInspector dbSchemaChecker;
    private DbExistenceCheck outdatedSchemaPolicy;
    EventBus eventBus;
    Project project;
    private IdeInfo settings;
    Notifier notifications;
    private VersionChecker versionChecker;
    DbSetupHelper uiState;
    Dialogs dialogs;
    private CreateDbScriptProvider scriptProvider;
    private DbScriptRunner dbScriptRunner;
    private ProjectStateTracker startupGate;
    PageNavigator startupListener;
    final ProjectStore appServerFactory;
    final EntityLookup vcs;
    /**
     * Chooses between stop and start in startOrStop, gates stopAppServer and decides whether
     * closing asks about stopping; volatile so that a write from another thread is seen by these
     * reads without locking.
     */
    volatile boolean appRunning;

    MenuBar.MenuItem assembleItem;
    private MenuBar.MenuItem gradleWrapperItem;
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

    MenuBar.MenuItem createIdeaItem;
    MenuBar.MenuItem createEclipseItem;

    MenuBar.MenuItem cleanIdeaItem;
    MenuBar.MenuItem cleanEclipseItem;

    private MenuBar.MenuItem helpPanelItem;
    private MenuBar.MenuItem aboutItem;
    private MenuBar.MenuItem studioSettingsItem;

    Button startButton;
    Button stopButton;
    Button deployButton;
    private Button updateDbButton;

    private Timer commandRefreshTimer;

    /**
     * Marks that a running state was seen; onRunningStateChanged clears it on the first
     * not-running event, so the stopped update is applied only once per transition.
     */
    volatile boolean wasRunning;

    /**
     * Used both in the user message and, multiplied by 1000L, as the retry delay: 10 seconds gives
     * 10000 ms on the timer.
     */
    public static final int STOP_RETRY_SECONDS = 10;
    private Button searchButton;

    private Button revisionCommitButton;

    /**
     * Stores the collaborators first because the three builders below read project, messages and
     * app. Registration on the bus comes last, so no subscriber runs before installItem and
     * searchButton exist; the handlers dereference both.
     */
    public ToolsPanel(App app, AppServerProcessManager appServerProcessManager, Messages messages, DatabaseController appServer, DatabaseInspector dbSchemaChecker, DbExistenceCheck outdatedSchemaPolicy, EventBus eventBus, Project project, IdeInfo settings, Notifier notifications, VersionChecker versionChecker, DbSetupHelper uiState, Dialogs dialogs, CreateDbScriptProvider scriptProvider, DbScriptRunner dbScriptRunner, ProjectStateTracker startupGate, TaskManager taskManager, PageNavigator startupListener, ProjectStore appServerFactory, EntityLookup vcs) {
        this.app = app;
        this.appServerProcessManager = appServerProcessManager;
        this.messages = messages;
        this.appServer = appServer;
        this.dbSchemaChecker = dbSchemaChecker;
        this.outdatedSchemaPolicy = outdatedSchemaPolicy;
        this.eventBus = eventBus;
        this.project = project;
        this.settings = settings;
        this.notifications = notifications;
        this.versionChecker = versionChecker;
        this.uiState = uiState;
        this.dialogs = dialogs;
        this.scriptProvider = scriptProvider;
        this.dbScriptRunner = dbScriptRunner;
        this.startupGate = startupGate;
        this.startupListener = startupListener;
        this.appServerFactory = appServerFactory;
        this.vcs = vcs;

        // A daemon thread, so pending tasks do not keep the JVM alive; a java.util.Timer runs its
        // tasks one after another on a single thread, so a slow task delays the next.
        commandRefreshTimer = new Timer("CommandRefreshTimer", true);

        setWidth("100%");
        setMargin(false);

        setStyleName("tools-panel");

        // The order of these calls is the on-screen order from top to bottom.
        addComponent(createTitleBar());
        addComponent(createMenuBar());
        addComponent(createToolBar());

        eventBus.register(this);
    }

    /**
     * Cancels the timer when the bean is destroyed, so pending retry and refresh tasks are
     * discarded; a cancelled Timer rejects any later schedule call with IllegalStateException.
     */
    @PreDestroy
    public void dispose() {
        if (commandRefreshTimer != null) {
            commandRefreshTimer.cancel();
        }
    }

    /**
     * Stop starts disabled and the other project action buttons start enabled only outside debug
     * mode, while select and search are always enabled; the buttons are added in display order
     * with search last.
     */
    private Component createToolBar() {
        HorizontalLayout tool = new HorizontalLayout();
        tool.setWidth("100%");
        tool.setHeightUndefined();
        tool.setMargin(new MarginInfo(false, false, true, false));
        tool.setStyleName("toolspanel");
        tool.addStyleName("toolbar");
        stopButton = createToolButton("toolbar-stop", false, "Stop"
                , new StopButtonListener(this));
        stopButton.setIcon(FontAwesome.STOP);

        startButton = createToolButton("toolbar-start", !app.isDebugMode(),
                "(Re)start (Ctrl+Shift+F9)", new AppButtonClickDefault(this));
        startButton.setIcon(FontAwesome.PLAY);
        Button cleanButton = createToolButton("toolbar-clean", !app.isDebugMode(), "Clean", new CleanButtonListener(this));
        cleanButton.setIcon(ButtonIcons.CLEAR);

        Button assembleButton = createToolButton("toolbar-assemble", !app.isDebugMode(), "Assemble",
                new AssembleButtonListener(this));
        assembleButton.setIcon(ButtonIcons.ASSEMBLE);

        deployButton = createToolButton("toolbar-deploy", !app.isDebugMode(), "Deploy",
                new DeployButtonListener(this));
        deployButton.setIcon(ButtonIcons.DEPLOY);

        updateDbButton = createToolButton("toolbar-updatedb", !app.isDebugMode(), "Update database",
                new OpenProjectListener(this));
        updateDbButton.setIcon(ButtonIcons.UPDATE_DB);

        revisionCommitButton = createToolButton("tool-bar-revision-commit", !app.isDebugMode(),
                messages.getMessage("LocalHistory.createRevision"), new RefreshClickListener(this));
        revisionCommitButton.setIcon(FontAwesome.BOOKMARK);
        // Must follow the assignment above, since it reads revisionCommitButton and would throw
        // NullPointerException any earlier.
        updateRevisionVisibility();

        // The intersection cast makes the lambda Serializable, so it can be serialized with the
        // Vaadin component tree; a click only posts a SelectActiveNodeEvent on the bus.
        Button selectButton = createToolButton("", true, messages.getMessage("ToolsPanel.selectActiveNode"),
                (Button.ClickListener & Serializable) event -> eventBus.post(new SelectActiveNodeEvent()));
        selectButton.setIcon(FontAwesome.DOT_CIRCLE_O);

        searchButton = createToolButton("toolbar-search", true,
                "Search (Alt+/)", new SearchClickListener(this));
        // Placed after the assignment, so the null guard in focusSearch lets the focus call
        // through.
        focusSearch();
        searchButton.setIcon(ButtonIcons.SEARCH);
        // HTML captions make the "&nbsp;&nbsp;" marker set by updateSearchCaption render as two
        // spaces instead of literal text.
        searchButton.setCaptionAsHtml(true);

        tool.addComponent(startButton);
        tool.addComponent(stopButton);
        tool.addComponent(cleanButton);
        tool.addComponent(assembleButton);
        tool.addComponent(deployButton);
        tool.addComponent(updateDbButton);
        tool.addComponent(selectButton);
        tool.addComponent(revisionCommitButton);
        tool.addComponent(searchButton);
        // Ratio 1 gives the search button all leftover width, and the alignment pins the button to
        // the top right of that slot.
        tool.setExpandRatio(searchButton, 1);
        tool.setComponentAlignment(searchButton, Alignment.TOP_RIGHT);
        return tool;
    }

    /**
     * Asks the version store whether the project has changes. If the check itself throws, changes
     * are assumed, so the label dialog still opens instead of reporting that there is nothing to
     * commit. Only a definite false shows the no-changes tray message and stops.
     */
    final void createRevision() {
        boolean isContainsChanges;
        try {
            isContainsChanges = vcs.hasChanges(project);
        } catch (IOException | GitAPIException e) {
            isContainsChanges = true;
        }
        if (!isContainsChanges) {
            app.showTrayMessage(messages.getMessage("LocalHistory.notChanges"));
            return;
        }
        // The dialog's answer goes to CommitConfirmListener, which is given this panel.
        app.showOptionsDialog(messages.getMessage("LocalHistory.putLabel"),
                messages.getMessage("LocalHistory.putLabelMsg"), null, new CommitConfirmListener(this));
    }

    /**
     * Runs a menu item's command as if it had been picked: a null item does nothing, a disabled
     * one only shows a tray notice, and an enabled one calls its command's menuSelected with the
     * item itself.
     */
    private void runMenuItem(MenuBar.MenuItem menuItem) {
        if (menuItem != null && !menuItem.isEnabled()) {
            app.showTrayMessage(messages.getMessage("ToolsPanel.enabledMenuItem"));
        }
        else if (menuItem != null) {
            menuItem.getCommand().menuSelected(menuItem);
        }
    }

    /**
     * Each toolbar button is a borderless StudioButton with the given style name, tooltip, initial
     * enabled state and a single click listener.
     */
    private Button createToolButton(String style, boolean enabled, String description,
                                    Button.ClickListener clickListener) {
        Button startButton = new StudioButton();
        startButton.setStyleName(style);
        startButton.addStyleName("borderless");
        startButton.setEnabled(enabled);
        startButton.addClickListener(clickListener);
        startButton.setDescription(description);
        return startButton;
    }

    /**
     * The expanding spacer pushes the project name and the close button to the right edge, leaving
     * the title on the left.
     */
    private Component createTitleBar() {
        HorizontalLayout titleBar = new HorizontalLayout();
        titleBar.setWidth("100%");
        titleBar.setHeightUndefined();
        titleBar.setMargin(true);
        titleBar.setSpacing(true);

        titleBar.setStyleName("toolspanel-title");

        Label title = new Label(messages.getMessage("ToolsPanel.title"));
        title.setStyleName("cuba-studio");
        title.setWidthUndefined();

        titleBar.addComponent(title);
        titleBar.setComponentAlignment(title, Alignment.MIDDLE_LEFT);

        Label spacer = new Label();
        spacer.setWidthUndefined();
        titleBar.addComponent(spacer);
        titleBar.setExpandRatio(spacer, 1f);

        final Label projectName = new Label();
        String name = project.getName();
        // In debug mode a space and the read-only text are appended, so a project named Demo is
        // shown as Demo followed by that text.
        if (app.isDebugMode()) {
            name += " " + messages.getMessage("ToolsPanel.readOnly");
        }
        projectName.setValue(name);
        projectName.setStyleName("project-name");
        projectName.setWidthUndefined();
        titleBar.addComponent(projectName);
        titleBar.setComponentAlignment(projectName, Alignment.MIDDLE_RIGHT);

        Button closeButton = new StudioButton();
        closeButton.setIcon(FontAwesome.TIMES);
        ComponentIds.assign(closeButton, "CLOSE_PROJECT_BTN");

        closeButton.setStyleName("close-project");
        closeButton.addStyleName("borderless");
        closeButton.addStyleName("icon-align-top");
        closeButton.addClickListener(new AppButtonClickAction(this));
        titleBar.addComponent(closeButton);
        titleBar.setComponentAlignment(closeButton, Alignment.MIDDLE_LEFT);
        return titleBar;
    }

    /**
     * Builds three top menus and keeps references to the items that later code enables, disables
     * or lists. Items tied to an IDE, a desktop client, a cloud database or a component descriptor
     * are hidden when the project lacks that feature.
     */
    private Component createMenuBar() {
        HorizontalLayout menuLayout = new HorizontalLayout();
        menuLayout.setWidth("100%");
        menuLayout.setHeightUndefined();
        menuLayout.setMargin(new MarginInfo(false, false, true, false));
        menuLayout.addStyleName("toolspanel");

        MenuBar menuBar = new MenuBar();
        ComponentIds.assign(menuBar, "toolsPanel");
        menuLayout.addComponent(menuBar);

        MenuBar.MenuItem buildMenuItem = menuBar.addItem(messages.getMessage("ToolsPanel.build"), null);

        assembleItem = buildMenuItem.addItem(messages.getMessage("ToolsPanel.assemble"), new AppMenuCommandX(this));
        createIdeaItem = buildMenuItem.addItem(messages.getMessage("ToolsPanel.createIdeaFiles"), new AppMenuCommandY(this));
        // IDE items are shown only for the matching IDE flag; getManagedMenuItems applies the same
        // flags when it lists them.
        createIdeaItem.setVisible(project.isIdeIdea());
        createEclipseItem = buildMenuItem.addItem(messages.getMessage("ToolsPanel.createEclipseFiles"), new AppMenuCommandZ(this));
        createEclipseItem.setVisible(project.isIdeEclipse());
        gradleWrapperItem = buildMenuItem.addItem(messages.getMessage("ToolsPanel.createGradleWrapper"), new AppMenuCommandA(this));
        buildMenuItem.addSeparator();
        cleanItem = buildMenuItem.addItem(messages.getMessage("ToolsPanel.clean"), new AppMenuCommandD(this));
        cleanIdeaItem = buildMenuItem.addItem(messages.getMessage("ToolsPanel.cleanIdea"), new AppMenuCommandB(this));

        cleanIdeaItem.setVisible(project.isIdeIdea());

        cleanEclipseItem = buildMenuItem.addItem(messages.getMessage("ToolsPanel.cleanEclipse"), new AppMenuCommandC(this));
        cleanEclipseItem.setVisible(project.isIdeEclipse());

        MenuBar.MenuItem runMenuItem = menuBar.addItem(messages.getMessage("ToolsPanel.run"), null);

        startItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.start"), new AppMenuCommandP(this));

        restartItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.restart"), new AppMenuCommandDefault(this));
        runMenuItem.addSeparator();
        deployItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.deploy")
                , new AppMenuCommandE(this));
        undeployItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.undeploy")
                , new AppMenuCommandF(this));
        hotDeployItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.hotdeploy")
                , new AppMenuCommandG(this));
        webStartItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.webStart"), new WebStartCommand(this));

        // Web start stays visible only for projects with a desktop client.
        if (!project.isDesktopClient()) {
            webStartItem.setVisible(false);
        }

        cloudDeployItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.cloudDeploy"), new CloudDeployCommand(this));
        cloudDeployItem.setVisible(isCloudDb());

        installItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.install"), new InstallCommand(this));
        // Checked once here; onAppComponentChanged can later reveal the item, but nothing in this
        // class hides it again.
        installItem.setVisible(hasAppComponentDescriptor());


        runMenuItem.addSeparator();
        createDbItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.createDb"), new CreateDbCommand(this));

        updateDbItem = runMenuItem.addItem(messages.getMessage("ToolsPanel.updateDb"), new UpdateDbCommand(this));

        MenuBar.MenuItem helpMenuItem = menuBar.addItem(messages.getMessage("ToolsPanel.help"), null);

        aboutItem = helpMenuItem.addItem(messages.getMessage("ToolsPanel.about"), new AboutCommand(this));

        studioSettingsItem = helpMenuItem.addItem(messages.getMessage("ToolsPanel.studioSettings"), new StudioSettingsCommand(this));

        helpPanelItem = helpMenuItem.addItem(messages.getMessage("ToolsPanel.helpPanel"), new HelpPanelCommand(this));
        helpPanelItem.setCheckable(true);
        // The check mark starts from the project's stored help panel state, and
        // setHelpPanelChecked keeps it in step afterwards.
        boolean helpPanelVisible = ProjectVisibility.isHelpPanelVisible(project);
        helpPanelItem.setChecked(helpPanelVisible);

        // Read-only mode disables every child of the build and run menus while the help menu stays
        // usable; setMenuItemsEnabled then refuses to re-enable them.
        if (app.isDebugMode()) {
            for (MenuBar.MenuItem item : buildMenuItem.getChildren()) {
                item.setEnabled(false);
            }

            for (MenuBar.MenuItem item : runMenuItem.getChildren()) {
                item.setEnabled(false);
            }
        }
        return menuLayout;
    }

    final void handleStart() {
        appServer.handleStart();
    }

    /**
     * Queries the file system on each call, so the result reflects the descriptor path at the
     * moment of the check.
     */
    private boolean hasAppComponentDescriptor() {
        return Files.exists(project.getStructure().getAppComponentDescriptorPath());
    }

    @Subscribe
    public void onAppComponentChanged(AppComponentEvent event) {
        // Only ever shows the item; nothing in the event is read.
        installItem.setVisible(true);
    }

    final void onStop() {
        appServer.handleStop();
    }

    /**
     * A non-null newer version selects the four-argument message, which includes the download
     * address; otherwise the two-argument version message is used. The dialog has a single OK
     * option and is 350px wide.
     */
    final void showAbout() {
        String studioVersion = DesignerPaths.getStudioVersion();
        String cubaVersion = DesignerPaths.getPlatformVersion();
        String newVersion = versionChecker.getNewVersion();

        String msg;
        if (newVersion != null) {
            msg = messages.formatMessage("About.newVersionMsg", new Object[]{
                    studioVersion, cubaVersion, newVersion, "https://www.cuba-platform.com/download"});
        }
        else {
            msg = messages.formatMessage("About.msg", new Object[]{studioVersion, cubaVersion});
        }


        app.showOptionsDialog(messages.getMessage("About.title"), msg,
                new String[]{messages.getMessage(MessageKeys.OK)}, null).setWidth("350px");
    }

    /**
     * Does nothing unless appRunning is set. When appServer.stop reports false, the user is told
     * the retry delay and a StopRetryTask is queued on the shared timer to fire after
     * STOP_RETRY_SECONDS.
     */
    public void stopAppServer() {
        if (appRunning) {
            if (!appServer.stop()) {
                notifications.showMessage(messages.formatMessage("ToolsPanel.unableToStopAppServer",
                        new Object[]{STOP_RETRY_SECONDS}));
                commandRefreshTimer.schedule(new StopRetryTask(this), STOP_RETRY_SECONDS * 1000L);
            }
        }
    }

    /**
     * Single entry for the start/stop toggle: a running app is stopped, otherwise the database
     * check chain begins.
     */
    final void startOrStop() {
        if (appRunning) {
            stopAppServer();
        }
        else {
            checkDbAndStart();
        }
    }

    /**
     * First stage of the start chain. If startupGate refuses, nothing happens; each later failed
     * check shows a dialog and returns, leaving the next step to that dialog's handler. Only when
     * the database exists, has the platform tables where they are required and has no changed
     * scripts does the chain move on to checkBaseProjectsAndStart. SQL errors are posted as a
     * DbErrorEvent instead of being thrown.
     */
    private void checkDbAndStart() {
        if (!startupGate.checkCanStart(true)) {
            return;
        }
        try {
            if (!dbSchemaChecker.databaseExists()) {
                app.showOptionsDialog(messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbNotExist.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.createDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.openDbManager"),
                                messages.getMessage("ToolsPanel.dbOutdated.run"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")
                        }, new DbNotExistDialogHandler(this)).setWidth("600px");
            }
            else if (ProjectGroups.requiresPlatformTables(project.getBaseProjectsGroup())
                    && !dbSchemaChecker.hasRequiredTables()) {
                // Platform tables are checked only for project groups that require them; when they
                // are missing, the choices are a background update or cancel.
                app.showOptionsDialog(messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbNotContainsRequiredTables.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.updateDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")
                        }, new RequiredTablesDialogHandler(this));
            }
            else {
                // Changed scripts are shown to the user through a ChangedScriptsDialog bean; an
                // empty list goes straight on to the base project checks.
                List<String> changedScripts = dbScriptRunner.getChangedScripts();
                if (!changedScripts.isEmpty()) {
                    ChangedScriptsDialog dbUpdateDialog = app.getRequiredBean(ChangedScriptsDialog.class);
                    dbUpdateDialog.show(changedScripts, new ChangedScriptsHandler(this));
                }
                else {
                    checkBaseProjectsAndStart();
                }
            }
        }
        catch (SQLException e) {
            eventBus.post(new DbErrorEvent(this, e));
        }
    }

    /**
     * Second stage of the start chain. The outdated schema warning comes first, then missing base
     * or component project tables, and only when neither applies does enableRunItems start the
     * server.
     */
    final void checkBaseProjectsAndStart() {
        try {
            String showInfo = project.getProperty("showInfoOutdatedScheme");
            // A missing property means the warning is shown; a present value goes through
            // Boolean.valueOf, so only "true" in any letter case keeps the warning, and "false" or
            // "yes" both suppress it.
            boolean isShowInfoOutdatedScheme = showInfo == null || Boolean.valueOf(showInfo);
            ProjectGroupType projectType = project.getBaseProjectsGroup();

            if (isShowInfoOutdatedScheme && outdatedSchemaPolicy.isSchemaOutdated()) {
                // The map is keyed by the checkbox label and starts at false; the same instance
                // goes to the dialog and to OutdatedSchemaDialogHandler, so the handler can read
                // the state the user left.
                Map<String, Boolean> choiceHolder = new HashMap<>();
                choiceHolder.put(messages.getMessage("ToolsPanel.dbOutdated.doNotShow"), false);
                app.showOptionsDialogWithStates(messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbOutdated.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.openDbManager"),
                                messages.getMessage("ToolsPanel.dbOutdated.updateDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.run"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")
                        }, choiceHolder, new OutdatedSchemaDialogHandler(this, choiceHolder))
                        .setWidth(600, Sizeable.Unit.PIXELS);
            }
            else if ((ProjectGroups.hasBaseProjects(projectType)
                    && !dbSchemaChecker.hasBaseProjectTables(project.getBaseProjects()))
                    || (ProjectGroups.hasComponentProjects(projectType)
                    && !dbSchemaChecker.hasComponentProjectTables(project.getComponentBaseProjects()))) {
                // Shown when the base project tables or the component project tables are missing
                // for a group that has such projects.
                app.showOptionsDialog(messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.updateDb"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.createDb"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.run"),
                                messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.cancel")
                        }, new BaseProjectTablesDialogHandler(this)).setWidth("520px");
            }
            else {
                enableRunItems();
            }
        }
        catch (SQLException e) {
            eventBus.post(new DbErrorEvent(this, e));
        }
    }

    /**
     * Despite its name, this starts the server; only a true result from appServer.start disables
     * the start, restart and deploy items, so a failed start leaves them usable.
     */
    final void enableRunItems() {
        if (appServer.start()) {
            setMenuItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Rebuilds the runner's script set from scratch. The three create scripts are put first, in
     * the order 10, 20, 30, and are then removed from the map so that putScripts adds only the
     * rest. A missing name yields null from get, and that null is passed to putScript as it is.
     * Menu items are disabled only if createDbAndStart returns true.
     */
    final void createDbScripts() {
        dbScriptRunner.clear();
        Map<String, String> scripts = scriptProvider.getScripts().getAllScripts();
        dbScriptRunner.putScript("10.create-db.sql", scripts.get("10.create-db.sql"));
        scripts.remove("10.create-db.sql");
        dbScriptRunner.putScript("20.create-db.sql", scripts.get("20.create-db.sql"));
        scripts.remove("20.create-db.sql");
        dbScriptRunner.putScript("30.create-db.sql", scripts.get("30.create-db.sql"));
        scripts.remove("30.create-db.sql");
        dbScriptRunner.putScripts(scripts);
        if (appServer.createDbAndStart()) {
            setMenuItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Loads the first two create scripts only when the runner holds none, so any scripts already
     * queued are kept, then updates the database and starts.
     */
    final void updateDbAndEnableRun() {
        if (!dbScriptRunner.hasScripts()) {
            runCreateDbScripts();
        }
        if (appServer.updateDbAndStart()) {
            setMenuItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Unlike updateDbAndEnableRun, this always reloads the first two create scripts before
     * updating and starting.
     */
    final void updateDbScripts() {
        runCreateDbScripts();
        if (appServer.updateDbAndStart()) {
            setMenuItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Puts only scripts 10 and 20 from the provider, not 30, and does not clear the runner first.
     */
    private void runCreateDbScripts() {
        DBScripts scripts = scriptProvider.getScripts();
        String script10 = scripts.getFirstScript();
        dbScriptRunner.putScript("10.create-db.sql", script10);
        String script20 = scripts.getSecondScript();
        dbScriptRunner.putScript("20.create-db.sql", script20);
    }

    /**
     * Returns a new mutable list on each call: 12 fixed items, plus the IDE items for each IDE
     * flag that is set and the cloud deploy item when isCloudDb holds, so 12 to 17 entries. Web
     * start, install and the help panel item are never included.
     */
    public List<MenuBar.MenuItem> getManagedMenuItems() {
        List<MenuBar.MenuItem> list = new ArrayList<>(Arrays.asList(
                startItem, assembleItem, gradleWrapperItem, cleanItem, restartItem, deployItem, undeployItem, hotDeployItem, createDbItem, updateDbItem,
                aboutItem, studioSettingsItem
        ));
        if (project.isIdeIdea()) {
            list.add(createIdeaItem);
            list.add(cleanIdeaItem);
        }
        if (project.isIdeEclipse()) {
            list.add(createEclipseItem);
            list.add(cleanEclipseItem);
        }
        if (isCloudDb()) {
            list.add(cloudDeployItem);
        }
        return list;
    }

    /**
     * A public start request that always runs the full database check chain, even when the app is
     * already running, unlike startOrStop.
     */
    public void requestStart() {
        checkDbAndStart();
    }

    final void assembleProject() {
        appServer.assemble();
    }

    final void createIdeaFiles() {
        appServer.createIdeaFiles();
    }

    final void createEclipseFiles() {
        appServer.createEclipseFiles();
    }

    final void createGradleWrapper() {
        appServer.createGradleWrapper();
    }

    /**
     * The IDE files are cleaned only by the confirm handler, not here.
     */
    final void confirmCleanIdea() {
        app.showConfirmDialog(messages.getMessage("ToolsPanel.cleanIdeaConfirm"), new CleanIdeaConfirmHandler(this));
    }

    final void confirmCleanEclipse() {
        app.showConfirmDialog(messages.getMessage("ToolsPanel.cleanEclipseConfirm"), new CleanEclipseConfirmHandler(this));
    }

    final void cleanProject() {
        appServer.clean();
    }

    final void deployApp() {
        appServer.deploy();
    }

    final void hotDeployApp() {
        appServer.hotDeploy();
    }

    final void undeployApp() {
        appServer.undeploy();
    }

    /**
     * The tray notice is shown before webStart is triggered.
     */
    final void startWebStart() {
        app.showTrayMessage(messages.getMessage("ToolsPanel.webStartNotification"));
        appServer.webStart();
    }

    /**
     * Three outcomes. If the project view refuses to close, only a tray message appears. If the
     * app is running and the stop prompt is not suppressed, a stop, keep-running or cancel dialog
     * follows. Otherwise a plain close confirmation is shown; nothing is closed directly here.
     */
    public void closeProject() {
        ProjectView projectView = app.findBean(ProjectView.class);
        if (!projectView.canClose()) {
            app.showTrayMessage(messages.getMessage("ToolsPanel.impossibleCloseProject"));
        }
        else if (!settings.isStopPromptSuppressed()
                && appRunning) {
            app.showOptionsDialog(messages.getMessage("ConfirmDialog.title"),
                    messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm"),
                    new String[]{messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm.stop"),
                            messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm.doNotStop"),
                            messages.getMessage(MessageKeys.CANCEL)}, new StopOnCloseDialogHandler(this));
        }
        else {
            app.showConfirmDialog(messages.getMessage("ToolsPanel.closeProjectConfirm"), new CloseProjectConfirmHandler(this));
        }
    }

    @Subscribe
    public void onProcessEvent(EntityListenerHistoryAction event) {
        // Like the other subscribers, this applies the bus event through app.accessSynchronously,
        // and ProcessEventUpdate does the work.
        app.accessSynchronously(new ProcessEventUpdate(this, event));
    }

    /**
     * True only for cloud projects whose main database is POSTGRES or HSQL, so a cloud project on
     * any other type hides cloud deploy. Calling equals on the constants means a null type simply
     * gives false.
     */
    final boolean isCloudDb() {
        DbType dbType = project.getMainDbProperties().getType();
        return project.isCloud()
                && (DbType.POSTGRES.equals(dbType)
                || DbType.HSQL.equals(dbType));
    }

    @Subscribe
    public void onRunningStateChanged(WebStartStatusEvent event) {
        logger.debug("onRunningStateChange(): running=" + event.isRunning());
        // A not-running event that follows a running one clears wasRunning and applies the stopped
        // update; every other event, including later not-running ones, goes to RunningStateUpdate.
        if (wasRunning && !event.isRunning()) {
            wasRunning = false;
            app.accessSynchronously(new StoppedStateUpdate(this));
        }
        else {
            app.accessSynchronously(new RunningStateUpdate(this, event));
        }
    }

    /**
     * Runs through accessSynchronously and leaves the caption as it was when there is no page, no
     * browser or a browser other than Chrome.
     */
    @Subscribe
    public void updateSearchCaption(BackgroundTaskEvent event) {
        app.accessSynchronously(()-> {
            Page page = app.getPage();
            if (page == null) {
                return;
            }

            WebBrowser wb = page.getWebBrowser();
            if (wb == null) {
                return;
            }

            if (!wb.isChrome()) {
                return;
            }

            // a non-empty caption is kept only for completed project or properties events while the notifier is active
            if (event instanceof ProjectStateEvent
                    || (event instanceof FilesChangedEvent
                    && (Arrays.asList(
                            ((FilesChangedEvent) event).getChangedFiles())
                    .contains("properties")))) {
                // The instanceof check means that any Notifier other than an active UiNotifier
                // always clears the marker, as does an event that has not completed.
                if (event.isCompleted()
                        && (notifications instanceof UiNotifier)
                        && ((UiNotifier) notifications).isActive()) {
                    // Sets the marker only when the caption is blank, so an existing caption is
                    // left as it is.
                    if (StringUtils.isBlank(searchButton.getCaption())) {
                        searchButton.setCaption("&nbsp;&nbsp;");
                    }
                }
                else {
                    searchButton.setCaption("");
                }
            }
            else {
                // Every other background task event clears the marker; for example, a
                // FilesChangedEvent listing only "a.java" ends up here, because contains needs an
                // entry exactly equal to "properties".
                searchButton.setCaption("");
            }
        });
    }

    @Subscribe
    public void onRunRequested(FilesChangedEvent event) {
        // Only in-progress events are considered; a completed one returns at once.
        if (event.isCompleted()) {
            return;
        }
        // An empty file array is filtered out before appServer is asked. A positive answer
        // schedules a CommandRefreshTask 5000 ms later, and each such event schedules its own
        // task.
        if (event.getChangedFiles().length > 0
                && appServer.isRestartRequired(Arrays.asList(event.getChangedFiles()))) {
            commandRefreshTimer.schedule(new CommandRefreshTask(this), 5000);
        }
    }

    /**
     * A no-op in debug mode, so read-only projects keep their build and run items disabled.
     */
    private void setMenuItemsEnabled(boolean enabled, MenuBar.MenuItem... items) {
        if (app.isDebugMode()) {
            return;
        }
        for (MenuBar.MenuItem item : items) {
            item.setEnabled(enabled);
        }
    }

    public void focusSearch() {
        // The null guard lets this be called before the toolbar has been built.
        if (searchButton != null) {
            searchButton.focus();
        }
    }

    public void setHelpPanelChecked(boolean checked) {
        helpPanelItem.setChecked(checked);
    }

    public void updateRevisionVisibility() {
        // Reads the local history setting on each call, so calling it again after the setting
        // changes updates the button.
        boolean isGit = ProjectVisibility.isLocalHistoryEnabled(project);
        revisionCommitButton.setVisible(isGit);
    }
}
