/*
 * Builds a modal dialog that collects a new project's name, folder, namespace, root package,
 * repository and base version, then creates the project on a background thread. The inner listener
 * classes make name, path, namespace and root package fill each other in. While a field's
 * ...ModificationNeeded flag is true, a change to name or path rewrites it, and the
 * autoModification counter tells these programmatic writes apart from user edits, which clear the
 * flag. createProject checks the fields and the subscription file on the UI thread, then hands
 * folder creation, the Gradle check and ProjectCreator.createProject to a single-thread executor.
 * The window and the progress dialog are closed back on the UI session.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.licensecommon.LicenseViolationType;
import com.telsaria.studio.backend.licensecommon.SubscriptionFileError;
import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.GradleWorker;
import com.telsaria.studio.backend.pm.ProjectCreator;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.ed.TrimListener;
import com.telsaria.studio.ui.license.InvalidLicenseWindow;
import com.telsaria.studio.ui.newproject.BrowseClickListener;
import com.telsaria.studio.ui.newproject.CreateClickListener;
import com.telsaria.studio.ui.newproject.HelpFocusListener;
import com.telsaria.studio.ui.newproject.HelpPanel;
import com.telsaria.studio.ui.newproject.NamespaceValueListener;
import com.telsaria.studio.ui.newproject.RootPackageValueListener;
import com.telsaria.studio.ui.project.CloseWindowListener;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the form fields, the injected services and the auto-fill flags shared by the inner
 * listener classes. The constructor builds everything, and show() must be called to display and
 * reset the form.
 */
public class NewProjectWindow extends StudioWindow {
    private Log log = LogFactory.getLog(getClass());

    /**
     * Public so listeners built with this window can reach it. It is assigned in the constructor
     * before createButtonsLayout sets its visibility.
     */
    public final HelpPanel helpPanel;
    private Button okBtn;
    private Button cancelBtn;
    public TextField nameField;
    public TextField pathField;
    public TextField namespaceField;
    public TextField rootPackageField;
    
    protected RepositoryField repositoryField;
    protected CubaVersionField cubaVersionCombo;

    public App app;
    public ProjectCreator projectCreator;
    public Messages msg;
    public Config config;
    private AppSubscriptionUtils appSubscriptionUtils;  
    
    // non-zero while field values are being changed programmatically rather than by the user
    public int autoModification = 0;
    /**
     * Each flag is true while its field is still derived from other fields. A user edit clears it,
     * and reset() sets all four back to true.
     */
    public boolean nameModificationNeeded = true;
    public boolean namespaceModificationNeeded = true;
    public boolean pathModificationNeeded = true;
    public boolean rootPackageModificationNeeded = true;

    private static final String FIELD_WIDTH = "100%";
    private BaseProjectsRepo baseProjectsRepo;

