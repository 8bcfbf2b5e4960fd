/*
 * Builds the modal new-project form (name, path with a browse button, namespace, root package and
 * platform version) and turns a filled form into a project on disk. The package-visible fields,
 * the updateDepth counter and the derive flags are shared with the listener classes bound in
 * bindListeners, which use them to keep fields in step and to tell programmatic updates from user
 * edits. show displays the window and calls reset to prefill the name. The OK button and
 * Ctrl+Enter lead to createProject, which validates in a fixed order and closes the window only
 * when creation succeeds.
 */
package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.check.ProjectCheckAction;
import com.telsaria.studio.backend.check.ProjectCheckResult;
import com.telsaria.studio.backend.policy.ProjectPolicy;
import com.telsaria.studio.backend.project.AppSettings;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.project.ProjectService;
import com.telsaria.studio.common.IdeInfo;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.version.ProjectGroupType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.dialog.ConflictDialog;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewProjectWindow extends StudioWindow {

    /**
     * Records the exception when project creation fails in createProject.
     */
    private Log log = LogFactory.getLog(getClass());

    /**
     * Created near the end of the constructor, before bindListeners attaches the click handlers.
     */
    private Button okButton;
    private Button cancelButton;

    /**
     * Package-visible so the listener classes in this package can read and set these fields
     * directly.
     */
    TextField nameField;
    TextField pathField;
    TextField namespaceField;
    TextField rootPackageField;
    /**
     * Holds ProjectGroupType items; createProject casts its value back to that type.
     */
    protected ComboBox versionComboBox;

    /**
     * Read by BrowseClickListener to build the directory chooser and show it.
     */
    App app;
    ProjectService projectService;
    Messages messages;
    IdeInfo studioContext;
    /**
     * Decides for each platform version whether an extended or plain status check must pass before
     * a project is created.
     */
    private ProjectPolicy projectPolicy;

    // Greater than zero while fields are being filled programmatically, so listeners can tell user edits apart
    int updateDepth = 0;
    // Each flag stays true until the user edits the corresponding field by hand
    boolean deriveName = true;
    /**
     * Cleared by NamespaceChangeListener on a user edit; reset sets all four flags back to true.
     */
    boolean deriveNamespace = true;
    /**
     * Cleared by FolderConfirmListener when a folder is confirmed in the browse dialog.
     */
    boolean derivePath = true;
    /**
     * Cleared by RootPackageChangeListener on a user edit.
     */
    boolean deriveRootPackage = true;

    private static final String NAME_FIELD_WIDTH = "350px";
    /**
     * 45px narrower than the other inputs, which leaves room in the same grid cell for the browse
     * button.
     */
    private static final String PATH_FIELD_WIDTH = "305px";

    /**
     * Lays out a two-column grid of labels and inputs above a right-aligned OK/Cancel row.
     * bindListeners must run last because it attaches handlers to okButton and cancelButton, which
     * are created only near the end; calling it earlier would hit null buttons.
     */
    public NewProjectWindow(App app, ProjectService projectService, AppSettings appSettings, Messages messages,
                            IdeInfo studioContext, ProjectPolicy projectPolicy) {
        super(messages.getMessage("NewProjectWindow.caption"));
        this.app = app;
        this.projectService = projectService;
        this.messages = messages;
        this.studioContext = studioContext;
        this.projectPolicy = projectPolicy;

        setModal(true);
        setResizable(false);

        VerticalLayout mainLayout = new VerticalLayout();
        setContent(mainLayout);

        // An undefined size lets the window fit its content, which matters because it cannot be
        // resized.
        mainLayout.setSizeUndefined();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);

        // Grid row index: it runs from 0 to 4, matching the five rows of the 2-by-5 GridLayout,
        // with labels in column 0 and inputs in column 1.
        int row = 0;
        GridLayout formLayout = new GridLayout(2, 5);
        formLayout.setSpacing(true);
        // Column 1 takes all spare width, so the inputs grow and the labels do not.
        formLayout.setColumnExpandRatio(1, 1.f);

        mainLayout.addComponent(formLayout);

        Label label = new Label(messages.getMessage("NewProjectWindow.projectName"));
        formLayout.addComponent(label, 0, row);
        formLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        nameField = new TextField();
        ComponentIds.setId(nameField, "PROJECT_NAME_TEXT_FIELD");
        // Immediate mode sends value changes to the server as soon as the field changes, so the
        // listeners bound later run without waiting for another request.
        nameField.setImmediate(true);
        nameField.setWidth(NAME_FIELD_WIDTH);
        nameField.setRequired(true);
        formLayout.addComponent(nameField, 1, row);

        row++;
        label = new Label(messages.getMessage("NewProjectWindow.projectPath"));
        formLayout.addComponent(label, 0, row);
        formLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        final HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        pathField = new TextField();
        ComponentIds.setId(pathField, "NEW_PROJECT_PATH_FIELD");
        pathField.setImmediate(true);
        pathField.setWidth(PATH_FIELD_WIDTH);
        pathField.setRequired(true);
        horizontalLayout.addComponent(pathField);
        // Its click handler opens a directory chooser whose confirm button can fill pathField.
        Button browseButton = new StudioButton("...");
        browseButton.addClickListener(new BrowseClickListener(this));
        horizontalLayout.addComponent(browseButton);
        formLayout.addComponent(horizontalLayout, 1, row);

        row++;
        label = new Label(messages.getMessage("NewProjectWindow.projectNamespace"));
        formLayout.addComponent(label, 0, row);
        formLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        namespaceField = new TextField();
        namespaceField.setImmediate(true);
        namespaceField.setWidth(NAME_FIELD_WIDTH);
        namespaceField.setRequired(true);
        formLayout.addComponent(namespaceField, 1, row);

        row++;
        label = new Label(messages.getMessage("NewProjectWindow.rootPackage"));
        formLayout.addComponent(label, 0, row);
        formLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        rootPackageField = new TextField();
        rootPackageField.setImmediate(true);
        rootPackageField.setWidth(NAME_FIELD_WIDTH);
        rootPackageField.setRequired(true);
        formLayout.addComponent(rootPackageField, 1, row);

        row++;
        label = new Label(messages.getMessage("NewProjectWindow.cubaVersion"));
        formLayout.addComponent(label, 0, row);
        formLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        versionComboBox = new ComboBox();
        ComponentIds.setId(versionComboBox, "NEW_PROJECT_BASE_VERSION");
        versionComboBox.setImmediate(true);
        versionComboBox.setWidth(NAME_FIELD_WIDTH);
        versionComboBox.setRequired(true);
        versionComboBox.setFilteringMode(FilteringMode.CONTAINS);
        // The cast through the raw List lets the returned list be iterated as ProjectGroupType
        // without a check; each entry becomes one combo item.
        for (ProjectGroupType versionInfo : (List<ProjectGroupType>) (List) appSettings.getPlatformVersions()) {
            versionComboBox.addItem(versionInfo);
        }
        // Preselects whichever entry ProjectGroups.selectDefault returns from the same list.
        versionComboBox.setValue(ProjectGroups.selectDefault(appSettings.getPlatformVersions()));
        formLayout.addComponent(versionComboBox, 1, row);

        okButton = new StudioButton(messages.getMessage(MessageKeys.OK));
        ComponentIds.setId(okButton, "NEW_PROJECT_OK_BTN");
        cancelButton = new StudioButton(messages.getMessage(MessageKeys.CANCEL));

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsPanel.addComponent(okButton);
        buttonsPanel.addComponent(cancelButton);
        mainLayout.addComponent(buttonsPanel);
        mainLayout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);

        bindListeners();
    }

    /**
     * Shows the window, moves focus to the name field, then prefills it through reset; reset's
     * selectAll makes the first keystroke replace "untitled".
     */
    public void show() {
        app.showWindow(this);
        focus();
        reset();
    }

    /**
     * Restores every derive flag so that a reopened window derives its fields again.
     */
    public void reset() {
        deriveName = true;
        deriveNamespace = true;
        derivePath = true;
        deriveRootPackage = true;

        // Assigned, not incremented: reset assumes no update is in progress and leaves updateDepth
        // at 0 afterwards, whatever it held before. At 1, listeners fired by setValue treat
        // "untitled" as programmatic and keep their derive flags.
        updateDepth = 1;
        nameField.setValue("untitled");
        updateDepth = 0;
        // Set again after setValue so that it is true on return, whatever the fired listeners did
        // to it.
        deriveName = true;
        nameField.selectAll();
    }

    /**
     * Name and path each get both a value-change and a text-change listener, while namespace and
     * root package get only value-change ones. OK carries two click listeners, CreateClickListener
     * and an OpenProjectFolderListener that is given pathField.
     */
    private void bindListeners() {
        nameField.addValueChangeListener(new NameChangeListener(this));
        nameField.addTextChangeListener(new NameTextListener(this));
        namespaceField.addValueChangeListener(new NamespaceChangeListener(this));
        pathField.addValueChangeListener(new PathChangeListener(this));
        pathField.addTextChangeListener(new PathTextListener(this));
        rootPackageField.addValueChangeListener(new RootPackageChangeListener(this));

        okButton.addClickListener(new CreateClickListener(this));
        okButton.addClickListener(new OpenProjectFolderListener(studioContext, pathField));
        cancelButton.addClickListener(new CloseClickListener(this));

        // Ctrl+Enter clicks okButton from anywhere in the window; the description shows the
        // shortcut as a tooltip.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
    }

    /**
     * Every failed check shows a tray message or a dialog and returns with the window left open;
     * only a successful create reaches close. The order matters: an empty namespace, for example,
     * reports fillRequiredFields before isInvalidNamespace or the reserved-namespace list is
     * consulted.
     */
    final void createProject() {
        String name = nameField.getValue();
        String namespace = namespaceField.getValue();
        String rootPackage = rootPackageField.getValue();
        ProjectGroupType version = (ProjectGroupType) versionComboBox.getValue();

        if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(rootPackage) || Strings.isNullOrEmpty(namespace)
                || version == null || Strings.isNullOrEmpty(pathField.getValue())) {
            app.showTrayMessage(messages.getMessage("NewProjectWindow.fillRequiredFields"));
            return;
        }

        if (projectService.isInvalidName(name)) {
            app.showTrayMessage(messages.getMessage("NewProjectWindow.inappropriateName"));
            return;
        }

        if (projectService.isInvalidNamespace(namespace)) {
            app.showTrayMessage(messages.getMessage("NewProjectWindow.inappropriateNamespace"));
            return;
        }

        // A namespace that passes isInvalidNamespace is still refused if studioContext lists it as
        // reserved, and the message names it.
        if (studioContext.getReservedNamespaces().contains(namespace)) {
            app.showTrayMessage(messages.formatMessage("NewProjectWindow.reservedNamespace", namespace));
            return;
        }

        if (projectService.isInvalidRootPackage(rootPackage)) {
            app.showTrayMessage(messages.getMessage("NewProjectWindow.errorRootPackage"));
            return;
        }

        // The extended check runs before the plain one, so a version that needs both calls
        // checkStatus twice. A non-OK result opens a ConflictDialog for the matching action and
        // stops creation.
        if (projectPolicy.needsExtendedCheck(version)) {
            ProjectCheckResult check = projectPolicy.checkStatus();

            if (check != ProjectCheckResult.OK) {
                ConflictDialog dialog = new ConflictDialog(app, check,
                        ProjectCheckAction.EXTENDED_CHECK, false, messages.getMessage("ILW.crtPrjCpt"));
                dialog.show();
                return;
            }
        }

        if (projectPolicy.needsCheck(version)) {
            ProjectCheckResult check = projectPolicy.checkStatus();

            if (check != ProjectCheckResult.OK) {
                ConflictDialog dialog = new ConflictDialog(app, check,
                        ProjectCheckAction.CHECK, false, messages.getMessage("ILW.crtPrjCpt"));
                dialog.show();
                return;
            }
        }

        // Failures from Paths.get, createDirectories and createProject all land in the catch,
        // where they are logged and reported, and the window stays open.
        try {
            Path path1 = Paths.get(pathField.getValue());

            // A missing folder is created together with any missing parents, while an existing one
            // must pass isEmptyFolder. An existing regular file fails that test too and gets the
            // folderIsNotEmpty message.
            if (!Files.exists(path1)) {
                Files.createDirectories(path1);
            } else {
                if (!isEmptyFolder(path1.toFile())) {
                    app.showTrayMessage(messages.formatMessage("NewProjectWindow.folderIsNotEmpty",
                            path1.toString()));
                    return;
                }
            }
            projectService.createProject(path1.toFile(), name, namespace, rootPackage, version);
        } catch (Exception e) {
            log.error("Unable to create project", e);
            app.showTrayMessageWithDescription("Unable to create project", e.getMessage());
            return;
        }
        close();
    }

    // A folder counts as empty when it has no entries other than hidden ones
    private boolean isEmptyFolder(File directory) {
        // Anything that is not a directory, or whose listing returns null, counts as not empty.
        // For example, entries [.git, .idea] give true, and [.git, src] give false on reaching
        // "src".
        if (directory.isDirectory()) {
            String[] files = directory.list();
            if (files != null) {
                if (files.length == 0) {
                    return true;
                } else {
                    for (String f : files) {
                        if (!f.startsWith(".")) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends focus to the name field instead of the window itself, so show leaves the cursor there.
     */
    @Override
    public void focus() {
        nameField.focus();
    }

}
