/*
 * Builds the start screen of a Vaadin UI where a user picks, filters, imports, creates, removes or
 * opens a registered project, and switches between a projects tab, a samples tab and a settings
 * tab. The screen is one vertical layout: a stretch label, the caption bar, the tab's main
 * component and another stretch label, and each tab switch swaps only the main component and the
 * right side of the caption bar. Opening a project first settles its repositories, then passes the
 * session check, then the license and Gradle checks in openProject, and finally hands the project
 * to the model. The screen listens to the model and to the project registry, so closing a project
 * or changing the list rebuilds the table and returns to the projects tab.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.history.LocalHistoryFacade;
import com.telsaria.studio.backend.licensecommon.LicenseViolationType;
import com.telsaria.studio.backend.licensecommon.SubscriptionFileError;
import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.GradleWorker;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.pm.RegisteredProjects;
import com.telsaria.studio.backend.settings.SettingsHelper;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.exceptions.BuildGradleNotFoundException;
import com.telsaria.studio.common.exceptions.CubaRepositoryNotFoundException;
import com.telsaria.studio.common.model.GitSamplesInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.Revision;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.SessionManager;
import com.telsaria.studio.ui.app.SettingsLayout;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.license.InvalidLicenseWindow;
import com.telsaria.studio.ui.pm.sample.GitHubApiWorker;
import com.telsaria.studio.ui.pm.sample.SampleProjectLayout;
import com.telsaria.studio.ui.projectprops.OpenProjectTask;
import com.telsaria.studio.ui.projectprops.ConfirmCloseListener;
import com.telsaria.studio.ui.projectprops.ProjectRemoveConfirmListener;
import com.telsaria.studio.ui.project.ShowRecentProjectsListener;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.MouseEventDetails;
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
import java.io.IOException;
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

public class ProjectSelectionScreen extends VerticalLayout implements RegisteredProjects.Listener, ModelHolder.Listener {

    /**
     * The screen registers itself as a listener on both the model and the project registry, and
     * the constructor sets only fields and size. All child components are built later in init, so
     * projectTable and the other UI fields stay null until then.
     */
    public Log log = LogFactory.getLog(getClass());
    public Table projectTable;
    private SampleProjectLayout sampleProjectLayout;
    public App app;
    public RegisteredProjects registeredProjects;
    private ImportProjectWindow importProjectWindow;
    private NewProjectWindow newProjectWindow;
    public final GitHubApiWorker gitHubApiWorker;
    private ModelHolder model;
    public Messages msg;
    private Button newBtn;
    private Button importBtn;
    private TextField filterField;
    private HorizontalLayout filterLayout;
    private Button showFilterBtn;
    private Button projectsBtn;
    private Button samplesBtn;
    private Button settingsBtn;
    /**
     * Caches the sample list after the first successful fetch, so the samples tab fetches from
     * GitHub once per screen.
     */
    public GitSamplesInfo gitSamplesInfo;
    private HorizontalLayout captionLayout;
    private HorizontalLayout captionRightLayout;
    /**
     * A single message layout is shared by the samples tab, the progress placeholder and the error
     * display, so each tab switch must remove it before another main component is added.
     */
    public final MsgLayout msgLayout = new MsgLayout();
    /**
     * Created on the first call to showProgressDialog and reused after that; checkGradle only
     * updates its message when it is non-null.
     */
    private OptionsDialog progressDialog;
    public SessionManager sessionManager;
    public Config config;
    private AppSubscriptionUtils appSubscriptionUtils;
    private final LocalHistoryFacade localHistoryFacade;
    private final ProjectParser projectParser;
    private SettingsLayout settingsLayout;

    /**
     * Name of the browser-side function registered in init and called from the link that
     * openProject puts into its error notification, so both places must use the same constant.
     */
    public static final String OPEN_REPOSITORIES_EDITOR_FUNC_NAME = "openRepositoriesEditor";

    private final AstGenerator astGenerator;
    private GradleWorker gradleWorker;

    public ProjectSelectionScreen(App app, RegisteredProjects registeredProjects,
                                  ImportProjectWindow importProjectWindow,
                                  NewProjectWindow newProjectWindow,
                                  GitHubApiWorker gitHubApiWorker,
                                  ModelHolder model, Messages msg,
                                  SessionManager sessionManager,
                                  Config config, AppSubscriptionUtils appSubscriptionUtils,
                                  LocalHistoryFacade localHistoryFacade,
                                  ProjectParser projectParser,
                                  AstGenerator astGenerator,
                                  GradleWorker gradleWorker) {
        this.app = app;
        this.registeredProjects = registeredProjects;
        this.importProjectWindow = importProjectWindow;
        this.newProjectWindow = newProjectWindow;
        this.gitHubApiWorker = gitHubApiWorker;
        this.model = model;
        this.msg = msg;
        this.sessionManager = sessionManager;
        this.config = config;
        this.appSubscriptionUtils = appSubscriptionUtils;
        this.localHistoryFacade = localHistoryFacade;
        this.projectParser = projectParser;
        this.astGenerator = astGenerator;
        this.gradleWorker = gradleWorker;
        model.addListener(this);

        setWidth(800, Sizeable.Unit.PIXELS);
        setHeight("100%");
        setStyleName("project-selection-screen");
        setSpacing(true);

        DebugIdHelper.setDebugId(this, "PROJECT_SELECTION_SCREEN");

        registeredProjects.addListener(this);
    }

    @PostConstruct
    public void init() {
        // The UI has to exist before the function is registered, because the function's handler
        // reopens a project through the table's registry.
        createUi();
        JavaScript javaScriptInstance = JavaScript.getCurrent();
        // The intersection cast makes the lambda Serializable, like the Vaadin components that
        // hold it. The single argument is the project path, in the form that openProject escaped
        // into the link.
        javaScriptInstance.addFunction(OPEN_REPOSITORIES_EDITOR_FUNC_NAME, (JavaScriptFunction & Serializable) arguments -> {
            String projectPath = arguments.getString(0);
            File projectFile = new File(projectPath);
            Collection<Repository> projectRepositories;
            try {
                projectRepositories = projectParser.getProjectRepositories(projectFile, false);
            } catch (BuildGradleNotFoundException | CubaRepositoryNotFoundException e) {
                app.showWrapNotification(e.getMessage());
                return;
            }
            // An empty repository list leaves nothing to edit, so the user gets a message and no
            // editor opens.
            if (projectRepositories.isEmpty()) {
                app.showWrapNotification(msg.format("ProjectSelectionWindow.repositoriesAreEmpty", projectPath));
                return;
            }

            RepositoriesEditor repositoriesEditor = new RepositoriesEditor(app);
            repositoriesEditor.activate(projectRepositories);

            // The project is reopened only when the editor was committed and the path still
            // matches a registered project. Closing the editor any other way does nothing.
            repositoriesEditor.addCloseListener((Window.CloseListener & Serializable) e -> {
                if (repositoriesEditor.isCommitted()) {
                    Project project = registeredProjects.findProjectByPath(projectPath);
                    if (project != null) {
                        populateRepositoryAndOpenProject(project, projectFile);
                    }
                }
            });
            app.showWindow(repositoriesEditor);
        });
    }

    @PreDestroy
    public void stop() {
        JavaScript javaScriptInstance = JavaScript.getCurrent();
        // JavaScript.getCurrent returns null when no page is current, so the removal is skipped in
        // that case and only attempted when a page exists.
        if (javaScriptInstance != null) {
            javaScriptInstance.removeFunction(OPEN_REPOSITORIES_EDITOR_FUNC_NAME);
        }
    }


    private void createUi() {
        Label upStretchLabel = new Label();
        upStretchLabel.setHeight("100%");
        addComponent(upStretchLabel);
        // Both stretch labels get ratio 1.5 and the main component gets 7, so the free height is
        // split 1.5 : 7 : 1.5 and the tab content takes 70%. The caption bar has no ratio and
        // keeps its natural height.
        setExpandRatio(upStretchLabel, 1.5f);

        captionLayout = createCaptionLayout();
        addComponent(captionLayout);

        createProjectTable();
        // The settings layout is built here but added only when the settings tab is shown.
        settingsLayout = new SettingsLayout(app, msg, config);

        Label bottomStretchLabel = new Label();
        bottomStretchLabel.setHeight("100%");
        addComponent(bottomStretchLabel);
        setExpandRatio(bottomStretchLabel, 1.5f);

        addMainComponent(projectTable);
    }

    public void addMainComponent(Component mainComponent) {
        // Searches for the caption bar and inserts the component just after it, which puts it
        // between the caption and the bottom stretch label. With [top stretch, caption, bottom
        // stretch] the component goes to index 2. If the caption is missing or is the last child,
        // the component is simply appended.
        for (int currComponentIdx = 0; currComponentIdx < getComponentCount() - 1; currComponentIdx++) {
            Component currComponent = getComponent(currComponentIdx);
            if (currComponent == captionLayout) {
                addComponent(mainComponent, currComponentIdx + 1);
                setExpandRatio(mainComponent, 7f);
                return;
            }
        }
        addComponent(mainComponent);
    }

    private void createProjectTable() {
        projectTable = new Table();
        projectTable.setStyleName("project-table");
        projectTable.addStyleName("local-project-table");
        projectTable.addStyleName("non-selectable");
        DebugIdHelper.setDebugId(projectTable, "projectSelectionWindowTable");
        projectTable.setSizeFull();
        projectTable.setSelectable(true);
        projectTable.setMultiSelect(false);
        projectTable.setImmediate(true);

        List<Project> projects = registeredProjects.getProjects();
        initTableData(projects);
        projectTable.addShortcutListener(new ShortcutListener("Open project",
                ShortcutAction.KeyCode.ENTER, new int[]{}) {
            @Override
            public void handleAction(Object sender, Object target) {
                // Vaadin passes the focused component as the target, so Enter opens a project only
                // while the table itself has focus, not while the filter field does.
                if (target != projectTable) {
                    return;
                }

                Object value = projectTable.getValue();
                if (value instanceof Project) {
                    checkSessionAndAdjustRepoAndOpenProject((Project) value);
                }
            }
        });

        focusAndSelectFirstRow();
    }

    public void focusAndSelectFirstRow() {
        projectTable.focus();
        Collection<?> items = projectTable.getItemIds();
        // With an empty table the selection is left unchanged.
        if (!items.isEmpty()) {
            projectTable.setValue(items.iterator().next());
        }
    }

    public void focusAndSelectProject(Project project) {
        projectTable.focus();
        projectTable.setValue(project);
        // Scrolls the table so the given project becomes the first visible row.
        projectTable.setCurrentPageFirstItemId(project);
    }

    private HorizontalLayout createCaptionLayout() {
        final HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setStyleName("buttons-panel");
        captionLayout.setSpacing(true);
        captionLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);

        projectsBtn = new StudioButton(msg.get("ProjectSelectionScreen.projects"));
        DebugIdHelper.setDebugId(projectsBtn, "RECENT_BTN");
        projectsBtn.setStyleName("prj-selection-active-tab");
        projectsBtn.addStyleName("borderless");
        projectsBtn.addStyleName("large");
        // The projects tab starts out active, which matches the table that createUi adds as the
        // first main component.
        projectsBtn.addClickListener(new ShowRecentProjectsListener(this));
        samplesBtn = new StudioButton(msg.get("ProjectSelectionWindow.samples"));
        DebugIdHelper.setDebugId(samplesBtn, "PROJECT_SELECTION_WINDOW_SAMPLES_BTN");
        samplesBtn.addStyleName("borderless");
        samplesBtn.addStyleName("large");
        samplesBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                showSampleProjectWindow();
            }
        });
        settingsBtn = new StudioButton(msg.get("ProjectSelectionScreen.settings"));
        settingsBtn.addStyleName("borderless");
        settingsBtn.addStyleName("large");
        settingsBtn.addClickListener((Button.ClickListener & Serializable) event -> showSettingsLayout());

        HorizontalLayout leftLayout = new HorizontalLayout(projectsBtn, samplesBtn, settingsBtn);
        leftLayout.addStyleName("left-layout");
        leftLayout.setSpacing(true);
        captionLayout.addComponent(leftLayout);
        captionLayout.setComponentAlignment(leftLayout, Alignment.MIDDLE_LEFT);
        captionLayout.setExpandRatio(leftLayout, 1f);

        StudioButton hideFilterBtn = new StudioButton();
        hideFilterBtn.addStyleName("borderless");
        hideFilterBtn.addStyleName("narrow-button");
        hideFilterBtn.setIcon(FontAwesome.TIMES);
        hideFilterBtn.setHeight(24, Sizeable.Unit.PIXELS);

        filterField = new TextField();
        filterField.setWidth(200, Sizeable.Unit.PIXELS);
        filterField.setIcon(FontAwesome.SEARCH);
        filterField.addStyleName("inline-icon");
        // Each keystroke that changes the value rebuilds the table from the registry with the
        // current filter applied.
        filterField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            initFilteredTableData();
        });

        filterLayout = new HorizontalLayout();
        // The filter starts hidden behind the search button; showing it hides that button, and
        // hideFilter restores it.
        filterLayout.setVisible(false);
        filterLayout.setWidth(200, Sizeable.Unit.PIXELS);
        filterLayout.addComponent(filterField);
        filterLayout.setExpandRatio(filterField, 1);
        filterLayout.addComponent(hideFilterBtn);
        filterLayout.setComponentAlignment(hideFilterBtn, Alignment.MIDDLE_RIGHT);

        showFilterBtn = new StudioButton();
        showFilterBtn.setStyleName("search-btn");
        showFilterBtn.setIcon(FontAwesome.SEARCH);
        showFilterBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            showFilterBtn.setVisible(false);
            filterLayout.setVisible(true);
            filterField.focus();
        });

        hideFilterBtn.addClickListener((Button.ClickListener & Serializable) event -> hideFilter());

        importBtn = new StudioButton(msg.get("ProjectSelectionWindow.import"));
        importBtn.setStyleName("import-btn");
        importBtn.setIcon(FontAwesome.DOWNLOAD);
        importBtn.setDescription(msg.get("ProjectSelectionWindow.importBtnDescr"));
        importBtn.addClickListener((Button.ClickListener & Serializable) event -> showImportProjectWindow());

        newBtn = new StudioButton(msg.get("ProjectSelectionWindow.createNew"));
        newBtn.setStyleName("new-btn");
        newBtn.setIcon(FontAwesome.PLUS);
        DebugIdHelper.setDebugId(newBtn, "NEW_PROJECT_BTN");
        newBtn.setDescription(msg.get("ProjectSelectionWindow.newBtnDescr"));
        newBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // A new project can be created only after the session check, the same check used
                // for import, deletion and opening.
                checkSession(new Runnable() {
                    @Override
                    public void run() {
                        newProjectWindow.show();
                    }
                }, false);

            }
        });

        // This is the caption content of the projects tab. The samples and settings tabs clear it,
        // and showProjectsLayout adds the same four components back.
        captionRightLayout = new HorizontalLayout(filterLayout, showFilterBtn, importBtn, newBtn);
        captionRightLayout.setStyleName("right-layout");
        captionRightLayout.setSpacing(true);
        captionLayout.addComponent(captionRightLayout);
        captionLayout.setComponentAlignment(captionRightLayout, Alignment.MIDDLE_RIGHT);
        return captionLayout;
    }

    private void hideFilter() {
        // Clearing the value fires the filter listener, which restores the full project list
        // before the filter row is hidden.
        filterField.setValue("");
        filterLayout.setVisible(false);
        showFilterBtn.setVisible(true);
    }

    private void showProjectsLayout() {
        // While the settings layout is frozen it cannot be left: the tab switch is refused with a
        // notice.
        if (settingsLayout.isFreeze()) {
            app.showWrapNotification(msg.get("SettingsLayout.freezeDescr"));
            return;
        }
        // Leaving the method when the table is already shown keeps it from being added twice and
        // keeps the caption contents as they are.
        if (isActiveComponent(projectTable)) {
            return;
        }
        captionRightLayout.removeAllComponents();
        captionRightLayout.addComponents(filterLayout, showFilterBtn, importBtn, newBtn);
        // Null is skipped because the samples layout is created only on the first visit to a
        // non-empty samples tab.
        removeComponentIfNull(sampleProjectLayout);
        removeComponentIfNull(settingsLayout);
        removeComponent(msgLayout);
        addMainComponent(projectTable);
        updateActiveBtnStyle(projectsBtn);
    }

    private boolean isActiveComponent(@Nullable Component component) {
        // A component counts as active only while it is a direct child of this layout.
        return component != null && getComponentIndex(component) >= 0;
    }

    private void removeComponentIfNull(Component c) {
        if (c != null) {
            removeComponent(c);
        }
    }

    private void showSampleProjectWindow() {
        if (settingsLayout.isFreeze()) {
            app.showWrapNotification(msg.get("SettingsLayout.freezeDescr"));
            return;
        }
        if (isActiveComponent(sampleProjectLayout)) {
            return;
        }
        final Label gitRepoLabel = new Label();
        gitRepoLabel.setContentMode(ContentMode.HTML);
        // The right side of the caption bar is replaced with a label that shows the samples source
        // once it is known.
        captionRightLayout.removeAllComponents();
        captionRightLayout.addComponent(gitRepoLabel);
        removeComponentIfNull(settingsLayout);
        removeComponent(projectTable);
        updateActiveBtnStyle(samplesBtn);

        // The first visit shows a wait message and starts a fetch; later visits reuse
        // gitSamplesInfo.
        if (gitSamplesInfo == null) {
            msgLayout.setMsg(msg.get("SampleProjectWindow.pleaseWait"));
            addMainComponent(msgLayout);

            // In offline mode no fetch is attempted and the wait message is replaced with the
            // read-only notice, so gitSamplesInfo stays null and the next visit comes back here.
            if (config.isOfflineMode()) {
                msgLayout.setMsg(msg.get("SampleProjectLayout.readOnlyMode"));
                return;
            }

            // A dedicated single-thread executor runs one fetch and is shut down in the finally
            // block, so its thread ends whether the fetch succeeds or fails.
            final ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ProjectSelectionScreenExecutor");
            executor.submit(new Runnable() {
                @Override
                @NewBackgroundThread
                public void run() {
                    try {
                        gitSamplesInfo = gitHubApiWorker.getSamplesInfo();
                        // Components are only changed inside app.accessSynchronously, because this
                        // code runs on the background thread.
                        app.accessSynchronously(() -> {
                            gitRepoLabel.setValue(msg.format("SampleProjectWindow.gitRepo", gitSamplesInfo.getQueryAll()));
                            initSampleProjectLayout();
                        });
                    } catch (Exception e) {
                        // This local msg hides the Messages field for the rest of the catch block.
                        // The text goes into an HTML label, where pre-line keeps the line breaks
                        // of the exception text.
                        final String msg = "Unable to read the list of samples: " + e;
                        log.warn(msg, e);
                        app.accessSynchronously(() -> {
                            msgLayout.setMsg("<b style='white-space: pre-line;'>" + msg + "</b>");
                            addMainComponent(msgLayout);
                        });
                    } finally {
                        executor.shutdown();
                    }
                }
            });
        } else {
            if (config.isOfflineMode()) {
                // When samples are cached but offline mode is on, only the read-only notice is
                // shown and the repository label stays empty.
                addMainComponent(msgLayout);
                msgLayout.setMsg(msg.get("SampleProjectLayout.readOnlyMode"));
            } else {
                gitRepoLabel.setValue(msg.format("SampleProjectWindow.gitRepo", gitSamplesInfo.getQueryAll()));
                initSampleProjectLayout();
            }
        }
    }

    public void showImportProjectWindow() {
        checkSession(() -> {
            // If the import window is already showing, it is not reset or shown again.
            if (importProjectWindow.isAttached()) {
                return;
            }
            importProjectWindow.reset();
            app.showWindow(importProjectWindow);
        }, false);
    }

    public void freezeSettingsLayout() {
        // After this call the projects and samples tabs refuse to open until the settings are
        // saved.
        settingsLayout.freezeUntilSave();
    }

    public void showSettingsLayout() {
        // The settings tab has no freeze check, and returning early here avoids calling activate
        // and adding the layout a second time.
        if (isActiveComponent(settingsLayout)) {
            return;
        }
        captionRightLayout.removeAllComponents();
        removeComponentIfNull(sampleProjectLayout);
        removeComponentIfNull(projectTable);
        removeComponent(msgLayout);
        settingsLayout.activate();
        addMainComponent(settingsLayout);
        updateActiveBtnStyle(settingsBtn);
    }

    private void updateActiveBtnStyle(Button activeBtn) {
        // Of the three tab buttons, exactly the active one keeps the active-tab style.
        for (Button button : Arrays.asList(samplesBtn, projectsBtn, settingsBtn)) {
            if (button == activeBtn) {
                button.addStyleName("prj-selection-active-tab");
            } else {
                button.removeStyleName("prj-selection-active-tab");
            }
        }
    }

    public void initSampleProjectLayout() {
        // The fetch may finish after the user has moved to another tab, and in that case the
        // samples content must not be added.
        if (isActiveComponent(projectTable) || isActiveComponent(settingsLayout)) {
            return;
        }
        // Getting here requires gitSamplesInfo to be non-null, which both callers ensure before
        // calling.
        if (gitSamplesInfo.getSamples().isEmpty()) {
            msgLayout.setMsg(msg.get("SampleProjectLayout.samplesNotFound"));
            // On a later visit to the tab the message layout was removed, so it is put back.
            if (!isActiveComponent(msgLayout)) {
                addMainComponent(msgLayout);
            }
        } else {
            // The samples layout is built once from the cached list and reused on every later
            // visit.
            if (sampleProjectLayout == null) {
                sampleProjectLayout = new SampleProjectLayout(app, this, gitSamplesInfo.getSamples());
            }
            removeComponent(msgLayout);
            addMainComponent(sampleProjectLayout);
        }
    }

    public void showPleaseWaitLab() {
        msgLayout.setMsg(msg.get("SampleProjectWindow.pleaseWait"));

        // Swaps whatever samples or project content is showing for the wait message in the main
        // slot.
        removeComponentIfNull(sampleProjectLayout);
        removeComponentIfNull(projectTable);
        addMainComponent(msgLayout);
    }

    @Override
    public void focus() {
        projectTable.focus();
    }

    private void initFilteredTableData() {
        final String value = filterField.getValue();
        List<Project> projectsList = registeredProjects.getProjects();
        if (StringUtils.isNotEmpty(value)) {
            // Keeps only projects whose name contains the filter text in any letter case, so
            // "shop" keeps "WebShop". An empty filter keeps all projects.
            projectsList.removeIf(project -> !StringUtils.containsIgnoreCase(project.getName(), value));
        }
        initTableData(projectsList);
    }

    private void initTableData(List<Project> projects) {
        // The container exposes only name and path. Only name is visible, and it is replaced by
        // the generated cell below.
        projectTable.setContainerDataSource(new BeanItemContainer<Project>(Project.class, projects) {
            @Override
            public Collection<String> getContainerPropertyIds() {
                return Arrays.asList("name", "path");
            }
        });
        projectTable.setVisibleColumns("name");

        // The old generator is removed first because this method runs again on every filter change
        // and refresh, and the same column id cannot get a second generator.
        projectTable.removeGeneratedColumn("name");
        projectTable.addGeneratedColumn("name", new Table.ColumnGenerator() {
            @Override
            public Object generateCell(Table source, final Object itemId, Object columnId) {
                if (!(itemId instanceof Project)) {
                    return "Unknown project";
                }

                final Project currProject = (Project) itemId;

                final HorizontalLayout content = new HorizontalLayout();
                content.setSizeFull();
                // Left clicks on the row area select the project, and a left double click opens
                // it. Other mouse buttons are ignored.
                content.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
                    @Override
                    public void layoutClick(LayoutEvents.LayoutClickEvent event) {
                        if (event.getButton() == MouseEventDetails.MouseButton.LEFT) {
                            if (event.isDoubleClick())
                                checkSessionAndAdjustRepoAndOpenProject(currProject);
                            else projectTable.select(currProject);
                        }
                    }
                });

                final HorizontalLayout clickable = new HorizontalLayout();
                // A single left click on the name and path block opens the project without needing
                // a double click.
                clickable.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
                    @Override
                    public void layoutClick(LayoutEvents.LayoutClickEvent event) {
                        if (event.getButton() == MouseEventDetails.MouseButton.LEFT) {
                            checkSessionAndAdjustRepoAndOpenProject(currProject);
                        }
                    }
                });
                clickable.setStyleName("project-name-clickable-layout");
                clickable.setSizeUndefined();

                content.addComponent(clickable);
                content.setComponentAlignment(clickable, Alignment.MIDDLE_LEFT);

                String prjPath = currProject.getPath();
                // StringUtils.abbreviate keeps the result at 110 characters with a trailing "...",
                // so a 150-character path shows its first 107 characters plus "...".
                String processedPrjPath = prjPath.length() > 110
                        ? StringUtils.abbreviate(prjPath, 110)
                        : prjPath;

                // Name and path are HTML-escaped because the label renders HTML.
                String desc = "<span class='project-name'>" + StringEscapeUtils.escapeHtml(currProject.getName()) + "</span><br>" +
                        "<span class='project-path'>" + StringEscapeUtils.escapeHtml(processedPrjPath) + "</span>";
                final Label descLab = new Label(desc, ContentMode.HTML);
                descLab.setStyleName("project-descr-lab");
                descLab.setSizeUndefined();

                clickable.addComponent(descLab);

                final Button showLocalHistory = new StudioButton(FontAwesome.HISTORY);
                showLocalHistory.setDescription("Show local history");
                showLocalHistory.setStyleName("borderless");
                showLocalHistory.addStyleName("hiding-project-btn");
                showLocalHistory.addClickListener(new Button.ClickListener() {
                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        checkSession(() -> showLocalHistoryWindow(currProject), false);
                    }
                });
                // The history button is shown only for projects whose settings enable remembering
                // local changes.
                showLocalHistory.setVisible(SettingsHelper.isRememberLocalChanges(currProject));

                final Button deleteBtn = new StudioButton(FontAwesome.TRASH_O);
                deleteBtn.setDescription("Delete project");
                deleteBtn.setStyleName("borderless");
                deleteBtn.addStyleName("hiding-project-btn");
                deleteBtn.addClickListener(new Button.ClickListener() {
                    @Override
                    public void buttonClick(Button.ClickEvent event) {
                        checkSession(new Runnable() {
                            @Override
                            public void run() {
                                removeProject(currProject);
                            }
                        }, false);
                    }
                });

                final HorizontalLayout buttonsLayout = new HorizontalLayout(showLocalHistory, deleteBtn);
                buttonsLayout.setStyleName("hiding-project-layout");
                buttonsLayout.setSizeUndefined();
                content.addComponent(buttonsLayout);
                content.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

                return content;
            }
        });
        projectTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
    }

    public void showLocalHistoryWindow(final Project project) {
        try {
            List<Revision> revisions = localHistoryFacade.getRevisions(project);

            final LocalHistoryWindow localHistoryWindow = new LocalHistoryWindow(app, project, revisions);
            localHistoryWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                // Committing the history window opens the project through the same repository
                // check as a double click.
                if (localHistoryWindow.isCommitted()) {
                    checkSessionAndAdjustRepoAndOpenProject(project);
                }
            });
            app.showWindow(localHistoryWindow);
        } catch (Exception e) {
            app.showWrapNotification(e.getMessage());
        }
    }

    private void checkSessionAndAdjustRepoAndOpenProject(Project currProject) {
        // A project without a known platform repository first has its build checked for unknown
        // repositories, and the user must commit the editor before it opens. A project that
        // already has one is opened without re-reading its repositories.
        if (currProject.getCubaRepository() == null) {
            final File projectPath = new File(currProject.getPath());
            final Collection<Repository> unknownRepositories = projectParser.getUnknownRepositories(projectPath);

            if (unknownRepositories.isEmpty()) {
                populateRepositoryAndOpenProject(currProject, projectPath);
            } else {
                UnknownRepositoriesEditor unknownRepositoriesEditor = new UnknownRepositoriesEditor(app);
                unknownRepositoriesEditor.activate(unknownRepositories);

                unknownRepositoriesEditor.addCloseListener((Window.CloseListener & Serializable) e -> {
                    if (unknownRepositoriesEditor.isCommitted()) {
                        populateRepositoryAndOpenProject(currProject, projectPath);
                    }
                });
                app.showWindow(unknownRepositoriesEditor);
            }
        } else {
            checkSessionAndOpenProject(currProject);
        }
    }

    private void populateRepositoryAndOpenProject(Project currProject, File projectPath) {
        try {
            // The repositories read from the build are copied into a new list and set on the
            // project before the session check and opening.
            final Collection<Repository> projectRepositories = projectParser.getProjectRepositories(projectPath, true);
            currProject.setRepositories(new ArrayList<>(projectRepositories));
            checkSessionAndOpenProject(currProject);
        } catch (CubaRepositoryNotFoundException e) {
            app.showWrapNotification(e.getMessage());
        } catch (BuildGradleNotFoundException e) {
            OptionsDialog.show(app,
                    msg.get("WelcomeView.projectNotFound.title"),
                    e.getMessage(),
                    new String[]{
                            msg.get(Messages.Common.OK),
                            msg.get("WelcomeView.projectNotFound.removeFromList"),
                            msg.get("WelcomeView.projectNotFound.import")
                    },
                    (OptionsDialog.Listener) result -> {
                        // The choices are 0 = OK, 1 = remove from the list and 2 = import. Choice
                        // 2 has no break, so it also runs choice 1: it shows the import window,
                        // removes the project and selects the first row.
                        switch (result) {
                            case 2:
                                showImportProjectWindow();
                            case 1:
                                registeredProjects.removeProject(currProject);
                                focusAndSelectFirstRow();
                            default:
                                break;
                        }
                    });
        }
    }

    public void checkSessionAndOpenProject(final Project currProject) {
        checkSession(new OpenProjectTask(this, currProject), true);
    }

    public void checkSession(Runnable acceptAction, boolean runAnyway) {
        // The conflict dialog appears only when standard mode is on and a normal session already
        // exists. Its listener receives both the action and runAnyway.
        if (config.isStandardModeEnabled() && sessionManager.hasNormalSession()) {
            OptionsDialog optionsDialog = OptionsDialog.show(app,
                    msg.get("WelcomeView.accessConflictTitle"),
                    msg.get("WelcomeView.accessConflictMsg"),
                    new String[]{
                            msg.get("WelcomeView.accessConflictReadOnly"),
                            msg.get("WelcomeView.accessConflictTerminate"),
                    }, "525px", new ConfirmCloseListener(this, acceptAction, runAnyway));
            DebugIdHelper.setDebugId(optionsDialog, "multipleAccessDetected");
            optionsDialog.addStyleName("close-less-window");
        } else {
            // With no conflicting session, read-only mode is turned off and the action runs right
            // away.
            sessionManager.setReadOnlyMode(config, false);
            acceptAction.run();
        }
    }

    @Override
    public void projectsListChanged(Project projectModified) {
        // The table is rebuilt with the current filter through app.accessSynchronously, the same
        // path the samples loader uses to reach the UI.
        app.accessSynchronously(this::initFilteredTableData);
    }

    @Override
    public void projectOpened(Project project) {
    }

    @Override
    public void projectClosed() {
        // hideFilter already refills the table with an empty filter through its listener, and the
        // explicit initTableData then loads the reloaded list again.
        registeredProjects.reloadProjects();
        hideFilter();
        initTableData(registeredProjects.getProjects());

        showProjectsLayout();
        focusAndSelectFirstRow();
    }

    @Override
    public void projectToReopened(Project project, String messages) {
        // A project that is about to be reopened is handled the same way as a closed one.
        projectClosed();
    }

    public boolean openProject(Project project) {
        // A null project just returns false and shows no message.
        if (project == null) {
            return false;
        }

        final String projectPath = project.getPath();
        try {
            registeredProjects.updateProjectProperties(project);
            SubscriptionFileError subscriptionFileError = appSubscriptionUtils.checkSubscriptionInfoFile();

            // The license checks apply only when the subscription file reports an error. Base
            // projects are checked first, then the entity count, and each shows its own window and
            // stops the opening.
            if (subscriptionFileError != SubscriptionFileError.NO_ERROR) {
                if (appSubscriptionUtils.isProjectContainsAdditionalCubaBaseProjects(project.allBaseProjects())) {
                    InvalidLicenseWindow invalidLicenseWindow = new InvalidLicenseWindow(app, subscriptionFileError,
                            LicenseViolationType.BASE_PROJECTS_FOUND, false, msg.get("ILW.opnPrjCpt"));
                    app.accessSynchronously(invalidLicenseWindow::show);
                    return false;
                } else if (appSubscriptionUtils.isEntitiesNumberExceededOnProjectOpen(project)) {
                    InvalidLicenseWindow invalidLicenseWindow = new InvalidLicenseWindow(app, subscriptionFileError,
                            LicenseViolationType.ENTITIES_NUMBER_EXCEEDED, false, msg.get("ILW.opnPrjCpt"));
                    app.accessSynchronously(invalidLicenseWindow::show);
                    return false;
                }
            }

            // checkGradle either returns false after a notice or throws, and a throw lands in the
            // catch below.
            if (!checkGradle(Paths.get(projectPath), project.getGradleVersion())) {
                return false;
            }

            model.openProject(project);
        } catch (Exception e) {
            log.error("Unable to open the project " + projectPath, e);
            final Notification notification = new Notification("Unable to open the project", Notification.Type.ERROR_MESSAGE);
            String description = null;
            // For a PicoLifecycleException the root cause's message is used, because it describes
            // the failure better than the wrapper does.
            if (e instanceof PicoLifecycleException) {
                final Throwable rootCause = ExceptionUtils.getRootCause(e);
                if (rootCause != null) {
                    description = rootCause.getMessage();
                }
            }
            if (StringUtils.isBlank(description)) {
                // When the exception has no message, its toString is used together with a pointer
                // to the log.
                description = StringUtils.isBlank(e.getMessage()) ? e.toString() + "\n See Studio log for details."
                        : e.getMessage();
            }


            // The plugin version may come from the project or be parsed from build.gradle, and it
            // decides which hint is appended to the notification.
            String cubaGradlePluginVersion = getCubaGradlePluginVersion(project);
            if (StringUtils.isNotBlank(cubaGradlePluginVersion)) {
                if (BaseProjectsRepo.isSupported(cubaGradlePluginVersion)) {
                    // The path is JavaScript-escaped for the string literal, then '%' becomes %25
                    // so the javascript: URL does not percent-decode it, then it is HTML-escaped
                    // for the href. Single quotes become &#39; because the href itself is
                    // single-quoted.
                    String escapedPath = StringEscapeUtils.escapeHtml(
                            StringEscapeUtils.escapeJavaScript(projectPath).replace("%", "%25")).replace("'", "&#39;");
                    description += "<br/><br/>Please, check credentials of project repositories. <a href='javascript:"
                            + OPEN_REPOSITORIES_EDITOR_FUNC_NAME + "(\"" + escapedPath + "\")'>Open repositories editor.</a>";
                } else {
                    description += "<br/><br/><b>Version of Platform used in project('" + cubaGradlePluginVersion + "')" + " is not supported by this Studio version.</b>";
                }
            }

            notification.setDescription(description);
            notification.setHtmlContentAllowed(true);
            // 600000 ms keeps the error on screen for ten minutes.
            notification.setDelayMsec(600000); //10 minutes

            app.showWrapNotification(notification);
            return false;
        }
        return true;
    }

    public void setSettingsAfterCommitListener(SettingsLayout.AfterCommitListener listener) {
        // The listener passed in may be null. Either way, every commit returns the screen to the
        // projects tab.
        settingsLayout.setAfterCommitListener(c -> {
            if (listener != null) {
                listener.afterCommit(c);
            }
            showProjectsLayout();
        });
    }

    @Nullable
    private String getCubaGradlePluginVersion(Project project) {
        // A version already stored on the project is returned without reading build.gradle.
        if (StringUtils.isNotBlank(project.getCubaGradlePluginVersion())) {
            return project.getCubaGradlePluginVersion();
        }
        final String contents = StudioFiles.readString(project.files().getBuildGradle());
        final AstNode rootNode = astGenerator.getRootNode(contents, "build.gradle", SourceType.GROOVY);
        // The buildscript classpath dependencies are taken from the Groovy syntax tree. The parser
        // stores the version on the project, and it is read back from there, so it may still be
        // blank.
        final List<AstNode> dependenciesNodes = ProjectParseHelper.getClasspathBuildScriptDependencies(rootNode);
        projectParser.parseCubaGradlePluginVersion(project, dependenciesNodes, rootNode);
        return project.getCubaGradlePluginVersion();
    }

    /**
     * Full-size layout that centres one HTML label. Its constructor is private, so only the screen
     * creates it, and the screen keeps a single instance in msgLayout.
     */
    public class MsgLayout extends VerticalLayout {

        private final Label msgLab = new Label();

        private MsgLayout() {
            DebugIdHelper.setDebugId(msgLab, "SAMPLE_PROJECT_WINDOW_PLEASE_WAIT");
            msgLab.addStyleName("msg-label");
            msgLab.setContentMode(ContentMode.HTML);
            msgLab.setWidthUndefined();
            setSizeFull();
            addComponent(msgLab);
            setComponentAlignment(msgLab, Alignment.MIDDLE_CENTER);
        }

        public String getMsg() {
            return msgLab.getValue();
        }

        public void setMsg(String msg) {
            msgLab.setValue(msg);
        }
    }

    public void removeProject(final Project project) {
        List<String> captions = new ArrayList<>(3);
        captions.add(msg.get("ProjectSelectionWindow.removeConfirmFromStudio"));
        captions.add(msg.get("ProjectSelectionWindow.removeConfirmFromDisk"));
        captions.add(msg.get(Messages.Common.CANCEL));

        // The three choices are remove from Studio, remove from disk and cancel, in that order,
        // and ProjectRemoveConfirmListener acts on the result.
        app.showOptionsDialog(
                msg.get("ConfirmDialog.title"),
                msg.format("ProjectSelectionWindow.removeConfirm", project.getName()),
                captions.toArray(new String[captions.size()]),
                new ProjectRemoveConfirmListener(this, project)
        );
    }

    public OptionsDialog showProgressDialog() {
        // The dialog is built once with a progress bar and no close control. Later calls close it
        // if it is still attached and show the same dialog again.
        if (progressDialog == null) {
            progressDialog = app.showConfirmDialog("", null);
            progressDialog.setWidth(300, Sizeable.Unit.PIXELS);
            progressDialog.setClosingHandle(false);
            progressDialog.showProgressBar();
            progressDialog.setProgressBarMessage(msg.get("ProjectSelectionScreen.openingProject"));
        } else {
            if (progressDialog.isAttached()) {
                progressDialog.close();
            }
            progressDialog.show(app);
        }
        return progressDialog;
    }

    public void closeProgressDialog() {
        // Must follow showProgressDialog, since progressDialog stays null until the first call.
        progressDialog.close();
    }

    public boolean checkGradle(Path projectPath, String gradleVersion) {
        Path gradlePath = config.getGradlePath();
        // Gradle is fetched only when no Gradle path is configured and this version has not been
        // downloaded yet. Otherwise the method returns true at once.
        if (gradlePath == null && !gradleWorker.isGradleDownloaded(gradleVersion)) {
            if (config.isOfflineMode()) {
                app.showWrapNotification(msg.format("ProjectSelectionScreen.noGradleInOfflineMode", gradleVersion));
                return false;
            }

            if (progressDialog != null) {
                // The progress text is changed under the session lock, and app.push sends it to
                // the browser while the long download runs.
                app.accessSynchronously(() -> progressDialog.setProgressBarMessage(msg.get("ProjectSelectionScreen.downloadingGradle")));
                app.push();
            }
            log.debug("Using Gradle wrapper " + gradleVersion);
            // Connecting through the Gradle Tooling API with an explicit version makes it obtain
            // that distribution. Running the "tasks" task then makes sure the build actually runs
            // with it, and a failure there propagates to the caller.
            GradleConnector connector = GradleConnector.newConnector().forProjectDirectory(projectPath.toFile());
            connector.useGradleVersion(gradleVersion);
            ProjectConnection connection = connector.connect();
            try {
                BuildLauncher tasks = connection.newBuild().forTasks("tasks");
                tasks.run();
            } finally {
                // The connection is closed and the progress text restored in finally, so both
                // happen even when the build fails.
                connection.close();
                if (progressDialog != null) {
                    app.accessSynchronously(() -> progressDialog.setProgressBarMessage(msg.get("ProjectSelectionScreen.openingProject")));
                    app.push();
                }
            }
        }
        return true;
    }

    public void showSamples() {
        showSampleProjectWindow();
    }

    public void showRecentProjects() {
        showProjectsLayout();
    }

    public NewProjectWindow getNewProjectWindow() {
        return newProjectWindow;
    }
}
