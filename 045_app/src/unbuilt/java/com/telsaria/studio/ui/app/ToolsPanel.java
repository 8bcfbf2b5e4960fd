/*
 * Builds the studio's tools panel for an open project: a title row with a close-project button, a
 * menu bar of build, run and help commands, and an icon toolbar. Most toolbar buttons forward to
 * the matching menu items through runMenuItem. Build, deploy and database commands go to
 * serverController. A run request first passes through checkDbAndRun and then checkDbSchemeAndRun,
 * which inspect the database with dbChecker and offer dialogs to create or update it before
 * serverController.run. The panel registers on the event bus in its constructor and unregisters in
 * onDestroy. Its subscribed handlers keep the running flag, item enablement, icons and visibility
 * in step with server state and project changes.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppAware;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ed.ddl.DbChecker;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlScriptsGenerator;
import com.telsaria.studio.backend.ed.ddl.ScriptWriter;
import com.telsaria.studio.backend.history.GitRepository;
import com.telsaria.studio.backend.polymer.PolymerServer;
import com.telsaria.studio.backend.project.BaseProjectsSupport;
import com.telsaria.studio.backend.project.ProjectCache;
import com.telsaria.studio.backend.project.ServerController;
import com.telsaria.studio.backend.settings.ProjectPreferences;
import com.telsaria.studio.backend.settings.PropertyScope;
import com.telsaria.studio.backend.um.NewVersionInfo;
import com.telsaria.studio.backend.um.UpdateChecker;
import com.telsaria.studio.common.BuildInfo;
import com.telsaria.studio.common.CommonMessages;
import com.telsaria.studio.common.JelasticProvider;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.ProjectSettings;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FilesChangedEvent;
import com.telsaria.studio.common.events.HelpPanelToggledEvent;
import com.telsaria.studio.common.events.InstallAvailableEvent;
import com.telsaria.studio.common.events.PolymerServeStartedEvent;
import com.telsaria.studio.common.events.PolymerServeStoppedEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.RunningStateChangedEvent;
import com.telsaria.studio.common.events.SelectActiveNodeEvent;
import com.telsaria.studio.common.events.ValidationEvent;
import com.telsaria.studio.common.events.ValidationFailedEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.cloud.JelasticSettings;
import com.telsaria.studio.ui.EditorView;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.StudioIcons;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.database.DataStoreEditor;
import com.telsaria.studio.ui.database.DbManager;
import com.telsaria.studio.ui.database.UpdateScriptsDialog;
import com.telsaria.studio.ui.database.scripts.ScriptEditor;
import com.telsaria.studio.ui.dbaction.DbCommands;
import com.telsaria.studio.ui.dbaction.SchemeInfoPolicy;
import com.telsaria.studio.ui.entity.EntityEditor;
import com.telsaria.studio.ui.enums.EnumEditor;
import com.telsaria.studio.ui.properties.PropertiesEditor;
import com.telsaria.studio.ui.screen.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.ScreenEditor;
import com.telsaria.studio.ui.service.ServiceEditor;
import com.telsaria.studio.ui.settings.StudioSettingsView;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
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
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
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
 * A Vaadin vertical layout with three rows added in this order: title, menu bar, toolbar. The menu
 * items and buttons are kept in fields so that event handlers and public methods can toggle them
 * after construction.
 */
public class ToolsPanel extends VerticalLayout {

    /**
     * Id given to the menu bar through ComponentIds.assign, so the menu bar can be found by this
     * key.
     */
    public static final String TOOLS_PANEL = "toolsPanel";

    Logger logger = LoggerFactory.getLogger(getClass());

    final App app;
    private AppAware appAware;
    Messages messages;

    ServerController serverController;
    private DbChecker dbChecker;
    private SchemeInfoPolicy schemeInfoPolicy;
    private EventBus eventBus;
    private Project project;
    private ProjectSettings projectSettings;
    Notifier notifier;
    private UpdateChecker updateChecker;
    private NewVersionProvider newVersionProvider;
    private DbCommands dbCommands;
    private DbManager dbManager;
    private DdlGeneratorFactory ddlGenerator;
    private ScriptWriter scriptWriter;
    private WorkspaceLock workspaceLock;
    private ViewNavigator viewNavigator;

    private PolymerServer polymerServer;

    private final ProjectCache projectCache;
    private final GitRepository gitRepository;

    /**
     * Mirrors the last RunningStateChangedEvent that was applied. It is written only inside
     * onRunningStateChange and read by stopServer, startOrStop and closeProject. It starts false,
     * so until the first event arrives the panel treats the server as stopped. It is volatile
     * because the reads happen outside the UI access block that performs the write.
     */
    volatile boolean running;

    /**
     * The items are kept as fields so that toolbar buttons, getMenuItems and the event handlers
     * act on the same objects. startItem's caption switches between the start and stop texts in
     * onRunningStateChange.
     */
    private MenuBar.MenuItem assembleItem;
    private MenuBar.MenuItem gradleWrapperItem;
    private MenuBar.MenuItem restartItem;
    MenuBar.MenuItem startItem;
    private MenuBar.MenuItem polymerStartItem;
    private MenuBar.MenuItem polymerStopItem;
    private MenuBar.MenuItem cleanItem;
    MenuBar.MenuItem deployItem;
    MenuBar.MenuItem undeployItem;
    private MenuBar.MenuItem hotDeployItem;
    private MenuBar.MenuItem webStartItem;
    private MenuBar.MenuItem cloudDeployItem;
    private MenuBar.MenuItem installItem;
    private MenuBar.MenuItem createDbItem;
    private MenuBar.MenuItem updateDbItem;
    private MenuBar.MenuItem createIdeaFilesItem;
    private MenuBar.MenuItem createEclipseFilesItem;
    private MenuBar.MenuItem cleanIdeaItem;
    private MenuBar.MenuItem cleanEclipseItem;
    private MenuBar.MenuItem helpPanelItem;
    private MenuBar.MenuItem aboutItem;
    private MenuBar.MenuItem studioSettingsItem;

    private Button startButton;
    private Button stopButton;
    private Button deployButton;
    private Button updateDbButton;
    /**
     * A daemon timer (the constructor passes true), so it never keeps the JVM alive. It runs
     * delayed work: a stop check STOP_WAIT_SECONDS after a failed stop, and a command refresh 5
     * seconds after relevant file changes. onDestroy cancels it.
     */
    private Timer commandRefreshTimer;
    /**
     * Set when the user picks stop in the close-project dialog. The next not-running event in
     * onRunningStateChange clears it and closes the project, so the close waits until the server
     * has actually stopped.
     */
    private volatile boolean stopOnCloseProject;

