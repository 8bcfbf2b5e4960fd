/*
 * Builds the project import window on top of the folder browser, adding a choice between a local
 * folder and a Git URL with an optional target directory name. The OK button's inherited listener
 * is replaced by two: ImportButtonClickListener, which calls back into cloneRepository,
 * readNamespace, promptNamespaceAndImport and importAndOpenProject here, and
 * OpenFolderClickListener, which remembers the parent folder. Importing first lets the user review
 * unknown repositories, then reads the project entries, registers the project and opens it on a
 * background executor while an opening window is shown. The tree selection and the chosen source
 * together decide whether OK is enabled.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Joiner;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.backend.pm.NamespaceValidator;
import com.telsaria.studio.backend.pm.ProjectComponentService;
import com.telsaria.studio.backend.pm.ProjectMetadataReader;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.exception.ProjectAccessException;
import com.telsaria.studio.common.exception.ProjectLoadException;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.RepositoryInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.explorer.TrimValueChangeListener;
import com.telsaria.studio.ui.pm.sample.GithubSampleLoader;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang.StringUtils.endsWith;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/*
 * Import Project Window.
 */
public class ImportProjectWindow extends FolderBrowseWindow {
    /**
     * These are also the item values of sourceSelector; ImportButtonClickListener compares the
     * selection with GIT_SOURCE to decide whether to clone.
     */
    public static final String GIT_SOURCE = "Git";
    public static final String LOCAL_FOLDER_SOURCE = "Local folder";

    private Logger logger = LoggerFactory.getLogger(getClass());

    ProjectComponentService projectRegistry;

    NamespaceValidator namespaceValidator;

    private AstGenerator astContext;
    private final ProjectMetadataReader projectReader;

    OptionGroup sourceSelector;
    private TextField gitUrlField;
    private TextField gitDirField;
    /**
     * Used only as the fallback download when running git clone fails.
     */
    private GithubSampleLoader projectWriter;

    public ImportProjectWindow(ProjectComponentService projectRegistry,
                               Messages messages,
                               Config environment,
                               App app,
                               NamespaceValidator namespaceValidator,
                               AstGenerator astContext,
                               ProjectMetadataReader projectReader,
                               GithubSampleLoader projectWriter) {
        super(messages, app, environment);
        this.projectRegistry = projectRegistry;
        this.projectReader = projectReader;
        this.projectWriter = projectWriter;
        this.messages = messages;
        this.app = app;
        this.namespaceValidator = namespaceValidator;
        this.astContext = astContext;

        setCaption(messages.getMessage("ImportProjectWindow.caption"));
        setStyleName("projects");

        setFolderButtonsHidden(true);

        initTopLayout();

        // OK is re-evaluated on every change of the tree selection.
        fileTree.addValueChangeListener((Property.ValueChangeListener) event -> createFolder());

        // The inherited OK behaviour is removed so that only the two listeners added next run on
        // each click.
        okButton.removeClickListener(okListener);
        okButton.addClickListener(new ImportButtonClickListener(this));
        okButton.addClickListener(new OpenFolderClickListener(this, environment));
    }

    private void initTopLayout() {
        VerticalLayout vl = new VerticalLayout();
        vl.setWidth("100%");
        vl.setSpacing(true);
        mainLayout.addComponentAsFirst(vl);

        sourceSelector = new OptionGroup();
        sourceSelector.addItem(LOCAL_FOLDER_SOURCE);
        sourceSelector.addItem(GIT_SOURCE);
        sourceSelector.setImmediate(true);
        sourceSelector.addStyleName("horizontal");
        sourceSelector.setValue(LOCAL_FOLDER_SOURCE);
        // Switching source shows the Git fields only in Git mode, shrinks the tree to make room
        // for them, shows the folder buttons only in Git mode, and rechecks whether OK may be
        // enabled.
        sourceSelector.addValueChangeListener((Property.ValueChangeListener) event -> {
            boolean gitVisible = GIT_SOURCE.equals(event.getProperty().getValue());
            gitUrlField.setVisible(gitVisible);
            gitDirField.setVisible(gitVisible);
            treePanel.setHeight(gitVisible ? "300px" : "430px");
            setFolderButtonsHidden(!gitVisible);
            createFolder();
        });
        vl.addComponent(sourceSelector);

        gitUrlField = new TextField();
        gitUrlField.setImmediate(true);
        gitUrlField.setWidth("100%");
        gitUrlField.setInputPrompt("https://github.com/company/project.git");
        gitUrlField.setCaption(messages.getMessage("ImportProjectWindow.gitUrlCaption"));
        gitUrlField.setVisible(false);
        // Being required makes validate() in cloneRepository throw when the URL is empty.
        gitUrlField.setRequired(true);
        gitUrlField.setRequiredError(messages.format("fieldRequiredMsg", "Git URL"));
        gitUrlField.addValueChangeListener(new TrimValueChangeListener());
        // Each URL change writes deleteFolder's result into the directory field. Once that field
        // holds a name, deleteFolder returns it unchanged, so after a URL ending in /b.git has set
        // b, changing the URL to end in /c.git still leaves b.
        gitUrlField.addValueChangeListener((Property.ValueChangeListener) event -> {
            gitDirField.setValue(deleteFolder());
        });
        gitUrlField.setNullRepresentation("");
        vl.addComponent(gitUrlField);

        gitDirField = new TextField();
        gitDirField.setImmediate(true);
        gitDirField.setWidth("100%");
        gitDirField.setInputPrompt("project");
        gitDirField.setCaption(messages.getMessage("ImportProjectWindow.gitProjectDir"));
        gitDirField.setVisible(false);
        gitDirField.addValueChangeListener(new TrimValueChangeListener());
        gitDirField.setNullRepresentation("");
        vl.addComponent(gitDirField);
    }

