/*
 * Builds the project start screen as a vertical stack: a spacer, a button bar, a content slot and
 * another spacer. The slot right after the button bar holds the recent projects table, a
 * please-wait placeholder or the sample layout. The show methods swap these in and out through
 * addToContent and keep the tab styles and recentTabActive in step. Opening a project runs
 * openProject, then attachRepository when no repository is set, then runWithAccessCheck with an
 * OpenProjectTask. openProjectSafely checks location restrictions before handing off to
 * projectOpener. The constructor subscribes the screen to projectManager events, and those events
 * refill the table.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.UnknownRepositoriesEditor;
import com.telsaria.studio.ui.pm.RepositoriesEditor;
import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.telsaria.studio.ui.pm.LocalHistoryWindow;
import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.google.common.html.HtmlEscapers;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.AppEventListener;
import com.telsaria.studio.backend.BeanProvider;
import com.telsaria.studio.backend.data.DataService;
import com.telsaria.studio.backend.location.ProjectLocation;
import com.telsaria.studio.backend.location.ProjectTemplate;
import com.telsaria.studio.backend.project.ProjectImporter;
import com.telsaria.studio.backend.project.ProjectListener;
import com.telsaria.studio.backend.project.ProjectRepository;
import com.telsaria.studio.backend.session.ProjectRepositoryManager;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.SampleCatalog;
import com.telsaria.studio.ui.app.AccessChecker;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.notice.ImportNoticeWindow;
import com.telsaria.studio.ui.sample.GithubSampleLoader;
import com.telsaria.studio.ui.pm.sample.SampleProjectLayout;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.FontAwesome;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectSelectionScreen extends VerticalLayout
        implements ProjectListener, BeanProvider {

    Log log = LogFactory.getLog(getClass());
    Table projectTable;
    private SampleProjectLayout samplesLayout;

    App app;

    ProjectImporter projectManager;

    ImportProjectWindow projectLoader;

    NewProjectWindow handler;

    final GithubSampleLoader historyHandler;
    private AppEventListener projectOpener;
    Messages messages;

    private Button newProjectButton;
    private Button importButton;
    private Button recentButton;
    private Button samplesButton;
    /**
     * Null means the sample catalog is not loaded yet, which makes showSampleProjects put up the
     * placeholder and start a background load. No method in this class assigns it.
     */
    SampleCatalog samplesRepository;

    private final HorizontalLayout buttonsPanel;
    private HorizontalLayout rightButtonsLayout;

    /**
     * Set whenever the recent tab gets the active style. showRecentProjects skips its work while
     * this is set and the table is already in the layout.
     */
    boolean recentTabActive = false;

    /**
     * One shared placeholder for the waiting, read-only and no-samples messages. Each show method
     * removes or re-adds this same instance.
     */
    final PleaseWaitLayout pleaseWaitLabel = new PleaseWaitLayout(this);

    AccessChecker accessChecker;

    AppSettings userSettings;

    private ProjectRepositoryManager sessionState;
    private final DataService repositoryService;
    private final ProjectRepository repositoryChecker;

    public ProjectSelectionScreen(App app,
                                  ProjectImporter projectManager,
                                  ImportProjectWindow projectLoader,
                                  NewProjectWindow handler,
                                  GithubSampleLoader historyHandler,
                                  AppEventListener projectOpener,
                                  Messages messages,
                                  AccessChecker accessChecker,
                                  AppSettings userSettings,
                                  ProjectRepositoryManager sessionState,
                                  DataService repositoryService,
                                  ProjectRepository repositoryChecker) {
        this.app = app;
        this.projectManager = projectManager;
        this.projectLoader = projectLoader;
        this.handler = handler;
        this.historyHandler = historyHandler;
        this.projectOpener = projectOpener;
        this.messages = messages;
        this.accessChecker = accessChecker;
        this.userSettings = userSettings;
        this.sessionState = sessionState;
        this.repositoryService = repositoryService;
        this.repositoryChecker = repositoryChecker;

        // Subscribes to projectOpener before any of the UI is built.
        this.projectOpener.register(this);
        setWidth(800, Unit.PIXELS);
        setHeight("100%");
        setStyleName("project-selection-screen");
        setSpacing(true);

        DebugIdHelper.setDebugId(this, "PROJECT_SELECTION_SCREEN");

        // Project add, remove, error and refresh events from projectManager arrive in the
        // ProjectListener methods below.
        projectManager.addListener(this);

        Label topSpacingLabel = new Label();
        topSpacingLabel.setHeight("100%");
        addComponent(topSpacingLabel);
        // The spacer and table ratios of 1.5, 7 and 1.5 give the table 7/10 of the spare height,
        // e.g. 70 px of every 100 px left over after the button bar.
        setExpandRatio(topSpacingLabel, 1.5f);

        // The button bar must be a child before any content is added, because addToContent finds
        // it to decide where content goes.
        buttonsPanel = createButtonsPanel();
        addComponent(buttonsPanel);

        Component tableComponent = createProjectTable();
        addComponent(tableComponent);
        setExpandRatio(tableComponent, 7f);

        Label bottomSpacingLabel = new Label();
        bottomSpacingLabel.setHeight("100%");
        addComponent(bottomSpacingLabel);
        setExpandRatio(bottomSpacingLabel, 1.5f);
    }

    // Inserts the component right after the buttons panel.
    private void addToContent(Component component) {
        // The loop stops one short of the last child, so a button bar at the very end falls
        // through to a plain append. With children [top spacer, buttons, table, bottom spacer],
        // buttons is at index 1, so the component goes in at index 2, above the bottom spacer.
        for (int i = 0; i < getComponentCount() - 1; i++) {
            if (getComponent(i) == buttonsPanel) {
                addComponent(component, i + 1);
                setExpandRatio(component, 7f);
                return;
            }
        }

        addComponent(component);
    }

    private Component createProjectTable() {
        projectTable = new Table();
        projectTable.setStyleName("project-table");
        projectTable.addStyleName("local-project-table");

        DebugIdHelper.setDebugId(projectTable, "projectSelectionWindowTable");

        projectTable.setSizeFull();

        // Single selection in immediate mode sends each row change to the server as it happens.
        projectTable.setSelectable(true);
        projectTable.setMultiSelect(false);
        projectTable.setImmediate(true);

        List<Project> items = projectManager.getProjects();
        fillProjectTable(items);
        // Enter pressed on the table is handled by SelectedProjectShortcut.
        projectTable.addShortcutListener(
                new SelectedProjectShortcut(this, "Open project", KeyCode.ENTER));

        // Selects the first row right after filling, so the screen opens with a project
        // highlighted.
        focusFirstProject();

        return projectTable;
    }

    final void focusFirstProject() {
        projectTable.focus();
        Collection<?> itemIds = projectTable.getItemIds();
        // On an empty project list nothing is selected, but the table still takes focus.
        if (!itemIds.isEmpty()) {
            projectTable.setValue(itemIds.iterator().next());
        }
    }

    private HorizontalLayout createButtonsPanel() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setStyleName("buttons-panel");
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidth(100f, Unit.PERCENTAGE);

        recentButton = new StudioButton(messages.getMessage("ProjectSelectionScreen.recent"));
        DebugIdHelper.setDebugId(recentButton, "RECENT_BTN");
        // The screen starts on the recent tab: its button gets the active style and the flag is
        // set to match.
        recentButton.setStyleName("prj-selection-active-tab");
        recentButton.addStyleName("borderless");
        recentButton.addStyleName("large");
        recentTabActive = true;
        recentButton.addClickListener(new ShowRecentProjectsListener(this));

        samplesButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.samples"));
        DebugIdHelper.setDebugId(samplesButton, "PROJECT_SELECTION_WINDOW_SAMPLES_BTN");
        samplesButton.addStyleName("borderless");
        samplesButton.addStyleName("large");
        // Clicks on this button and on the two right-hand buttons are handled by the listener
        // classes passed here.
        samplesButton.addClickListener(new StopLoadingListener(this));

        HorizontalLayout leftButtonsLayout = new HorizontalLayout(recentButton, samplesButton);
        leftButtonsLayout.addStyleName("left-layout");
        leftButtonsLayout.setSpacing(true);
        buttonsLayout.addComponent(leftButtonsLayout);
        buttonsLayout.setComponentAlignment(leftButtonsLayout, Alignment.MIDDLE_LEFT);

        importButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.import"));
        importButton.setStyleName("import-btn");
        importButton.setIcon(FontAwesome.DOWNLOAD);
        importButton.setDescription(messages.getMessage("ProjectSelectionWindow.importBtnDescr"));
        importButton.addClickListener(new LoadSamplesListener(this));

        newProjectButton = new StudioButton(messages.getMessage("ProjectSelectionWindow.createNew"));
        newProjectButton.setStyleName("new-btn");
        newProjectButton.setIcon(FontAwesome.PLUS);
        DebugIdHelper.setDebugId(newProjectButton, "NEW_PROJECT_BTN");
        newProjectButton.setDescription(messages.getMessage("ProjectSelectionWindow.newBtnDescr"));
        newProjectButton.addClickListener(new CreateSampleListener(this));

        // Kept as a field because the samples view replaces these buttons with a status label and
        // the recent view puts them back.
        rightButtonsLayout = new HorizontalLayout(importButton, newProjectButton);
        rightButtonsLayout.setStyleName("right-layout");
        rightButtonsLayout.setSpacing(true);
        buttonsLayout.addComponent(rightButtonsLayout);
        buttonsLayout.setComponentAlignment(rightButtonsLayout, Alignment.MIDDLE_RIGHT);

        return buttonsLayout;
    }

    final void showRecentProjects() {
        // getComponentIndex gives -1 when the table is not a child, so the early return happens
        // only while the recent view is already on screen.
        if (recentTabActive &&
                getComponentIndex(projectTable) >= 0) {
            return;
        }
        // Clears whatever the samples view put on the right, such as its info label, and restores
        // the two buttons in their original order.
        rightButtonsLayout.removeAllComponents();
        rightButtonsLayout.addComponents(importButton, newProjectButton);

        if (samplesLayout != null) {
            removeComponent(samplesLayout);
        }
        // Both the sample layout and the placeholder leave the content slot before the table is
        // inserted again after the button bar.
        removeComponent(pleaseWaitLabel);
        addToContent(projectTable);

        samplesButton.removeStyleName("prj-selection-active-tab");
        recentButton.addStyleName("prj-selection-active-tab");

        recentTabActive = true;
    }

    //Sample projects section

    public void showSampleProjects() {
        // An HTML label takes the place of the import and new-project buttons while samples are
        // shown. Its text is set here when the catalog is loaded; otherwise the label is handed to
        // the loader.
        final Label info = new Label();
        info.setContentMode(ContentMode.HTML);

        rightButtonsLayout.removeAllComponents();
        rightButtonsLayout.addComponent(info);

        removeComponent(projectTable);
        samplesButton.addStyleName("prj-selection-active-tab");
        recentButton.removeStyleName("prj-selection-active-tab");

        // A null catalog means it has not been loaded yet, so the placeholder goes in and a load
        // is started. A loaded catalog goes straight to the list.
        if (samplesRepository == null) {
            pleaseWaitLabel.setMessage(messages.getMessage("SampleProjectWindow.pleaseWait"));
            addToContent(pleaseWaitLabel);

            // In read-only mode no load is started, and the placeholder keeps the read-only
            // message.
            if (userSettings.isReadOnly()) {
                pleaseWaitLabel.setMessage(messages.getMessage("SampleProjectLayout.readOnlyMode"));
                return;
            }

            // A new single-thread executor with a named thread is created for each load and passed
            // to SampleListLoader together with the info label.
            ExecutorService sampleRepositoryExecutor = Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().setNameFormat("ProjectSelectionScreenExecutor").build());
            sampleRepositoryExecutor.submit(new SampleListLoader(this, info, sampleRepositoryExecutor));
        } else {
            // Shows the catalog's query string in the info label.
            info.setValue(
                    messages.format("SampleProjectWindow.gitRepo", samplesRepository.getQueryAll()));
            showSamplesList();
        }
    }

    final void showSamplesList() {
        // If the table is back in the layout, the recent view is showing, so nothing from the
        // samples side is added over it.
        if (getComponentIndex(projectTable) >= 0) {
            return;
        }

        // Needs a loaded catalog. If it has no samples, the placeholder shows the not-found
        // message; on a later visit to the tab it is put back first.
        if (samplesRepository.getSamples().isEmpty()) {
            pleaseWaitLabel.setMessage(messages.getMessage("SampleProjectLayout.samplesNotFound"));
            if (getComponentIndex(pleaseWaitLabel) < 0) {
                addToContent(pleaseWaitLabel);
            }
        } else {
            // The sample layout is built from the first non-empty catalog and reused on later
            // visits.
            if (samplesLayout == null) {
                this.samplesLayout = new SampleProjectLayout(this.app, this, samplesRepository.getSamples());
            }
            // The placeholder comes out first so that only the sample layout fills the slot.
            removeComponent(pleaseWaitLabel);
            addToContent(samplesLayout);
        }
    }

    public void showPleaseWait() {
        // Resets the placeholder text, which may still hold the read-only or not-found message. It
        // then clears the slot so the placeholder is its only content.
        pleaseWaitLabel.setMessage(messages.getMessage("SampleProjectWindow.pleaseWait"));
        if (samplesLayout != null) {
            removeComponent(samplesLayout);
        }
        if (projectTable != null) {
            removeComponent(projectTable);
        }
        addToContent(pleaseWaitLabel);
    }

    @Override
    public void focus() {
        projectTable.focus();
    }

    @SuppressWarnings("unchecked")
    private void fillProjectTable(List<Project> items) {
        // Replaces the whole data source with a new BeanItemContainer, so each refill shows
        // exactly the given list.
        projectTable.setContainerDataSource(
                new BeanItemContainer(Project.class, items));
        projectTable.setVisibleColumns("name");

        // Vaadin's Table rejects adding a generated column id twice, so the old generator is
        // dropped before each refill adds a new one.
        projectTable.removeGeneratedColumn("name");

        // The visible name cell is produced by ProjectRowGenerator rather than taken from the bean
        // property text.
        projectTable.addGeneratedColumn("name", new ProjectRowGenerator(this));
        projectTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
    }

    final void showLocalHistoryWindow(Project project) {
        try {
            // Any failure while loading revisions or opening the window ends in the catch and is
            // shown as a tray message.
            List revisions = repositoryService.getRevisions(project);

            LocalHistoryWindow historyWindow = new LocalHistoryWindow(app, project, revisions);

            // The intersection cast makes the lambda serializable along with the window that holds
            // it. Only a confirmed close goes on to open the project.
            historyWindow.addCloseListener((Window.CloseListener & Serializable) event -> {
                if (historyWindow.isConfirmed()) {
                    openProjectSafely(project);
                }
            });
            app.showWindow(historyWindow);
        } catch (Exception e) {
            app.showTrayNotification(e.getMessage());
        }
    }

    final void openProject(Project project) {
        // Without a repository, the project folder is first checked for unknown repositories. If
        // none are found, the repository is looked up directly; otherwise the user must commit the
        // editor before that lookup happens.
        if (project.getRepository() == null) {
            File projectPath = new File(project.getPath());
            Collection<Repository> repositories = repositoryChecker.getUnknownRepositories(projectPath);
            if (repositories.isEmpty()) {
                attachRepository(project, projectPath);
            } else {
                UnknownRepositoriesEditor editor = new UnknownRepositoriesEditor(app);
                editor.setRepositories(repositories);
                // Closing the editor without committing leaves the project unopened.
                editor.addCloseListener((Window.CloseListener & Serializable) e -> {
                    if (editor.isCommitted()) {
                        attachRepository(project, projectPath);
                    }
                });

                app.showWindow(editor);
            }
        } else {
            checkSessionAndOpen(project);
        }
    }

    private void attachRepository(Project project, File projectPath) {
        // A null result stops here with a notice and the project stays without a repository. On
        // success, the repository is stored on the project before the access check.
        Repository repo = repositoryChecker.findRepository(projectPath);
        if (repo == null) {
            app.showTrayNotification(messages.getMessage("Repository.cubaRepositoryNotFound"));
            return;
        }
        project.setRepository(repo);
        checkSessionAndOpen(project);
    }

    private void checkSessionAndOpen(Project project) {
        // The true flag reaches runWithAccessCheck as updateSession, which is passed on to the
        // conflict dialog handler.
        runWithAccessCheck(new OpenProjectTask(this, project), true);
    }

    public void runWithAccessCheck(Runnable runnable, boolean updateSession) {
        // Runs at once when access checks are off or nobody else holds access, locking access
        // first. Otherwise a dialog offers the read-only and terminate options, and
        // ConfirmDialogCloseHandler receives the runnable and the flag.
        if (!userSettings.isAccessCheckEnabled() || !accessChecker.isAccessedElsewhere()) {
            accessChecker.lockAccess(userSettings, false);
            runnable.run();
        } else {
            ProgressDialog dialog = ProgressDialog.show(app, messages.getMessage("WelcomeView.accessConflictTitle"),
                    messages.getMessage("WelcomeView.accessConflictMsg"),
                    new String[]{messages.getMessage("WelcomeView.accessConflictReadOnly"), messages.getMessage("WelcomeView.accessConflictTerminate")},
                    "525px", new ConfirmDialogCloseHandler(this, runnable, updateSession));

            DebugIdHelper.setDebugId(dialog, "multipleAccessDetected");

            dialog.addStyleName("close-less-window");
        }
    }

    @Override
    public void onProjectAdded(Project p) {
    }

    @Override
    public void onProjectRemoved(Project p) {
        // The list is read again from projectManager so that the removed project drops out of the
        // table.
        List<Project> items = projectManager.getProjects();
        fillProjectTable(items);
    }

    @Override
    public void refreshProjects() {
        // Reloads before reading, then switches back to the recent tab and selects the first row,
        // so the user sees the refreshed list.
        this.projectManager.reload();
        List<Project> items = projectManager.getProjects();
        fillProjectTable(items);

        showRecentProjects();
        focusFirstProject();
    }

    @Override
    public void onProjectError(Project p, String err) {
        // An error is answered with a full refresh; the error text is not shown here.
        refreshProjects();
    }

    public boolean openProjectSafely(Project project) {
        // A null project returns false without doing anything.
        if (project != null) {
            try {
                // The project is touched before the restriction checks, so a project that is
                // blocked below is still touched.
                projectManager.touchProject(project);

                ProjectLocation location = sessionState.getLocation();
                // Restrictions apply only when the session has a location. Info restriction is
                // checked before project restriction; each shows a notice with its own template
                // and returns false.
                if (location != ProjectLocation.NONE) {
                    if (sessionState.isInfoRestricted(project.getInfo())) {
                        new ImportNoticeWindow(this.app, location, ProjectTemplate.INFO,
                                false, messages.getMessage("ILW.opnPrjCpt")).show();
                        return false;
                    } else if (sessionState.isProjectRestricted(project)) {
                            new ImportNoticeWindow(this.app, location, ProjectTemplate.PROJECT,
                                    false, messages.getMessage("ILW.opnPrjCpt")).show();
                            return false;
                    }
                }

                projectOpener.openProject(project);
                return true;
            } catch (Exception e) {
                // Any exception from touching, checking or opening lands here, and the method then
                // returns false.
                log.error("Unable to open the project " + project.getPath(), e);

                // Registers a browser function so the link in the error message can open the
                // repositories editor for this project.
                String functionName = registerOpenRepositoriesEditor(project);

                Notification notification = new Notification("Unable to open the project",
                        HtmlEscapers.htmlEscaper().escape(String.valueOf(e.getMessage()))
                                + "<br/><br/>Please, check credentials of project repositories. " +
                                "<a href='javascript:" + functionName + "()'>Open repositories editor.</a>",
                        Notification.Type.ERROR_MESSAGE);
                notification.setHtmlContentAllowed(true);
                // 600000 ms keeps the error on screen for ten minutes unless the user dismisses
                // it.
                notification.setDelayMsec(600000);
                app.showNotification(notification);
            }
        }
        return false;
    }

    private String registerOpenRepositoriesEditor(Project project) {
        // The millisecond suffix gives each failure its own function name, one per millisecond.
        String functionName = "openRepositoriesEditor" + System.currentTimeMillis();
        JavaScript javaScript = JavaScript.getCurrent();
        javaScript.addFunction(functionName,
                (JavaScriptFunction & Serializable) params -> {
                    try {
                        String projectPath = project.getPath();
                        File projectDir = new File(projectPath);
                        // Repositories are read from the project folder when the link is clicked,
                        // not when the error happened.
                        Collection<Repository> repositories = repositoryChecker.getProjectRepositories(projectDir);
                        if (repositories.isEmpty()) {
                            app.showTrayNotification(
                                    messages.format("ProjectSelectionWindow.repositoriesAreEmpty", projectPath));
                            return;
                        }

                        RepositoriesEditor editor = new RepositoriesEditor(app);
                        editor.setRepositories(repositories);
                        // Committing the editor runs attachRepository, which looks the repository
                        // up again and then continues to the access check and open.
                        editor.addCloseListener((Window.CloseListener & Serializable) event -> {
                            if (editor.isCommitted()) {
                                attachRepository(project, projectDir);
                            }
                        });

                        app.showWindow(editor);
                    } finally {
                        // The function is removed in finally, so the link works only once, even
                        // when the repository list is empty or the editor fails.
                        javaScript.removeFunction(functionName);
                    }
                }
        );

        return functionName;
    }

    final void confirmRemoveProject(final Project project) {
        // The option order fixes the index passed to RemoveProjectConfirmListener: 0 for removing
        // from the studio, 1 for the disk option and 2 for cancel.
        List<String> options = new ArrayList<>(3);
        options.add(messages.getMessage("ProjectSelectionWindow.removeConfirmFromStudio"));
        options.add(messages.getMessage("ProjectSelectionWindow.removeConfirmFromDisk"));
        options.add(messages.getMessage(MessageKeys.CANCEL));

        app.showOptionsDialog(messages.getMessage("ConfirmDialog.title"),
                messages.format("ProjectSelectionWindow.removeConfirm", project.getName()),
                options.toArray(new String[options.size()]),
                new RemoveProjectConfirmListener(this, project));
    }
}
