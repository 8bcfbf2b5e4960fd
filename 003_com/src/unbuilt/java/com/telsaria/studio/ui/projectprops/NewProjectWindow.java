/*
 * Modal dialog for creating a new project. It collects a name, a target folder, a namespace, a
 * root package, a repository and a base version, and shows a hint for the focused field in a side
 * help panel. The name, path and namespace fields get listeners that fill one another in until the
 * user edits a field, relying on the autoFill flags and updateDepth shared with them. OK or
 * Ctrl+Enter validates the input and checks subscription limits, then creates the project on a
 * background thread; the dialog closes only on success.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.Repository;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.license.LicenseLimitViolation;
import com.telsaria.studio.backend.license.SubscriptionStatus;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.GradleVersions;
import com.telsaria.studio.backend.pm.NamespaceValidator;
import com.telsaria.studio.backend.subscription.AppSubscriptionUtils;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.explorer.TrimValueChangeListener;
import com.telsaria.studio.ui.license.LicenseErrorWindow;
import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewProjectWindow extends StudioWindow {

    private Log log = LogFactory.getLog(getClass());

    private Button okButton;
    private Button cancelButton;

    /**
     * These fields are left package-private, so classes of this package can read and write them
     * directly. createProject reads all of them back.
     */
    TextField nameField;
    TextField pathField;
    TextField namespaceField;
    TextField rootPackageField;
    protected RepositoryPickerField repositoryField;
    protected VersionComboBox cubaVersionField;

    /**
     * Right-side panel whose text HintFocusListener replaces on focus. Its visibility follows the
     * saved help setting, applied in createButtonsLayout.
     */
    final HelpPanel helpPanel;

    App app;
    NamespaceValidator projectService;
    Messages messages;
    Config settings;

    /**
     * Used in createProject to check the chosen base set against subscription limits before
     * anything is written to disk.
     */
    private AppSubscriptionUtils baseProjectChecker;

    /**
     * Raised around programmatic field writes, as in reset and NameTextChangeListener, and brought
     * back to 0 when they end.
     */
    int updateDepth = 0;
    /**
     * Each autoFill flag says whether the matching field may still be filled in from another
     * field. reset sets all four back to true.
     */
    boolean autoFillName = true;
    boolean autoFillNamespace = true;
    boolean autoFillPath = true;
    boolean autoFillRootPackage = true;
    private static final String FULL_WIDTH = "100%";
    private BaseProjectsRepo baseProjectsRepo;

    public NewProjectWindow(App app, NamespaceValidator projectService, BaseProjectsRepo baseProjectsRepo, Messages messages, Config settings, AppSubscriptionUtils baseProjectChecker) {
        super(messages.getMessage("NewProjectWindow.caption"));
        this.app = app;
        this.projectService = projectService;
        this.messages = messages;
        this.settings = settings;
        this.baseProjectChecker = baseProjectChecker;
        this.baseProjectsRepo = baseProjectsRepo;

        setModal(true);
        setWidthUndefined();
        setResizable(false);
        addStyleName("new-project-window");

        VerticalLayout contentLayout = new VerticalLayout();
        setContent(contentLayout);
        contentLayout.setHeightUndefined();
        contentLayout.setWidth(FULL_WIDTH);

        HorizontalLayout fieldsAndHelpLayout = new HorizontalLayout();
        fieldsAndHelpLayout.setSizeFull();
        fieldsAndHelpLayout.setSpacing(true);
        fieldsAndHelpLayout.addStyleName("fields-and-help-layout");
        contentLayout.addComponent(fieldsAndHelpLayout);

        // fields

        FormGridLayout grid = new FormGridLayout();
        grid.setWidth("500px");
        grid.setStyleName("");

        fieldsAndHelpLayout.addComponent(grid);
        // The grid takes all spare width, and the help panel, which has no expand ratio, gets only
        // what it needs.
        fieldsAndHelpLayout.setExpandRatio(grid, 1);

        nameField = new TextField();
        nameField.setCaption(messages.getMessage("NewProjectWindow.projectName"));
        TestIds.setComponentId(nameField, "PROJECT_NAME_TEXT_FIELD");
        nameField.setImmediate(true);
        nameField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) nameField);
        nameField.addFocusListener(new HintFocusListener(this, messages.getMessage("NewProjectWindow.projectNameDescr")));
        nameField.addValueChangeListener(new TrimValueChangeListener());
        grid.addField(nameField);

        HorizontalLayout pathLayout = new HorizontalLayout();
        pathLayout.setWidth(FULL_WIDTH);
        pathLayout.setCaption(messages.getMessage("NewProjectWindow.projectPath"));
        pathLayout.setSpacing(true);
        pathField = new TextField();
        TestIds.setComponentId(pathField, "NEW_PROJECT_PATH_FIELD");
        pathField.setWidth(FULL_WIDTH);
        pathField.setImmediate(true);
        FormHelper.makeRequired((Field) pathField);
        pathField.addFocusListener(new HintFocusListener(this, messages.getMessage("NewProjectWindow.projectPathDescr")));
        pathLayout.addComponent(pathField);
        pathLayout.setExpandRatio(pathField, 1);
        Button button = new StudioButton();
        button.setIcon(FontAwesome.ELLIPSIS_H);
        // The ellipsis button opens a picker through OpenValuePickerListener and shows the same
        // hint as the path field.
        button.addClickListener(new OpenValuePickerListener(this));
        button.addFocusListener(new HintFocusListener(this, messages.getMessage("NewProjectWindow.projectPathDescr")));
        pathLayout.addComponent(button);
        grid.addField(pathLayout);

        namespaceField = new TextField();
        namespaceField.setCaption(messages.getMessage("NewProjectWindow.projectNamespace"));
        namespaceField.setImmediate(true);
        namespaceField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) namespaceField);
        namespaceField.addFocusListener(new HintFocusListener(this, messages.getMessage("NewProjectWindow.projectNamespaceDescr")));
        grid.addField(namespaceField);

        rootPackageField = new TextField();
        rootPackageField.setCaption(messages.getMessage("NewProjectWindow.rootPackage"));
        rootPackageField.setImmediate(true);
        rootPackageField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) rootPackageField);
        rootPackageField.addFocusListener(new HintFocusListener(this, messages.getMessage("NewProjectWindow.rootPackageDescr")));
        grid.addField(rootPackageField);

        repositoryField = new RepositoryPickerField(app, messages);
        repositoryField.setCaption(messages.getMessage("NewProjectWindow.repository"));
        repositoryField.setImmediate(true);
        repositoryField.setWidth(FULL_WIDTH);
        repositoryField.addFocusListener2(new HintFocusListener(this, messages.getMessage("NewProjectWindow.repositoryDescr")));
        // The picker may have no edit action, so the button is checked for null before it is put
        // in the tab order and given the hint.
        Button editRepoAction = repositoryField.getActionButton("editRepoAction");
        if (editRepoAction != null) {
            editRepoAction.setTabIndex(0);
            editRepoAction.addFocusListener(new HintFocusListener(this, messages.getMessage("NewProjectWindow.repositoryDescr")));
        }
        FormHelper.makeRequired(repositoryField);
        grid.addField(repositoryField);

        cubaVersionField = new VersionComboBox(baseProjectsRepo);
        cubaVersionField.setCaption(messages.getMessage("NewProjectWindow.cubaVersion"));
        TestIds.setComponentId(cubaVersionField, "NEW_PROJECT_BASE_VERSION");
        cubaVersionField.setImmediate(true);
        cubaVersionField.setWidth(FULL_WIDTH);
        cubaVersionField.setNullSelectionAllowed(false);
        FormHelper.makeRequired(cubaVersionField);
        cubaVersionField.setFilteringMode(FilteringMode.CONTAINS);
        cubaVersionField.addFocusListener(new HintFocusListener(this, messages.getMessage("NewProjectWindow.cubaVersionDescr")));
        // The version box is set as the repository field's listener before setRepositories below,
        // so it is in place when the first list arrives.
        repositoryField.setListener(cubaVersionField);
        grid.addField(cubaVersionField);
        repositoryField.setRepositories(buildRepositories());

        //panel with descriptions of focused fields in the right side

        helpPanel = new HelpPanel(this);
        // The help panel must exist before createButtonsLayout runs, because that method reads it
        // to apply the saved visibility.
        fieldsAndHelpLayout.addComponent(helpPanel);

        // buttons

        HorizontalLayout buttonBox = createButtonsLayout(messages);
        contentLayout.addComponent(buttonBox);

        // This runs last because it attaches handlers to okButton and cancelButton, which exist
        // only after createButtonsLayout.
        bindListeners();
    }

    /**
     * Returns a one-element list with the repository to offer, wrapped in a LocalRepository. It
     * prefers the repository matching the saved URL, then the one found for the fixed default URL,
     * and otherwise builds a new entry for that URL with preset credentials.
     */
    private List<com.telsaria.studio.common.model.Repository> buildRepositories() {
        com.telsaria.studio.common.model.Repository corp = baseProjectsRepo.findRepository(settings.getRepositoryUrl());
        if (corp == null) corp = baseProjectsRepo.findRepository("https://repo.example/content/groups/work");

        if (corp == null)
            corp = new com.telsaria.studio.common.model.Repository("https://repo.example/content/groups/work", "<username>", "<password>");

        List<com.telsaria.studio.common.model.Repository> repos = new ArrayList<>();
        com.telsaria.studio.common.model.LocalRepository repo = new com.telsaria.studio.common.model.LocalRepository(corp);
        repos.add(repo);
        return repos;
    }

    private HorizontalLayout createButtonsLayout(Messages messages) {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.addStyleName("buttons-layout");
        buttonsLayout.setWidth(FULL_WIDTH);
        buttonsLayout.setSpacing(true);

        // Both captions are kept because the click handler tells the current state from the
        // caption the button is showing.
        final String toggleHelpHide = messages.getMessage("NewProjectWindow.hideTips");
        final String toggleHelpShow = messages.getMessage("NewProjectWindow.showTips");

        Button toggleHelpButton = new StudioButton();
        // A tab index of -1 keeps the toggle out of the keyboard tab order.
        toggleHelpButton.setTabIndex(-1);
        boolean showHelp = settings.isHelpShown();
        toggleHelpButton.setCaption(showHelp ? toggleHelpHide : toggleHelpShow);
        helpPanel.setVisible(showHelp);
        toggleHelpButton.addStyleName("link no-padding-left");
        // A "show" caption means the panel is hidden. The click then shows it, switches the
        // caption to "hide" and saves that state, and the reverse happens otherwise. The window is
        // centred again since its content has changed.
        toggleHelpButton.addClickListener(event -> {
            String curCaption = toggleHelpButton.getCaption();
            helpPanel.setVisible(toggleHelpShow.equals(curCaption));
            toggleHelpButton.setCaption(toggleHelpShow.equals(curCaption) ? toggleHelpHide : toggleHelpShow);
            settings.setHelpShown(toggleHelpShow.equals(curCaption));
            settings.save();
            center();
        });
        buttonsLayout.addComponent(toggleHelpButton);
        buttonsLayout.setComponentAlignment(toggleHelpButton, Alignment.MIDDLE_LEFT);
        // The toggle takes the spare width, which pushes OK and Cancel to the right edge.
        buttonsLayout.setExpandRatio(toggleHelpButton, 1);
        okButton = new StudioButton(messages.get(Messages.Common.OK));
        TestIds.setComponentId(okButton, "NEW_PROJECT_OK_BTN");
        cancelButton = new StudioButton(messages.get(Messages.Common.CANCEL));
        buttonsLayout.addComponent(okButton);
        buttonsLayout.addComponent(cancelButton);
        return buttonsLayout;
    }

    /**
     * Adds the window to the app, centres it, focuses the name field and resets every field, so
     * each opening starts again from the default name.
     */
    public void show() {
        app.addWindow(this);
        center();
        focus();
        reset();
    }

    /**
     * Restores the defaults: all autoFill flags are turned on, "untitled" is written with
     * updateDepth held at 1, and the repository list is rebuilt from the current settings.
     */
    public void reset() {
        autoFillName = true;
        autoFillNamespace = true;
        autoFillPath = true;
        autoFillRootPackage = true;
        updateDepth = 1;
        nameField.setValue("untitled");
        updateDepth = 0;
        // Set again after the write, so autoFillName is true afterwards whatever the listeners did
        // during it.
        autoFillName = true;
        // Selecting the default text lets the first keystroke replace it.
        nameField.selectAll();

        repositoryField.setRepositories(buildRepositories());
    }

    /**
     * Name and path each get a value listener for committed values and a text listener for
     * keystrokes, while namespace and root package watch only committed values. OK gets two click
     * handlers plus a Ctrl+Enter shortcut, and Cancel closes the window.
     */
    private void bindListeners() {
        nameField.addValueChangeListener(new NameValueChangeListener(this));

        nameField.addTextChangeListener(new NameTextChangeListener(this));

        namespaceField.addValueChangeListener(new NamespaceValueChangeListener(this));

        pathField.addValueChangeListener(new PathValueChangeListener(this));

        pathField.addTextChangeListener(new PathTextChangeListener(this));

        rootPackageField.addValueChangeListener(new DirtyFlagResetListener(this));



        okButton.addClickListener(new CreateProjectClickListener(this));
        okButton.addClickListener(new ParentDirectoryClickListener(settings, pathField));

        cancelButton.addClickListener(new CancelClickListener(this));

        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, new int[]{ModifierKey.CTRL}));
        okButton.setDescription("Ctrl+Enter");
    }

    /**
     * Validates all six fields, then checks for empty values and for the name, namespace and root
     * package rules, reporting the first problem and stopping there. Once the subscription checks
     * pass, creation runs off the UI thread, and the window closes only if it succeeded.
     */
    final void createProject() {
        try {
            nameField.validate();
            pathField.validate();
            namespaceField.validate();
            rootPackageField.validate();
            repositoryField.validate();
            cubaVersionField.validate();
        } catch (Validator.InvalidValueException ex) {
            app.showError(messages.get(Messages.Common.VALIDATION_ERROR) + ": " + ex.getMessage());
            return;
        }

        final String projectName = nameField.getValue();
        final String namespace = namespaceField.getValue();
        final String rootPackage = rootPackageField.getValue();
        final com.telsaria.studio.common.model.base.BaseProjectSet baseProject = (com.telsaria.studio.common.model.base.BaseProjectSet) cubaVersionField.getValue();

        // These checks run in order and only the first failure is reported. For example, an empty
        // namespace gives the fill-required message even when the name is also invalid.
        if (Strings.isNullOrEmpty(projectName) || Strings.isNullOrEmpty(rootPackage) || Strings.isNullOrEmpty(namespace) || baseProject == null) {
            app.showError(messages.getMessage("NewProjectWindow.fillRequiredFields"));
        } else if (projectService.isInvalidName(projectName)) {
            app.showError(messages.getMessage("NewProjectWindow.inappropriateName"));
        } else if (!projectService.isValidNamespace(namespace)) {
            app.showError(messages.getMessage("NewProjectWindow.inappropriateNamespace"));
        } else if (settings.getReservedNamespaces().contains(namespace)) {
            app.showError(messages.getMessage("NewProjectWindow.reservedNamespace", namespace));
        } else if (projectService.isInvalidRootPackage(rootPackage)) {
            app.showError(messages.getMessage("NewProjectWindow.errorRootPackage"));
        } else {
            // The status is read only when the check reports a hit. Any status other than NO_ERROR
            // opens the license error window and stops creation, and the entity check below works
            // the same way.
            if (baseProjectChecker.checkBaseProjects(baseProject)) {
                SubscriptionStatus status = baseProjectChecker.getStatus();
                if (status != SubscriptionStatus.NO_ERROR) {
                    new LicenseErrorWindow(app, status, LicenseLimitViolation.BASE_PROJECTS_FOUND, false, messages.getMessage("ILW.crtPrjCpt")).show();
                    return;
                }
            }
            if (baseProjectChecker.checkEntities(baseProject)) {
                SubscriptionStatus status = baseProjectChecker.getStatus();
                if (status != SubscriptionStatus.NO_ERROR) {
                    new LicenseErrorWindow(app, status, LicenseLimitViolation.ENTITIES_NUMBER_EXCEEDED, false, messages.getMessage("ILW.crtPrjCpt")).show();
                    return;
                }
            }

            ProjectSelectionScreen projectSelectionScreen = app.getScreen(ProjectSelectionScreen.class);
            // This is paired with closeOpeningWindow in the background task's finally block, which
            // runs on success, failure and early return alike.
            projectSelectionScreen.getOpeningWindow();

            // A new single-thread executor is made for each creation, and the task shuts it down
            // itself in finally, so its thread ends once creation is over.
            final ExecutorService executor = StudioExecutors.newSingleThreadExecutor("NewProjectWindowExecutor");
            executor.submit(() -> {
                boolean success = true;
                try {
                    Path projectPath = Paths.get(pathField.getValue());
                    // A missing folder is created together with its parents. An existing one must
                    // be empty apart from entries whose names start with a dot.
                    if (!Files.exists(projectPath)) {
                        Files.createDirectories(projectPath);
                    } else {
                        if (!isEmptyDirectory(projectPath.toFile())) {
                            app.showError(messages.getMessage("NewProjectWindow.folderIsNotEmpty", projectPath.toString()));
                            success = false;
                            return;
                        }
                    }

                    // A false result ends the attempt with success set to false, so the window
                    // stays open.
                    if (!projectSelectionScreen.ensureGradleDistribution(projectPath, GradleVersions.getVersionFor(baseProject))) {
                        success = false;
                        return;
                    }
                    projectService.createProject(
                            projectPath.toFile(),
                            projectName,
                            namespace,
                            rootPackage,
                            new ArrayList<>(repositoryField.getRepositories()),
                            baseProject);

                    // The selected repository URL is stored only when it differs from the saved
                    // one, so the settings are saved only on a change.
                    com.telsaria.studio.common.model.Repository selectedRepository = repositoryField.getSelectedRepository();
                    if (!Objects.equals(settings.getRepositoryUrl(), selectedRepository.getUrl())) {
                        settings.setRepositoryUrl(selectedRepository.getUrl());
                        settings.save();
                    }
                } catch (Exception ex) {
                    // Any exception is logged and shown to the user, and the attempt is marked as
                    // failed.
                    log.error("Unable to create project", ex);
                    app.showError("Unable to create project", ex.getMessage());
                    success = false;
                } finally {
                    // Copied into an effectively final local, because the lambda below cannot
                    // capture the reassigned success variable.
                    boolean finalSuccess = success;
                    // UI changes go through app.accessSynchronously because this code runs on the
                    // executor thread. The closing window is dismissed on every outcome.
                    app.accessSynchronously(() -> {
                        if (finalSuccess) {
                            close();
                        }
                        projectSelectionScreen.closeOpeningWindow();
                    });

                    executor.shutdown();
                }
            });
        }
    }

    /**
     * A folder counts as empty when it has no entries, or only entries whose names start with a
     * dot. For example, a folder holding just .git is empty, while one holding .git and build is
     * not. Non-directories, and folders for which list() returns null, are never empty.
     */
    private boolean isEmptyDirectory(File file) {
        if (!file.isDirectory() || file.list() == null) {
            return false;
        } else if (file.list().length == 0) {
            return true;
        } else {
            for (String s : file.list()) {
                if (!s.startsWith(".")) return false;
            }
        }
        return true;
    }

    /**
     * Focus goes to the name field rather than to the window itself.
     */
    @Override
    public void focus() {
        nameField.focus();
    }
}
