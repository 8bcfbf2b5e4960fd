/*
 * Builds the import dialog by adding a choice between a local folder and a Git repository above
 * the inherited directory picker, and wires the action button to ImportButtonClickListener and
 * OpenFolderClickListener. For Git, createProject validates the URL and directory fields and runs
 * git clone in a child process; when the clone throws, it falls back to downloading from the
 * repository's page URL. Importing first checks the project's repositories, and unknown ones must
 * be confirmed in UnknownRepositoriesEditor. importProject then reads the repositories, registers
 * the project and opens it on a worker thread while the selection screen shows its opening window.
 */
package com.telsaria.studio.ui.importproject;

import com.google.common.base.Joiner;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.build.BuildContext;
import com.telsaria.studio.backend.build.ProjectSettings;
import com.telsaria.studio.backend.project.NamespaceService;
import com.telsaria.studio.backend.project.ProjectManager;
import com.telsaria.studio.backend.project.ProjectReader;
import com.telsaria.studio.backend.project.SettingsParser;
import com.telsaria.studio.common.FileBrowser;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.ProjectException;
import com.telsaria.studio.common.exception.RepositoryException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RepositoryDescriptor;
import com.telsaria.studio.common.model.RepositoryInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.importproject.download.RepositoryDownloader;
import com.telsaria.studio.ui.listener.TextChangeListener;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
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

public class ImportProjectWindow extends ImportWindowBase {

    /**
     * These are the item ids of sourceOption, and listeners compare the selected value against GIT
     * with equals, so the item strings also serve as the mode.
     */
    public static final String GIT = "Git";
    public static final String LOCAL_FOLDER = "Local folder";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Package-private because ImportButtonClickListener reads projects to find a path that is
     * already registered.
     */
    ProjectManager projects;
    NamespaceService namespaceService;

    private BuildContext buildContext;
    private final ProjectReader projectReader;

    /**
     * Package-private because ImportButtonClickListener reads its value to choose between the Git
     * and the local path.
     */
    OptionGroup sourceOption;

    private TextField gitUrlField;
    private TextField gitDirField;

    private RepositoryDownloader importer;

    public ImportProjectWindow(ProjectManager projects,
                               Messages messages,
                               FileBrowser shell,
                               App app,
                               NamespaceService namespaceService,
                               BuildContext buildContext,
                               ProjectReader projectReader,
                               RepositoryDownloader importer) {
        super(messages, app, shell);
        this.projects = projects;
        this.projectReader = projectReader;
        this.importer = importer;

        this.messages = messages;
        this.app = app;
        this.namespaceService = namespaceService;
        this.buildContext = buildContext;

        setCaption(messages.getMessage("ImportProjectWindow.caption"));
        setStyleName("projects");
        // Directory mode starts on, to match the default local folder option; the source listener
        // turns it off while Git is chosen.
        setDirectoryMode(true);

        initTopLayout();

        addDirectoryChangeListener(new ImportDirChangeListener(this));

        // The base class's default handler is removed so that the import handler takes its place,
        // and the folder listener is added after it.
        actionButton.removeClickListener(defaultClickListener);
        actionButton.addClickListener(new ImportButtonClickListener(this));

        actionButton.addClickListener(new OpenFolderClickListener(this, shell));
    }

    private void initTopLayout() {
        VerticalLayout topLayout = new VerticalLayout();
        topLayout.setWidth("100%");
        topLayout.setSpacing(true);
        mainLayout.addComponentAsFirst(topLayout);

        sourceOption = new OptionGroup();
        sourceOption.addItem(LOCAL_FOLDER);
        sourceOption.addItem(GIT);
        sourceOption.setImmediate(true);
        sourceOption.addStyleName("horizontal");
        sourceOption.setValue(LOCAL_FOLDER);
        // Switching the source shows the Git fields only for Git, changes the dialog height, flips
        // directory mode and recomputes the button state.
        sourceOption.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent -> {
            boolean gitSelected = GIT.equals(valueChangeEvent.getProperty().getValue());
            gitUrlField.setVisible(gitSelected);
            gitDirField.setVisible(gitSelected);
            screenController.setHeight(gitSelected ? "300px" : "430px");
            setDirectoryMode(!gitSelected);
            updateButtonState();
        });
        topLayout.addComponent(sourceOption);

        gitUrlField = new TextField();
        gitUrlField.setImmediate(true);
        gitUrlField.setWidth("100%");
        gitUrlField.setInputPrompt("https://github.com/company/project.git");
        gitUrlField.setCaption(messages.getMessage("ImportProjectWindow.gitUrlCaption"));
        gitUrlField.setVisible(false);

