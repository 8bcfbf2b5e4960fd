/*
 * Builds a start screen with a row of tab buttons for projects, samples and settings, and a
 * content area under it. The content area swaps between the project table, a samples panel, a
 * settings layout and a shared waiting panel, each inserted directly below the buttons panel.
 * Opening a project runs checkSessionAndOpenProject, then repository checks, then
 * runWithAccessCheck, and ends in an OpenProjectTask. tryOpenProject is the listener method that
 * registers a project, checks subscription limits, makes sure the Gradle distribution is present
 * and then asks the script service to open the project. The screen listens to both the project
 * repository and the script service, so changes to the project list refresh the table. A
 * page-level JavaScript function is added after construction and removed before destruction, so
 * that a link in an error notification can open a repositories editor.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.ProjectEventListener;
import com.telsaria.studio.backend.ScriptService;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.history.BackendService;
import com.telsaria.studio.backend.license.LicenseLimitViolation;
import com.telsaria.studio.backend.license.SubscriptionStatus;
import com.telsaria.studio.backend.subscription.AppSubscriptionUtils;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.backend.pm.GradleVersions;
import com.telsaria.studio.backend.pm.ProjectComponentService;
import com.telsaria.studio.backend.pm.ProjectListener;
import com.telsaria.studio.backend.pm.ProjectMetadataReader;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.exception.ProjectAccessException;
import com.telsaria.studio.common.exception.ProjectLoadException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SampleCatalog;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CommitListener;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.SessionRegistry;
import com.telsaria.studio.ui.app.SettingsLayout;
import com.telsaria.studio.ui.common.CloseCallback;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.license.LicenseErrorWindow;
import com.telsaria.studio.ui.pm.sample.GithubSampleLoader;
import com.telsaria.studio.ui.pm.sample.SampleProjectWindow;
import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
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
import com.vaadin.ui.TextField;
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

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.picocontainer.PicoLifecycleException;

/**
 * Registers itself as a listener on both the script service and the project repository in the
 * constructor. It stays one fixed-width column: a spacer, the buttons panel, the active content
 * component and a second spacer.
 */
public class ProjectSelectionScreen extends VerticalLayout implements ProjectListener, ProjectEventListener {

    /**
     * Name of the browser-side function that registerJavaScriptFunctions adds. tryOpenProject
     * builds a javascript: link that calls this same name, so both places must use this constant.
     */
    public static final String OPEN_REPOSITORIES_EDITOR = "openRepositoriesEditor";

    Log log = LogFactory.getLog(getClass());

    /**
     * Created by initProjectTable during buildLayout. It stays null until
     * registerJavaScriptFunctions has run, and focus, selectProject and focusFirstProject all rely
     * on it.
     */
    Table  projectTable;
    private Button recentButton;
    private Button samplesButton;
    private Button settingsButton;

    App app;
    ProjectComponentService projectsRepository;
    private ImportProjectWindow projectWindow;
    NewProjectWindow viewFactory;
    final GithubSampleLoader repositoriesEditorFactory;
    private ScriptService projectOpener;
    Messages messages;
    private SampleProjectWindow samplesLayout;
    private HorizontalLayout rightLayout;
    private HorizontalLayout buttonsPanel;
    private Button importButton;
    private Button newProjectButton;

    private Button searchButton;
    private HorizontalLayout searchPanel;
    private TextField searchField;

    /**
     * A single placeholder reused for the loading, offline and "no samples" messages. Several
     * methods call removeComponent on it whether or not it is currently shown.
     */
    final PleaseWaitLayout waitingPanel = new PleaseWaitLayout(this);
    /**
     * Stays null until a loaded catalog is assigned. showSamples treats null as "not loaded yet"
     * and starts a loader on each visit while it is still null.
     */
    SampleCatalog sampleProject;
    /**
     * Created lazily by getOpeningWindow. ensureGradleDistribution only changes its header when it
     * already exists.
     */
    private OptionsDialog openingWindow;
    SessionRegistry accessController;
    Config studioSettings;
    private SettingsLayout settingsLayout;
    private AppSubscriptionUtils projectValidator;
    private final ProjectMetadataReader repositoryLoader;
    private final BackendService projectHistoryService;
    private final AstGenerator scriptParser;
    private GradleVersions gradleChecker;