    /**
     * Builds the form fields in display order, then the help panel, then the button row. Listeners
     * are wired last in initFields because they need okBtn, which createButtonsLayout creates.
     */
    public NewProjectWindow(App app, ProjectCreator projectCreator, BaseProjectsRepo baseProjectsRepo,
                            Messages msg, Config config, AppSubscriptionUtils appSubscriptionUtils) {
        super(msg.get("NewProjectWindow.caption"));

        this.app = app;
        this.projectCreator = projectCreator;
        this.msg = msg;
        this.config = config;
        this.appSubscriptionUtils = appSubscriptionUtils;
        this.baseProjectsRepo = baseProjectsRepo;

        setModal(true);
        setWidthUndefined();
        setResizable(false);

        addStyleName("new-project-window");

        VerticalLayout contentLayout = new VerticalLayout();
        setContent(contentLayout);
        contentLayout.setHeightUndefined();
        contentLayout.setWidth(FIELD_WIDTH);

        HorizontalLayout fieldsAndHelpLayout = new HorizontalLayout();
        fieldsAndHelpLayout.setSizeFull();
        fieldsAndHelpLayout.setSpacing(true);
        fieldsAndHelpLayout.addStyleName("fields-and-help-layout");
        contentLayout.addComponent(fieldsAndHelpLayout);

        FormGridLayout fieldsLayout = new FormGridLayout();
        fieldsLayout.setWidth("500px");
        fieldsLayout.setStyleName("");
        fieldsAndHelpLayout.addComponent(fieldsLayout);
        // Gives the form column all spare width, so the help panel keeps its own size beside it.
        fieldsAndHelpLayout.setExpandRatio(fieldsLayout, 1);

        nameField = new TextField();
        nameField.setCaption(msg.get("NewProjectWindow.projectName"));
        DebugIdHelper.setDebugId(nameField, "PROJECT_NAME_TEXT_FIELD");
        nameField.setImmediate(true);
        nameField.setWidth(FIELD_WIDTH);
        FormHelper.makeRequired((Field) nameField);
        nameField.addFocusListener(new HelpFocusListener(this, msg.get("NewProjectWindow.projectNameDescr")));
        nameField.addValueChangeListener(new TrimListener());
        fieldsLayout.addField(nameField);

        HorizontalLayout pathLayout = new HorizontalLayout();
        pathLayout.setWidth(FIELD_WIDTH);
        pathLayout.setCaption(msg.get("NewProjectWindow.projectPath"));
        pathLayout.setSpacing(true);

        pathField = new TextField();
        DebugIdHelper.setDebugId(pathField, "NEW_PROJECT_PATH_FIELD");
        pathField.setWidth(FIELD_WIDTH);
        pathField.setImmediate(true);
        FormHelper.makeRequired((Field) pathField);
        pathField.addFocusListener(new HelpFocusListener(this, msg.get("NewProjectWindow.projectPathDescr")));
        pathLayout.addComponent(pathField);
        pathLayout.setExpandRatio(pathField, 1);

        Button pathButton = new StudioButton();
        pathButton.setIcon(FontAwesome.ELLIPSIS_H);
        pathButton.addClickListener(new BrowseClickListener(this));
        pathButton.addFocusListener(new HelpFocusListener(this, msg.get("NewProjectWindow.projectPathDescr")));
        pathLayout.addComponent(pathButton);
        fieldsLayout.addField(pathLayout);

        namespaceField = new TextField();
        namespaceField.setCaption(msg.get("NewProjectWindow.projectNamespace"));
        namespaceField.setImmediate(true);
        namespaceField.setWidth(FIELD_WIDTH);
        FormHelper.makeRequired((Field) namespaceField);
        namespaceField.addFocusListener(new HelpFocusListener(this, msg.get("NewProjectWindow.projectNamespaceDescr")));
        fieldsLayout.addField(namespaceField);

        rootPackageField = new TextField();
        rootPackageField.setCaption(msg.get("NewProjectWindow.rootPackage"));
        rootPackageField.setImmediate(true);
        rootPackageField.setWidth(FIELD_WIDTH);
        FormHelper.makeRequired((Field) rootPackageField);
        rootPackageField.addFocusListener(new HelpFocusListener(this, msg.get("NewProjectWindow.rootPackageDescr")));
        fieldsLayout.addField(rootPackageField);

        repositoryField = new RepositoryField(app, msg);
        repositoryField.setCaption(msg.get("NewProjectWindow.repository"));
        repositoryField.setImmediate(true);
        repositoryField.setWidth(FIELD_WIDTH);
        repositoryField.addFocusListener(new HelpFocusListener(this, msg.get("NewProjectWindow.repositoryDescr")));
        // getActionButton can yield null, so tab order and help text are added only when the edit
        // button exists. Tab index 0 places it in the normal keyboard order.
        Button editActionBtn = repositoryField.getActionButton("editRepoAction");
        if (editActionBtn != null) {
            editActionBtn.setTabIndex(0);
            editActionBtn.addFocusListener(new HelpFocusListener(this, msg.get("NewProjectWindow.repositoryDescr")));
        }

        FormHelper.makeRequired(repositoryField);
        fieldsLayout.addField(repositoryField);

        cubaVersionCombo = new CubaVersionField(baseProjectsRepo);
        cubaVersionCombo.setCaption(msg.get("NewProjectWindow.cubaVersion"));
        DebugIdHelper.setDebugId(cubaVersionCombo, "NEW_PROJECT_BASE_VERSION");
        cubaVersionCombo.setImmediate(true);
        cubaVersionCombo.setWidth(FIELD_WIDTH);
        // With null selection off and the field marked required, a base version must always be
        // chosen.
        cubaVersionCombo.setNullSelectionAllowed(false);
        FormHelper.makeRequired(cubaVersionCombo);
        cubaVersionCombo.setFilteringMode(FilteringMode.CONTAINS);
        cubaVersionCombo.addFocusListener(new HelpFocusListener(this, msg.get("NewProjectWindow.cubaVersionDescr")));

        repositoryField.setCubaVersionField(cubaVersionCombo);
        fieldsLayout.addField(cubaVersionCombo);

        // Loads the starting repository list; reset() repeats this each time the window is shown.
        repositoryField.setRepositories(getInitRepositories());

        // Created here, before createButtonsLayout reads helpPanel to apply the saved show-tips
        // setting.
        helpPanel = new HelpPanel(this);
        fieldsAndHelpLayout.addComponent(helpPanel);

        HorizontalLayout buttonsLayout = createButtonsLayout(msg);
        contentLayout.addComponent(buttonsLayout);

        initFields();
    }

