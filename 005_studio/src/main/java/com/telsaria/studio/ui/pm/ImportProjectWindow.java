/*
 * Extends the workspace browse window into an import dialog that registers an existing project
 * from a local folder, or from a Git URL cloned into the selected folder, and then opens it. The
 * inherited OK handling is replaced by OkClickListener. In Git mode it clones on a background
 * thread and then continues down the same local path. That path reuses a project already
 * registered at the location, or gets a namespace from project metadata or from a dialog. The
 * import then resolves unknown repositories through an editor when needed, registers the project
 * and opens it on another background thread, and UI work started from those threads goes through
 * app.accessSynchronously.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.pm.ProjectCreator;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.pm.RegisteredProjects;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.exceptions.BuildGradleNotFoundException;
import com.telsaria.studio.common.exceptions.CubaRepositoryNotFoundException;
import com.telsaria.studio.common.model.GitSamplesInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.ed.TrimListener;
import com.telsaria.studio.ui.importproject.ImportDirChangeListener;
import com.telsaria.studio.ui.importproject.NamespaceConfirmListener;
import com.telsaria.studio.ui.project.OpenFolderClickListener;
import com.telsaria.studio.ui.pm.sample.GitHubApiWorker;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import existing CUBA Platform project screen.
 *
 */
public class ImportProjectWindow extends WorkspaceBrowseWindow {

    /**
     * Item ids of importPrjType; the selected id decides between Git and local-folder handling in
     * updateOkButton and in the OK listener.
     */
    public static final String GIT_ID_OPTION = "Git";
    public static final String LOCAL_FOLDER_ID_OPTION = "Local folder";

    private Logger log = LoggerFactory.getLogger(getClass());

    public RegisteredProjects registeredProjects;

    public ProjectCreator projectCreator;
    private AstGenerator astGenerator;
    private final ProjectParser projectParser;

    /**
     * Switches the dialog between local-folder and Git modes; it starts on the local-folder
     * option.
     */
    private OptionGroup importPrjType;
    /**
     * Visible only in Git mode; holds the URL passed to git clone and, when the directory name is
     * blank, the source of the derived directory name.
     */
    private TextField gitUrlField;
    /**
     * Name of the directory created under the selected tree folder for the clone; visible only in
     * Git mode.
     */
    private TextField projectDirNameField;

    /**
     * Fallback download route used when running git clone fails.
     */
    private GitHubApiWorker gitHubApiWorker;

    public ImportProjectWindow(RegisteredProjects registeredProjects,
                               Messages msg, Config config, App app,
                               ProjectCreator projectCreator,
                               AstGenerator astGenerator,
                               ProjectParser projectParser,
                               GitHubApiWorker gitHubApiWorker
    ) {
        super(msg, app, config);
        this.registeredProjects = registeredProjects;
        this.projectParser = projectParser;

        this.gitHubApiWorker = gitHubApiWorker;
        this.msg = msg;
        this.app = app;
        this.projectCreator = projectCreator;
        this.astGenerator = astGenerator;
        setCaption(msg.get("ImportProjectWindow.caption"));
        setStyleName("projects");
        setSelectedOnly(true);

        // Creates importPrjType, gitUrlField and projectDirNameField, which updateOkButton and
        // OkClickListener dereference.
        initTopLayout();

        // enable OK button only if folder selected
        tree.addValueChangeListener(new ImportDirChangeListener(this));

        // The inherited okClickListener is detached so that only OkClickListener and
        // OpenFolderClickListener, added in that order, react to OK.
        okButton.removeClickListener(okClickListener);
        okButton.addClickListener(new OkClickListener());
        okButton.addClickListener(new OpenFolderClickListener(this, config));
    }

