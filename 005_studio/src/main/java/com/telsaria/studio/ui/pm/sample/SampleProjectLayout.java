/*
 * Vaadin panel that lets the user pick a sample project from a single-select table, view its
 * README, choose a target folder and open the sample as a registered project. Its public fields
 * are shared with the helper listener classes it passes itself to, which react to selection,
 * browsing and the Open button. OkClickAction first checks that the target folder is empty. It
 * then downloads, checks repositories, registers and opens the project on a one-off background
 * thread, routing every UI update through app.accessSynchronously. Finally it saves the folder's
 * parent as the new workspace path.
 */
package com.telsaria.studio.ui.pm.sample;

import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.pm.RegisteredProjects;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.exceptions.BuildGradleNotFoundException;
import com.telsaria.studio.common.exceptions.CubaRepositoryNotFoundException;
import com.telsaria.studio.common.model.GitSamplesInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.pm.UnknownRepositoriesEditor;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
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
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleProjectLayout extends VerticalLayout {
    private static final String TABLE_WIDTH = "300px";
    /**
     * Registers the downloaded project before it is opened, in importAndOpenProject.
     */
    private RegisteredProjects registeredProjects;
    public Messages msg;
    public final App app;
    public Table samplesTable;
    public HorizontalLayout infoContent;
    /**
     * Container backing samplesTable, built over the samples list. The table's selected value is a
     * sample bean, and that bean is looked up here to get its item back.
     */
    public BeanItemContainer<GitSamplesInfo.Sample> repoBeans;
    private final GitHubApiWorker gitHubApiWorker;

    /**
     * Created disabled in createBottomLayout; its clicks go to OpenSampleClickListener.
     */
    public Button okBtn;
    public TextField pathField;
    private final ProjectParser projectParser;
    public final Config config;

    /**
     * Replaced by the constructor argument; initUi selects its first element when the list is not
     * empty.
     */
    private List<GitSamplesInfo.Sample> samples = new ArrayList<>();
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Built hidden by createSelectPathLayout.
     */
    public AbstractLayout pathLayout;

    public final ProjectSelectionScreen projectSelectionScreen;

    /**
     * Collaborators come from the app's bean lookup. initUi runs last, so the samples field is
     * already set when the table is built over it.
     */
    public SampleProjectLayout(App app, ProjectSelectionScreen projectSelectionScreen, List<GitSamplesInfo.Sample> samples) {
        this.app = app;
        this.projectParser = app.getBean(ProjectParser.class);
        this.projectSelectionScreen = projectSelectionScreen;
        this.msg = app.getBean(Messages.class);
        this.registeredProjects = app.getBean(RegisteredProjects.class);
        this.gitHubApiWorker = app.getBean(GitHubApiWorker.class);
        this.config = app.getBean(Config.class);
        this.samples = samples;

        setSizeFull();
        setSpacing(true);
        setStyleName("sample-layout");

        initUi();
    }

    private void initUi() {
        createInfoContent();
        createBottomLayout();

        // Both layouts must exist before the first sample is selected, because the selection fires
        // the value change listener registered in createSamplesTable. With no samples, nothing is
        // selected.
        if (!samples.isEmpty() && samplesTable.getValue() == null) {
            samplesTable.setValue(samples.get(0));
            samplesTable.focus();
        }
    }

    private void createInfoContent() {
        Label label = new Label(msg.get("SampleProjectWindow.infoLabel"));
        label.setContentMode(ContentMode.HTML);
        addComponent(label);

        infoContent = new HorizontalLayout();
        infoContent.setStyleName("info-content");
        infoContent.setSizeFull();
        addComponent(infoContent);
        // The info area takes all height not used by the label and the bottom row.
        setExpandRatio(infoContent, 1);

        createSamplesTable();
        infoContent.addComponent(samplesTable);
    }

    /**
     * Selection is single-valued and cannot be cleared by clicking, so once initUi picks the first
     * sample the table keeps holding a sample bean.
     */
    private Table createSamplesTable() {
        samplesTable = new Table();
        DebugIdHelper.setDebugId(samplesTable, "SAMPLE_PROJECT_WINDOW_SAMPLES_TABLE");
        samplesTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        samplesTable.setWidth(TABLE_WIDTH);
        samplesTable.setHeight(100.0f, Unit.PERCENTAGE);
        samplesTable.setStyleName("project-table");
        samplesTable.addStyleName("sample-project-table");
        samplesTable.setSortEnabled(false);
        samplesTable.setSelectable(true);
        samplesTable.setMultiSelect(false);
        // Immediate mode sends each selection change to the server at once, so the value change
        // listener runs on every click.
        samplesTable.setImmediate(true);
        samplesTable.setNullSelectionAllowed(false);

        repoBeans = new BeanItemContainer<>(GitSamplesInfo.Sample.class, samples);
        samplesTable.setContainerDataSource(repoBeans);
        // Only the name column is shown, and its cells are rendered by SampleColumnGenerator
        // instead of being taken from the bean property.
        samplesTable.setVisibleColumns(new Object[]{"name"});
        samplesTable.removeGeneratedColumn("name");
        samplesTable.addGeneratedColumn("name", new SampleColumnGenerator(this));

        samplesTable.addValueChangeListener(new SampleSelectionListener(this));
        return samplesTable;
    }

    private AbstractLayout createSelectPathLayout() {
        Label pathLab = new Label(msg.get("SampleProjectWindow.path"));
        pathLab.setSizeUndefined();
        pathField = new TextField();
        DebugIdHelper.setDebugId(pathField, "SAMPLE_PROJECT_WINDOW_PATH_FIELD");
        pathField.setWidth(100.0f, Unit.PERCENTAGE);
        // The target path defaults to the configured workspace folder; the browse action replaces
        // it with the chosen folder, or that folder plus the sample name.
        pathField.setValue(config.getWorkspacePath().toString());
        pathField.setImmediate(true);
        Button pathBtn = new StudioButton(FontAwesome.ELLIPSIS_H);
        pathBtn.addClickListener(new BrowsePathClickListener(this));

        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth(TABLE_WIDTH);
        // The whole path row starts hidden.
        layout.setVisible(false);
        layout.addComponent(pathLab);
        layout.setComponentAlignment(pathLab, Alignment.MIDDLE_LEFT);
        layout.addComponent(pathField);
        layout.setExpandRatio(pathField, 1);
        layout.addComponent(pathBtn);
        layout.setComponentAlignment(pathBtn, Alignment.MIDDLE_LEFT);
        return layout;
    }

    /**
     * String.valueOf turns a null field value into the text null rather than failing.
     */
    public String getPathValue() {
        return String.valueOf(pathField.getValue());
    }

    /**
     * Opens the workspace folder browser. On OK with a non-empty folder, it writes the target into
     * pathField: the folder itself when no sample is selected, otherwise the folder plus the
     * sample's full name. For example, folder /w and full name p-demo give /w/p-demo. The OK
     * listener is attached after the window is shown.
     */
    class ShowWorkspaceBrowserAction implements Runnable {
        @Override
        public void run() {
            WorkspaceBrowseWindow workspaceBrowseWindow = new WorkspaceBrowseWindow(msg, app, config);
            workspaceBrowseWindow.setTreeChangeListener(new WorkspaceBrowseWindow.DefaultTreeChangeListener(workspaceBrowseWindow, null));
            app.showWindow(workspaceBrowseWindow);
            workspaceBrowseWindow.addOkClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    String selectedFolder = workspaceBrowseWindow.getSelectedFolder();
                    if (!Strings.isNullOrEmpty(selectedFolder)) {
                        Object selected = samplesTable.getValue();
                        if (selected == null) {
                            pathField.setValue(selectedFolder);
                            return;
                        }
                        BeanItem<GitSamplesInfo.Sample> sampleBean = repoBeans.getItem(selected);
                        String prjName = sampleBean.getBean().getFullName();
                        pathField.setValue(Paths.get(selectedFolder, prjName).toString());
                    }
                }
            });
        }
    }

    /**
     * Puts the README string into an HTML-mode label as is; that string was passed through the
     * jsoup whitelist in GitHubApiWorker.createSampleInfo. An invalid sample gets a wrong-version
     * message placed before the README.
     */
    public VerticalLayout createAdditionalInfo(GitSamplesInfo.Sample sampleInfo) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setSizeFull();

        String readmeValue = "";

        if (!sampleInfo.isValid()) {
            // The platform version is HTML-escaped because the label renders HTML; a missing
            // version is shown as the text null.
            readmeValue += msg.format(
                    "SampleProjectWindow.wrongVersionLabel",
                    escapeHtml(sampleInfo.getPlatformVersion()),
                    "https://www.cuba-platform.com/download");
        }

        Label readmeContent = new Label();
        readmeContent.setContentMode(ContentMode.HTML);

        readmeValue += sampleInfo.getReadmeContent();
        readmeContent.setValue(readmeValue);
        StudioPanel readmePanel = new StudioPanel();
        readmePanel.setStyleName("additional-info");
        // The panel fills the layout, and its inner container gets horizontal margins only, since
        // MarginInfo takes top, right, bottom, left.
        readmePanel.setSizeFull();
        ((VerticalLayout) readmePanel.getComponentContainer()).setMargin(new MarginInfo(false, true, false, true));
        readmePanel.addComponent(readmeContent);
        layout.addComponent(readmePanel);
        // The panel takes all spare height of the layout.
        layout.setExpandRatio(readmePanel, 1);

        return layout;
    }

    /**
     * Bottom row with the path selector on the left and the Open button on the right, at a fixed
     * height of 50 pixels.
     */
    private void createBottomLayout() {
        HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.setMargin(true);
        bottomLayout.setStyleName("bottom-layout");
        bottomLayout.setWidth("100%");
        bottomLayout.setHeight(50.0f, Unit.PIXELS);
        bottomLayout.setSpacing(true);

        pathLayout = createSelectPathLayout();
        pathLayout.setWidth(400.0f, Unit.PIXELS);

        bottomLayout.addComponent(pathLayout);
        bottomLayout.setComponentAlignment(pathLayout, Alignment.MIDDLE_LEFT);

        // The Open button starts disabled, so something outside this method must enable it before
        // it can be clicked.
        okBtn = new StudioButton("Open");
        DebugIdHelper.setDebugId(okBtn, "SAMPLE_PROJECT_WINDOW_OK_BTN");
        okBtn.setEnabled(false);

        okBtn.addClickListener(new OpenSampleClickListener(this));

        bottomLayout.addComponent(okBtn);
        bottomLayout.setComponentAlignment(okBtn, Alignment.MIDDLE_RIGHT);
        addComponent(bottomLayout);
    }

    /**
     * Rejects a target directory that already has entries. It then runs the download and the
     * project import on a background thread, while the calling thread returns at once and saves
     * the workspace path. A path that does not exist, or is not a directory, makes listFiles
     * return null and passes the check, and importProject then unpacks into it.
     */
    class OkClickAction implements Runnable {
        @Override
        public void run() {
            File file = new File(getPathValue());
            File[] children = file.listFiles();
            if (children != null && children.length > 0) {
                app.showWrapNotification(msg.format("SampleProjectWindow.dirNotEmpty", file));
                return;
            }
            Object selected = samplesTable.getValue();
            if (selected != null) {
                BeanItem<GitSamplesInfo.Sample> sampleBean = repoBeans.getItem(selected);
                Path pathValue = Paths.get(getPathValue());
                OptionsDialog progressDialog = projectSelectionScreen.showProgressDialog();
                // A fresh single-thread executor for each click. It is shut down in the task's
                // finally block, so its thread ends after this one import.
                ExecutorService executor = StudioExecutors.newSingleThreadExecutor("SampleProjectLayoutExecutor");
                executor.submit(new Runnable() {
                    @Override
                    @NewBackgroundThread
                    public void run() {
                        try {
                            // This runs off the UI thread, so every progress message, window and
                            // notification goes through app.accessSynchronously.
                            app.accessSynchronously(() ->
                                    progressDialog.setProgressBarMessage(msg.get("SampleProjectLayout.downloadingSample")));

                            Path projectPath = gitHubApiWorker.importProject(sampleBean.getBean(), pathValue);

                            app.accessSynchronously(() ->
                                    progressDialog.setProgressBarMessage(msg.get("ProjectSelectionScreen.openingProject")));

                            File projectPathToFile = projectPath.toFile();

                            @Nullable String namespace = projectParser.getMetadataAttrValue(projectPathToFile, "namespace");
                            Collection<Repository> unknownRepositories = projectParser.getUnknownRepositories(projectPathToFile);
                            // Unknown repositories must be reviewed first. The editor is shown,
                            // and the project is registered and opened only if the user commits it
                            // on close; closing without committing leaves the downloaded files in
                            // place but unregistered.
                            if (unknownRepositories.isEmpty())
                                populateRepositoryAndOpenProject(projectPath, projectPathToFile, namespace);
                            else {
                                app.accessSynchronously(() -> {
                                    UnknownRepositoriesEditor unknownRepositoriesEditor = new UnknownRepositoriesEditor(app);
                                    unknownRepositoriesEditor.activate(unknownRepositories);
                                    unknownRepositoriesEditor.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                                        if (unknownRepositoriesEditor.isCommitted()) {
                                            populateRepositoryAndOpenProject(projectPath, projectPathToFile, namespace);
                                        }
                                    });
                                    app.showWindow(unknownRepositoriesEditor);
                                });
                            }

                        } catch (IOException e) {
                            log.error("Unable to import sample project", e);
                            // A null exception message is shown as the text null.
                            app.showAccessSynchronouslyNotification(String.valueOf(e.getMessage()));
                        } finally {
                            // The progress dialog closes on every outcome, including right after
                            // the repositories editor is shown and before the user answers it.
                            app.accessSynchronously(projectSelectionScreen::closeProgressDialog);
                            executor.shutdown();
                        }
                    }
                });
            }

            // Runs right after submitting, without waiting for the import and whether or not a
            // sample was selected. A target of /w/p-demo saves /w as the workspace path; a root
            // path has no parent and saves nothing.
            Path path = Paths.get(String.valueOf(pathField.getValue()));
            if (path.getParent() != null) {
                config.setWorkspacePath(path.getParent().toString());
                config.save();
            }
        }
    }

    /**
     * Called either on the background thread or from the editor's close listener. A missing build
     * file or repository error is reported as a notification, and the project is not imported.
     */
    private void populateRepositoryAndOpenProject(Path projectPath, File projectPathToFile, @Nullable String namespace) {
        try {
            Collection<Repository> projectRepositories = projectParser.getProjectRepositories(projectPathToFile, true);
            importAndOpenProject(projectPath, namespace, projectRepositories);
        } catch (BuildGradleNotFoundException | CubaRepositoryNotFoundException e) {
            app.showAccessSynchronouslyNotification(e.getMessage());
        }
    }

    /**
     * A null value becomes the escaped text null.
     */
    private static String escapeHtml(@Nullable String value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    /**
     * Registers the project first and then opens it on the UI thread, so openProject receives the
     * registered Project.
     */
    private void importAndOpenProject(Path projectPath, @Nullable String namespace, Collection<Repository> projectRepositories) {
        Project project = registeredProjects.importProject(projectPath.toFile(), namespace, projectRepositories);
        app.accessSynchronously(() -> projectSelectionScreen.openProject(project));
    }
}