    /**
     * Picks one starting repository. It tries the repository whose URL is stored in config, then
     * the built-in default URL looked up in the repo, then a new Repository built from that URL
     * and fixed credentials. The result is wrapped in CubaRepository and returned as a one-element
     * list.
     */
    private List<Repository> getInitRepositories() {
        Repository initRepo = baseProjectsRepo.findRepositoryByUrl(config.getRepositoryUrl());
        if (initRepo == null) {
            initRepo = baseProjectsRepo.findRepositoryByUrl("https://repo.cuba-platform.com/content/groups/work");
        }
        if (initRepo == null) {
            initRepo = new Repository("https://repo.cuba-platform.com/content/groups/work", "cuba", "cuba123");
        }
        List<Repository> repositories = new ArrayList<>();
        repositories.add(new CubaRepository(initRepo));
        return repositories;
    }

    private HorizontalLayout createButtonsLayout(Messages msg) {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.addStyleName("buttons-layout");
        buttonsLayout.setWidth("100%");
        buttonsLayout.setSpacing(true);

        final String hideTipsCaption = msg.get("NewProjectWindow.hideTips");
        final String showTipsCaption = msg.get("NewProjectWindow.showTips");

        final Button toggleTipsBtn = new StudioButton();
        // Tab index -1 keeps the toggle out of keyboard navigation between the form fields.
        toggleTipsBtn.setTabIndex(-1);

        boolean isShowTipsPanel = config.isNewProjectWindowShowTips();

        toggleTipsBtn.setCaption(isShowTipsPanel ? hideTipsCaption : showTipsCaption);

        helpPanel.setVisible(isShowTipsPanel);

        toggleTipsBtn.addStyleName("link no-padding-left");
        // The caption is the only state. If it reads the show caption, the panel was hidden, so
        // the panel is shown, the caption flips to hide and true is saved to config; the hide
        // caption does the reverse. center() re-centres because the window width is undefined and
        // changes with the panel.
        toggleTipsBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            String btnCaption = toggleTipsBtn.getCaption();
            helpPanel.setVisible(showTipsCaption.equals(btnCaption));
            toggleTipsBtn.setCaption(showTipsCaption.equals(btnCaption) ? hideTipsCaption : showTipsCaption);
            config.setNewProjectWindowShowTips(showTipsCaption.equals(btnCaption));
            config.save();
            center();
        });
        buttonsLayout.addComponent(toggleTipsBtn);
        buttonsLayout.setComponentAlignment(toggleTipsBtn, Alignment.MIDDLE_LEFT);
        // The toggle takes the spare width, which pushes OK and Cancel to the right edge.
        buttonsLayout.setExpandRatio(toggleTipsBtn, 1);

        okBtn = new StudioButton(msg.get(Messages.Common.OK));
        DebugIdHelper.setDebugId(okBtn, "NEW_PROJECT_OK_BTN");
        cancelBtn = new StudioButton(msg.get(Messages.Common.CANCEL));

        buttonsLayout.addComponent(okBtn);
        buttonsLayout.addComponent(cancelBtn);
        return buttonsLayout;
    }

    /**
     * Shows and centres the window and focuses the name field before reset() writes the default
     * name, so the selectAll in reset acts on the focused field.
     */
    public void show() {
        app.showWindow(this);

        center();

        focus();
        reset();
    }

    /**
     * Marks every field as auto-derived again. It then writes the default name with
     * autoModification at 1, so the value-change listeners treat the write as programmatic and
     * fill namespace, path and root package from it.
     */
    public void reset() {
        nameModificationNeeded = true;
        namespaceModificationNeeded = true;
        pathModificationNeeded = true;
        rootPackageModificationNeeded = true;
        autoModification = 1;
        nameField.setValue("untitled");
        autoModification = 0;
        // Set again after the write, so the name counts as not user-edited whatever the listeners
        // did during it.
        nameModificationNeeded = true;
        nameField.selectAll();
        repositoryField.setRepositories(getInitRepositories());
    }

    /**
     * Attaches the field and button listeners after every field exists. Only the repository list
     * has been set programmatically before this point.
     */
    private void initFields() {
        nameField.addValueChangeListener(new com.telsaria.studio.ui.project.NameChangeListener(this));
        nameField.addTextChangeListener(new com.telsaria.studio.ui.project.NameTextListener(this));
        namespaceField.addValueChangeListener(new NamespaceValueListener(this));
        pathField.addValueChangeListener(new com.telsaria.studio.ui.project.PathChangeListener(this));
        pathField.addTextChangeListener(new com.telsaria.studio.ui.project.PathTextListener(this));
        rootPackageField.addValueChangeListener(new RootPackageValueListener(this));

        okBtn.addClickListener(new CreateClickListener(this));
        // The OK button also hands pathField to a listener that saves the workspace location.
        okBtn.addClickListener(new WorkspaceBrowseWindow.SaveWorkspaceClickListener(config, pathField));
        cancelBtn.addClickListener(new CloseWindowListener(this));

        // Ctrl+Enter anywhere in the window clicks OK, and the tooltip shows this shortcut.
        addAction(new Button.ClickShortcut(okBtn, KeyCode.ENTER, ModifierKey.CTRL));
        okBtn.setDescription("Ctrl+Enter");

    }

    /**
     * Works in stages on the UI thread: field validators, emptiness and format checks,
     * subscription checks, then background creation. A failed stage shows a notification or a
     * license window and returns with this window still open.
     */
    public void createProject() {
        try {
            nameField.validate();
            pathField.validate();
            namespaceField.validate();
            rootPackageField.validate();
            repositoryField.validate();
            cubaVersionCombo.validate();
        } catch (Validator.InvalidValueException e) {
            // The validator's own message is appended after the common validation-error text.
            app.showWrapNotification(msg.get(Messages.Common.VALIDATION_ERROR) + ": " + e.getMessage());
            return;
        }

        String name = nameField.getValue();
        String namespace = namespaceField.getValue();
        String rootPackage = rootPackageField.getValue();
        // The version combo's items are BaseProjectsGroup objects, so the selected value is cast
        // directly.
        BaseProjectsGroup group = (BaseProjectsGroup) cubaVersionCombo.getValue();

        if (Strings.isNullOrEmpty(name)
                || Strings.isNullOrEmpty(rootPackage)
                || Strings.isNullOrEmpty(namespace)
                || group == null) {
            app.showWrapNotification(msg.get("NewProjectWindow.fillRequiredFields"));
        } else if (projectCreator.validateProjectName(name)) {
            app.showWrapNotification(msg.get("NewProjectWindow.inappropriateName"));
        } else if (!projectCreator.isProjectNamespaceValid(namespace)) {
            app.showWrapNotification(msg.get("NewProjectWindow.inappropriateNamespace"));
        } else if (config.getReservedProjectNames().contains(namespace)) {
            app.showWrapNotification(msg.format("NewProjectWindow.reservedNamespace", namespace));
        } else if (projectCreator.validateRootPackage(rootPackage)) {
            app.showWrapNotification(msg.get("NewProjectWindow.errorRootPackage"));
        } else {
            // The subscription file is read only when the chosen base project needs it. Both
            // license checks return before any progress dialog is shown.
            if (appSubscriptionUtils.isBaseProjectDependsOnPremiumAddons(group)) {
                SubscriptionFileError subscriptionFileError = appSubscriptionUtils.checkSubscriptionInfoFile();
                if (subscriptionFileError != SubscriptionFileError.NO_ERROR) {
                    new InvalidLicenseWindow(app, subscriptionFileError, LicenseViolationType.BASE_PROJECTS_FOUND, false, msg.get("ILW.crtPrjCpt")).show();
                    return;
                }
            }
            if (appSubscriptionUtils.isEntitiesNumberExceededOnProjectCreate(group)) {
                SubscriptionFileError subscriptionFileError = appSubscriptionUtils.checkSubscriptionInfoFile();
                if (subscriptionFileError != SubscriptionFileError.NO_ERROR) {
                    new InvalidLicenseWindow(app, subscriptionFileError, LicenseViolationType.ENTITIES_NUMBER_EXCEEDED, false, msg.get("ILW.crtPrjCpt")).show();
                    return;
                }
            }

            // The progress dialog is opened on the UI thread before the task is submitted. The
            // finally block of the task closes it.
            ProjectSelectionScreen projectSelectionScreen = app.getBean(ProjectSelectionScreen.class);
            projectSelectionScreen.showProgressDialog();
            // Each call gets a new executor, which the finally block shuts down, so its one thread
            // ends after this task.
            ExecutorService executor = StudioExecutors.newSingleThreadExecutor("NewProjectWindowExecutor");
            executor.submit(() -> {
                // Starts true and is set false on every path that fails or creates nothing, so the
                // window closes only after a successful creation.
                boolean toClose = true;
                try {
                    Path projectPath = Paths.get(pathField.getValue());
                    // A missing folder is created with its parents. An existing folder is accepted
                    // only if isFolderEmpty returns true; otherwise the user is told and nothing
                    // is written.
                    if (!Files.exists(projectPath)) {
                        Files.createDirectories(projectPath);
                    } else {
                        if (!isFolderEmpty(projectPath.toFile())) {
                            app.showWrapNotification(msg.format("NewProjectWindow.folderIsNotEmpty", projectPath.toString()));
                            toClose = false;
                            return;
                        }
                    }
                    // The Gradle version is taken from the chosen base project group.
                    if (!projectSelectionScreen.checkGradle(projectPath, GradleWorker.getGradleVersion(group))) {
                        // Nothing was created, so the window stays open.
                        toClose = false;
                        return;
                    }
                    // A fresh list copy of the repositories is passed, not the field's own
                    // collection.
                    projectCreator.createProject(projectPath.toFile(), name, namespace, rootPackage, new ArrayList<>(repositoryField.getRepositories()), group);
                    Repository cubaRepository = repositoryField.getCubaRepository();
                    // The URL is saved only when it differs from the stored one, so the next
                    // getInitRepositories finds this repository first.
                    if (!Objects.equals(config.getRepositoryUrl(), cubaRepository.getUrl())) {
                        config.setRepositoryUrl(cubaRepository.getUrl());
                        config.save();
                    }
                } catch (Exception e) {
                    log.error("Unable to create project", e);
                    app.showWrapNotification("Unable to create project", e.getMessage());
                    toClose = false;
                } finally {
                    // Copied because the lambda below needs an effectively final local.
                    boolean finalToClose = toClose;
                    // This code runs on the executor thread, so accessSynchronously is used to
                    // reach the UI under its session lock. The progress dialog closes whether or
                    // not creation succeeded.
                    app.accessSynchronously(() -> {
                        if (finalToClose) {
                            close();
                        }
                        projectSelectionScreen.closeProgressDialog();
                    });
                    executor.shutdown();
                }
            });
        }
    }    
    
    /**
     * Treats a directory as empty when it has no entries or only names starting with a dot. For
     * example, [".git", ".idea"] gives true, while [".git", "build"] gives false. A non-directory,
     * or one whose listing is null, gives false.
     */
    private boolean isFolderEmpty(File dir) {
        if (dir.isDirectory() && dir.list() != null) {
            if (dir.list().length == 0) {
                return true;
            } else {
                for (String fileName : dir.list()) {
                    if (!fileName.startsWith(".")) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a fixed description in the help panel whenever the field it is attached to gains
     * focus.
     */
    private class FieldFocusListener implements FieldEvents.FocusListener {
        private String fieldDescription;

        public FieldFocusListener(String fieldDescription) {
            this.fieldDescription = fieldDescription;
        }

        @Override
        public void focus(FieldEvents.FocusEvent event) {
            helpPanel.setText(fieldDescription);
        }
    }

    /**
     * When autoModification is 0 the change came from the user, so it only clears
     * nameModificationNeeded. Otherwise it derives the other fields while their flags allow. With
     * workspace /home/ws and name Shop, the path becomes /home/ws, the separator and Shop, and the
     * root package becomes com.company. plus the transformed name.
     */
    private class NameChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (autoModification == 0) {
                nameModificationNeeded = false;
                return;
            }
            String value = (String) event.getProperty().getValue();

            // Raised around the writes so the namespace, path and root-package listeners see them
            // as programmatic and keep their flags. It is lowered afterwards so nested calls stay
            // balanced.
            autoModification++;
            if (namespaceModificationNeeded) {
                String namespace = projectCreator.transformProjectNamespace(value);
                namespaceField.setValue(namespace);
            }

            if (pathModificationNeeded) {
                pathField.setValue((config.getWorkspacePath().toString() + File.separator + value));
            }

            if (rootPackageModificationNeeded) {
                rootPackageField.setValue("com.company." + projectCreator.transformProjectNamespace(value));
            }
            autoModification--;
        }
    }

    /**
     * Text events are treated as user typing. The name flag is cleared unconditionally, and the
     * other fields follow the partial text as each change arrives.
     */
    private class NameTextChangeListener implements FieldEvents.TextChangeListener {
        @Override
        public void textChange(FieldEvents.TextChangeEvent event) {
            nameModificationNeeded = false;

            String value = event.getText();

            autoModification++;
            if (namespaceModificationNeeded) {
                String namespace = projectCreator.transformProjectNamespace(value);
                namespaceField.setValue(namespace);
            }

            if (pathModificationNeeded) {
                pathField.setValue((config.getWorkspacePath().toString() + File.separator + value));
            }

            if (rootPackageModificationNeeded) {
                rootPackageField.setValue("com.company." + projectCreator.transformProjectNamespace(value));
            }
            autoModification--;
        }
    }

    /**
     * Derives the project name from the last segment of a programmatic path change. A user change
     * only clears pathModificationNeeded.
     */
    private class PathChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (autoModification == 0) {
                pathModificationNeeded = false;
                return;
            }
            autoModification++;
            String value = (String) event.getProperty().getValue();

            if (nameModificationNeeded) {
                // File.separator is used as a regex, so a backslash must be escaped as a double
                // backslash; a slash needs no escape.
                String fileSeparatorRegexp = "\\".equals(File.separator) ? "\\\\" : File.separator;
                String[] parts = value.split(fileSeparatorRegexp);
                // split drops trailing empty strings. "/" yields an empty array and the guard
                // gives "", while "/ws/my-app/" yields ["", "ws", "my-app"], so the name comes
                // from my-app.
                String lastPart = parts.length > 0 ? parts[parts.length - 1] : "";
                String name = projectCreator.transformProjectName(lastPart);
                nameField.setValue(name);
            }
            autoModification--;
        }
    }

    /**
     * Unlike the value listener, this one carries on after clearing the flag. Typing in the path
     * still renames the project while the name has not been edited by the user.
     */
    private class PathTextChangeListener implements FieldEvents.TextChangeListener {
        @Override
        public void textChange(FieldEvents.TextChangeEvent event) {
            if (autoModification == 0) {
                pathModificationNeeded = false;
            }
            autoModification++;
            String value = event.getText();

            if (nameModificationNeeded) {
                String fileSeparatorRegexp = "\\".equals(File.separator) ? "\\\\" : File.separator;
                String[] parts = value.split(fileSeparatorRegexp);
                String lastPart = parts.length > 0 ? parts[parts.length - 1] : "";
                String name = projectCreator.transformProjectName(lastPart);
                nameField.setValue(name);
            }

            autoModification--;
        }
    }

    /**
     * Only records that the user edited the namespace, so name changes stop overwriting it.
     */
    private class NamespaceChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (autoModification == 0) {
                namespaceModificationNeeded = false;
            }
        }
    }

    /**
     * Only records that the user edited the root package, so name changes stop overwriting it.
     */
    private class RootPackageChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (autoModification == 0) {
                rootPackageModificationNeeded = false;
            }
        }
    }

    /**
     * Opens the workspace browser and copies the chosen folder into the path field when its OK
     * button is clicked. An empty or null selection is ignored.
     */
    private class ShowWorkspaceBrowserListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            WorkspaceBrowseWindow workspaceBrowseWindow =
                    new WorkspaceBrowseWindow(msg, app, config);
            workspaceBrowseWindow.setTreeChangeListener(new WorkspaceBrowseWindow.DefaultTreeChangeListener(workspaceBrowseWindow, "<none>"));
            app.showWindow(workspaceBrowseWindow);
            workspaceBrowseWindow.addOkClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    String selectedFolder = workspaceBrowseWindow.getSelectedFolder();
                    if (!Strings.isNullOrEmpty(selectedFolder)) {
                        // The counter makes the path listeners treat the write as programmatic.
                        // pathModificationNeeded is cleared explicitly because a chosen folder
                        // counts as the user's own choice.
                        autoModification++;
                        pathModificationNeeded = false;
                        pathField.setValue(selectedFolder);
                        autoModification--;
                    }
                }
            });
        }
    }

    /**
     * Delegates a click to createProject, which does all checking and creation.
     */
    private class OkClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            createProject();
        }
    }

    /**
     * Sends window focus to the name field; show() relies on this before reset() selects the name
     * text.
     */
    @Override
    public void focus() {
        nameField.focus();
    }

    /**
     * A fixed-size 265 by 200 pixel panel holding one label. The label is in HTML content mode, so
     * text passed to setValue is rendered as HTML markup.
     */
    private class TipPanel extends Panel {
        private final Label helpLab;

        public TipPanel() {
            setWidth("265px");
            setHeight("200px");
            addStyleName("help-panel");

            VerticalLayout content = new VerticalLayout();
            content.setMargin(true);
            content.setWidth("100%");
            content.setHeightUndefined();
            setContent(content);

            helpLab = new Label();
            helpLab.addStyleName("help-panel-lab");
            helpLab.setContentMode(ContentMode.HTML);
            helpLab.setSizeFull();

            content.addComponent(helpLab);
        }

        public void setValue(String value) {
            helpLab.setValue(value);
        }
    }
}