    public ProjectSelectionScreen(App app, ProjectComponentService projectsRepository, ImportProjectWindow projectWindow,
                                  NewProjectWindow viewFactory,
                                  GithubSampleLoader repositoriesEditorFactory,
                                  ScriptService projectOpener,
                                  Messages messages,
                                  SessionRegistry accessController,
                                  Config studioSettings,
                                  AppSubscriptionUtils projectValidator,
                                  BackendService projectHistoryService,
                                  ProjectMetadataReader repositoryLoader,
                                  AstGenerator scriptParser,
                                  GradleVersions gradleChecker) {

        this.app = app;
        this.projectsRepository = projectsRepository;
        this.projectWindow = projectWindow;
        this.viewFactory = viewFactory;
        this.repositoriesEditorFactory = repositoriesEditorFactory;
        this.projectOpener = projectOpener;
        this.messages = messages;
        this.accessController = accessController;
        this.studioSettings = studioSettings;
        this.projectValidator = projectValidator;
        this.projectHistoryService = projectHistoryService;
        this.repositoryLoader = repositoryLoader;
        this.scriptParser = scriptParser;
        this.gradleChecker = gradleChecker;
        projectOpener.addListener(this);

        // A fixed 800 px width and full height. The two spacers added in buildLayout share the
        // free vertical space around the content.
        setWidth(800, Sizeable.Unit.PIXELS);
        setHeight("100%");
        setStyleName("project-selection-screen");
        setSpacing(true);

        TestIds.setComponentId(this, "PROJECT_SELECTION_SCREEN");

        this.projectsRepository.addListener(this);
    }

    /**
     * Builds the whole layout first and then adds the JavaScript function. Both steps depend on
     * the injected collaborators, so this must run after construction.
     */
    @PostConstruct
    public void registerJavaScriptFunctions() {
        buildLayout();

        // The first element of the JSON array is the project path, as written by the link built in
        // tryOpenProject. Repositories are loaded with false here, while
        // openProjectWithRepositories passes true. Load errors only show their message and stop.
        JavaScript.getCurrent().addFunction(OPEN_REPOSITORIES_EDITOR, (JavaScriptFunction & Serializable) jsonArray -> {
            String path = jsonArray.getString(0);
            File pathFile = new File(path);
            Collection repositories;
            try {
                repositories = repositoryLoader.loadRepositories(pathFile, false);
            } catch (ProjectAccessException | ProjectLoadException e) {
                app.showMessage(e.getMessage());
                return;
            }
            // An empty repository collection shows a message naming the path, and no editor opens.
            if (repositories.isEmpty()) {
                app.showMessage(messages.format("ProjectSelectionWindow.repositoriesAreEmpty", new Object[]{path}));
                return;
            }

            RepositoriesEditor editor = new RepositoriesEditor(app);
            editor.setRepositories(repositories);
            // Closing the editor without committing does nothing. After a commit the project is
            // looked up by the same path, and a path not in the repository list opens nothing.
            editor.addCloseListener((Window.CloseListener & Serializable) e -> {
                if (!editor.isCommitted()) {
                    return;
                }

                Project project = projectsRepository.findByPath(path);
                if (project == null) {
                    return;
                }
                // Goes through openProjectWithRepositories, which loads the repositories from the
                // directory again before opening.
                openProjectWithRepositories(project, pathFile);
            });
            app.showWindow(editor);
        });
    }

    @PreDestroy
    public void removeJavaScriptFunctions() {
        // JavaScript.getCurrent() returns null when no UI is current, so removal is skipped in
        // that case instead of failing.
        JavaScript javaScript = JavaScript.getCurrent();
        if (javaScript != null) {
            javaScript.removeFunction(OPEN_REPOSITORIES_EDITOR);
        }
    }

    /**
     * The order builds spacer (1.5), buttons panel, spacer (1.5). The table is then placed between
     * the buttons panel and the second spacer with ratio 7, so it gets 7 of 10 parts, 70% of the
     * free height. settingsLayout is created here but not added until showSettings.
     */
    private void buildLayout() {
        Label spacer = new Label();
        spacer.setHeight("100%");
        addComponent(spacer);
        setExpandRatio(spacer, 1.5f);

        buttonsPanel = buildButtonsPanel();
        addComponent(buttonsPanel);

        initProjectTable();

        settingsLayout = new SettingsLayout(app, messages, studioSettings);

        Label spacer2 = new Label();
        spacer2.setHeight("100%");
        addComponent(spacer2);
        setExpandRatio(spacer2, 1.5f);

        addToContent(projectTable);
    }

    /**
     * Scans only up to the second-to-last component. With [spacer, buttons, spacer2] the count is
     * 3, i runs 0..1, the buttons panel is found at 1 and the new component goes to index 2,
     * before spacer2. If the buttons panel is missing or last, the component is appended without
     * an expand ratio.
     */
    private void addToContent(Component component) {
        for (int i = 0; i < getComponentCount() - 1; i++) {
            if (getComponent(i) == buttonsPanel) {
                addComponent(component, i + 1);
                setExpandRatio(component, 7.0f);
                return;
            }
        }
        addComponent(component);
    }