    /**
     * Used twice in stopServer: as the seconds shown in the unable-to-stop message, and multiplied
     * by 1000 as the timer delay. 10 gives 10000 ms before StopServerCheckTask runs.
     */
    public static final int STOP_WAIT_SECONDS = 10;

    private Button searchButton;
    private Button revisionCommitButton;

    private JelasticProvider jelasticProvider;

    /**
     * Stores every collaborator and then builds the title, menu and toolbar in that order. The
     * toolbar lambdas read menu item fields only when clicked, so they find the items assigned by
     * createMenuPanel.
     */
    public ToolsPanel(App app,
                      AppAware appAware,
                      Messages messages,
                      ServerController serverController,
                      DbChecker dbChecker,
                      SchemeInfoPolicy schemeInfoPolicy,
                      EventBus eventBus,
                      Project project,
                      ProjectSettings projectSettings,
                      Notifier notifier,
                      UpdateChecker updateChecker,
                      NewVersionProvider newVersionProvider,
                      DbCommands dbCommands,
                      DbManager dbManager,
                      DdlGeneratorFactory ddlGenerator,
                      ScriptWriter scriptWriter,
                      WorkspaceLock workspaceLock,
                      ViewNavigator viewNavigator,
                      ProjectCache projectCache,
                      GitRepository gitRepository,
                      JelasticProvider jelasticProvider,
                      PolymerServer polymerServer) {
        this.app = app;
        this.appAware = appAware;
        this.messages = messages;
        this.serverController = serverController;
        this.dbChecker = dbChecker;
        this.schemeInfoPolicy = schemeInfoPolicy;
        this.eventBus = eventBus;
        this.project = project;
        this.projectSettings = projectSettings;
        this.notifier = notifier;
        this.updateChecker = updateChecker;
        this.newVersionProvider = newVersionProvider;
        this.dbCommands = dbCommands;
        this.dbManager = dbManager;
        this.ddlGenerator = ddlGenerator;
        this.scriptWriter = scriptWriter;
        this.workspaceLock = workspaceLock;
        this.viewNavigator = viewNavigator;
        this.projectCache = projectCache;
        this.gitRepository = gitRepository;
        this.jelasticProvider = jelasticProvider;
        this.polymerServer = polymerServer;

        // Created before the toolbar and menus so that any later handler or stop request can
        // schedule tasks on it.
        commandRefreshTimer = new Timer("CommandRefreshTimer", true);
        setWidth("100%");
        setMargin(false);
        setStyleName("tools-panel");
        addComponent(createTitlePanel());
        addComponent(createMenuPanel());
        addComponent(createToolBar());

        // Registration comes last, so subscribed handlers run only after every item and button
        // field has been assigned.
        eventBus.register(this);

    }

    /**
     * Runs when the container destroys this bean. Cancelling the timer discards pending stop-check
     * and refresh tasks, and unregistering stops events from reaching a panel that is no longer
     * shown.
     */
    @PreDestroy
    public void onDestroy() {
        if (commandRefreshTimer != null) {
            commandRefreshTimer.cancel();
        }
        eventBus.unregister(this);
    }

    /**
     * Builds the icon row. Most buttons start enabled only outside development mode. Clean,
     * assemble, deploy and update database do not call their actions directly: they go through
     * runMenuItem, so a disabled menu item also blocks the matching toolbar click.
     */
    private Component createToolBar() {
        CssLayout layout = new CssLayout();
        layout.setWidth("100%");
        layout.setHeightUndefined();
        layout.setStyleName("toolspanel-buttons");
        layout.addStyleName("toolbar");

        // Starts disabled because running starts false. onRunningStateChange enables it while the
        // server runs, in development mode too.
        stopButton = createToolButton("toolbar-stop", false,
                "Stop",
                (Button.ClickListener) event -> stopServer());
        stopButton.setIcon(StudioIcons.STOP);

        // Calls restart, which checks for unsaved editors before the database checks.
        // onRunningStateChange swaps its icon between PLAY and REPEAT.
        startButton = createToolButton("toolbar-start", !app.isDevelopmentMode(),
                "(Re)start (Ctrl+Shift+F9)",
                (Button.ClickListener) event -> restart());
        startButton.setIcon(StudioIcons.PLAY);

        Button clean = createToolButton("toolbar-clean", !app.isDevelopmentMode(),
                "Clean",
                (Button.ClickListener) event -> runMenuItem(cleanItem));
        clean.setIcon(StudioIcons.CLEAR);

        Button assemble = createToolButton("toolbar-assemble", !app.isDevelopmentMode(),
                "Assemble",
                (Button.ClickListener) event -> runMenuItem(assembleItem));
        assemble.setIcon(StudioIcons.ASSEMBLE);

        // Kept in a field because onRunningStateChange disables it while the server runs, in
        // addition to deployItem.
        deployButton = createToolButton("toolbar-deploy", !app.isDevelopmentMode(),
                "Deploy",
                (Button.ClickListener) event -> runMenuItem(deployItem));
        deployButton.setIcon(StudioIcons.DEPLOY);

        updateDbButton = createToolButton("toolbar-updatedb", !app.isDevelopmentMode(),
                "Update database",
                (Button.ClickListener) event -> runMenuItem(updateDbItem));
        updateDbButton.setIcon(StudioIcons.UPDATE_DB);

        // Kept in a field so updateRevisionButtonVisibility can show or hide it later. That method
        // is called right after the assignment because it dereferences this field.
        revisionCommitButton = createToolButton("tool-bar-revision-commit", !app.isDevelopmentMode(),
                messages.getMessage("LocalHistory.createRevision"),
                (Button.ClickListener) event -> createRevision());
        revisionCommitButton.setIcon(StudioIcons.BOOKMARK);

        updateRevisionButtonVisibility();

        // Enabled even in development mode. It only posts a SelectActiveNodeEvent; whichever
        // subscriber receives it decides what gets selected.
        Button selectActiveNodeButton = createToolButton("toolbar-show-in-tree", true,
                messages.getMessage("ToolsPanel.selectActiveNode"),
                (Button.ClickListener) event -> eventBus.post(new SelectActiveNodeEvent()));
        selectActiveNodeButton.setIcon(StudioIcons.RADIO_BUTTON);

        // Enabled even in development mode. A click first asks workspaceLock with true as the
        // argument and stops if search is not allowed.
        searchButton = createToolButton("toolbar-search", true,
                "Search (Alt+/)",
                (Button.ClickListener) event -> {
                    if (!workspaceLock.checkSearchAllowed(true)) {
                        return;
                    }

                    // The SidePanel bean may be absent; in that case the click does nothing.
                    SidePanel sidePanel = app.findBean(SidePanel.class);
                    if (sidePanel != null) {
                        sidePanel.show(SidePanelTab.SEARCH);
                    }
                });
        // Called after searchButton is assigned, so the null check inside focusSearch passes and
        // the button takes focus as the toolbar is built.
        focusSearch();
        searchButton.setIcon(StudioIcons.SEARCH);
        // HTML captions let onValidation set non-breaking spaces as a visible placeholder instead
        // of literal text.
        searchButton.setCaptionAsHtml(true);

        layout.addComponent(startButton);
        layout.addComponent(stopButton);
        layout.addComponent(clean);
        layout.addComponent(assemble);
        layout.addComponent(deployButton);
        layout.addComponent(updateDbButton);
        layout.addComponent(selectActiveNodeButton);
        layout.addComponent(revisionCommitButton);
        layout.addComponent(searchButton);

        // The "right-btn" style is the only thing separating search and select-active-node from
        // the left-hand buttons; the layout is a plain CssLayout.
        searchButton.addStyleName("right-btn");
        layout.addComponent(selectActiveNodeButton);
        selectActiveNodeButton.addStyleName("right-btn");

        return layout;
    }