        gitUrlField.setRequired(true);
        gitUrlField.setRequiredError(messages.getMessage("fieldRequiredMsg", "Git URL"));
        gitUrlField.addValueChangeListener(new TextChangeListener());
        // Fills the directory field from resolveProjectDirName on each URL change. For example,
        // with an empty directory field, a URL ending in team/shop.git fills in shop. Once that
        // field is non-blank, later URL edits keep it, because resolveProjectDirName returns that
        // value first.
        gitUrlField.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent ->
                gitDirField.setValue(resolveProjectDirName()));

        // Null shows as an empty box, which lets reset clear the field with setValue(null).
        gitUrlField.setNullRepresentation("");
        topLayout.addComponent(gitUrlField);

        gitDirField = new TextField();
        gitDirField.setImmediate(true);
        gitDirField.setWidth("100%");
        gitDirField.setInputPrompt("project");
        gitDirField.setCaption(messages.getMessage("ImportProjectWindow.gitProjectDir"));
        gitDirField.setVisible(false);

        gitDirField.addValueChangeListener(new TextChangeListener());

        gitDirField.setNullRepresentation("");
        topLayout.addComponent(gitDirField);
    }

    /**
     * With no folder the button is disabled. An existing directory is enough for Git, because the
     * clone goes into it. Otherwise the folder must directly contain build.gradle or
     * settings.gradle, and an I/O error while listing disables the button.
     */
    final void updateButtonState() {
        File folder = (File) directoryField.getValue();
        if (folder == null) {
            actionButton.setEnabled(false);
            return;
        }

        if (folder.isDirectory() && GIT.equals(sourceOption.getValue())) {
            actionButton.setEnabled(true);
            return;
        }

        try (DirectoryStream<Path> folderContent = Files.newDirectoryStream(folder.toPath(), "{build.gradle,settings.gradle}")) {
            actionButton.setEnabled(folderContent.iterator().hasNext());
        } catch (IOException e) {
            actionButton.setEnabled(false);
        }
    }

    @Override
    public void reset() {
        // The null checks cover calls made before initTopLayout has created these fields.
        if (sourceOption != null) {
            sourceOption.setValue(LOCAL_FOLDER);
        }
        if (gitUrlField != null) {
            gitUrlField.setValue(null);
        }
        if (gitDirField != null) {
            gitDirField.setValue(null);
        }
        super.reset();
    }

    void askNamespace(File file) {
        // The dialog is prefilled with a guessed namespace, and NamespaceConfirmListener checks
        // what is entered before starting the import.
        String defaultNamespace = guessNamespace(file);
        app.showNamespaceDialog(
                messages.getMessage("ImportProjectWindow.projectNamespaceTitle"),
                messages.getMessage("ImportProjectWindow.projectNamespace"),
                defaultNamespace, new NamespaceConfirmListener(this, file));
    }

    /**
     * When unknown repositories are found, the editor's close listener imports only if isConfirmed
     * is true, so closing without confirming drops the import.
     */
    final void importOrOpen(File projectDir, String namespace) {
        Collection<RepositoryDescriptor> unknownRepos = projectReader.findUnknownRepositories(projectDir);

        if (unknownRepos.isEmpty()) {
            importProject(projectDir, namespace);
        } else {
            UnknownRepositoriesEditor editor = new UnknownRepositoriesEditor(app);
            editor.setRepositories(unknownRepos);
            editor.addCloseListener((Window.CloseListener & Serializable) (e -> {
                if (editor.isConfirmed()) {
                    importProject(projectDir, namespace);
                }
            }));
            app.showWindow(editor);
        }
    }

    private void importProject(File file, String namespace) {
        try {
            // A ProjectException or RepositoryException from reading or registering stops the
            // import and shows its message.
            Collection<RepositoryDescriptor> repositoryDescriptors = projectReader.readRepositories(file, true);
            openProject(file, namespace, repositoryDescriptors);
        } catch (ProjectException | RepositoryException e) {
            app.showMessage(e.getMessage());
        }
    }

    private void openProject(File file, String namespace, Collection<RepositoryDescriptor> repositoryDescriptors) {
        Project project = projects.createProject(file, namespace, repositoryDescriptors);
        if (project != null) {
            ProjectSelectionScreen projectSelectionScreen = app.getScreen(ProjectSelectionScreen.class);
            // getOpeningWindow runs before the task is submitted. The task's finally block calls
            // closeOpeningWindow on the UI thread through accessSynchronously, even when
            // openProject throws, and then shuts down this one-task executor.
            projectSelectionScreen.getOpeningWindow();
            ExecutorService executor = ExecutorFactory.createExecutor("ImportProjectWindowExecutor");
            executor.submit(() -> {
                try {
                    projectSelectionScreen.openProject(project);
                } catch (Exception e) {
                    log.error("Error when opening project", e);
                } finally {
                    app.accessSynchronously(projectSelectionScreen::closeOpeningWindow);
                    executor.shutdown();
                }
            });
        }
    }

    private String guessNamespace(File projectDir) {
        // Example: root-package com.example.shop gives shop, which is passed to toNamespace. A
        // value without dots is used whole, because lastIndexOf returns -1.
        String rootPackage = projectReader.readProperty(projectDir, "root-package");

        if (StringUtils.isNotBlank(rootPackage)) {
            String projectName = rootPackage.substring(rootPackage.lastIndexOf(".") + 1);
            return namespaceService.toNamespace(projectName);
        }

        // Without a root package, the project name parsed from settings.gradle is used; when
        // parsing yields null, the literal pr is returned.
        Path settingsFile = Paths.get(projectDir.getPath(), "settings.gradle");
        if (settingsFile != null) {
            ProjectSettings projectSettings = SettingsParser.parse(settingsFile, buildContext);
            if (projectSettings != null) {
                return namespaceService.toNamespace(projectSettings.getProjectName());
            }
        }

        return "pr";
    }

    final String readNamespace(File directory) {
        return projectReader.readProperty(directory, "namespace");
    }

    @Nullable
    final File createProject(File targetDir) {
        try {
            // validate throws when the required URL is empty. The message is shown and null is
            // returned, which the click listener treats as nothing downloaded.
            gitUrlField.validate();
            gitDirField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showMessage(e.getMessage());
            return null;
        }

        String projectDirName = resolveProjectDirName();
        if (StringUtils.isBlank(projectDirName)) {
            app.showMessage(messages.getMessage("ImportProjectWindow.projectDirNameIsEmpty"));
            return null;
        }

        final File resultDir = new File(targetDir, projectDirName);
        // An existing target is refused, so neither the clone nor the download writes into it.
        if (resultDir.exists()) {
            app.showMessage(resultDir.getAbsolutePath() + " already exists");
            return null;
        }

        final String url = gitUrlField.getValue();
        // Any clone failure, including a non-zero exit, is logged and falls through to the
        // download below.
        try {
            cloneRepository(targetDir, projectDirName, url);
            return resultDir;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }

        // git clone failed, download the repository instead
        RepositoryInfo repository = new RepositoryInfo("");
        // Strips a trailing .git and gives the rest to the downloader as the HTML URL. An
        // IOException from the download is shown and null is returned.
        String normalizedGithubUrl = url;
        if (StringUtils.endsWith(url, ".git")) {
            normalizedGithubUrl = normalizedGithubUrl.substring(0, normalizedGithubUrl.length() - ".git".length());
        }
        repository.setHtmlUrl(normalizedGithubUrl);

        try {
            importer.download(repository, resultDir.toPath());

            return resultDir;
        } catch (IOException e) {
            app.showMessage(e.getMessage());
        }
        return null;
    }

    private void cloneRepository(File targetDir, String projectDirName, String url) {
        try {
            // The -- separator makes git treat the URL as a positional argument even when it
            // begins with a dash.
            final List<String> cmd = Arrays.asList("git", "clone", "--", url, projectDirName);
            final Process process = new ProcessBuilder(cmd)
                    .directory(targetDir)
                    .redirectErrorStream(true)
                    .start();
            // Error output is merged into stdout and read to the end before waitFor, so the child
            // cannot stall on a full pipe. On a non-zero exit that text goes into the exception
            // message after an HTML line break.
            byte[] processOutput = ByteStreams.toByteArray(process.getInputStream());
            final int exitValue = process.waitFor();
            if (exitValue != 0) {
                throw new IllegalStateException(
                        "'" + Joiner.on(' ').join(cmd) + "' exit code: " + exitValue
                                + "<br>"
                                + new String(processOutput)
                );
            }
        } catch (IOException | InterruptedException e) {
            // Checked failures are rethrown unchecked so that the catch in createProject turns
            // them into the download fallback.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Nullable
    private String resolveProjectDirName() {
        final String projectDirName = gitDirField.getValue();
        if (StringUtils.isNotBlank(projectDirName)) {
            return projectDirName;
        }

        final String url = gitUrlField.getValue();
        if (StringUtils.isBlank(url)) {
            return null;
        }

        // split drops trailing empty strings, so a URL ending in shop.git/ still gives shop; a URL
        // without any slash is used whole, minus .git.
        final String[] split = url.split("/");

        final String lastPath = split[split.length - 1];

        if (StringUtils.endsWith(lastPath, ".git")) {
            // remove .git from the path
            return lastPath.substring(0, lastPath.length() - ".git".length());
        }

        return lastPath;
    }
}