    /**
     * A single-select, immediate table that fills the content area. It starts filled with the full
     * project list and the first row selected.
     */
    private void initProjectTable() {
        projectTable = new Table();

        projectTable.setStyleName("project-table");
        projectTable.addStyleName("local-project-table");

        TestIds.setComponentId(projectTable, "projectSelectionWindowTable");

        projectTable.setSizeFull();
        projectTable.setSelectable(true);
        projectTable.setMultiSelect(false);
        projectTable.setImmediate(true);

        List<Project> projects = projectsRepository.getProjects();

        populateTable(projects);
        // Binds Enter on the table to a shortcut listener labelled "Open project".
        projectTable.addShortcutListener(new OpenSelectedShortcutListener(this, "Open project", ShortcutAction.KeyCode.ENTER));
        focusFirstProject();
    }

    /**
     * Selects the first item id in container order. An empty table is still focused, but its
     * selection is left as it was.
     */
    final void focusFirstProject() {
        projectTable.focus();
        Collection<?> rootItemIds = projectTable.getItemIds();
        if (!rootItemIds.isEmpty()) {
            Object itemId = rootItemIds.iterator().next();
            projectTable.setValue(itemId);
        }
    }

    /**
     * Item ids are Project objects, which setValue(project) here depends on. A project not in the
     * current container is not found when the search filter hides it.
     */
    public void selectProject(Project project) {
        projectTable.focus();
        projectTable.setValue(project);

        // To be sure the selected Item will be visible in the table
        projectTable.setCurrentPageFirstItemId(project);
    }

    /**
     * The left group of tab buttons takes expand ratio 1, which pushes the right group to the
     * right edge. In the right group the search panel starts hidden, and the search button stands
     * in for it.
     */
    private HorizontalLayout buildButtonsPanel() {
        HorizontalLayout hlButtons = new HorizontalLayout();
        hlButtons.setStyleName("buttons-panel");
        hlButtons.setSpacing(true);
        hlButtons.setWidth(100, Sizeable.Unit.PERCENTAGE);

        recentButton = new StudioButton(messages.getMessage("ProjectSelectionScreen.projects"));
        TestIds.setComponentId(recentButton, "RECENT_BTN");
        // setStyleName replaces any earlier style. The projects tab starts as the active tab
        // because the table is the first content shown.
        recentButton.setStyleName("prj-selection-active-tab");
        recentButton.addStyleName("borderless");
        recentButton.addStyleName("large");
        recentButton.addClickListener(new ProjectListAddClickListener(this));

        samplesButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.samples"));
        TestIds.setComponentId(samplesButton, "PROJECT_SELECTION_WINDOW_SAMPLES_BTN");
        samplesButton.addStyleName("borderless");
        samplesButton.addStyleName("large");
        samplesButton.addClickListener(new ProjectListEditClickListener(this));

        settingsButton = new StudioButton(messages.getMessage("ProjectSelectionScreen.settings"));
        settingsButton.addStyleName("borderless");
        settingsButton.addStyleName("large");
        settingsButton.addClickListener((Button.ClickListener & Serializable) event -> showSettings());

        HorizontalLayout leftLayout = new HorizontalLayout(recentButton, samplesButton, settingsButton);
        leftLayout.addStyleName("left-layout");
        leftLayout.setSpacing(true);
        hlButtons.addComponent(leftLayout);
        hlButtons.setComponentAlignment(leftLayout, Alignment.MIDDLE_LEFT);
        hlButtons.setExpandRatio(leftLayout, 1f);

        StudioButton resetButton = new StudioButton();
        resetButton.addStyleName("borderless");
        resetButton.addStyleName("narrow-button");
        resetButton.setIcon(FontAwesome.TIMES);
        resetButton.setHeight(24, Sizeable.Unit.PIXELS);

        searchField = new TextField();
        searchField.setWidth(200, Sizeable.Unit.PIXELS);
        searchField.setIcon(FontAwesome.SEARCH);
        searchField.addStyleName("inline-icon");
        // Any change of the field's value filters the table again through filterProjects.
        searchField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> filterProjects());

        searchPanel = new HorizontalLayout();
        searchPanel.setVisible(false);
        searchPanel.setWidth(200, Sizeable.Unit.PIXELS);
        searchPanel.addComponent(searchField);
        searchPanel.setExpandRatio(searchField, 1);
        searchPanel.addComponent(resetButton);
        searchPanel.setComponentAlignment(resetButton, Alignment.MIDDLE_RIGHT);

