/*
 * Builds the start screen where a user picks, imports, creates or removes a project, and drives
 * the opening of the chosen one. A tab row switches the area under it among the project table, a
 * samples list that is fetched once in the background and cached, and a settings panel. Each
 * switch removes the other panels and puts the new one back with insertAfterButtons. Opening goes
 * through checkRepositoriesAndOpen, then checkAccessAndRun, then openProject. openProject checks
 * session restrictions, lets runGradleTasks fetch a Gradle distribution if needed and hands the
 * project to the window manager. A failure ends in a long-lived HTML notification that may carry a
 * browser link back into the repositories editor.
 */
package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.backend.ProjectSelectionView;
import com.telsaria.studio.backend.WindowManager;
import com.telsaria.studio.backend.history.HistoryService;
import com.telsaria.studio.backend.parsing.ParsedScript;
import com.telsaria.studio.backend.parsing.ScriptParser;
import com.telsaria.studio.backend.project.BuildScripts;
import com.telsaria.studio.backend.project.GradleVersionPolicy;
import com.telsaria.studio.backend.project.PlatformVersions;
import com.telsaria.studio.backend.project.ProjectListener;
import com.telsaria.studio.backend.project.ProjectManager;
import com.telsaria.studio.backend.project.RepositoryService;
import com.telsaria.studio.backend.session.SessionChecker;
import com.telsaria.studio.backend.state.RestrictionKind;
import com.telsaria.studio.backend.state.SessionState;
import com.telsaria.studio.common.CommonCaptions;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioSettings;
import com.telsaria.studio.common.TextFiles;
import com.telsaria.studio.common.exceptions.RepositoryAccessException;
import com.telsaria.studio.common.exceptions.RepositoryFormatException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SampleRepository;
import com.telsaria.studio.common.model.ScriptType;
import com.telsaria.studio.ui.app.AccessChecker;
import com.telsaria.studio.ui.app.AfterCommitHandler;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionListener;
import com.telsaria.studio.ui.app.SettingsLayout;
import com.telsaria.studio.ui.app.StudioDialog;
import com.telsaria.studio.ui.common.DebugIds;
import com.telsaria.studio.ui.common.DialogCloseHandler;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.importproject.samples.SamplesHandler;
import com.telsaria.studio.ui.importproject.samples.SamplesPanel;
import com.telsaria.studio.ui.restriction.RestrictionWindow;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.gradle.api.Nullable;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.picocontainer.PicoLifecycleException;

/**
 * Acts as a ProjectListener, so project updates rebuild the table. It is also the
 * ProjectSelectionView that the constructor hands to the window manager through setScreen.
 */
public class ProjectSelectionScreen extends VerticalLayout implements ProjectListener, ProjectSelectionView {

    Log logger = LogFactory.getLog(getClass());
    private HorizontalLayout buttonsPanel;
    Table projectTable;
    private SamplesPanel samplesPanel;

    ProjectsView projectsView;
    final SamplesHandler listener;
    Messages messages;
    private Button newProjectButton;
    private Button importButton;
    private Button recentButton;
    private Button samplesButton;
    private Button settingsButton;
    /**
     * Cached samples repository. It stays null until the first successful background load; after
     * that, later visits to the samples tab reuse it without loading again.
     */
    SampleRepository sampleRepository;
    private HorizontalLayout rightButtonsLayout;


    /**
     * Created lazily by getOpeningWindow; runGradleTasks only updates its message text when it
     * already exists.
     */
    private StudioDialog openingWindow;

    AccessChecker accessChecker;
    StudioSettings userSession;
    private SessionChecker sessionChecker;
    private final HistoryService historyService;
    private final RepositoryService repositoryService;

    /**
     * Panel behind the settings tab. initLayout creates it, but only showSettings attaches it, and
     * its frozen state blocks switching to the projects and samples tabs.
     */
    private SettingsLayout recentProjectsPanel;
    /**
     * Used here only to parse build.gradle text in getGradlePluginVersion.
     */
    private final ScriptParser gradleVersionChecker;

    private GradleVersionPolicy gradleVersionPolicy;