    private void initTopLayout() {
        VerticalLayout typeAndGitLayout = new VerticalLayout();
        typeAndGitLayout.setWidth("100%");
        typeAndGitLayout.setSpacing(true);
        // Added as the first component so the mode selector and Git fields sit above the inherited
        // content.
        contentLayout.addComponentAsFirst(typeAndGitLayout);

        importPrjType = new OptionGroup();
        importPrjType.addItem(LOCAL_FOLDER_ID_OPTION);
        importPrjType.addItem(GIT_ID_OPTION);
        importPrjType.setImmediate(true);
        importPrjType.addStyleName("horizontal");
        importPrjType.setValue(LOCAL_FOLDER_ID_OPTION);
        // Choosing Git shows the URL and directory fields and shrinks the tree panel from 430px to
        // 300px to make room. It also turns off selectedOnly and re-evaluates the OK button,
        // because Git mode accepts any directory.
        importPrjType.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Object value = event.getProperty().getValue();
            boolean isGitSelected = "Git".equals(value);

            gitUrlField.setVisible(isGitSelected);
            projectDirNameField.setVisible(isGitSelected);
            treePanel.setHeight(isGitSelected ? "300px" : "430px");
            setSelectedOnly(!isGitSelected);
            updateOkButton();
        });
        typeAndGitLayout.addComponent(importPrjType);

        gitUrlField = new TextField();
        gitUrlField.setImmediate(true);
        gitUrlField.setWidth("100%");
        gitUrlField.setInputPrompt("https://github.com/company/project.git");
        gitUrlField.setCaption(msg.get("ImportProjectWindow.gitUrlCaption"));
        gitUrlField.setVisible(false);
        // The required check is enforced by gitUrlField.validate() in applyGitProject.
        gitUrlField.setRequired(true);
        gitUrlField.setRequiredError(msg.format("fieldRequiredMsg", "Git URL"));
        gitUrlField.addValueChangeListener(new TrimListener());
        // Recomputes the directory name on each URL change. getProjectDirName returns a non-blank
        // projectDirNameField value as is, so the first derived name sticks: entering a/b/proj.git
        // fills in proj, and a later URL keeps proj until the field is cleared.
        gitUrlField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            projectDirNameField.setValue(getProjectDirName());
        });
        // Shows null as empty text, which reset relies on when it sets the field to null.
        gitUrlField.setNullRepresentation("");
        typeAndGitLayout.addComponent(gitUrlField);

        projectDirNameField = new TextField();
        projectDirNameField.setImmediate(true);
        projectDirNameField.setWidth("100%");
        projectDirNameField.setInputPrompt("project");
        projectDirNameField.setCaption(msg.get("ImportProjectWindow.gitProjectDir"));
        projectDirNameField.setVisible(false);
        projectDirNameField.addValueChangeListener(new TrimListener());
        projectDirNameField.setNullRepresentation("");
        typeAndGitLayout.addComponent(projectDirNameField);
    }

    /**
     * Enables OK only when the tree selection suits the current mode. No selection disables it. In
     * Git mode any directory works, since it only serves as the clone's parent. Otherwise the
     * folder must directly contain build.gradle or settings.gradle, matched by the glob. An
     * IOException from opening the stream, for example when the selection is a plain file,
     * disables it.
     */
    public void updateOkButton() {
        File dir = (File) tree.getValue();
        if (dir == null) {
            okButton.setEnabled(false);
            return;
        }
        if (dir.isDirectory() && GIT_ID_OPTION.equals(importPrjType.getValue())) {
            okButton.setEnabled(true);
            return;
        }
        try (DirectoryStream<Path> dstream = Files.newDirectoryStream(dir.toPath(),
                "{build.gradle,settings.gradle}")) {
            okButton.setEnabled(dstream.iterator().hasNext());
        } catch (IOException exception) {
            okButton.setEnabled(false);
        }
    }

    @Override
    public void reset() {
        // The null checks let reset run before initTopLayout has created the fields. When Git was
        // selected, setting the local-folder option fires the mode listener, which hides the Git
        // fields again.
        if (importPrjType != null) {
            importPrjType.setValue(LOCAL_FOLDER_ID_OPTION);
        }
        if (gitUrlField != null) {
            gitUrlField.setValue(null);
        }
        if (projectDirNameField != null) {
            projectDirNameField.setValue(null);
        }
        super.reset();
    }

    /**
     * Proposes the namespace derived by readProjectNamespace; NamespaceConfirmListener receives
     * the user's answer for selectedFile.
     */
    public void showNamespaceDialog(File selectedFile) {
        String namespace = readProjectNamespace(selectedFile);
        app.showInputDialog(msg.get("ImportProjectWindow.projectNamespaceTitle"),
                msg.get("ImportProjectWindow.projectNamespace"), namespace, new NamespaceConfirmListener(this, selectedFile));
    }

    /**
     * With no unknown repositories the import continues at once. Otherwise it waits for
     * UnknownRepositoriesEditor and continues only if the editor closes in a committed state, so
     * cancelling it leaves the project unregistered.
     */
    public void importAndOpenProject(File projectPath, String projectNamespace) {
        Collection<Repository> unknownRepositories = projectParser.getUnknownRepositories(projectPath);

        if (unknownRepositories.isEmpty()) {
            populateRepositoriesAndOpenProject(projectPath, projectNamespace);
        } else {
            UnknownRepositoriesEditor unknownRepositoriesEditor = new UnknownRepositoriesEditor(app);
            unknownRepositoriesEditor.activate(unknownRepositories);
            unknownRepositoriesEditor.addCloseListener((Window.CloseListener & Serializable) e -> {
                if (unknownRepositoriesEditor.isCommitted()) {
                    populateRepositoriesAndOpenProject(projectPath, projectNamespace);
                }
            });

            app.showWindow(unknownRepositoriesEditor);
        }
    }

    /**
     * Reads the project's repositories and hands them to the registering overload;
     * BuildGradleNotFoundException or CubaRepositoryNotFoundException ends the import with a
     * notification instead.
     */
    private void populateRepositoriesAndOpenProject(File projectPath, String projectNamespace) {
        try {
            Collection<Repository> projectRepositories = projectParser.getProjectRepositories(projectPath, true);
            importAndOpenProject(projectPath, projectNamespace, projectRepositories);
        } catch (BuildGradleNotFoundException | CubaRepositoryNotFoundException e) {
            app.showWrapNotification(e.getMessage());
        }
    }

    /**
     * Registers the project, and a null result skips opening. Opening runs on a dedicated
     * single-thread executor while the selection screen shows a progress dialog. The finally block
     * closes that dialog through app.accessSynchronously even when openProject throws, then shuts
     * the executor down after its one task.
     */
    private void importAndOpenProject(File projectPath, String projectNamespace, Collection<Repository> projectRepositories) {
        Project project = registeredProjects.importProject(projectPath, projectNamespace, projectRepositories);
        if (project != null) {
            ProjectSelectionScreen projectSelectionScreen = app.getBean(ProjectSelectionScreen.class);

            projectSelectionScreen.showProgressDialog();

            ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ImportProjectWindowExecutor");
            executor.submit(() -> {
                try {
                    projectSelectionScreen.openProject(project);
                } catch (Exception e) {
                    log.error("Error when opening project", e);
                } finally {
                    app.accessSynchronously(projectSelectionScreen::closeProgressDialog);
                    executor.shutdown();
                }
            });
        }
    }

    /**
     * Prefers the last segment of the root-package metadata attribute, passed through
     * transformProjectNamespace: com.company.sales gives sales, and a value without dots is used
     * whole, since lastIndexOf returns -1. Otherwise it uses the project name node from
     * settings.gradle. If neither yields a value, it falls back to pr.
     */
    private String readProjectNamespace(File selectedFile) {
        String rootPackage = projectParser.getMetadataAttrValue(selectedFile, "root-package");
        if (StringUtils.isNotBlank(rootPackage)) {
            return projectCreator.transformProjectNamespace(rootPackage
                    .substring(rootPackage.lastIndexOf(".") + 1));
        } else {
            Path path = Paths.get(selectedFile.getPath(), "settings.gradle");
            if (path != null) {
                AstNode node = ProjectParseHelper.getProjectNameNode(path, astGenerator);
                if (node != null)
                    return projectCreator.transformProjectNamespace(node.getText());
            }
        }

        return "pr";
    }

    /**
     * Reads the namespace attribute from project metadata; a null or empty result makes
     * applyLocalProject ask the user.
     */
    public String getProjectNamespace(File selectedFile) {
        return projectParser.getMetadataAttrValue(selectedFile, "namespace");
    }

    /**
     * Handles OK in both modes; Git mode downloads into the selected folder off the UI thread and
     * then takes the same applyLocalProject path as local mode.
     */
    private class OkClickListener implements Button.ClickListener {

        @Override
        public void buttonClick(Button.ClickEvent event) {
            File selectedFile = (File) tree.getValue();

            if (GIT_ID_OPTION.equals(importPrjType.getValue())) {
                // A progress dialog that cannot be closed stays up while the download runs.
                OptionsDialog progressDialog = app.showConfirmDialog("", null);
                progressDialog.setClosingHandle(false);
                progressDialog.showProgressBar();

                ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ImportProjectWindowExecutor");
                executor.submit(() -> {
                    try {
                        // Null means validation, naming or downloading failed and the user has
                        // already been notified; the finally block still closes the dialog.
                        File projectDir = applyGitProject(selectedFile);
                        if (projectDir == null) {
                            return;
                        }
                        app.showAccessSynchronouslyNotification(msg.get("ImportProjectWindow.projectDownloaded"));

                        // A downloaded repository without build.gradle or settings.gradle at its
                        // top level is reported as not importable and is left on disk.
                        try (DirectoryStream<Path> dstream = Files.newDirectoryStream(projectDir.toPath(), "{build.gradle,settings.gradle}")) {
                            if (!dstream.iterator().hasNext()) {
                                app.showAccessSynchronouslyNotification(msg.format(
                                        "ImportProjectWindow.notCubaProject", projectDir.getAbsolutePath()));
                                return;
                            }
                        } catch (IOException exception) {
                            app.showAccessSynchronouslyNotification(msg.format(
                                    "ImportProjectWindow.notCubaProject", projectDir.getAbsolutePath()),
                                    exception.getMessage());
                            return;
                        }
                        // applyLocalProject works with UI components, so it runs under
                        // app.accessSynchronously.
                        app.accessSynchronously(() -> applyLocalProject(projectDir));
                    } finally {
                        // Runs on every exit, including the early returns above: it hides and
                        // closes the progress dialog, calls app.push and stops the executor.
                        app.accessSynchronously(() -> {
                            progressDialog.hideProgressBar();
                            progressDialog.close();
                        });

                        app.push();
                        executor.shutdownNow();
                    }
                });

            } else {
                applyLocalProject(selectedFile);
            }
        }

        /**
         * A project already registered at this path is only focused in the selection screen, with
         * a warning. Otherwise a stored namespace imports it directly after this window closes,
         * and a missing one opens the namespace dialog while this window stays open.
         */
        private void applyLocalProject(File projectDir) {
            Project existingProject = registeredProjects.findProjectByPath(projectDir.getPath());
            if (existingProject != null) {
                Notification.show(msg.get("ImportProjectWindow.projectAlreadyImported"),
                        Notification.Type.WARNING_MESSAGE);
                ProjectSelectionScreen projectSelectionScreen = app.getBean(ProjectSelectionScreen.class);
                projectSelectionScreen.focusAndSelectProject(existingProject);
            } else {
                String namespace = getProjectNamespace(projectDir);
                if (Strings.isNullOrEmpty(namespace)) {
                    showNamespaceDialog(projectDir);
                } else {
                    close();
                    importAndOpenProject(projectDir, namespace);
                }
            }
        }
    }

    /**
     * Runs on the executor thread and returns the directory that holds the downloaded project, or
     * null after notifying the user. Field validation goes through app.accessSynchronously. A
     * blank derived name or an existing target directory stops the import, and a failing git clone
     * falls back to gitHubApiWorker.
     */
    @Nullable
    private File applyGitProject(File parentDir) {
        try {
            app.accessSynchronously(() -> {
                gitUrlField.validate();
                projectDirNameField.validate();
            });
        } catch (Validator.InvalidValueException e) {
            app.showAccessSynchronouslyNotification(e.getMessage());
            return null;
        }

        String projectDirName = getProjectDirName();
        if (StringUtils.isBlank(projectDirName)) {
            app.showAccessSynchronouslyNotification(msg.get("ImportProjectWindow.projectDirNameIsEmpty"));
            return null;
        }

        // The target must not exist yet, so an existing directory is never reused or overwritten.
        File projectDir = new File(parentDir, projectDirName);
        if (projectDir.exists()) {
            app.showAccessSynchronouslyNotification(projectDir.getAbsolutePath() + " already exists");
            return null;
        }

        String gitUrlValue = gitUrlField.getValue();
        try {
            gitClone(parentDir, projectDirName, gitUrlValue);
            return projectDir;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);

            GitSamplesInfo.Sample stubSample = new GitSamplesInfo.Sample("");
            String htmUrl = gitUrlValue;
            if (StringUtils.endsWith(htmUrl, ".git")) {
                htmUrl = htmUrl.substring(0, htmUrl.length() - 4);
            }
            stubSample.setHtmlUrl(htmUrl);
            try {
                gitHubApiWorker.importProject(stubSample, projectDir.toPath());

                return projectDir;
            } catch (IOException e1) {
                app.showAccessSynchronouslyNotification(e1.getMessage());
                return null;
            }
        }
    }

    /**
     * Runs git clone with parentDir as the working directory, so the repository lands in
     * parentDir/projectDirName. Standard error is merged into standard output and read to the end
     * before waitFor, so the child cannot stall on a full pipe and its messages go into the
     * exception text. A non-zero exit, an IOException or an interruption all surface as
     * IllegalStateException.
     */
    private void gitClone(File parentDir, String projectDirName, String gitUrlValue) {
        try {
            // "--" keeps user input from being read as git options
            List<String> command = Arrays.asList("git", "clone", "--", gitUrlValue, projectDirName);
            Process process = new ProcessBuilder(command)
                    .directory(parentDir)
                    .redirectErrorStream(true)
                    .start();

            byte[] processOutput = ByteStreams.toByteArray(process.getInputStream());
            int exitCode = process.waitFor();

            if (exitCode != 0) {
                throw new IllegalStateException("'" + Joiner.on(' ').join(command) + "' exit code: " + exitCode
                        + "<br>" + new String(processOutput));
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Nullable
    private String getProjectDirName() {
        String projectDirName = projectDirNameField.getValue();
        if (StringUtils.isNotBlank(projectDirName)) {
            return projectDirName;
        }

        String gitUrlValue = gitUrlField.getValue();
        if (StringUtils.isBlank(gitUrlValue)) {
            return null;
        }

        String[] splitted = gitUrlValue.split("/");
        String lastPart = splitted[splitted.length - 1];
        if (StringUtils.endsWith(lastPart, ".git")) {
            return lastPart.substring(0, lastPart.length() - 4);
        }
        return lastPart;
    }
}