    /**
     * Enables OK only when the selection can be acted on: nothing selected disables it, any
     * directory is a valid clone target in Git mode, and otherwise the selection must directly
     * contain build.gradle or settings.gradle.
     */
    private void createFolder() {
        File file = (File) fileTree.getValue();
        if (file == null) {
            okButton.setEnabled(false);
        } else if (file.isDirectory() && GIT_SOURCE.equals(sourceSelector.getValue())) {
            // Enable the ok button when going to download into current directory
            okButton.setEnabled(true);
        } else {
            // The glob matches those two names exactly, so a folder holding only build.gradle.kts
            // yields no entry and OK stays disabled.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                    file.toPath(), "{build.gradle,settings.gradle}")) {
                okButton.setEnabled(stream.iterator().hasNext());//directory must contain build.gradle or settings.gradle
            } catch (IOException e) {
                okButton.setEnabled(false);
            }
        }
    }

    @Override
    public void reset() {
        // These fields are null until initTopLayout has run, so reset does not fail when called
        // before that.
        if (sourceSelector != null)
            sourceSelector.setValue(LOCAL_FOLDER_SOURCE);
        if (gitUrlField != null)
            gitUrlField.setValue(null);
        if (gitDirField != null)
            gitDirField.setValue(null);
        super.reset();
    }

    void promptNamespaceAndImport(File file) {
        // The suggested namespace becomes the dialog's prefilled value, which the user may accept
        // or edit.
        String namespace = suggestNamespace(file);
        app.showInputDialog(messages.getMessage("ImportProjectWindow.projectNamespaceTitle"),
                messages.getMessage("ImportProjectWindow.projectNamespace"), namespace,
                new NamespaceConfirmHandler(this, file));
    }

    /**
     * Imports the project from the given directory and opens it. If the project uses
     * unknown repositories, the user reviews them first.
     *
     * @param file      project directory
     * @param namespace project namespace
     */
    final void importAndOpenProject(File file, String namespace) {
        // With no unknown repositories the project is imported at once; otherwise the editor is
        // shown, and the import runs only if the editor was committed when it closes, so closing
        // it without committing abandons the import.
        Collection repositories = projectReader.readUnknownRepositories(file);
        if (repositories.isEmpty()) {
            importFromDirectory(file, namespace);
        } else {
            UnknownRepositoriesEditor editor = new UnknownRepositoriesEditor(app);
            editor.setRepositories(repositories);
            editor.addCloseListener((Window.CloseListener) e -> {
                if (editor.isCommitted()) {
                    importFromDirectory(file, namespace);
                }
            });
            app.showWindow(editor);
        }
    }

    private void importFromDirectory(File file, String namespace) {
        try {
            //read project entries from the directory
            Collection<Repository> projectEntries = projectReader.readProjectEntries(file, true);
            openProjectInBackground(file, namespace, projectEntries);
        } catch (ProjectAccessException | ProjectLoadException e) {
            app.showError(e.getMessage());
        }
    }

    private void openProjectInBackground(File file, String namespace, Collection<Repository> projectEntries) {
        //import to workspace
        Project project = projectRegistry.importProject(file, namespace, projectEntries);
        // A null result means nothing was registered, so no opening window or thread is started.
        if (project != null) {
            ProjectSelectionScreen projectSelectionScreen = app.getScreen(ProjectSelectionScreen.class);
            projectSelectionScreen.getOpeningWindow();

            // The project opens on its own single-thread executor; any exception is only logged,
            // and the finally block always closes the opening window under the session lock and
            // shuts the executor down after this one task.
            ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ImportProjectWindowExecutor");
            executor.submit(() -> {
                try {
                    projectSelectionScreen.tryOpenProject(project);
                } catch (Exception e) {
                    logger.error("Error when opening project", e);
                } finally {
                    //remove opening window
                    app.accessSynchronously(projectSelectionScreen::closeOpeningWindow);
                    executor.shutdown();
                }
            });
        }
    }

    private String suggestNamespace(File file) {
        String rootPackage = projectReader.readProperty(file, "root-package");

        if (isNotBlank(rootPackage)) {
            // With root-package com.company.sales, only sales, the text after the last dot, is
            // passed to toNamespace; a value without a dot is passed whole because lastIndexOf
            // returns -1 and the substring starts at 0.
            return namespaceValidator.toNamespace(rootPackage.substring(rootPackage.lastIndexOf(".") + 1));
        } else {
            Path path = Paths.get(file.getPath(), "settings.gradle");
            if (path != null) {
                // Without a root package, the name of the project node found in settings.gradle is
                // used instead.
                AstNode projectNode = BuildScriptUtil.findProjectNode(path, astContext);
                if (projectNode != null) {
                    return namespaceValidator.toNamespace(projectNode.getName());
                }
            }
        }

        // This is the fallback when neither the root package nor settings.gradle yields a name.
        return "pr";
    }

    final String readNamespace(File file) {
        return projectReader.readProperty(file, "namespace");
    }

    /**
     * Returns the new project folder inside file, or null after showing an error. It fails early
     * on invalid fields, a blank directory name or an existing target, then tries the git command,
     * and if that throws for any reason it logs a warning and downloads the repository through
     * projectWriter instead.
     */
    @Nullable
    final File cloneRepository(File file) {
        try {
            gitUrlField.validate();
            gitDirField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showError(e.getMessage());
            return null;
        }

        // The name is the directory field if filled, otherwise derived from the URL's last
        // segment.
        String dirName = deleteFolder();
        if (isBlank(dirName)) {
            app.showError(messages.getMessage("ImportProjectWindow.projectDirNameIsEmpty"));
            return null;
        }

        File folder = new File(file, dirName);

        // An existing folder is refused up front, before either the clone or the download runs.
        if (folder.exists()) {
            app.showError(folder.getAbsolutePath() + " already exists");
            return null;
        }

        String gitUrl = gitUrlField.getValue();

        try {
            runGitClone(file, dirName, gitUrl);
            return folder;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }

        RepositoryInfo repository = new RepositoryInfo("");
        String htmlUrl = gitUrl;
        // A URL ending in /team/app.git loses its last four characters and becomes one ending in
        // /team/app, the form passed to the download.
        if (endsWith(htmlUrl, ".git")) {
            htmlUrl = htmlUrl.substring(0, htmlUrl.length() - 4);
        }
        repository.setHtmlUrl(htmlUrl);

        try {
            projectWriter.download(repository, folder.toPath());
            return folder;

        } catch (IOException e) {
            app.showError(e.getMessage());
            return null;
        }
    }

    /**
     * Runs git clone with file as the working directory, so the clone lands in file/dirName, and
     * merges stderr into stdout so that one stream holds all the output.
     */
    private void runGitClone(File file, String dirName, String gitUrl) {
        try {
            // "--" keeps a URL starting with "-" from being read as a git option
            List<String> command = Arrays.asList("git", "clone", "--", gitUrl, dirName);
            ProcessBuilder pb = new ProcessBuilder(command)
                    .directory(file)
                    .redirectErrorStream(true);

            Process process = pb.start();

            // The output is read to the end before waitFor, so git cannot block on a full output
            // pipe while this thread waits for it to exit.
            byte[] commandOutput = ByteStreams.toByteArray(process.getInputStream());

            int exitCode = process.waitFor();
            // A non-zero exit becomes an exception carrying the command line and its output, which
            // cloneRepository catches to fall back to downloading.
            if (exitCode != 0) {
                throw new IllegalStateException("'" + Joiner.on(' ').join(command) +
                        "' exit code: " + exitCode + "<br>" + new String(commandOutput));
            }
        } catch (IOException | InterruptedException e) {
            // I/O and interrupt failures are rethrown as the same exception type, so the caller
            // needs only one catch.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Nullable
    private String deleteFolder() {
        String dir = gitDirField.getValue();
        if (isNotBlank(dir)) {
            return dir;
        } else {
            String value = gitUrlField.getValue();
            if (isBlank(value))
                return null;
            // split drops trailing empty strings, so a URL ending in /team/app/ still gives app,
            // and a value with no slash is used whole.
            String[] arr = value.split("/");
            String file = arr[arr.length - 1];
            if (endsWith(file, ".git")) {
                return file.substring(0, file.length() - 4);
            } else {
                return file;
            }
        }
    }
}