    /**
     * Asks gitRepository whether the project has uncommitted changes. If that check throws,
     * changes are assumed to exist so the user can still try to commit. With no changes, only a
     * tray notification is shown. Otherwise an input dialog asks for a label, and the callback
     * returns true only when the commit succeeds.
     */
    private void createRevision() {
        boolean hasChanges;

        try {
            hasChanges = gitRepository.hasChanges(project);
        } catch (IOException | GitAPIException e) {
            hasChanges = true;
        }
        if (!hasChanges) {
            app.showTrayNotification(messages.getMessage("LocalHistory.notChanges"));
        } else {
            app.showInputDialog(
                    messages.getMessage("LocalHistory.putLabel"),
                    messages.getMessage("LocalHistory.putLabelMsg"),
                    null,
                    label -> {
                        try {
                            // The check is case-sensitive: "Revert fix" is refused with a
                            // notification and false, while "revert fix" is passed to commit. A
                            // null label skips the check and goes to commit as null.
                            if (label != null && label.startsWith("Revert ")) {
                                app.showTrayNotification(messages.getMessage("LocalHistory.errorCommitMsg"));
                                return false;
                            }
                            gitRepository.commit(project, label, true);
                        } catch (Exception e) {
                            app.showTrayNotificationWithCaption(messages.getMessage("LocalHistory.couldNotCreateRevision"),
                                    e.getMessage());
                            return false;
                        }
                        return true;
                    });
        }
    }

    /**
     * A null item does nothing. A disabled item shows a notification instead of running. An
     * enabled item runs its command with the item itself as the argument, just as a click in the
     * menu would.
     */
    private void runMenuItem(MenuBar.MenuItem menuItem) {
        if (menuItem != null && !menuItem.isEnabled()) {
            app.showTrayNotification(messages.getMessage("ToolsPanel.enabledMenuItem"));
        } else if (menuItem != null) {
            menuItem.getCommand().menuSelected(menuItem);
        }
    }

    /**
     * The caption becomes the tooltip description, not visible text; the icon is set by the
     * caller. Each button gets the given style name plus "borderless".
     */
    private Button createToolButton(String styleName, boolean enabled, String caption, Button.ClickListener clickListener) {
        StudioButton button = new StudioButton();
        button.setStyleName(styleName);
        button.addStyleName("borderless");
        button.setEnabled(enabled);
        button.addClickListener(clickListener);
        button.setDescription(caption);
        return button;
    }

    /**
     * A 3x1 grid holding the title label, the project name and the close button. An expand ratio
     * of 1 on column 1 gives the project name column all remaining width, which pushes the close
     * button to the right edge. In development mode a read-only suffix is appended to the name.
     */
    private Component createTitlePanel() {
        GridLayout layout = new GridLayout(3, 1);
        layout.setWidth("100%");
        layout.setHeightUndefined();
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setStyleName("toolspanel-title");

        Label caption = new Label(messages.getMessage("ToolsPanel.title"));
        caption.setStyleName("cuba-studio");
        caption.setWidthUndefined();
        layout.addComponent(caption);
        layout.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);

        Label projectNameLabel = new Label();
        String projectName = project.getName();
        if (app.isDevelopmentMode()) {
            projectName = projectName + " " + messages.getMessage("ToolsPanel.readOnly");
        }
        projectNameLabel.setValue(projectName);
        projectNameLabel.setStyleName("project-name");
        layout.addComponent(projectNameLabel);
        layout.setComponentAlignment(projectNameLabel, Alignment.MIDDLE_RIGHT);

        layout.setColumnExpandRatio(1, 1);

        Button closeProjectButton = new StudioButton();
        closeProjectButton.setIcon(FontAwesome.TIMES);
        ComponentIds.assign(closeProjectButton, "CLOSE_PROJECT_BTN");
        closeProjectButton.setStyleName("close-project");
        closeProjectButton.addStyleName("borderless");
        closeProjectButton.addStyleName("icon-align-top");
        // Calls closeProject, which chooses its dialog from the running state and the
        // keep-server-running setting.
        closeProjectButton.addClickListener((Button.ClickListener) event -> {
            closeProject();
        });
        layout.addComponent(closeProjectButton);
        layout.setComponentAlignment(closeProjectButton, Alignment.MIDDLE_LEFT);

