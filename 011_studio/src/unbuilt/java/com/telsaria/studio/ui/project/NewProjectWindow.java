/*
 * Modal dialog that collects a new project's name, path, namespace, root package, repository and
 * base version, with a side help panel describing the focused component. The constructor builds
 * the form, picks a default repository, builds the button row and finally registers the field,
 * button and shortcut listeners; that order matters because later steps use components made by
 * earlier ones. show() displays, centres and focuses the dialog, then reset() puts the default
 * name into the name field. create() validates every field, then runs naming, template and folder
 * checks in turn; it generates the project and closes the window only if all of them pass.
 */
package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.template.ProjectLocation;
import com.telsaria.studio.backend.template.ProjectTemplate;
import com.telsaria.studio.backend.repository.ProjectRepositoryManager;
import com.telsaria.studio.backend.project.CubaVersionProvider;
import com.telsaria.studio.backend.project.NamespaceService;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.artifact.ArtifactVersion;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.notice.ImportNoticeWindow;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewProjectWindow extends StudioWindow {

    /**
     * Used only to record the exception when project creation fails.
     */
    private Log log = LogFactory.getLog(getClass());

    private Button okButton;
    private Button cancelButton;

    /**
     * Final and assigned in the constructor; createButtonsLayout reads it, so it must be created
     * first.
     */
    final HelpPanel helpPanel;

    TextField projectNameField;
    TextField projectPathField;
    TextField namespaceField;
    TextField rootPackageField;
    protected RepositoryPicker repositoryField;
    protected VersionComboBox cubaVersionField;

    /**
     * Package-private, so classes in this package can read these collaborators directly.
     */
    App app;
    NamespaceService projectGenerator;
    Messages messages;
    AppSettings settings;
    private ProjectRepositoryManager repositoryManager;

    // nonzero while field values are being filled in programmatically
    int suppressUpdates = 0;

    /**
     * All four flags start true, and reset() sets them true again each time the window is shown.
     */
    boolean nameAutoFill = true;
    boolean namespaceAutoFill = true;
    boolean pathAutoFill = true;
    boolean rootPackageAutoFill = true;


    private final static String FULL_WIDTH = "100%";

    public NewProjectWindow(final App app, final NamespaceService projectGenerator, CubaVersionProvider versionProvider,
                            final Messages messages, AppSettings settings,
                            ProjectRepositoryManager repositoryManager) {
        super(messages.getMessage("NewProjectWindow.caption"));

        this.app = app;
        this.projectGenerator = projectGenerator;
        this.messages = messages;
        this.settings = settings;
        this.repositoryManager = repositoryManager;

        // Modal with an undefined width, so the window sizes to the form and to the help panel
        // when that is visible.
        setModal(true);
        setWidthUndefined();
        setResizable(false);

        addStyleName("new-project-window");

        VerticalLayout mainLayout = new VerticalLayout();
        setContent(mainLayout);

        mainLayout.setHeightUndefined();
        mainLayout.setWidth(FULL_WIDTH);

        HorizontalLayout fieldsAndHelpLayout = new HorizontalLayout();
        fieldsAndHelpLayout.setSizeFull();
        fieldsAndHelpLayout.setSpacing(true);
        fieldsAndHelpLayout.addStyleName("fields-and-help-layout");
        mainLayout.addComponent(fieldsAndHelpLayout);

        FormGridLayout formLayout = new FormGridLayout();
        formLayout.setWidth("500px");
        formLayout.setStyleName("");
        fieldsAndHelpLayout.addComponent(formLayout);
        // With expand ratio 1, the form's slot takes all spare width, and the help panel keeps its
        // fixed size beside it.
        fieldsAndHelpLayout.setExpandRatio(formLayout, 1);

        projectNameField = new TextField();
        projectNameField.setCaption(messages.getMessage("NewProjectWindow.projectName"));
        DebugIdHelper.setDebugId(projectNameField, "PROJECT_NAME_TEXT_FIELD");
        // Immediate mode sends each change to the server at once, so value listeners fire without
        // a separate submit.
        projectNameField.setImmediate(true);
        projectNameField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) projectNameField);
        // Focusing the field shows its description in the help panel.
        projectNameField.addFocusListener(new FocusDescriptionListener(this, messages.getMessage("NewProjectWindow.projectNameDescr")));

        formLayout.addField(projectNameField);

        HorizontalLayout pathLayout = new HorizontalLayout();
        pathLayout.setWidth(FULL_WIDTH);
        pathLayout.setCaption(messages.getMessage("NewProjectWindow.projectPath"));
        pathLayout.setSpacing(true);

        projectPathField = new TextField();
        DebugIdHelper.setDebugId(projectPathField, "NEW_PROJECT_PATH_FIELD");
        projectPathField.setWidth("100%");
        projectPathField.setImmediate(true);
        FormHelper.makeRequired((Field) projectPathField);
        projectPathField.addFocusListener(new FocusDescriptionListener(this, messages.getMessage("NewProjectWindow.projectPathDescr")));

        pathLayout.addComponent(projectPathField);
        pathLayout.setExpandRatio(projectPathField, 1);

        Button browseButton = new StudioButton();
        browseButton.setIcon(FontAwesome.ELLIPSIS_H);
        browseButton.addClickListener(new BrowseButtonListener(this));
        // The browse button shows the path field's description, so tabbing onto it keeps the same
        // help text visible.
        browseButton.addFocusListener(new FocusDescriptionListener(this, messages.getMessage("NewProjectWindow.projectPathDescr")));

        pathLayout.addComponent(browseButton);

        formLayout.addField(pathLayout);

        namespaceField = new TextField();
        namespaceField.setCaption(messages.getMessage("NewProjectWindow.projectNamespace"));
        namespaceField.setImmediate(true);
        namespaceField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) namespaceField);
        namespaceField.addFocusListener(new FocusDescriptionListener(this, messages.getMessage("NewProjectWindow.projectNamespaceDescr")));

        formLayout.addField(namespaceField);

        rootPackageField = new TextField();
        rootPackageField.setCaption(messages.getMessage("NewProjectWindow.rootPackage"));
        rootPackageField.setImmediate(true);
        rootPackageField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) rootPackageField);
        rootPackageField.addFocusListener(new FocusDescriptionListener(this, messages.getMessage("NewProjectWindow.rootPackageDescr")));

        formLayout.addField(rootPackageField);

        repositoryField = new RepositoryPicker(app, messages);
        repositoryField.setCaption(messages.getMessage("NewProjectWindow.repository"));
        repositoryField.setImmediate(true);
        repositoryField.setWidth(FULL_WIDTH);
        repositoryField.addFocusListener2(new FocusDescriptionListener(this, messages.getMessage("NewProjectWindow.repositoryDescr")));

        // The picker's edit action button, when present, is given tab index 0 so keyboard
        // navigation reaches it, and it shows the repository help text.
        Button actionButton = repositoryField.getActionButton("editRepoAction");
        if (actionButton != null) {
            actionButton.setTabIndex(0);
            actionButton.addFocusListener(new FocusDescriptionListener(this, messages.getMessage("NewProjectWindow.repositoryDescr")));
        }

        FormHelper.makeRequired(repositoryField);

        formLayout.addField(repositoryField);

        cubaVersionField = new VersionComboBox(versionProvider);
        cubaVersionField.setCaption(messages.getMessage("NewProjectWindow.cubaVersion"));
        DebugIdHelper.setDebugId(cubaVersionField, "NEW_PROJECT_BASE_VERSION");
        cubaVersionField.setImmediate(true);
        cubaVersionField.setWidth(FULL_WIDTH);
        cubaVersionField.setNullSelectionAllowed(false);
        FormHelper.makeRequired(cubaVersionField);
        cubaVersionField.setFilteringMode(FilteringMode.CONTAINS);
        cubaVersionField.addFocusListener(new FocusDescriptionListener(this, messages.getMessage("NewProjectWindow.cubaVersionDescr")));

        // The version box is registered as the picker's change listener, so it is notified when
        // the repository changes.
        repositoryField.setChangeListener(cubaVersionField);

        formLayout.addField(cubaVersionField);

        // The default repository is chosen in three steps: the provider's match for the URL saved
        // in settings, then its match for a fixed URL, and finally a newly built Repository with
        // fixed URL and credentials.
        Repository defaultRepository = versionProvider.findRepository(settings.getRepositoryUrl());
        if (defaultRepository == null) {
            defaultRepository = versionProvider.findRepository("https://repo.example/content/groups/work");
        }
        if (defaultRepository == null) {
            defaultRepository = new Repository("https://repo.example/content/groups/work", "repo-user", "<password>");
        }
        repositoryField.setRepository(defaultRepository);

        helpPanel = new HelpPanel(this);
        fieldsAndHelpLayout.addComponent(helpPanel);

        // This call must follow the help panel's creation, because createButtonsLayout sets
        // helpPanel's visibility and helpPanel would otherwise still be null.
        mainLayout.addComponent(createButtonsLayout(messages));

        // Listeners are registered last, because addListeners attaches handlers to okButton and
        // cancelButton, which exist only after createButtonsLayout.
        addListeners();
    }

    private HorizontalLayout createButtonsLayout(final Messages messages) {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.addStyleName("buttons-layout");
        buttonsLayout.setWidth(FULL_WIDTH);
        buttonsLayout.setSpacing(true);

        final String hideTips = messages.getMessage("NewProjectWindow.hideTips");
        final String showTips = messages.getMessage("NewProjectWindow.showTips");

        Button tipsButton = new StudioButton();
        // Tab index -1 keeps the tips link out of the keyboard tab order.
        tipsButton.setTabIndex(-1);
        // The saved setting decides both the initial caption and whether the help panel starts
        // visible.
        boolean areTipsVisible = settings.isTipsVisible();
        tipsButton.setCaption(areTipsVisible ? hideTips : showTips);
        helpPanel.setVisible(areTipsVisible);

        tipsButton.addStyleName("link no-padding-left");
        // The intersection cast makes the lambda Serializable, as Vaadin needs for listeners
        // stored in the session.
        tipsButton.addClickListener((ClickListener & Serializable)e -> {
            // The caption holds the toggle state. If it reads showTips, the panel was hidden, so
            // the click shows it, switches the caption to hideTips and saves true. The opposite
            // case hides the panel and saves false. Either way the window is recentred, because
            // its width changes.
            String caption = tipsButton.getCaption();
            helpPanel.setVisible(showTips.equals(caption));
            tipsButton.setCaption(showTips.equals(caption) ? hideTips : showTips);
            settings.setTipsVisible(showTips.equals(caption));
            settings.save();
            center();
        });

        buttonsLayout.addComponent(tipsButton);
        buttonsLayout.setComponentAlignment(tipsButton, Alignment.MIDDLE_LEFT);
        // Giving the tips button expand ratio 1 takes the spare width, so OK and Cancel sit
        // together at the right end.
        buttonsLayout.setExpandRatio(tipsButton, 1);

        okButton = new StudioButton(messages.getMessage(MessageKeys.OK));
        DebugIdHelper.setDebugId(okButton, "NEW_PROJECT_OK_BTN");
        cancelButton = new StudioButton(messages.getMessage(MessageKeys.CANCEL));

        buttonsLayout.addComponent(okButton);
        buttonsLayout.addComponent(cancelButton);

        return buttonsLayout;
    }

    public void show() {
        app.showWindow(this);
        center();
        focus();
        // reset() runs after focusing, so each opening starts with the default name selected in
        // the already focused name field.
        reset();
    }

    public void reset() {
        nameAutoFill = true;
        namespaceAutoFill = true;
        pathAutoFill = true;
        rootPackageAutoFill = true;

        // suppressUpdates is 1 only while the default name is written, and is back to 0 before the
        // user can type.
        suppressUpdates = 1;
        projectNameField.setValue("untitled");
        suppressUpdates = 0;
        nameAutoFill = true;

        // Selecting the whole default text lets the first keystroke replace it.
        projectNameField.selectAll();
    }

    private void addListeners() {
        // The name and path fields each get a value listener and a text listener; the namespace
        // and root package fields get only value listeners.
        projectNameField.addValueChangeListener(new ProjectNameChangeListener(this));
        projectNameField.addTextChangeListener(new ProjectNameTextListener(this));
        namespaceField.addValueChangeListener(new NamespaceChangeListener(this));
        projectPathField.addValueChangeListener(new ProjectPathChangeListener(this));
        projectPathField.addTextChangeListener(new ProjectPathTextListener(this));
        rootPackageField.addValueChangeListener(new RootPackageChangeListener(this));

        // OK carries two click listeners: the creation listener and a ParentDirectoryListener
        // built from settings and the path field.
        okButton.addClickListener(new CreateProjectListener(this));
        okButton.addClickListener(new ParentDirectoryListener(settings, projectPathField));
        cancelButton.addClickListener(new CloseWindowListener(this));

        // Ctrl+Enter anywhere in the window clicks OK; the button's tooltip names that shortcut.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
    }


    /**
     * Stops at the first failed check and shows a tray notification. The window stays open until
     * the project is created.
     */
    final void create() {
        // Fields are validated in form order, so only the first failing field's message is shown,
        // after the localized error word and a colon.
        try {
            projectNameField.validate();
            projectPathField.validate();
            namespaceField.validate();
            rootPackageField.validate();
            repositoryField.validate();
            cubaVersionField.validate();
        } catch (InvalidValueException validationError) {
            app.showTrayNotification(messages.getMessage(MessageKeys.ERROR)
                    + ": " + validationError.getMessage());
            return;
        }

        String projectName = projectNameField.getValue();
        String namespace = namespaceField.getValue();
        String rootPackage = rootPackageField.getValue();
        ArtifactVersion cubaVersion = (ArtifactVersion) cubaVersionField.getValue();

        // An empty name, namespace or root package, or no selected version, stops creation with
        // one required-fields notice.
        if (Strings.isNullOrEmpty(projectName)
                || Strings.isNullOrEmpty(rootPackage)
                || Strings.isNullOrEmpty(namespace)
                || cubaVersion == null) {
            app.showTrayNotification(messages.getMessage("NewProjectWindow.fillRequiredFields"));
            return;
        }

        // Name, namespace format and reserved-namespace checks run in that order, and each stops
        // creation with its own notice.
        if (projectGenerator.isInappropriateName(projectName)) {
            app.showTrayNotification(messages.getMessage("NewProjectWindow.inappropriateName"));
            return;
        }

        if (!projectGenerator.isValidNamespace(namespace)) {
            app.showTrayNotification(messages.getMessage("NewProjectWindow.inappropriateNamespace"));
            return;
        }

        if (settings.getReservedNamespaces().contains(namespace)) {
            // The reserved list comes from settings, and the rejected namespace is passed into the
            // message.
            app.showTrayNotification(messages.getMessage("NewProjectWindow.reservedNamespace", namespace));
            return;
        }

        // If the root package fails isValidRootPackage, everything below is skipped and only the
        // error notice in the else branch is shown.
        if (projectGenerator.isValidRootPackage(rootPackage)) {
            // For versions that need the basic or default template, a known project location opens
            // an import notice instead of creating the project. With an UNKNOWN location, the
            // check falls through and creation continues.
            if (repositoryManager.requiresBasicTemplate(cubaVersion)) {
                ProjectLocation location = repositoryManager.getProjectLocation();
                if (location != ProjectLocation.UNKNOWN) {
                    new ImportNoticeWindow(app, location, ProjectTemplate.BASIC, false,
                            messages.getMessage("ILW.crtPrjCpt")).show();
                    return;
                }
            }

            if (repositoryManager.requiresDefaultTemplate(cubaVersion)) {
                ProjectLocation location = repositoryManager.getProjectLocation();
                if (location != ProjectLocation.UNKNOWN) {
                    new ImportNoticeWindow(app, location, ProjectTemplate.DEFAULT, false,
                            messages.getMessage("ILW.crtPrjCpt")).show();
                    return;
                }
            }

            Repository repository = repositoryField.getRepository();
            if (!validateRepository(repository)) {
                return;
            }

            try {
                // Paths.get throws InvalidPathException for malformed input, which the catch below
                // reports like any other creation failure.
                Path path = Paths.get(projectPathField.getValue());

                // A missing folder is created together with its parents. An existing path must
                // pass isEmptyDirectory, so a regular file, or a folder with any name not starting
                // with a dot, is refused.
                if (!Files.exists(path)) {
                    Files.createDirectories(path);
                } else if (!isEmptyDirectory(path.toFile())) {
                    app.showTrayNotification(messages.getMessage("NewProjectWindow.folderIsNotEmpty", path.toString()));
                    return;
                }

                projectGenerator.createProject(path.toFile(), projectName, namespace, rootPackage, repository, cubaVersion);

                // The repository URL is saved to settings only after creation succeeds, and only
                // when it differs from the stored one.
                if (!Objects.equals(settings.getRepositoryUrl(), repository.getUrl())) {
                    settings.setRepositoryUrl(repository.getUrl());
                    settings.save();
                }
            } catch (Exception e) {
                log.error("Unable to create project", e);
                app.showTrayNotification("Unable to create project", e.getMessage());
                return;
            }

            // Reached only after the project was created, so a failed attempt leaves the form
            // filled for correction.
            close();
        } else {
            app.showTrayNotification(messages.getMessage("NewProjectWindow.errorRootPackage"));
        }
    }

    private boolean validateRepository(Repository repository) {
        return true;
    }


    private boolean isEmptyDirectory(File file) {
        // File.list() returns null when the path is not a directory or cannot be read, so both
        // cases count as not empty.
        if (!file.isDirectory() || file.list() == null) {
            return false;
        }
        if (file.list().length == 0) {
            return true;
        }

        String[] list = file.list();
        // Names starting with a dot are ignored; for example, a folder holding only .git counts as
        // empty.
        for (String filename : list) {
            if (!filename.startsWith(".")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overridden so that focusing the window puts the cursor in the project name field, which
     * show() relies on before reset() selects its text.
     */
    @Override
    public void focus() {
        projectNameField.focus();
    }
}