        searchButton = new StudioButton();
        searchButton.setStyleName("search-btn");
        searchButton.setIcon(FontAwesome.SEARCH);
        // The search button and the search panel take turns: clicking the button hides it, shows
        // the panel and moves focus into the field.
        searchButton.addClickListener((Button.ClickListener & Serializable) event -> {
            searchButton.setVisible(false);
            searchPanel.setVisible(true);
            searchField.focus();
        });

        // The reset button clears the filter and restores the collapsed search button.
        resetButton.addClickListener((Button.ClickListener & Serializable) event -> resetSearch());

        importButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.import"));
        importButton.setStyleName("import-btn");
        importButton.setIcon(FontAwesome.DOWNLOAD);
        importButton.setDescription(messages.getMessage("ProjectSelectionWindow.importBtnDescr"));
        // Import goes through openAttachedProject, which wraps it in the session access check.
        importButton.addClickListener((Button.ClickListener & Serializable) event -> openAttachedProject());

        newProjectButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.createNew"));
        newProjectButton.setStyleName("new-btn");
        newProjectButton.setIcon(FontAwesome.PLUS);
        TestIds.setComponentId(newProjectButton, "NEW_PROJECT_BTN");
        newProjectButton.setDescription(messages.getMessage("ProjectSelectionWindow.newBtnDescr"));
        newProjectButton.addClickListener(new ProjectListSaveClickListener(this));

        rightLayout = new HorizontalLayout(searchPanel, searchButton, importButton, newProjectButton);
        rightLayout.setStyleName("right-layout");
        rightLayout.setSpacing(true);