    public ProjectSelectionScreen(App app, ProjectManager projectManager, ImportProjectWindow screenController, ProjectsView projectsView, SamplesHandler listener, WindowManager windowHandler, Messages messages, AccessChecker accessChecker, StudioSettings userSession, SessionChecker sessionChecker, HistoryService historyService, RepositoryService repositoryService, ScriptParser gradleVersionChecker, GradleVersionPolicy gradleVersionPolicy) {
        this.app = app;
        this.projectManager = projectManager;
        this.screenController = screenController;
        this.projectsView = projectsView;
        this.listener = listener;
        this.windowHandler = windowHandler;
        this.messages = messages;
        this.accessChecker = accessChecker;
        this.userSession = userSession;
        this.sessionChecker = sessionChecker;
        this.historyService = historyService;
        this.repositoryService = repositoryService;
        this.gradleVersionChecker = gradleVersionChecker;
        this.gradleVersionPolicy = gradleVersionPolicy;
        // Registers this screen with the window manager before any layout is built; the import and
        // new-project buttons later pass the screen back to it.
        windowHandler.setScreen(this);

        setWidth(800, Unit.PIXELS);
        setHeight("100%");

        setStyleName("project-selection-screen");

        setSpacing(true);
        DebugIds.assign(this, "PROJECT_SELECTION_SCREEN");

        // From here on, project updates reach onProjectUpdated, which reloads and rebuilds the
        // table.
        projectManager.addListener(this);

        initLayout();
    }

    App app;
    ProjectManager projectManager;
    ImportProjectWindow screenController;
    private WindowManager windowHandler;

    /**
     * Stacks an empty label, the tab row, the content and another empty label. The spacers get
     * ratio 1.5 each and the content gets 7. With the buttons panel taking only its own height,
     * the content receives 7 of the 10 spare parts, 70 percent of the leftover height.
     */
    private void initLayout() {
        Label label = new Label();
        label.setHeight("100%");
        addComponent(label);

        setExpandRatio(label, 1.5f);

        buttonsPanel = createButtonsPanel();
        addComponent(buttonsPanel);

        initProjectTable();

        // Created now so that showSettings, setAfterCommitHandler and refreshRecentProjects can
        // use it before it is ever shown.
        recentProjectsPanel = new SettingsLayout(app, messages, userSession);

        Label bottomLabel = new Label();
        bottomLabel.setHeight("100%");
        addComponent(bottomLabel);

        setExpandRatio(bottomLabel, 1.5f);

        // The table goes in last, between the tab row and the bottom spacer, because
        // insertAfterButtons needs the buttons panel already in place.
        insertAfterButtons(projectTable);
    }

    // Places the content directly below the buttons panel, or at the end if the panel is not found
    private void insertAfterButtons(Component content) {
        // The loop stops one short of the last component, so a buttons panel in last position is
        // not matched. The content is then appended at the end anyway, but without the expand
        // ratio of 7.
        for (int i = 0; i < getComponentCount() - 1; i++) {
            if (getComponent(i) == buttonsPanel) {
                addComponent(content, i + 1);
                setExpandRatio(content, 7);
                return;
            }
        }
        addComponent(content);
    }

    private void initProjectTable() {
        projectTable = new Table();
        projectTable.setStyleName("project-table");
        projectTable.addStyleName("local-project-table");

        DebugIds.assign(projectTable, "projectSelectionWindowTable");

        projectTable.setSizeFull();
        projectTable.setSelectable(true);
        projectTable.setMultiSelect(false);
        projectTable.setImmediate(true);

        setupProjectTable(projectManager.getProjects());
        projectTable.addShortcutListener(new OpenProjectShortcut(this, "Open project",
                ShortcutAction.KeyCode.ENTER));

        focusFirstProject();
    }

    /**
     * Focuses the table and selects the first row in container order; with an empty table only the
     * focus is set and nothing is selected.
     */
    final void focusFirstProject() {
        projectTable.focus();

        Collection<?> itemIds = projectTable.getItemIds();
        if (!itemIds.isEmpty())
            projectTable.setValue(itemIds.iterator().next());
    }

    /**
     * The project object itself is used as the table's item id. The row is selected and then
     * scrolled to the top of the current page.
     */
    public void selectProject(Project project) {
        projectTable.focus();
        projectTable.setValue(project);
        projectTable.setCurrentPageFirstItemId(project);
    }

