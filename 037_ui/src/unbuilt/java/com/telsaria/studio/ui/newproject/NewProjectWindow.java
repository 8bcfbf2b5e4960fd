/*
 * Builds and runs the modal dialog that creates a project: name, path, namespace, root package and
 * version fields beside a help panel, with OK and Cancel below. The listeners in this package
 * share updatingDepth and four follow flags: while a flag holds, its field is rebuilt from
 * another, with the name feeding namespace, path and root package and the path feeding the name.
 * Edits made at zero depth count as the user's and clear nameFollowsPath or pathFollowsName. show
 * displays the window and then calls reset, which seeds the name with "untitled" and restores
 * every flag. OK runs createProject, which validates, checks licenses, prepares the folder and
 * calls the generator, closing the window only on success.
 */
package com.telsaria.studio.ui.newproject;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.licensing.LicenseProblem;
import com.telsaria.studio.backend.licensing.LicenseStatus;
import com.telsaria.studio.backend.license.LicenseManager;
import com.telsaria.studio.backend.project.ProjectDescriptor;
import com.telsaria.studio.backend.project.ProjectGenerator;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.LocalMessages;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.version.CubaVersion;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.UiIds;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.license.InvalidLicenseWindow;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewProjectWindow extends StudioWindow {

    /**
     * Records failures thrown while creating the folder or generating the project.
     */
    private Log log = LogFactory.getLog(getClass());

    private Button okButton;
    private Button cancelButton;

    /**
     * Package-private so the listeners in this package can read and set the fields directly.
     */
    TextField projectNameField;
    TextField projectPathField;
    TextField namespaceField;
    TextField rootPackageField;
    protected ComboBox cubaVersionBox;

    /**
     * Receives the focused field's description from HelpFocusListener; it is assigned before
     * createButtonsLayout runs, since that method sets its visibility.
     */
    final HelpPanel helpPanel;

    App app;

    /**
     * Supplies the name and namespace rules and the derivations used by the listeners and
     * createProject, and generates the project itself.
     */
    ProjectGenerator projectGenerator;

    Messages messages;
    /**
     * Provides the projects directory, the reserved namespaces and the saved show-tips preference.
     */
    LocalMessages studioSettings;
    /**
     * Answers which license a chosen version needs and what the current license status is.
     */
    private LicenseManager projectLocator;
    // Nonzero while fields are filled programmatically; user edits at zero depth clear the follow flags
    int updatingDepth = 0;
    /**
     * While true, the path listeners derive the name from the path's last segment; user edits of
     * the name clear it.
     */
    boolean nameFollowsPath = true;
    /**
     * Read by the name listeners to decide whether the namespace is rebuilt from the name.
     */
    boolean namespaceFollowsName = true;
    /**
     * Cleared by the path listeners when the user changes the path at zero depth, after which name
     * edits no longer rewrite the path.
     */
    boolean pathFollowsName = true;
    boolean rootPackageFollowsName = true;

    private static final String FULL_WIDTH = "100%";

    public NewProjectWindow(App app, ProjectGenerator projectGenerator, ProjectDescriptor descriptor,
                            Messages messages, LocalMessages studioSettings, LicenseManager projectLocator) {
        super(messages.getMessage("NewProjectWindow.caption"));

        this.app = app;
        this.projectGenerator = projectGenerator;
        this.messages = messages;
        this.studioSettings = studioSettings;
        this.projectLocator = projectLocator;

        // Modal, so the rest of the application is blocked until the dialog closes.
        setModal(true);
        setWidthUndefined();
        setResizable(false);

        addStyleName("new-project-window");

        VerticalLayout vl = new VerticalLayout();
        setContent(vl);

        vl.setHeightUndefined();
        vl.setWidth(FULL_WIDTH);

        HorizontalLayout formLayout = new HorizontalLayout();
        formLayout.setSizeFull();
        formLayout.setSpacing(true);
        formLayout.addStyleName("fields-and-help-layout");
        vl.addComponent(formLayout);

        FormGridLayout leftLayout = new FormGridLayout();
        leftLayout.setWidth("480px");
        leftLayout.setStyleName("");
        formLayout.addComponent(leftLayout);
        // The fields column takes the spare width while the help panel keeps its fixed size.
        formLayout.setExpandRatio(leftLayout, 1.0f);

        projectNameField = new TextField();
        projectNameField.setCaption(messages.getMessage("NewProjectWindow.projectName"));

        UiIds.setTestId(projectNameField, "PROJECT_NAME_TEXT_FIELD");

        projectNameField.setImmediate(true);
        projectNameField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) projectNameField);

        projectNameField.addFocusListener(new HelpFocusListener(this, messages.getMessage("NewProjectWindow.projectNameDescr")));
        leftLayout.addField(projectNameField);

        HorizontalLayout projectPathLayout = new HorizontalLayout();
        projectPathLayout.setWidth(FULL_WIDTH);
        // The caption sits on the row, so the path field and the browse button share one label in
        // the form grid.
        projectPathLayout.setCaption(messages.getMessage("NewProjectWindow.projectPath"));
        projectPathLayout.setSpacing(true);
        projectPathField = new TextField();
        UiIds.setTestId(projectPathField, "NEW_PROJECT_PATH_FIELD");
        projectPathField.setWidth(FULL_WIDTH);
        projectPathField.setImmediate(true);
        FormHelper.makeRequired((Field) projectPathField);

        projectPathField.addFocusListener(new HelpFocusListener(this, messages.getMessage("NewProjectWindow.projectPathDescr")));
        projectPathLayout.addComponent(projectPathField);
        projectPathLayout.setExpandRatio(projectPathField, 1.0f);
        Button btnBrowse = new StudioButton();
        btnBrowse.setIcon(FontAwesome.ELLIPSIS_H);
        btnBrowse.addClickListener(new BrowseClickListener(this));
        // The browse button gets the path's help text, since it sets the path too.
        btnBrowse.addFocusListener(new HelpFocusListener(this, messages.getMessage("NewProjectWindow.projectPathDescr")));
        projectPathLayout.addComponent(btnBrowse);
        leftLayout.addField(projectPathLayout);

        namespaceField = new TextField();
        namespaceField.setCaption(messages.getMessage("NewProjectWindow.projectNamespace"));
        namespaceField.setImmediate(true);
        namespaceField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) namespaceField);
        namespaceField.addFocusListener(new HelpFocusListener(this, messages.getMessage("NewProjectWindow.projectNamespaceDescr")));
        leftLayout.addField(namespaceField);

        rootPackageField = new TextField();
        rootPackageField.setCaption(messages.getMessage("NewProjectWindow.rootPackage"));
        rootPackageField.setImmediate(true);
        rootPackageField.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) rootPackageField);
        rootPackageField.addFocusListener(new HelpFocusListener(this, messages.getMessage("NewProjectWindow.rootPackageDescr")));
        leftLayout.addField(rootPackageField);

        cubaVersionBox = new ComboBox();
        cubaVersionBox.setCaption(messages.getMessage("NewProjectWindow.cubaVersion"));
        UiIds.setTestId(cubaVersionBox, "NEW_PROJECT_BASE_VERSION");
        cubaVersionBox.setImmediate(true);
        cubaVersionBox.setWidth(FULL_WIDTH);
        FormHelper.makeRequired((Field) cubaVersionBox);
        cubaVersionBox.setFilteringMode(FilteringMode.CONTAINS);
        // Each version object is added as its own item, and createProject reads the selection back
        // with a cast to CubaVersion.
        for (CubaVersion version : (List<CubaVersion>) (List) descriptor.getVersions()) {
            cubaVersionBox.addItem(version);
        }
        // Preselects the descriptor's default version so the required box starts filled.
        cubaVersionBox.setValue(ProjectGroupUtils.getDefaultVersion(descriptor.getVersions()));
        cubaVersionBox.addFocusListener(new HelpFocusListener(this, messages.getMessage("NewProjectWindow.cubaVersionDescr")));
        leftLayout.addField(cubaVersionBox);

        helpPanel = new HelpPanel(this);
        formLayout.addComponent(helpPanel);

        vl.addComponent(createButtonsLayout(messages));

        // Bound last, once every field and both buttons exist; setting the version above therefore
        // triggers none of the follow logic.
        bindListeners();
    }

    /**
     * Builds the bottom row: a link-style help toggle that takes the spare width, then OK and
     * Cancel.
     */
    private HorizontalLayout createButtonsLayout(Messages messages) {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.addStyleName("buttons-layout");
        buttonsPanel.setWidth(FULL_WIDTH);
        buttonsPanel.setSpacing(true);

        String hideTooltipText = messages.getMessage("NewProjectWindow.hideTips");
        String showTooltipText = messages.getMessage("NewProjectWindow.showTips");

        final Button showHidetooltipsButton = new StudioButton();
        // Tab index -1 keeps the toggle out of the keyboard tab order.
        showHidetooltipsButton.setTabIndex(-1);

        // The saved preference decides both the starting caption and whether the panel is visible.
        boolean tooltipsVisible = studioSettings.isShowTips();

        showHidetooltipsButton.setCaption(tooltipsVisible ?  hideTooltipText : showTooltipText);
        helpPanel.setVisible(tooltipsVisible);

        showHidetooltipsButton.addStyleName("link no-padding-left");

        // The caption is the toggle's state: if it reads the show text, tips are hidden, so a
        // click shows the panel, switches to the hide text and saves true. The intersection cast
        // makes the lambda serializable along with the component.
        showHidetooltipsButton.addClickListener((Button.ClickListener & Serializable) event -> {
            String currentType = showHidetooltipsButton.getCaption();

            helpPanel.setVisible(showTooltipText.equals(currentType));

            showHidetooltipsButton.setCaption((showTooltipText.equals(currentType) ? hideTooltipText : showTooltipText));
            studioSettings.setShowTips(showTooltipText.equals(currentType));
            studioSettings.save();
            // Re-centres because showing or hiding the panel changes the window's width.
            center();
        });

        buttonsPanel.addComponent(showHidetooltipsButton);
        buttonsPanel.setComponentAlignment(showHidetooltipsButton, Alignment.MIDDLE_LEFT);
        buttonsPanel.setExpandRatio(showHidetooltipsButton, 1.0F);

        okButton = new StudioButton(messages.getMessage(MessageKeys.OK));
        UiIds.setTestId(okButton, "NEW_PROJECT_OK_BTN");

        cancelButton = new StudioButton(messages.getMessage(MessageKeys.CANCEL));

        buttonsPanel.addComponent(okButton);
        buttonsPanel.addComponent(cancelButton);

        return buttonsPanel;
    }

    /**
     * Displays, centres and focuses the window, then resets the form so each showing starts from
     * the seeded name and fresh flags.
     */
    public void show() {
        app.showWindow(this);
        center();
        focus();

        reset();
    }

    public void reset() {
        nameFollowsPath = true;
        namespaceFollowsName = true;
        pathFollowsName = true;
        rootPackageFollowsName = true;

        // setValue fires the value listeners at once; at depth one ProjectNameValueListener
        // propagates "untitled" to the other fields, and setting depth back to zero makes later
        // user edits count as manual.
        updatingDepth = 1;
        projectNameField.setValue("untitled");
        updatingDepth = 0;
        // Set again after the nested updates so the name still follows the path when reset
        // returns.
        nameFollowsPath = true;
        // Selecting the seeded name lets the first keystroke replace it.
        projectNameField.selectAll();
    }

    private void bindListeners() {
        // Name and path each get a value listener for set or committed values and a text listener
        // for keystrokes.
        projectNameField.addValueChangeListener(new ProjectNameValueListener(this));
        projectNameField.addTextChangeListener(new ProjectNameTextListener(this));
        namespaceField.addValueChangeListener(new NamespaceValueListener(this));
        projectPathField.addValueChangeListener(new PathValueListener(this));
        projectPathField.addTextChangeListener(new PathTextListener(this));
        rootPackageField.addValueChangeListener(new RootPackageValueListener(this));

        okButton.addClickListener(new CreateClickListener(this));
        // OK runs createProject through CreateClickListener and also notifies a
        // CreateProjectListener built from the settings and the path field.
        okButton.addClickListener(new CreateProjectListener(studioSettings, projectPathField));

        cancelButton.addClickListener(new CloseClickListener(this));

        // Ctrl+Enter clicks OK from anywhere in the window; the description shows the shortcut as
        // the button's tooltip.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
    }

    /**
     * Each failed check, and a failed creation, shows a message and returns with the window still
     * open.
     */
    final void createProject() {
        // The first field that fails validation stops the rest, and its message is appended to the
        // generic validation error.
        try {
            projectNameField.validate();
            projectPathField.validate();
            namespaceField.validate();
            rootPackageField.validate();
            cubaVersionBox.validate();
        } catch (InvalidValueException iex) {
            app.showMessage(messages.getMessage(MessageKeys.VALIDATION_ERROR) + ": " + iex.getMessage());
            return;
        }

        String projectName = projectNameField.getValue();
        String namespace = namespaceField.getValue();
        String rootPackage = rootPackageField.getValue();
        CubaVersion cubaVersion = (CubaVersion) cubaVersionBox.getValue();

        // Any empty name, namespace or root package, or no chosen version, yields one
        // fill-required-fields message; the path is not checked here.
        if (Strings.isNullOrEmpty(projectName) || Strings.isNullOrEmpty(rootPackage) || Strings.isNullOrEmpty(namespace) || cubaVersion == null) {
            app.showMessage(messages.getMessage("NewProjectWindow.fillRequiredFields"));
            return;
        }

        // Name, namespace, reserved namespaces and root package are checked in this order, and
        // only the first failure is reported.
        if (projectGenerator.isInappropriateName(projectName)) {
            app.showMessage(messages.getMessage("NewProjectWindow.inappropriateName"));
            return;
        }

        if (!projectGenerator.isValidNamespace(namespace)) {
            app.showMessage(messages.getMessage("NewProjectWindow.inappropriateNamespace"));
            return;
        }

        if (studioSettings.getReservedNamespaces().contains(namespace)) {
            // formatMessage inserts the rejected namespace into the message text.
            app.showMessage(messages.formatMessage("NewProjectWindow.reservedNamespace", new Object[]{namespace}));
            return;
        }

        if (projectGenerator.isInappropriateRootPackage(rootPackage)) {
            app.showMessage(messages.getMessage("NewProjectWindow.errorRootPackage"));
            return;
        }

        // A version may need the extended license, the base license or both; a status other than
        // VALID for either opens the invalid-license window naming that problem and stops.
        if (projectLocator.needsExtendedLicense(cubaVersion)) {
            LicenseStatus status = projectLocator.getStatus();
            if (status != LicenseStatus.VALID) {
                new InvalidLicenseWindow(app, status, LicenseProblem.EXTENDED, false, messages.getMessage("ILW.crtPrjCpt"))
                        .show();
                return;
            }
        }

        if (projectLocator.needsBaseLicense(cubaVersion)) {
            LicenseStatus status = projectLocator.getStatus();
            if (status != LicenseStatus.VALID) {
                new InvalidLicenseWindow(app, status, LicenseProblem.BASE, false, messages.getMessage("ILW.crtPrjCpt"))
                        .show();
                return;
            }
        }

        try {
            // Paths.get throws on an unusable path string; that, like directory creation or
            // generation errors, is handled by the catch below.
            Path path = Paths.get(projectPathField.getValue());
            // A missing folder is created with its parents; an existing one must hold only
            // dot-entries, so a folder with just ".git" passes while one with "readme.txt" is
            // refused.
            if (!Files.exists(path))
                Files.createDirectories(path);
            else if (!isFolderEmpty(path.toFile())) {
                app.showMessage(messages.formatMessage("NewProjectWindow.folderIsNotEmpty", new Object[]{path.toString()}));
                return;
            }

            projectGenerator.createProject(path.toFile(), projectName, namespace, rootPackage, cubaVersion);
        } catch (Exception e) {
            log.error("Unable to create project", e);
            app.showError("Unable to create project", e.getMessage());
            return;
        }

        // Reached only after the generator returns without throwing.
        close();
    }

    /**
     * Ignores entries whose names start with a dot; a path that is not a directory, or whose
     * listing is null, counts as not empty, so createProject refuses it.
     */
    private boolean isFolderEmpty(File folder) {
        if (folder.isDirectory() && folder.list() != null) {
            if (folder.list().length == 0) {
                return true;
            } else {
                String files[] = folder.list();
                for (String fileName : files) {
                    if(!fileName.startsWith("."))
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sends focus to the project name field, which show relies on to place the cursor.
     */
    @Override
    public void focus() {
        projectNameField.focus();
    }

}