        return layout;
    }

    /**
     * Builds three top menus: build, run and help. Each leaf command calls a private method here
     * or dbCommands. The visibility of the IDE-specific, web start, cloud deploy, install and
     * polymer serve items is decided from the project at build time; onProjectChanged,
     * onInstallAvailable and the polymer serve handlers update it later.
     */
    private Component createMenuPanel() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth("100%");
        layout.setHeightUndefined();
        layout.setMargin(new MarginInfo(false, false, true, false));
        layout.addStyleName("toolspanel");

        MenuBar menubar = new MenuBar();
        ComponentIds.assign(menubar, TOOLS_PANEL);
        layout.addComponent(menubar);

        // Top-level items get a null command; they only open their submenu.
        MenuBar.MenuItem buildItem = menubar.addItem(messages.getMessage("ToolsPanel.build"), null);
        assembleItem = buildItem.addItem(messages.getMessage("ToolsPanel.assemble"), (MenuBar.Command) selectedItem -> assemble());
        createIdeaFilesItem = buildItem.addItem(messages.getMessage("ToolsPanel.createIdeaFiles"), (MenuBar.Command) selectedItem -> createIdeaFiles());
        createIdeaFilesItem.setVisible(project.isIdeIdea());
        createEclipseFilesItem = buildItem.addItem(messages.getMessage("ToolsPanel.createEclipseFiles"), (MenuBar.Command) selectedItem -> createEclipseFiles());
        createEclipseFilesItem.setVisible(project.isIdeEclipse());
        gradleWrapperItem = buildItem.addItem(messages.getMessage("ToolsPanel.createGradleWrapper"), (MenuBar.Command) selectedItem -> createGradleWrapper());
        buildItem.addSeparator();
        cleanItem = buildItem.addItem(messages.getMessage("ToolsPanel.clean"), (MenuBar.Command) selectedItem -> clean());
        cleanIdeaItem = buildItem.addItem(messages.getMessage("ToolsPanel.cleanIdea"), (MenuBar.Command) selectedItem -> cleanIdea());
        cleanIdeaItem.setVisible(project.isIdeIdea());
        cleanEclipseItem = buildItem.addItem(messages.getMessage("ToolsPanel.cleanEclipse"), (MenuBar.Command) selectedItem -> cleanEclipse());
        cleanEclipseItem.setVisible(project.isIdeEclipse());

        MenuBar.MenuItem runItem = menubar.addItem(messages.getMessage("ToolsPanel.run"), null);
        startItem = runItem.addItem(messages.getMessage("ToolsPanel.start"), (MenuBar.Command) selectedItem -> startOrStop());
        restartItem = runItem.addItem(messages.getMessage("ToolsPanel.restart"), (MenuBar.Command) selectedItem -> restart());
        // The start item is visible only when isPolymerServeAvailable is true. The stop item stays
        // hidden until onPolymerServeStarted swaps the two.
        polymerStartItem = runItem.addItem(messages.getMessage("ToolsPanel.startPolymerServe"), (MenuBar.Command) selectedItem -> startPolymerServe());
        polymerStartItem.setVisible(isPolymerServeAvailable());
        polymerStopItem = runItem.addItem(messages.getMessage("ToolsPanel.stopPolymerServe"), (MenuBar.Command) selectedItem -> stopPolymerServe());
        polymerStopItem.setVisible(false);
        runItem.addSeparator();
        deployItem = runItem.addItem(messages.getMessage("ToolsPanel.deploy"), (MenuBar.Command) selectedItem -> deploy());
        undeployItem = runItem.addItem(messages.getMessage("ToolsPanel.undeploy"), (MenuBar.Command) selectedItem -> undeploy());
        hotDeployItem = runItem.addItem(messages.getMessage("ToolsPanel.hotdeploy"), (MenuBar.Command) selectedItem -> hotDeploy());
        webStartItem = runItem.addItem(messages.getMessage("ToolsPanel.webStart"), (MenuBar.Command) selectedItem -> webStart());
        // Web start is shown only for projects with a desktop client; onProjectChanged updates
        // this when "desktopClient" changes.
        if (!project.isDesktopClient()) {
            webStartItem.setVisible(false);
        }
        cloudDeployItem = runItem.addItem(messages.getMessage("ToolsPanel.cloudDeploy"), (MenuBar.Command) selectedItem -> deployToCloud());
        cloudDeployItem.setVisible(isCloudDeployAvailable());
        installItem = runItem.addItem(messages.getMessage("ToolsPanel.install"), (MenuBar.Command) selectedItem -> install());
        // Shown when the app component descriptor file already exists. onInstallAvailable can
        // reveal it later; no code here hides it again.
        installItem.setVisible(hasAppComponentDescriptor());
        runItem.addSeparator();
        // Unlike most run items, the database commands go straight to dbCommands and skip the
        // checks in checkDbAndRun.
        createDbItem = runItem.addItem(messages.getMessage("ToolsPanel.createDb"), (MenuBar.Command) selectedItem -> dbCommands.createDb(true));
        updateDbItem = runItem.addItem(messages.getMessage("ToolsPanel.updateDb"), (MenuBar.Command) selectedItem -> dbCommands.updateDb());

        MenuBar.MenuItem helpItem = menubar.addItem(messages.getMessage("ToolsPanel.help"), null);
        aboutItem = helpItem.addItem(messages.getMessage("ToolsPanel.about"), (MenuBar.Command) selectedItem -> showAbout());
        studioSettingsItem = helpItem.addItem(messages.getMessage("ToolsPanel.studioSettings"),
                (MenuBar.Command) selectedItem -> viewNavigator.open(app.getBean(StudioSettingsView.class)));
        helpPanelItem = helpItem.addItem(messages.getMessage("ToolsPanel.helpPanel"),
                (MenuBar.Command) selectedItem -> eventBus.post(new HelpPanelToggledEvent(this, selectedItem.isChecked())));
        helpPanelItem.setCheckable(true);
        // The initial check mark comes from project preferences; setHelpPanelChecked lets other
        // code keep it in sync.
        boolean helpChecked = ProjectPreferences.isHelpPanelVisible(project);
        helpPanelItem.setChecked(helpChecked);

        // Children of build and run are disabled in development mode. setItemsEnabled returns
        // early in that mode, so nothing re-enables them. Help items stay usable.
        if (app.isDevelopmentMode()) {
            for (MenuBar.MenuItem item : buildItem.getChildren()) {
                item.setEnabled(false);
            }
            for (MenuBar.MenuItem item : runItem.getChildren()) {
                item.setEnabled(false);
            }
        }

        return layout;
    }


    private void install() {
        serverController.install();
    }

    /**
     * Files.exists returns false when the file is missing or its existence cannot be confirmed, so
     * the install item stays hidden in both cases.
     */
    private boolean hasAppComponentDescriptor() {
        Path appComponentDescriptorPath = project.getStructure().getAppComponentDescriptorPath();
        return Files.exists(appComponentDescriptorPath);
    }

    /**
     * Only reveals the install item. It is never hidden again by this panel.
     */
    @Subscribe
    public void onInstallAvailable(InstallAvailableEvent event) {
        installItem.setVisible(true);
    }

    /**
     * With no cloud settings on the project, only a notification is shown. Otherwise the
     * environment's full domain is fetched from jelasticProvider before any dialog appears.
     * Deployment starts only if the user confirms.
     */
    private void deployToCloud() {
        JelasticSettings jelasticDescription = project.getJelastic();
        if (jelasticDescription == null) {
            app.showTrayNotification(messages.getMessage("ToolsPanel.jelasticNotFound"));
        } else {
            String domain = jelasticProvider.getEnvironmentInfo(jelasticDescription.getEnvironment(), jelasticDescription.getLogin(),
                    jelasticDescription.getPassword(), jelasticDescription.getApi()).getEnv().getFullDomain();
            String deploymentContext = jelasticDescription.getContext();
            // The context is appended unless it is empty or "ROOT" (case-insensitive). For
            // example, domain env.host with context app becomes env.host/app; with context root it
            // stays env.host.
            if (StringUtils.isNotEmpty(deploymentContext) && !"ROOT".equalsIgnoreCase(deploymentContext)) {
                domain += "/" + deploymentContext;
            }
            app.showDefaultConfirmDialog(messages.getMessage("ToolsPanel.warnDeployToCloud", new Object[]{"http://" + domain, domain}),
                    result -> {
                        if (result) {
                            serverController.deployToCloud();
                        }
                    });
        }
    }

    /**
     * Chooses one of three message keys. The base key takes version and build number. The update
     * key adds an update button when an update can be applied. The new-version key is used when a
     * newer version exists but cannot be applied. The local variable shadows the messages field,
     * which is why the bundle is reached through this.messages.
     */
    private void showAbout() {
        String version = BuildInfo.getVersion();
        String buildNumber = BuildInfo.getBuildNumber();
        String messages = this.messages.getMessage("About.msg", new Object[]{version, buildNumber});

        boolean ideUpdate = projectSettings.isIdeMode();

        Map<String, Component> components = new HashMap<>();

        // Checking is skipped when update checks are off, or on macOS outside IDE mode. For
        // example, macOS in IDE mode checks through newVersionProvider, and Linux outside IDE mode
        // checks through updateChecker.
        if (projectSettings.isCheckForUpdates() && !(SystemUtils.IS_OS_MAC && !ideUpdate)) {
            NewVersionInfo versionInfo = ideUpdate ? newVersionProvider.getNewVersionInfo() : updateChecker.checkNewVersion();

            // canUpdate is tested first, so an applicable update always gets the button even if
            // hasNewVersion is also true.
            if (versionInfo.canUpdate()) {
                messages = this.messages.getMessage("About.updateBtnMsg", new Object[]{version, buildNumber, versionInfo.getVersion()});
                Button updateButton = new StudioButton("Update");
                updateButton.addClickListener((Button.ClickListener) event ->
                        StudioUpdater.update(versionInfo.getVersion(),
                                updateChecker,
                                newVersionProvider,
                                app,
                                this.messages,
                                projectSettings));
                updateButton.setStyleName("link");
                // The dialog receives the button under the "updateBtn" key. With no update, the
                // map stays empty.
                components.put("updateBtn", updateButton);
            } else if (versionInfo.hasNewVersion()) {
                messages = this.messages.getMessage("About.newVersionMsg", new Object[]{version, buildNumber,
                        versionInfo.getVersion(), "https://downloads.example/download"});
            }
        }

        // One OK button and the components map. The dialog width is fixed at 350px after it is
        // created.
        app.createOptionsDialog(this.messages.getMessage("About.title"),
                messages,
                new String[]{this.messages.getMessage(CommonMessages.OK)},
                components,
                null).setWidth("350px");
    }

    /**
     * Does nothing unless running is true. If serverController.stop reports failure, the user is
     * told, and StopServerCheckTask is scheduled 10000 ms later on the shared timer.
     */
    public void stopServer() {
        if (running) {
            if (!serverController.stop()) {
                notifier.showNotification(messages.getMessage("ToolsPanel.unableToStopAppServer", new Object[]{STOP_WAIT_SECONDS}));
                commandRefreshTimer.schedule(new StopServerCheckTask(this), STOP_WAIT_SECONDS * 1000);
            }
        }
    }

    /**
     * Behind startItem, whose caption onRunningStateChange switches. While running it stops the
     * server; otherwise it starts the checked run pipeline.
     */
    private void startOrStop() {
        if (running) {
            stopServer();
        } else {
            checkDbAndRun();
        }
    }

    /**
     * First stage of every start or restart. After the workspace lock allows running, the checks
     * go in order. A missing database shows four options. A base group that needs system tables
     * which are absent shows two options. Scripts not yet applied open UpdateScriptsDialog. Only
     * when all of these pass does checkDbSchemeAndRun continue. SQLException is posted as an
     * ErrorEvent, not thrown.
     */
    private void checkDbAndRun() {
        if (!workspaceLock.checkRunAllowed(true))
            return;

        try {
            if (!dbChecker.databaseExists()) {
                app.showOptionsDialog(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbNotExist.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.createDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.openDbManager"),
                                messages.getMessage("ToolsPanel.dbOutdated.run"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")
                        },
                        (OptionCallback) option -> {
                            // Option indices follow the button order: 0 creates the database in
                            // the background, 1 opens the database manager, 2 runs anyway. 3 is
                            // cancel and matches no case, so nothing happens.
                            switch (option) {
                                case 0:
                                    createDbInBackground();
                                    break;
                                case 1:
                                    dbManager.open();
                                    break;
                                case 2:
                                    run();
                                    break;
                            }
                        }
                ).setWidth("600px");
            } else if (BaseProjectsSupport.requiresSystemTables(project.getBaseProjectsGroup())
                    && !dbChecker.hasRequiredTables()) {
                app.showOptionsDialog(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbNotContainsRequiredTables.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.updateDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")
                        },
                        (OptionCallback) option -> {
                            // Only index 0 acts; index 1 is cancel.
                            switch (option) {
                                case 0:
                                    updateDbWithRequiredTables();
                                    break;
                            }
                        }
                );
            } else {
                List<String> scripts;
                // The list is assigned inside the condition. When it is non-empty, the run
                // continues only through the dialog and its UpdateScriptsCallback, not through
                // this method.
                if (!(scripts = scriptWriter.getNotAppliedScripts()).isEmpty()) {
                    app.getBean(UpdateScriptsDialog.class).show(scripts, new UpdateScriptsCallback(this));
                } else {
                    checkDbSchemeAndRun();
                }
            }
        } catch (SQLException e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Second stage of the run pipeline. If the outdated-scheme warning is switched off or the
     * scheme is current, missing project tables or missing base project tables lead to a
     * four-option dialog; otherwise run starts. If the scheme is outdated and the warning is on, a
     * dialog with a do-not-show checkbox is shown instead. SQLException is posted as an
     * ErrorEvent.
     */
    final void checkDbSchemeAndRun() {
        try {
            String projectPropValue = project.getProperty("showInfoOutdatedScheme");
            // A null property means never set and counts as showing the warning. Boolean.valueOf
            // gives true only for "true" in any case, so "false", "no" or "0" all hide it.
            boolean showInfoAboutOutdatedDbScheme = projectPropValue == null || Boolean.valueOf(projectPropValue);

            BaseProjectsGroup baseProjectsGroup = project.getBaseProjectsGroup();
            if (!showInfoAboutOutdatedDbScheme || !schemeInfoPolicy.isSchemeOutdated()) {
                // Short-circuit order: base project tables are queried only when the project's own
                // tables exist and the group uses base projects. getBaseEntities is passed true.
                if (!dbChecker.hasProjectTables(project.getEntities()) ||
                        (BaseProjectsSupport.usesBaseProjects(baseProjectsGroup)
                                && !dbChecker.hasBaseProjectTables(project.getBaseEntities(true)))) {
                    app.showOptionsDialog(
                            messages.getMessage("ToolsPanel.warning.title"),
                            messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.msg"),
                            new String[]{
                                    messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.updateDb"),
                                    messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.createDb"),
                                    messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.run"),
                                    messages.getMessage("ToolsPanel.dbHasNoBaseProjectTables.cancel")
                            },
                            (OptionCallback) option -> {
                                // 0 updates the database in the background, 1 creates it in the
                                // background, 2 runs anyway, 3 cancels by matching no case.
                                switch (option) {
                                    case 0:
                                        updateDbInBackground();
                                        break;
                                    case 1:
                                        createDbInBackground();
                                        break;
                                    case 2:
                                        run();
                                        break;
                                }
                            }
                    ).setWidth("520px");
                } else {
                    run();
                }
            } else {
                // Keyed by the localized checkbox label and starting at false. The callback reads
                // the same key back after the user picks an option.
                Map<String, Object> doNotShowCheckBox = new HashMap<>();
                doNotShowCheckBox.put(messages.getMessage("ToolsPanel.dbOutdated.doNotShow"), false);

                app.showOptionsDialogWithChecks(
                        messages.getMessage("ToolsPanel.warning.title"),
                        messages.getMessage("ToolsPanel.dbOutdated.msg"),
                        new String[]{
                                messages.getMessage("ToolsPanel.dbOutdated.openDbManager"),
                                messages.getMessage("ToolsPanel.dbOutdated.updateDbInBackground"),
                                messages.getMessage("ToolsPanel.dbOutdated.run"),
                                messages.getMessage("ToolsPanel.dbOutdated.cancel")
                        },
                        doNotShowCheckBox,
                        option -> {
                            switch (option) {
                                case 0:
                                    dbManager.open();
                                    break;
                                case 1:
                                    updateDbInBackground();
                                    break;
                                case 2:
                                    run();
                                    break;
                            }

                            // Checked after the switch, so ticking the box is saved whichever
                            // option was picked, cancel included. The value is stored with local
                            // scope and saved through projectCache.
                            if ((Boolean) doNotShowCheckBox.get(messages.getMessage("ToolsPanel.dbOutdated.doNotShow"))) {
                                project.setProperty("showInfoOutdatedScheme", "false", PropertyScope.LOCAL);
                                projectCache.save(project);
                            }
                        }
                ).setWidth(600.0F, Sizeable.Unit.PIXELS);
            }
        } catch (SQLException e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Items are disabled only when serverController.run reports success, so a failed start leaves
     * the menu as it was. onRunningStateChange re-enables them.
     */
    private void run() {
        if (serverController.run()) {
            setItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    private void startPolymerServe() {
        polymerServer.start();
    }

    private void stopPolymerServe() {
        polymerServer.stop();
    }

    /**
     * Clears the existing scripts and generates the full set of updates as a name-to-content map.
     * Each fixed init script and each base project script is removed from the map once written, so
     * only update scripts remain for writeUpdateScripts. Then a background database update starts;
     * if it starts, the run and deploy items are disabled.
     */
    private void updateDbInBackground() {
        scriptWriter.clearScripts();

        DdlGeneratorFactory ddlGenerator = this.ddlGenerator;
        DdlScriptsGenerator ddlScriptsGenerator = ddlGenerator.createGenerator();
        Map<String, String> generateUpdates = ddlScriptsGenerator.generateUpdates();

        scriptWriter.writeScript("10.create-db.sql", generateUpdates.get("10.create-db.sql"));
        generateUpdates.remove("10.create-db.sql");

        scriptWriter.writeScript("20.create-db.sql", generateUpdates.get("20.create-db.sql"));
        generateUpdates.remove("20.create-db.sql");

        // Scripts 10 and 20 are written with whatever the map holds, while script 30 falls back to
        // an empty string when absent.
        scriptWriter.writeScript("30.create-db.sql", Strings.nullToEmpty(generateUpdates.get("30.create-db.sql")));
        generateUpdates.remove("30.create-db.sql");

        // A base project's create and constraint scripts are written under names from ScriptWriter
        // only when its create script is non-blank. For a blank one, both keys stay in the map and
        // are written as update scripts.
        for (BaseProject baseProject : project.getBaseProjects()) {
            String baseProjName = baseProject.getName();
            String baseProjCreateName = ScriptWriter.createScriptName(baseProjName);
            String baseProjCreateDbScript = generateUpdates.get(baseProjCreateName);

            if (StringUtils.isNotBlank(baseProjCreateDbScript)) {
                scriptWriter.writeScript(baseProjCreateName, baseProjCreateDbScript);
                generateUpdates.remove(baseProjCreateName);

                String constraintScriptName = ScriptWriter.constraintsScriptName(baseProjName);
                scriptWriter.writeScript(constraintScriptName, generateUpdates.get(constraintScriptName));
                generateUpdates.remove(constraintScriptName);
            }
        }

        scriptWriter.writeUpdateScripts(generateUpdates);

        if (serverController.updateDb()) {
            setItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Existing init scripts are kept. They are generated only when none exist, and the update then
     * runs; the items are disabled only if it started.
     */
    private void updateDbWithRequiredTables() {
        if (!scriptWriter.initScriptsExist()) {
            generateInitScripts();
        }
        if (serverController.updateDb()) {
            setItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Unlike updateDbWithRequiredTables, this always regenerates the init scripts, replacing their
     * content, before creating the database.
     */
    private void createDbInBackground() {
        generateInitScripts();
        if (serverController.createDb()) {
            setItemsEnabled(false, startItem, restartItem, deployItem, undeployItem, hotDeployItem);
        }
    }

    /**
     * Always writes script 10 (init DDL) and script 20 (init constraints). Script 30 is written as
     * an empty file only when it does not exist yet, so existing content there is kept. Each base
     * project gets create and constraint scripts only when its init DDL is non-blank.
     */
    private void generateInitScripts() {
        DdlGeneratorFactory ddlGenerator = this.ddlGenerator;
        DdlScriptsGenerator ddlScriptsGenerator = ddlGenerator.createGenerator();

        String generatedInitDdl = ddlScriptsGenerator.generateInitDdl();
        scriptWriter.writeScript("10.create-db.sql", generatedInitDdl);

        String generatedInitConstraints = ddlScriptsGenerator.generateInitConstraints();
        scriptWriter.writeScript("20.create-db.sql", generatedInitConstraints);

        if(!Files.exists(scriptWriter.getScriptsDir().resolve("30.create-db.sql"))) {
            String generatedScriptWithPermissions = "";
            scriptWriter.writeScript("30.create-db.sql", generatedScriptWithPermissions);
        }
        for (BaseProject baseProject : project.getBaseProjects()) {
            String baseInitDdl = ddlScriptsGenerator.generateBaseInitDdl(baseProject);
            if (StringUtils.isNotBlank(baseInitDdl)) {
                scriptWriter.writeScript(ScriptWriter.createScriptName(baseProject.getName()), baseInitDdl);

                String generatedBaseInitConstraints = ddlScriptsGenerator.generateBaseInitConstraint(baseProject);
                scriptWriter.writeScript(ScriptWriter.constraintsScriptName(baseProject.getName()), generatedBaseInitConstraints);
            }
        }
    }

    /**
     * Returns a new mutable list, so callers can change it without affecting the panel. It starts
     * with 13 fixed items, including installItem even while hidden. The IDE items are added in
     * pairs when the project uses that IDE, and the cloud item when isCloudDeployAvailable. That
     * gives at most 18. The web start, polymer serve and help panel items are never included.
     */
    public List<MenuBar.MenuItem> getMenuItems() {
        List<MenuBar.MenuItem> menuItems = new ArrayList<>(Arrays.asList(startItem, assembleItem, gradleWrapperItem,
                cleanItem, restartItem, deployItem, undeployItem, hotDeployItem, createDbItem, updateDbItem, aboutItem,
                studioSettingsItem, installItem));
        if (project.isIdeIdea()) {
            menuItems.add(createIdeaFilesItem);
            menuItems.add(cleanIdeaItem);
        }
        if (project.isIdeEclipse()) {
            menuItems.add(createEclipseFilesItem);
            menuItems.add(cleanEclipseItem);
        }
        if (isCloudDeployAvailable()) {
            menuItems.add(cloudDeployItem);
        }
        return menuItems;
    }

    /**
     * Never stops the server itself. Every path ends in checkDbAndRun, directly or after a
     * confirmation. Views that are not EditorView go straight to the checks. For the listed editor
     * types, an invalid or unsaved editor first shows a yes/cancel dialog; for example, an unsaved
     * ScreenEditor runs only after yes. Any other EditorView skips the dialog.
     */
    public void restart() {
        if (!(viewNavigator.getCurrentView() instanceof EditorView)) {
            checkDbAndRun();
        } else {
            EditorView currentView = (EditorView) viewNavigator.getCurrentView();
            if (currentView instanceof DataStoreEditor
                    || currentView instanceof EntityEditor
                    || currentView instanceof EnumEditor
                    || currentView instanceof LayoutEditor
                    || currentView instanceof ScreenEditor
                    || currentView instanceof PropertiesEditor
                    || currentView instanceof ServiceEditor
                    || currentView instanceof ScriptEditor)

            {
                if (currentView.isValid() && currentView.isSaved()) {
                    checkDbAndRun();
                } else {
                    app.showTwoButtonDialog(
                            messages.getMessage("ToolsPanel.hasUnsavedData"),
                            messages.getMessage(CommonMessages.YES),
                            messages.getMessage(CommonMessages.CANCEL),
                            confirmed -> {
                                if (confirmed) {
                                    checkDbAndRun();
                                }
                            });
                }
            } else {
                checkDbAndRun();
            }
        }
    }


    private void assemble() {
        serverController.assemble();
    }

    private void createIdeaFiles() {
        serverController.createIdeaFiles();
    }

    private void createEclipseFiles() {
        serverController.createEclipseFiles();
    }

    private void createGradleWrapper() {
        serverController.createGradleWrapper();
    }

    /**
     * IDE file cleanup runs only after the user confirms; cancelling leaves serverController
     * untouched.
     */
    private void cleanIdea() {
        app.showDefaultConfirmDialog(
                messages.getMessage("ToolsPanel.cleanIdeaConfirm"),
                result -> {
                    if (result) {
                        serverController.cleanIdea();
                    }
                }
        );
    }

    private void cleanEclipse() {
        app.showDefaultConfirmDialog(
                messages.getMessage("ToolsPanel.cleanEclipseConfirm"),
                result -> {
                    if (result) {
                        serverController.cleanEclipse();
                    }
                }
        );
    }

    private void clean() {
        serverController.clean();
    }

    private void deploy() {
        serverController.deploy();
    }

    private void undeploy() {
        serverController.undeploy();
    }

    private void hotDeploy() {
        serverController.hotDeploy();
    }

    /**
     * The notification is shown before the web start request, so the user sees it even if the call
     * takes time.
     */
    private void webStart() {
        app.showTrayNotification(messages.getMessage("ToolsPanel.webStartNotification"));
        serverController.webStart();
    }

    /**
     * With keep-server-running enabled, or the server stopped, a plain confirm closes the project.
     * Otherwise three options appear. 0 asks the server to stop and sets stopOnCloseProject, so
     * the close happens later in onRunningStateChange. 1 closes and leaves the server running. 2
     * cancels.
     */
    public void closeProject() {
        if (projectSettings.isKeepServerRunningOnClose() || !running) {
            app.showDefaultConfirmDialog(
                    messages.getMessage("ToolsPanel.closeProjectConfirm"),
                    result -> {
                        if (result) {
                            appAware.closeProject();
                        }
                    });
        } else {
            app.showOptionsDialog(
                    messages.getMessage("ConfirmDialog.title"),
                    messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm"),
                    new String[]{
                            messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm.stop"),
                            messages.getMessage("ToolsPanel.stopOnCloseProjectConfirm.doNotStop"),
                            messages.getMessage(CommonMessages.CANCEL)
                    },
                    (OptionCallback) selectedOption -> {
                        if (selectedOption == 0) {
                            serverController.stop();
                            stopOnCloseProject = true;
                        } else if (selectedOption == 1) {
                            appAware.closeProject();
                        }
                    }
            );
        }
    }

    @Subscribe
    public void onProjectChanged(final ProjectChangedEvent event) {
        // Wrapped in accessSynchronously because events can arrive off the UI thread. Only items
        // tied to the changed property names are updated. "mainDbProperties" re-checks the cloud
        // item because its availability depends on the database type.
        app.accessSynchronously(() -> {
            if (event.getChangedProperties().contains("desktopClient")) {
                webStartItem.setVisible(project.isDesktopClient());
            }
            if (event.getChangedProperties().contains("ideIdea")) {
                createIdeaFilesItem.setVisible(project.isIdeIdea());
                cleanIdeaItem.setVisible(project.isIdeIdea());
            }
            if (event.getChangedProperties().contains("ideEclipse")) {
                createEclipseFilesItem.setVisible(project.isIdeEclipse());
                cleanEclipseItem.setVisible(project.isIdeEclipse());
            }
            if (event.getChangedProperties().contains("jelastic") ||
                    event.getChangedProperties().contains("mainDbProperties")) {
                cloudDeployItem.setVisible(isCloudDeployAvailable());
            }
            if (event.getChangedProperties().contains("polymerClient")) {
                polymerStartItem.setVisible(isPolymerServeAvailable());
            }
        });
    }

    /**
     * Needs the cloud flag plus a POSTGRES or HSQL main database. Because equals is called on the
     * constants, a null type gives false.
     */
    private boolean isCloudDeployAvailable() {
        DbType dbType = project.getMainDbProperties().getType();
        return project.isCloud() && (DbType.POSTGRES.equals(dbType) ||
                DbType.HSQL.equals(dbType));
    }

    /**
     * When a close is pending and the server has stopped, the flag is cleared before the close so
     * a second stopped event does not close again. The method then returns early, leaving running
     * and the items untouched. Otherwise, running and the controls follow the event. While
     * running, the caption is stop, restart and hot deploy are enabled, and deploy and undeploy
     * are disabled; when stopped, the reverse. startItem is re-enabled in both cases, undoing the
     * disable done by run.
     */
    @Subscribe
    public void onRunningStateChange(RunningStateChangedEvent event) {
        logger.debug("onRunningStateChange(): running=" + event.isRunning());

        if (stopOnCloseProject && !event.isRunning()) {
            stopOnCloseProject = false;
            app.accessSynchronously(() -> {
                appAware.closeProject();
            });
            return;
        }

        app.accessSynchronously(() -> {
            running = event.isRunning();

            if (event.isRunning()) {
                startItem.setText(messages.getMessage("ToolsPanel.stop"));
                setItemsEnabled(false, deployItem, undeployItem);
                setItemsEnabled(true, restartItem, hotDeployItem);
                startButton.setIcon(StudioIcons.REPEAT);
                stopButton.setEnabled(true);
                deployButton.setEnabled(false);
            } else {
                startItem.setText(messages.getMessage("ToolsPanel.start"));
                setItemsEnabled(true, deployItem, undeployItem);
                setItemsEnabled(false, restartItem, hotDeployItem);
                startButton.setIcon(StudioIcons.PLAY);
                stopButton.setEnabled(false);
                deployButton.setEnabled(true);
            }
            setItemsEnabled(true, startItem);
        });
    }

    /**
     * Only acts in Chrome. && binds tighter than ||, so the condition matches a
     * ValidationFailedEvent, or a FilesChangedEvent whose changed types include "properties". For
     * those, errors plus a message currently shown by a UiNotifier keep a placeholder caption;
     * anything else clears it. Every other event also clears the caption.
     */
    @Subscribe
    public void onValidation(ValidationEvent event) {
        app.accessSynchronously(() -> {
            Page page = app.getPage();
            if (page == null) return;
            WebBrowser webBrowser = page.getWebBrowser();
            if (webBrowser == null) return;

            // In Chrome the search button gets a placeholder caption while an error message is shown
            if (!webBrowser.isChrome()) return;

            if (event instanceof ValidationFailedEvent
                    || event instanceof FilesChangedEvent && Arrays.asList(((FilesChangedEvent) event).getChangedTypes()).contains("properties")) {
                if (event.hasErrors() && (notifier instanceof UiNotifier) && ((UiNotifier) notifier).hasMessage()) {
                    // Only fills a blank caption, so repeated error events leave the placeholder
                    // alone.
                    if (StringUtils.isBlank(searchButton.getCaption())) {
                        searchButton.setCaption("&nbsp;&nbsp;");
                    }
                } else {
                    searchButton.setCaption("");
                }
            } else {
                searchButton.setCaption("");
            }
        });
    }

    @Subscribe
    public void onFilesChanged(FilesChangedEvent event) {
        // Events that carry errors never schedule a refresh.
        if (event.hasErrors()) return;

        // Each qualifying event schedules its own CommandRefreshTask 5000 ms later; earlier tasks
        // are not merged or cancelled. An empty changed-types array skips the serverController
        // query.
        if (event.getChangedTypes().length > 0 && serverController.isRefreshRequired(Arrays.asList(event.getChangedTypes()))) {
            commandRefreshTimer.schedule(new CommandRefreshTask(this), 5000);
        }
    }

    @Subscribe
    public void onPolymerServeStarted(PolymerServeStartedEvent event) {
        // Uses the asynchronous access form. Exactly one of the start and stop items is visible
        // after either event.
        app.access(() -> {
            polymerStartItem.setVisible(false);
            polymerStopItem.setVisible(true);
        });
    }
    @Subscribe
    public void onPolymerServeStopped(PolymerServeStoppedEvent event) {
        app.access(() -> {
            polymerStartItem.setVisible(true);
            polymerStopItem.setVisible(false);
        });
    }

    /**
     * Returns without changing anything in development mode, which keeps the items disabled in
     * createMenuPanel off for the panel's lifetime. Otherwise every item passed is set to the same
     * state.
     */
    private void setItemsEnabled(boolean enable, MenuBar.MenuItem... menuItems) {
        if (app.isDevelopmentMode())
            return;

        for (MenuBar.MenuItem menuItem : menuItems) {
            menuItem.setEnabled(enable);
        }
    }

    /**
     * The null check covers calls made before createToolBar assigns the button.
     */
    public void focusSearch() {
        if (searchButton != null) {
            searchButton.focus();
        }
    }

    /**
     * Only sets the check mark; nothing is posted here, unlike a click on the item.
     */
    public void setHelpPanelChecked(boolean enabled) {
        helpPanelItem.setChecked(enabled);
    }

    /**
     * Reads the local history preference each time, so calling this again after the preference
     * changes shows or hides the button to match.
     */
    public void updateRevisionButtonVisibility() {
        boolean visible = ProjectPreferences.isLocalHistoryEnabled(project);
        revisionCommitButton.setVisible(visible);
    }

    public MenuBar.MenuItem getStudioSettingsItem() {
        return studioSettingsItem;
    }

    /**
     * Both conditions are needed: the base projects group must support it and the project must
     * have the polymer client flag set.
     */
    private boolean isPolymerServeAvailable() {
        return BaseProjectsSupport.supportsPolymer(project.getBaseProjectsGroup()) && project.isPolymerClient();
    }
}