    private HorizontalLayout createButtonsPanel() {
        HorizontalLayout panel = new HorizontalLayout();
        panel.setStyleName("buttons-panel");
        panel.setSpacing(true);
        panel.setWidth(100, Unit.PERCENTAGE);

        recentButton = new StudioButton(messages.getMessage("ProjectSelectionScreen.projects"));
        DebugIds.assign(recentButton, "RECENT_BTN");
        // The projects tab starts highlighted because initLayout shows the table first.
        recentButton.setStyleName("prj-selection-active-tab");
        recentButton.addStyleName("borderless");
        recentButton.addStyleName("large");
        recentButton.addClickListener(event -> showRecentProjects());

        samplesButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.samples"));
        DebugIds.assign(samplesButton, "PROJECT_SELECTION_WINDOW_SAMPLES_BTN");
        samplesButton.addStyleName("borderless");
        samplesButton.addStyleName("large");
        samplesButton.addClickListener(event -> showSamples());

        settingsButton = new StudioButton(messages.getMessage("ProjectSelectionScreen.settings"));
        settingsButton.addStyleName("borderless");
        settingsButton.addStyleName("large");
        // The intersection cast makes the lambda serializable, since Vaadin keeps components in a
        // serializable session.
        settingsButton.addClickListener((Button.ClickListener & Serializable)
                event -> showSettings());

        HorizontalLayout leftButtonsLayout = new HorizontalLayout(recentButton, samplesButton, settingsButton);
        leftButtonsLayout.addStyleName("left-layout");
        leftButtonsLayout.setSpacing(true);
        panel.addComponent(leftButtonsLayout);
        panel.setComponentAlignment(leftButtonsLayout, Alignment.MIDDLE_LEFT);

        importButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.import"));
        importButton.setStyleName("import-btn");
        importButton.setIcon(FontAwesome.DOWNLOAD);
        importButton.setDescription(messages.getMessage("ProjectSelectionWindow.importBtnDescr"));
        importButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                        windowHandler.showImportDialog(ProjectSelectionScreen.this);
            }
        });

        newProjectButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.createNew"));
        newProjectButton.setStyleName("new-btn");
        newProjectButton.setIcon(FontAwesome.PLUS);
        DebugIds.assign(newProjectButton, "NEW_PROJECT_BTN");
        newProjectButton.setDescription(messages.getMessage("ProjectSelectionWindow.newBtnDescr"));
        newProjectButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                windowHandler.showNewProjectDialog(ProjectSelectionScreen.this);
            }
        });

        rightButtonsLayout = new HorizontalLayout(importButton, newProjectButton);
        rightButtonsLayout.setStyleName("right-layout");
        rightButtonsLayout.setSpacing(true);
        panel.addComponent(rightButtonsLayout);
        panel.setComponentAlignment(rightButtonsLayout, Alignment.MIDDLE_RIGHT);

        return panel;
    }

    /**
     * Switches back to the project table. A frozen settings panel blocks the switch with a message
     * only, and an already shown table is left untouched, keeping its selection and scroll
     * position. Otherwise the import and new-project buttons return on the right and every other
     * content panel is removed first.
     */
    private void showRecentProjects() {
        if (recentProjectsPanel.isFrozen()) {
            app.showMessage(messages.getMessage("SettingsLayout.freezeDescr"));
            return;
        }

        if (isComponentAttached(projectTable)) {
            return;
        }

        // showSamples and showSettings replace or clear these buttons, so they are restored here
        // in their fixed order.
        rightButtonsLayout.removeAllComponents();
        rightButtonsLayout.addComponents(importButton, newProjectButton);

        removeIfPresent(samplesPanel);
        removeIfPresent(recentProjectsPanel);
        removeComponent(waitLabelPanel);

        insertAfterButtons(projectTable);

        highlightTab(recentButton);
    }

    /**
     * A null component, such as samplesPanel before any samples were shown, counts as not
     * attached.
     */
    private boolean isComponentAttached(@Nullable Component component) {
        return component != null && getComponentIndex(component) >= 0;
    }

    private void removeIfPresent(Component component) {
        if (component != null) {
            removeComponent(component);
        }
    }

    /**
     * Switches to the samples tab. An HTML label replaces the right side of the tab row and later
     * shows the repository query. Samples come from the cache or are loaded once on a background
     * executor. In offline mode nothing is loaded and the wait panel only explains the read-only
     * mode.
     */
    final void showSamples() {
        if (recentProjectsPanel.isFrozen()) {
            app.showMessage(messages.getMessage("SettingsLayout.freezeDescr"));
            return;
        }
        if (isComponentAttached(samplesPanel)) {
            return;
        }

        Label sampeLabel = new Label();
        sampeLabel.setContentMode(ContentMode.HTML);

        rightButtonsLayout.removeAllComponents();
        rightButtonsLayout.addComponent(sampeLabel);

        removeIfPresent(recentProjectsPanel);
        removeComponent(projectTable);

        highlightTab(samplesButton);

        if (sampleRepository == null) {
            waitLabelPanel.setMessage(messages.getMessage("SampleProjectWindow.pleaseWait"));

            insertAfterButtons(waitLabelPanel);

            if (userSession.isOfflineMode()) {
                waitLabelPanel.setMessage(messages.getMessage("SampleProjectLayout.readOnlyMode"));
            } else {
                // The load runs off the UI thread, so every change to components afterwards goes
                // through app.accessSynchronously and happens under the session lock.
                final ExecutorService executor = ExecutorFactory.newExecutor("ProjectSelectionScreenExecutor");
                executor.submit(() -> {
                    try {
                        sampleRepository = projectManager.loadSampleRepository(executor);
                        app.accessSynchronously(() -> {
                            // A null result leaves the wait message up and the cache empty, so the
                            // next visit to the tab tries the load again.
                            if (sampleRepository == null) {
                                sampeLabel.setValue(messages.getMessage("SampleProjectWindow.pleaseWait"));
                            } else {
                                sampeLabel.setValue(messages.formatMessage("SampleProjectWindow.gitRepo", new Object[]{sampleRepository.getQueryAll()}));
                                // showSamplesList may show nothing if the user has switched tabs
                                // while the load was running.
                                showSamplesList();
                            }
                        });
                    } catch (Exception e) {
                        // The failure replaces the wait message, escaped because the panel
                        // renders HTML.
                        final String message = "Unable to read the list of samples: " + e;
                        logger.warn(message, e);
                        app.accessSynchronously(() -> waitLabelPanel.setMessage(
                                "<b style='white-space: pre-line;'>" + StringEscapeUtils.escapeHtml(message) + "</b>"));
                    }
                });
            }
        } else {
            // With a cached repository, the label and the list are filled at once, with no wait
            // panel.
            sampeLabel.setValue(messages.formatMessage("SampleProjectWindow.gitRepo", new Object[]{sampleRepository.getQueryAll()}));
            showSamplesList();
        }
    }

    public void refreshRecentProjects() {
        recentProjectsPanel.refresh();
    }

    /**
     * Shows the settings panel. Unlike the other two tabs, it has no frozen check, and reset()
     * runs on every switch to it, before the panel is attached.
     */
    public void showSettings() {
        if (isComponentAttached(recentProjectsPanel)) {
            return;
        }

        // The right side of the tab row stays empty while settings are shown.
        rightButtonsLayout.removeAllComponents();

        removeIfPresent(samplesPanel);
        removeIfPresent(projectTable);
        removeComponent(waitLabelPanel);

        recentProjectsPanel.reset();

        insertAfterButtons(recentProjectsPanel);

        highlightTab(settingsButton);
    }

    /**
     * Gives the active-tab style to the given button and strips it from the other two, so exactly
     * one of the three tabs is marked.
     */
    private void highlightTab(Button button) {
        for (Button villageButton : Arrays.asList(samplesButton, recentButton, settingsButton)) {
            if (villageButton == button) {
                villageButton.addStyleName("prj-selection-active-tab");
            } else {
                villageButton.removeStyleName("prj-selection-active-tab");
            }
        }
    }

    /**
     * Puts the cached samples on screen and requires sampleRepository to be set. The early return
     * drops a result that arrives after the user moved to the projects or settings tab, so a late
     * background load cannot cover the visible tab.
     */
    final void showSamplesList() {
        if (isComponentAttached(projectTable) || isComponentAttached(recentProjectsPanel)) {
            return;
        }
        // An empty repository shows the wait panel, with a "not found" message instead; on a later
        // visit to the tab the panel is put back first.
        if (sampleRepository.getSamples().isEmpty()) {
            waitLabelPanel.setMessage(messages.getMessage("SampleProjectLayout.samplesNotFound"));
            if (!isComponentAttached(waitLabelPanel)) {
                insertAfterButtons(waitLabelPanel);
            }
        } else {
            // The panel is built from the first non-empty sample list and reused on every later
            // call.
            if (samplesPanel == null) {
                samplesPanel = new SamplesPanel(app, this, sampleRepository.getSamples());
            }
            removeComponent(waitLabelPanel);
            insertAfterButtons(samplesPanel);
        }
    }

    /**
     * A single wait panel shared by the samples flow. As a field initializer it exists before the
     * constructor body runs, and showSamples passes it HTML markup.
     */
    final WaitPanel waitLabelPanel = new WaitPanel(this);

    /**
     * Shows the wait message after removing the samples panel and the table; the settings panel,
     * if attached, stays where it is.
     */
    public void showSamplesPleaseWait() {
        waitLabelPanel.setMessage(messages.getMessage("SampleProjectWindow.pleaseWait"));
        removeIfPresent(samplesPanel);
        removeIfPresent(projectTable);
        insertAfterButtons(waitLabelPanel);
    }


    /**
     * Keyboard focus for the whole screen goes to the project table.
     */
    @Override
    public void focus() {
        projectTable.focus();
    }

    /**
     * Rebuilds the table with a fresh container on each call. The generated "name" column is
     * removed before being added again because Vaadin's Table rejects a second generator for the
     * same column id, and this method runs again on every reload.
     */
    private void setupProjectTable(List<Project> projects) {
        projectTable.setContainerDataSource(new ProjectContainer(this, Project.class, projects));
        projectTable.setVisibleColumns("name");

        projectTable.removeGeneratedColumn("name");
        projectTable.addGeneratedColumn("name", new ProjectNameColumnGenerator(this));

        // Headers are hidden, so the table shows a single unlabeled column.
        projectTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
    }

    /**
     * Opens the project's local history, and opening continues only if the window closes
     * confirmed. Any exception while reading the changes or building the window is shown as a
     * plain message, and no window opens.
     */
    final void showLocalHistory(Project project) {
        try {
            List changes = historyService.getChanges(project);

            LocalHistoryWindow window = new LocalHistoryWindow(app, project, changes);
            window.addCloseListener((Window.CloseListener & Serializable)
                    closeEvent -> {
                        if (window.isConfirmed()) {
                            checkRepositoriesAndOpen(project);
                        }
                    });
            app.openWindow(window);
        } catch (Exception e) {
            app.showMessage(e.getMessage());
        }
    }

    /**
     * Entry point for opening a project. A project with no repository set is checked with
     * findUnknownRepositories on its directory. Any repositories found are shown in an editor
     * first, and only a committed editor lets opening go on. With none found, or with a repository
     * already set, the flow moves on without a dialog.
     */
    final void checkRepositoriesAndOpen(Project project) {
        if (project.getCubaRepository() == null) {
            File projectDir = new File(project.getPath());
            Collection unknownRepositories = repositoryService.findUnknownRepositories(projectDir);
            if (!unknownRepositories.isEmpty()) {
                UnknownRepositoriesEditor editor = new UnknownRepositoriesEditor(app);
                editor.setRepositories(unknownRepositories);
                editor.addCloseListener((Window.CloseListener & Serializable)
                        closeEvent -> {
                            if (editor.isCommitted()) {
                                adjustRepositoriesAndOpen(project, projectDir);
                            }
                        });
                app.openWindow(editor);
            } else
                adjustRepositoriesAndOpen(project, projectDir);
        } else
            openProjectAfterCheck(project);
    }

    /**
     * Reloads the repository list from the project directory, stores it on the project as a new
     * list and then opens the project. A repository access or format error stops the flow with a
     * message.
     */
    private void adjustRepositoriesAndOpen(Project project, File projectDir) {
        try {
            Collection repositories = repositoryService.loadRepositories(projectDir, true);
            project.setRepositories(new ArrayList<>(repositories));
            openProjectAfterCheck(project);
        } catch (RepositoryAccessException | RepositoryFormatException e) {
            app.showMessage(e.getMessage());
        }
    }

    /**
     * The open runs through the access check with async set to true, and the import window closes
     * only when openProject reports success.
     */
    private void openProjectAfterCheck(Project project) {
        checkAccessAndRun(() -> {
            if (openProject(project))
                screenController.closeWindow();
        }, true);
    }

    /**
     * Acquires access and runs the callback at once when access checking is off or there is no
     * conflict. On a conflict it asks the user instead, and nothing runs until an option is
     * picked. The first option acquires access and runs the callback on the calling thread. The
     * second terminates the other sessions and, with async true, hands the callback to
     * app.runAsync.
     */
    public void checkAccessAndRun(Runnable callback, boolean async) {
        if (userSession.isAccessCheckEnabled() && accessChecker.hasConflict()) {
            StudioDialog confirmDialog = StudioDialog.showOptions(app,
                    messages.getMessage("WelcomeView.accessConflictTitle"),
                    messages.getMessage("WelcomeView.accessConflictMsg"),
                    new String[]{messages.getMessage("WelcomeView.accessConflictReadOnly"), messages.getMessage("WelcomeView.accessConflictTerminate")},
                    "525px",
                    new OptionListener() {
                        @Override
                        public void onFirstOption() {
                            accessChecker.acquire(userSession, false);
                            callback.run();
                        }

                        @Override
                        public void onSecondOption() {
                            userSession.terminateOtherSessions();
                            if (async) {
                                app.runAsync(callback);
                            } else {
                                callback.run();
                            }
                        }
                    });
            DebugIds.assign(confirmDialog, "multipleAccessDetected");
            confirmDialog.addStyleName("close-less-window");
        } else {
            accessChecker.acquire(userSession, false);
            callback.run();
        }
    }

    /**
     * Rebuilds the table under the session lock so it can be called off the UI thread; the project
     * argument is not used.
     */
    public void refreshProjectsAsync(Project project) {
        app.accessSynchronously(() -> setupProjectTable(projectManager.getProjects()));
    }

    /**
     * Project changes need no action on this screen; only updates trigger a reload.
     */
    public void onProjectChanged(Project project) {

    }

    /**
     * Reloads the project list, rebuilds the table, returns to the projects tab and selects the
     * first row. If the settings panel is frozen, showRecentProjects keeps the current tab, and
     * the rebuilt table gets its selection without being shown.
     */
    public void reloadProjects() {
        projectManager.reload();
        setupProjectTable(projectManager.getProjects());
        showRecentProjects();
        focusFirstProject();
    }

    /**
     * The message is ignored; every update reloads the whole list.
     */
    public void onProjectUpdated(Project project, String message) {
        reloadProjects();
    }

    /**
     * Returns true only when the project was opened. The project becomes current before the
     * session checks, so a key or project restriction returns false with the restriction window
     * shown and the project already set as current. runGradleTasks runs before onProjectOpened, so
     * a failed Gradle build keeps the project from opening. Any exception is logged and turned
     * into an error notification, and the method returns false.
     */
    public boolean openProject(Project project) {
        if (project == null) {
            return false;
        }
        try {
            projectManager.setCurrentProject(project);
            SessionState session = sessionChecker.getState();

            if (session != SessionState.UNRESTRICTED) {
                if (sessionChecker.isKeyRestricted(project.getProjectKey())) {
                    RestrictionWindow iaf = new RestrictionWindow(app, session, RestrictionKind.BY_KEY, false, messages.getMessage("ILW.opnPrjCpt"));
                    // openProject can run on a background thread via app.runAsync, so the window
                    // is shown under the session lock.
                    app.accessSynchronously(iaf::show);
                    return false;
                } else if (sessionChecker.isProjectRestricted(project)) {
                    RestrictionWindow iaf = new RestrictionWindow(app, session, RestrictionKind.BY_PROJECT, false, messages.getMessage("ILW.opnPrjCpt"));
                    app.accessSynchronously(iaf::show);
                    return false;
                }
            }

            runGradleTasks(Paths.get(project.getPath()), project.getGradleVersion());

            windowHandler.onProjectOpened(project);
        } catch (Exception e) {
            logger.error("Unable to open the project " + project.getPath(), e);
            Notification notification = new Notification("Unable to open the project", Notification.Type.ERROR_MESSAGE);
            String msg = null;
            // PicoContainer lifecycle errors wrap the real failure, so the root cause message is
            // preferred when there is one.
            if (e instanceof PicoLifecycleException) {
                Throwable cause = ExceptionUtils.getRootCause(e);
                if (cause != null) {
                    msg = cause.getMessage();
                }
            }
            if (StringUtils.isBlank(msg)) {
                // Fallback order: the root cause message, then the exception's own message, then
                // its toString with a hint to check the log.
                msg = StringUtils.isBlank(e.getMessage()) ? e.toString() + "\n See Studio log for details." : e.getMessage();
            }
            // The text is escaped before markup is appended, because the notification renders
            // HTML.
            msg = StringEscapeUtils.escapeHtml(msg);
            // A known plugin version adds a hint. A supported version gets a link that calls a
            // registered browser function opening the repositories editor. An unsupported one gets
            // a bold notice with the escaped version. A blank version adds nothing.
            String gradlePluginVersion = getGradlePluginVersion(project);
            if (StringUtils.isNotBlank(gradlePluginVersion)) {
                if (PlatformVersions.isSupported(gradlePluginVersion)) {
                    String jsCallback = registerOpenRepositoriesFunction(project);
                    msg += "<br/><br/>Please, check credentials of project repositories. <a href='javascript:" + jsCallback + "()'>Open repositories editor.</a>";
                } else {
                    msg += "<br/><br/><b>Version of Platform used in project('" + StringEscapeUtils.escapeHtml(gradlePluginVersion) + "') is not supported by this Studio version." + "</b>";
                }
            }
            notification.setDescription(msg);
            notification.setHtmlContentAllowed(true);
            // 10 * 60 * 1000 ms is 600000 ms, so the notification stays up for ten minutes unless
            // dismissed.
            notification.setDelayMsec(10 * 60 * 1000);

            app.showNotification(notification);
            return false;
        }
        return true;
    }

    /**
     * Wraps the given handler so that every commit in the settings panel returns the screen to the
     * projects tab. A null handler is allowed, and then only the tab switch happens.
     */
    public void setAfterCommitHandler(AfterCommitHandler afterCommitHandler) {
        recentProjectsPanel.setAfterCommitHandler(commitInfo -> {
            if (afterCommitHandler != null) {
                afterCommitHandler.afterCommit(commitInfo);
            }
            showRecentProjects();
        });
    }

    /**
     * Returns the version already stored on the project when it is not blank. Otherwise it parses
     * the project's build.gradle, lets repositoryService update the project from the script's
     * dependencies, and returns whatever the project then holds, which may still be blank or null.
     */
    @Nullable
    private String getGradlePluginVersion(Project project) {
        if (StringUtils.isNotBlank(project.getCubaGradlePluginVersion())) {
            return project.getCubaGradlePluginVersion();
        }

        String buildGradle = TextFiles.read(project.getFiles().getBuildGradle());
        ParsedScript gradleConfiguration = gradleVersionChecker.parse(buildGradle,
                "build.gradle", ScriptType.GRADLE);
        List dependencies = BuildScripts.getDependencies(gradleConfiguration);
        repositoryService.updatePluginVersion(project, dependencies, gradleConfiguration);

        return project.getCubaGradlePluginVersion();
    }

    // Registers a one-shot browser function that opens the repositories editor for the project
    private String registerOpenRepositoriesFunction(Project project) {
        // Appending the current time in milliseconds gives registrations made at different moments
        // different names, so the links in separate notifications call separate functions.
        String jsFunctionName = "openRepositoriesEditor" + System.currentTimeMillis();
        JavaScript javaScript = JavaScript.getCurrent();
        javaScript.addFunction(jsFunctionName, (JavaScriptFunction & Serializable) arguments -> {
            try {
                String srcDirPath = project.getPath();
                File srcDir = new File(srcDirPath);
                Collection repositories;
                try {
                    // The repositories are loaded with false as the second argument, unlike in
                    // adjustRepositoriesAndOpen. An access or format error shows a message, and
                    // the finally block still removes the function.
                    repositories = repositoryService.loadRepositories(srcDir, false);
                } catch (RepositoryAccessException | RepositoryFormatException e) {
                    app.showMessage(e.getMessage());
                    return;
                }
                if (repositories.isEmpty()) {
                    app.showMessage(messages.formatMessage("ProjectSelectionWindow.repositoriesAreEmpty", new Object[]{srcDirPath}));
                } else {
                    RepositoriesEditor editor = new RepositoriesEditor(app);
                    editor.setRepositories(repositories);
                    editor.addCloseListener((Window.CloseListener & Serializable)
                            closeEvent -> {
                                if (editor.isCommitted()) {
                                    // Committing the editor retries the open through
                                    // adjustRepositoriesAndOpen, which reloads the repositories
                                    // and passes through the access check again.
                                    adjustRepositoriesAndOpen(project, srcDir);
                                }
                            });
                    app.openWindow(editor);
                }
            } finally {
                javaScript.removeFunction(jsFunctionName);
            }
        });
        return jsFunctionName;
    }

    /**
     * Offers three options whose captions come from removeConfirmFromStudio, removeConfirmFromDisk
     * and cancel. Only the first two have handlers; they pass false and true to removeProject and
     * both reload the list afterwards.
     */
    final void confirmRemoveProject(Project project) {
        List<String> options = new ArrayList<>(3);
        options.add(messages.getMessage("ProjectSelectionWindow.removeConfirmFromStudio"));
        options.add(messages.getMessage("ProjectSelectionWindow.removeConfirmFromDisk"));
        options.add(messages.getMessage(CommonCaptions.CANCEL));

        app.showOptionDialog(messages.getMessage("ConfirmDialog.title"),
                messages.formatMessage("ProjectSelectionWindow.removeConfirm", new Object[]{project.getName()}),
                options.toArray(new String[options.size()]),
                new OptionListener() {
                    @Override
                    public void onFirstOption() {
                        projectManager.removeProject(project, false);
                        reloadProjects();
                    }

                    @Override
                    public void onSecondOption() {
                        projectManager.removeProject(project, true);
                        reloadProjects();
                    }
                });
    }

    /**
     * Returns the single opening dialog. The first call builds it non-dismissible, with a spinner
     * and the opening message; later calls show the same instance again through reshow.
     */
    public StudioDialog getOpeningWindow() {
        if (openingWindow == null) {
            openingWindow = app.createDialog("", (DialogCloseHandler) null);
            openingWindow.setWidth(300, Unit.PIXELS);
            openingWindow.setDismissible(false);
            openingWindow.showSpinner();
            openingWindow.setMessageText(messages.getMessage("ProjectSelectionScreen.openingProject"));
        } else
            openingWindow.reshow(app);

        return openingWindow;
    }


    /**
     * Needs a prior getOpeningWindow call, since openingWindow stays null until then.
     */
    public void closeOpeningWindow() {
        openingWindow.close();
    }

    // Runs the "tasks" build so that the project's Gradle wrapper version gets downloaded
    public void runGradleTasks(Path srcDir, String gradleVersion) {
        // Returns at once when a Gradle home is configured or the requested version is already
        // available locally. The tasks build therefore runs only when neither exists.
        if (userSession.getGradleHome() != null || gradleVersionPolicy.isAvailableLocally(gradleVersion)) {
            return;
        }

        // The status text changes only if an opening dialog was created; it is set under the
        // session lock and followed by app.push().
        if (openingWindow != null) {
            app.accessSynchronously(() -> openingWindow.setMessageText(messages.getMessage("ProjectSelectionScreen.downloadingGradle")));
            app.push();
        }
        logger.debug("Using Gradle wrapper " + gradleVersion);

        // The connector targets the project directory with the exact Gradle version recorded on
        // the project.
        GradleConnector connector = GradleConnector.newConnector().forProjectDirectory(srcDir.toFile());
        connector.useGradleVersion(gradleVersion);
        ProjectConnection connection = connector.connect();

        try {
            BuildLauncher tasks = connection.newBuild().forTasks("tasks");
            // In offline mode, --offline keeps Gradle from resolving anything over the network.
            if (userSession.isOfflineMode())
                tasks.withArguments("--offline");
            // A failed build throws out of this method once the finally block has run, and
            // openProject turns that into its error notification.
            tasks.run();
        } finally {
            // The connection is closed and the opening message restored whether the build succeeds
            // or fails.
            connection.close();
            if (openingWindow != null) {
                app.accessSynchronously(() -> openingWindow.setMessageText(messages.getMessage("ProjectSelectionScreen.openingProject")));
                app.push();
            }
        }
    }
}