        hlButtons.addComponent(rightLayout);
        hlButtons.setComponentAlignment(rightLayout, Alignment.MIDDLE_RIGHT);
        return hlButtons;
    }

    /**
     * Clearing a non-empty field fires the value-change listener, so the table is filled again
     * with the full list. The panel is then collapsed back to the search button.
     */
    private void resetSearch() {
        searchField.setValue("");
        searchPanel.setVisible(false);
        searchButton.setVisible(true);
    }

    /**
     * While the settings description is visible, switching tabs is refused with a message.
     * Otherwise the content is rebuilt only when the table is not already shown. rightLayout is
     * filled again because the samples and settings tabs clear it.
     */
    final void showRecentProjects() {
        if (settingsLayout.isDescriptionVisible()) {
            app.showMessage(messages.getMessage("SettingsLayout.freezeDescr"));
        } else if (!isInLayout(projectTable)) {
            rightLayout.removeAllComponents();
            rightLayout.addComponents(searchPanel, searchButton, importButton, newProjectButton);

            removeIfPresent(samplesLayout);
            removeIfPresent(settingsLayout);
            removeComponent(waitingPanel);
            addToContent(projectTable);
            highlightTab(recentButton);
        }
    }

    /**
     * The component may be null, for example samplesLayout before the first sample list is built.
     * getComponentIndex returns -1 for components that are not children of this layout.
     */
    private boolean isInLayout(@Nullable Component component) {
        return component != null && getComponentIndex(component) >= 0;
    }

    private void removeIfPresent(Component component) {
        if (component != null) {
            removeComponent(component);
        }
    }

    /**
     * The right side of the buttons panel becomes a single HTML label. On the first visit, with no
     * catalog, the waiting panel is shown. Once a catalog exists, the label shows the catalog's
     * query text and the samples are shown straight away.
     */
    final void showSamples() {
        if (settingsLayout.isDescriptionVisible()) {
            app.showMessage(messages.getMessage("SettingsLayout.freezeDescr"));
        } else if (!isInLayout(samplesLayout)) {
            Label label = new Label();
            label.setContentMode(ContentMode.HTML);

            rightLayout.removeAllComponents();
            rightLayout.addComponent(label);
            removeIfPresent(settingsLayout);
            removeComponent(projectTable);
            highlightTab(samplesButton);

            if (sampleProject == null) {
                waitingPanel.setMessage(messages.getMessage("SampleProjectWindow.pleaseWait"));
                addToContent(waitingPanel);

                // In offline mode the waiting panel keeps the read-only message and no loader
                // runs. sampleProject stays null, so each later visit repeats this branch.
                if (studioSettings.isOfflineMode()) {
                    waitingPanel.setMessage(messages.getMessage("SampleProjectLayout.readOnlyMode"));
                    return;
                }
                // A new single-thread executor is created for each load attempt. The loader
                // receives the label and the executor itself.
                ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ProjectSelectionScreenExecutor");
                executor.submit(new SampleProjectLoader(this, label, executor));
            } else {
                label.setValue(messages.format("SampleProjectWindow.gitRepo", new Object[]{sampleProject.getQueryAll()}));
                showSampleProjects();
            }
        }
    }

    /**
     * Runs under the access check with runOnDismiss false. If the import window is already
     * attached, it is not shown again. Otherwise it is reset before being shown.
     */
    private void openAttachedProject() {
        runWithAccessCheck(() -> {
            if (projectWindow.isAttached())
                return;

            projectWindow.reset();

            app.showWindow(projectWindow);
        }, false);
    }

    /**
     * Shows the settings description. While it is visible, showRecentProjects and showSamples
     * refuse to switch tabs.
     */
    public void refreshSettings() {
        settingsLayout.showDescription();
    }

    /**
     * Unlike the other tab methods, this one does not check the settings description. It clears
     * the right group, so search, import and new-project are hidden, and it reloads the settings
     * before inserting them.
     */
    public void showSettings() {
        if (isInLayout(settingsLayout)) {
            return;
        }

        rightLayout.removeAllComponents();
        removeIfPresent(samplesLayout);
        removeIfPresent(projectTable);
        removeComponent(waitingPanel);
        settingsLayout.reload();
        addToContent(settingsLayout);

        highlightTab(settingsButton);
    }

    /**
     * Exactly one of the three tab buttons gets the active style. Passing any other button removes
     * the style from all three.
     */
    private void highlightTab(Button activeTab) {
        for (Button button : Arrays.asList(samplesButton, recentButton, settingsButton)) {
            if (button == activeTab) {
                button.addStyleName("prj-selection-active-tab");
            } else {
                button.removeStyleName("prj-selection-active-tab");
            }
        }
    }

    /**
     * Works only when neither the projects tab nor the settings tab is shown, so calling it after
     * the user has switched away changes nothing. sampleProject must already be non-null here.
     */
    final void showSampleProjects() {
        if (!isInLayout(projectTable) && !isInLayout(settingsLayout)) {
            // With an empty catalog the waiting panel shows "not found" instead of an empty list;
            // on a later visit to the tab the panel is put back first.
            if (sampleProject.getSamples().isEmpty()) {
                waitingPanel.setMessage(messages.getMessage("SampleProjectLayout.samplesNotFound"));
                if (!isInLayout(waitingPanel)) {
                    addToContent(waitingPanel);
                }
                return;
            }

            // The samples panel is built once from the first non-empty catalog and reused on later
            // visits.
            if (samplesLayout == null) {
                samplesLayout = new SampleProjectWindow(app, this, sampleProject.getSamples());
            }

            removeComponent(waitingPanel);
            addToContent(samplesLayout);
        }
    }

    /**
     * Shows the please-wait panel in place of the samples or the table. It neither checks nor
     * changes the highlighted tab.
     */
    public void showSamplesLoading() {
        waitingPanel.setMessage(messages.getMessage("SampleProjectWindow.pleaseWait"));

        removeIfPresent(samplesLayout);
        removeIfPresent(projectTable);
        addToContent(waitingPanel);
    }

    /**
     * Focus on this screen goes to the project table.
     */
    @Override
    public void focus() {
        projectTable.focus();
    }

    /**
     * Filters by a case-insensitive substring of the project name. For example, "shop" keeps
     * "WebShop" and drops "Billing". A null or empty field keeps every project.
     */
    private void filterProjects() {
        String searchVal = searchField.getValue();
        List<Project> projects = projectsRepository.getProjects();

        if (StringUtils.isNotEmpty(searchVal)) {
            projects.removeIf(p -> !StringUtils.containsIgnoreCase(p.getName(), searchVal));
        }

        populateTable(projects);
    }

    /**
     * Sets a new container each time. The generated "name" column is removed before it is added
     * again because Vaadin's Table rejects adding a generated column id that already exists. It is
     * the only visible column, and headers are hidden.
     */
    private void populateTable(List<Project> projects) {
        projectTable.setContainerDataSource(new ProjectContainer(this, Project.class, projects));
        projectTable.setVisibleColumns("name");
        projectTable.removeGeneratedColumn("name");
        projectTable.addGeneratedColumn("name", new ProjectColumnGenerator(this));
        projectTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
    }

    /**
     * Any exception while loading entries or building the window is reduced to its message text.
     * The project is reopened through the full open path only when the history window reports a
     * revert.
     */
    final void showLocalHistoryWindow(final Project project) {
        try {
            List entries = projectHistoryService.getHistoryEntries(project);
            LocalHistoryWindow localHistoryWindow = new LocalHistoryWindow(app, project, entries);

            localHistoryWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                if (localHistoryWindow.isReverted()) {
                    checkSessionAndOpenProject(project);
                }
            });
            app.showWindow(localHistoryWindow);

        } catch (Exception e) {
            app.showMessage(e.getMessage());
        }
    }

    /**
     * If the project reports no repository, the directory is checked for unknown repositories.
     * With none, it opens directly; otherwise an editor is shown, and only a committed close opens
     * the project. If a repository is reported, repositories are not loaded and the project opens
     * directly.
     */
    final void checkSessionAndOpenProject(final Project project) {
        if (project.getCubaRepository() == null) {
            File projectDir = new File(project.getPath());
            Collection repositories = repositoryLoader.findUnknownRepositories(projectDir);
            if (repositories.isEmpty()) {
                openProjectWithRepositories(project, projectDir);
            } else {
                final UnknownRepositoriesEditor repositoriesEditor = new UnknownRepositoriesEditor(app);
                repositoriesEditor.setRepositories(repositories);
                repositoriesEditor.addCloseListener((Window.CloseListener & Serializable) e -> {
                            if (repositoriesEditor.isCommitted()) {
                                openProjectWithRepositories(project, projectDir);
                            }

                        }
                );
                app.showWindow(repositoriesEditor);
            }
        } else {
            openProject(project);
        }
    }

    /**
     * Stores a fresh list of the loaded repositories on the project before opening. A load failure
     * only shows the message. An access failure offers OK, remove from the list, or import.
     */
    private void openProjectWithRepositories(Project project, File projectDir) {
        try {
            Collection repositories = repositoryLoader.loadRepositories(projectDir, true);
            project.setRepositories(new ArrayList<>(repositories));
            openProject(project);
        } catch (ProjectLoadException e) {
            app.showMessage(e.getMessage());
        } catch (ProjectAccessException e) {
            OptionsDialog.show(app,
                    messages.getMessage("WelcomeView.projectNotFound.title"),
                    e.getMessage(),
                    new String[]{
                            messages.get(Messages.Common.OK),
                            messages.getMessage("WelcomeView.projectNotFound.removeFromList"),
                            messages.getMessage("WelcomeView.projectNotFound.import")
                    },
                    actionId -> {
                        // Action ids follow the button array order: 0 is OK, and with any other id
                        // the default branch does nothing.
                        switch (actionId) {
                            case 2:
                                openAttachedProject();
                                // falls through: the missing project is also removed from the list
                            case 1:
                                projectsRepository.removeProject(project);
                                // After the removal the selection moves to the first remaining
                                // project.
                                focusFirstProject();
                                break;
                            default:
                                break;
                        }
                    }
            );
        }
    }

    /**
     * Passes runOnDismiss true, whereas import passes false. The flag is handed to
     * ConfirmCloseListener together with the task.
     */
    private void openProject(final Project project) {
        runWithAccessCheck(new OpenProjectTask(this, project), true);
    }

    /**
     * When access checks are enabled and other writable sessions exist, the command is not run
     * here. A two-option dialog is shown instead, and the command is handed to its close listener.
     * Otherwise the session is set to not read-only, and then the command runs at once on the
     * calling thread.
     */
    public void runWithAccessCheck(final Runnable command, boolean runOnDismiss) {
        if (studioSettings.isAccessCheckEnabled()
                && accessController.hasOtherWritableSessions()) {
            OptionsDialog openDialog =
                    OptionsDialog.showWithWidth(app,
                            messages.getMessage("WelcomeView.accessConflictTitle"),
                            messages.getMessage("WelcomeView.accessConflictMsg"),
                            new String[]{
                                    messages.getMessage("WelcomeView.accessConflictReadOnly"),
                                    messages.getMessage("WelcomeView.accessConflictTerminate")
                            },
                            "525px",
                            new ConfirmCloseListener(this, command, runOnDismiss));

            TestIds.setComponentId(openDialog, "multipleAccessDetected");
            openDialog.addStyleName("close-less-window");
        } else {
            accessController.setReadOnly(studioSettings, false);
            command.run();
        }
    }

    /**
     * The changed project is ignored. The table is rebuilt through app.accessSynchronously, and
     * the current search text is still applied.
     */
    @Override
    public void refreshProjectList(Project project) {
        app.accessSynchronously(this::filterProjects);
    }

    @Override
    public void onProjectUpdated(Project project) {
        // no action
    }

    /**
     * Reloads the repository, clears the search, fills the table and switches to the projects tab,
     * which is refused while the settings description is visible. It then selects the first
     * project.
     */
    @Override
    public void reloadProjects() {
        projectsRepository.reload();
        resetSearch();
        populateTable(projectsRepository.getProjects());
        showRecentProjects();
        focusFirstProject();
    }

    /**
     * Any property change, whatever its name, triggers a full reload.
     */
    @Override
    public void onPropertyChanged(Project source, String propertyName) {
        reloadProjects();
    }

    /**
     * A null project returns false. The project is registered before the subscription checks, so
     * it stays registered even when a limit blocks opening. Only a run that reaches openProject
     * returns true; every other path ends with false.
     */
    @Override
    public boolean tryOpenProject(Project project) {
        if (project == null) {
            return false;
        }

        String prjPath = project.getPath();
        try {
            projectsRepository.registerProject(project);

            // When the status is NO_ERROR, neither the base-project limit nor the entity limit is
            // checked.
            SubscriptionStatus activationStatus = projectValidator.getActivationStatus();
            if (activationStatus != SubscriptionStatus.NO_ERROR) {
                if (projectValidator.hasBaseProjects(project.getBaseProjects())) {
                    LicenseErrorWindow errorWindow = new LicenseErrorWindow(app, activationStatus,
                            LicenseLimitViolation.BASE_PROJECTS_FOUND, false, messages.getMessage("ILW.opnPrjCpt"));
                    app.accessSynchronously(errorWindow::show);
                    return false;
                } else if (projectValidator.isEntitiesLimitExceeded(project)) {
                    LicenseErrorWindow errorWindow = new LicenseErrorWindow(app, activationStatus,
                            LicenseLimitViolation.ENTITIES_NUMBER_EXCEEDED, false, messages.getMessage("ILW.opnPrjCpt"));
                    app.accessSynchronously(errorWindow::show);
                    return false;
                }
            }

            Path pathToProject = Paths.get(prjPath);

            // ensure Gradle wrapper is downloaded
            if (!ensureGradleDistribution(pathToProject, project.getGradleVersion())) {
                return false;
            }

            projectOpener.openProject(project);
            return true;

        } catch (Exception ex) {
            // For a PicoLifecycleException, the message of the root cause is preferred. Otherwise
            // the exception's own message is used, or, when blank, its toString plus a pointer to
            // the log. For example, a NullPointerException without a message gives
            // "java.lang.NullPointerException\n See Studio log for details."
            log.error("Unable to open the project " + prjPath, ex);
            Notification notification = new Notification("Unable to open the project", Notification.Type.ERROR_MESSAGE);
            String message = null;
            if (ex instanceof PicoLifecycleException) {
                Throwable rootCause = ExceptionUtils.getRootCause(ex);
                if (rootCause != null) {
                    message = rootCause.getMessage();
                }
            }
            if (StringUtils.isBlank(message)) {
                message = StringUtils.isBlank(ex.getMessage()) ?
                        ex.toString() + "\n See Studio log for details." :
                        ex.getMessage();
            }

            // This call runs inside the catch block and may parse build.gradle, so an exception it
            // throws is not caught here.
            String cubaVersion = resolveGradlePluginVersion(project);
            if (StringUtils.isNotBlank(cubaVersion)) {
                // The plugin version decides the hint: versions that need credentials get a link
                // to the repositories editor, and the rest get an "unsupported version" note.
                if (BaseProjectsRepo.requiresCredentials(cubaVersion)) {
                    // An example of the percent step: a path segment "50%" becomes "50%25", so
                    // percent-decoding of the javascript: URL gives back the literal "%".
                    String escapedPath = StringEscapeUtils.escapeHtml(
                            StringEscapeUtils.escapeJavaScript(prjPath).replace("%", "%25")).replace("'", "&#39;");
                    // The path goes into a javascript: link that calls the function registered
                    // under OPEN_REPOSITORIES_EDITOR. The path is escaped for the JavaScript string,
                    // the URL and the HTML attribute, so quotes, backslashes (for example Windows
                    // separators) and markup cannot break the double-quoted string argument.
                    message += "<br/><br/>" +
                            "Please, check credentials of project repositories. " +
                            "<a href='javascript:" + OPEN_REPOSITORIES_EDITOR + "(\"" + escapedPath + "\")'>" +
                            "Open repositories editor.</a>";
                } else {
                    message += "<br/><br/>" + "<b>Version of Platform used in project('" +
                            cubaVersion + "') is not supported by this Studio version.</b>";
                }
            }
            // The description carries the original error text plus any HTML hint appended above.
            notification.setDescription(message);

            // HTML is enabled because the message contains br, b and a tags. 600000 ms keeps the
            // notification for ten minutes.
            notification.setHtmlContentAllowed(true);
            notification.setDelayMsec(600000);
            app.showNotification(notification);
        }

        return false;
    }

    /**
     * Does not commit anything itself. It installs a listener on the settings layout that forwards
     * the result to the given listener, if there is one, and then returns to the projects tab.
     */
    @Override
    public void commitSettings(CommitListener commitListener) {
        settingsLayout.setCommitListener(result -> {
            if (commitListener != null) {
                commitListener.afterCommit(result);
            }

            showRecentProjects();
        });
    }

    /**
     * Returns the stored plugin version when it is already set. Otherwise it reads build.gradle,
     * parses it as Groovy, collects the global variables and applies the script to the project,
     * which may set the version. The project is changed as a side effect, and the result can still
     * be null.
     */
    @Nullable
    private String resolveGradlePluginVersion(Project project) {
        if (StringUtils.isNotBlank(project.getCubaGradlePluginVersion())) {
            return project.getCubaGradlePluginVersion();
        }

        String buildFilePath = project.getProjectFiles().getBuildGradle();
        String content = StudioFiles.readString(buildFilePath);
        AstNode buildScript = scriptParser.parse(content, "build.gradle", ScriptLanguage.GROOVY);
        List globalVars = BuildScriptUtil.getGlobalVariables(buildScript);
        repositoryLoader.applyBuildScript(project, globalVars, buildScript);

        return project.getCubaGradlePluginVersion();
    }

    /**
     * The options are remove from the list, delete from disk, and cancel, in that order.
     * ProjectRemoveConfirmListener receives the chosen index.
     */
    final void confirmRemove(Project project) {
        List<String> option = new ArrayList<>(3);
        option.add(messages.getMessage("ProjectSelectionWindow.removeConfirmFromStudio"));
        option.add(messages.getMessage("ProjectSelectionWindow.removeConfirmFromDisk"));
        option.add(messages.get(Messages.Common.CANCEL));

        app.showConfirmDialog(
                messages.getMessage("ConfirmDialog.title"),
                messages.format("ProjectSelectionWindow.removeConfirm", new Object[]{project.getName()}),
                option.toArray(new String[option.size()]),
                new ProjectRemoveConfirmListener(this, project));
    }

    /**
     * The first call only creates and configures the dialog with the "opening project" header.
     * Later calls close it if it is attached and show it again, so one dialog instance is reused.
     */
    public OptionsDialog getOpeningWindow() {
        if (openingWindow == null) {
            openingWindow = app.createDialog("", (CloseCallback) null);
            openingWindow.setWidth(300, Sizeable.Unit.PIXELS);
            openingWindow.setCloseOnAction(false);
            openingWindow.enableCompactMode();
            openingWindow.setHeader(messages.getMessage("ProjectSelectionScreen.openingProject"));
        } else {
            if (openingWindow.isAttached()) {
                openingWindow.close();
            }
            openingWindow.showIn(app);
        }
        return openingWindow;
    }

    /**
     * getOpeningWindow must have been called first, because openingWindow is only assigned there.
     */
    public void closeOpeningWindow() {
        openingWindow.close();
    }

    /**
     * Downloading is needed only when no Gradle home is configured and the requested version is
     * not available. With a Gradle home set, it returns true whatever the version. In offline mode
     * a needed download shows a message and returns false.
     */
    public boolean ensureGradleDistribution(Path pathToProject, String gradleVersion) {
        boolean downloadGradle = studioSettings.getGradleHome() == null && !gradleChecker.isAvailable(gradleVersion);
        if (downloadGradle) {
            if (studioSettings.isOfflineMode()) {
                app.showMessage(messages.format("ProjectSelectionScreen.noGradleInOfflineMode", new Object[]{gradleVersion}));

                return false;
            } else {
                if (openingWindow != null) {
                    // The header change is made through accessSynchronously and followed by
                    // app.push(), so the client sees the "downloading" header while the blocking
                    // build runs.
                    app.accessSynchronously(() -> openingWindow.setHeader(messages.getMessage("ProjectSelectionScreen.downloadingGradle")));
                    app.push();
                }

                log.debug("Using Gradle wrapper " + gradleVersion);
                // Running the "tasks" task through the Gradle tooling API with the requested
                // version makes the connector fetch that distribution. A failing build throws to
                // the caller after the finally block.
                GradleConnector gradleConnector = GradleConnector.newConnector()
                        .forProjectDirectory(pathToProject.toFile());
                gradleConnector.useGradleVersion(gradleVersion);
                ProjectConnection connection = gradleConnector.connect();

                try {
                    BuildLauncher buildLauncher = connection.newBuild().forTasks("tasks");
                    buildLauncher.run();
                } finally {
                    // The connection is closed and the "opening project" header is restored even
                    // when the build fails.
                    connection.close();
                    if (openingWindow != null) {
                        app.accessSynchronously(() -> openingWindow.setHeader(messages.getMessage("ProjectSelectionScreen.openingProject")));
                        app.push();
                    }
                }
            }
        }
        // True means either no download was needed or the "tasks" run finished.
        return true;
    }

}
