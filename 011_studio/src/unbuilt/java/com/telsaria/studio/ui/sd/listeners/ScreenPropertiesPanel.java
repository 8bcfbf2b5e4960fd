/*
 * Lays out and drives a Vaadin form that edits a screen descriptor's properties: module,
 * reference, id, ancestor screen, controller and its base class, script language, message pack,
 * caption, focus/datasource/lookup components, agent and the multiple-open flag. The constructor
 * builds every editor once. activate then copies one descriptor into them, with the activating
 * flag held true for the whole load. commit validates the form and copies the values back through
 * applyToDescriptor before handing the descriptor to the XML processor and the controller
 * resolver. The base-class editor is swapped between a free-text field and a combo box by
 * updateExtendsField whenever the chosen option or window kind changes.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.code.java.JavaKeywords;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.sd.ControllerInfo;
import com.telsaria.studio.backend.sd.ControllerLookup;
import com.telsaria.studio.backend.sd.ControllerResolver;
import com.telsaria.studio.backend.sd.DatasourceProcessor;
import com.telsaria.studio.backend.sd.DatasourceSync;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.AgentType;
import com.telsaria.studio.common.model.DataModuleDependencies;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.base.BaseModuleType;
import com.telsaria.studio.common.model.base.ExtendedScreenDescriptor;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.screendesign.ScreenPart;
import com.vaadin.data.Validator;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenPropertiesPanel extends StudioPanel implements ScreenPart {

    /**
     * Matches one or more dot-separated segments, each starting with a letter, underscore or
     * dollar sign and continuing with letters, digits, underscores or dollar signs. For example
     * "com.acme.MyController" matches, while "com..Foo" and "1abc" do not. Java keywords are not
     * rejected here; isValidControllerName checks them per segment afterwards.
     */
    private static final String IDENTIFIER_PATTERN = "([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*[a-zA-Z_$][a-zA-Z\\d_$]*";

    ScreenDesignPage screen;

    Screen descriptor;

    protected App app;

    protected Project project;

    ScreenFactory screenManager;

    DatasourceProcessor screenXmlService;

    ControllerResolver controllerHelper;

    Messages messages;

    LocMessageEditor screenContext;

    private DatasourceSync screenPersister;

    /**
     * True from the start of activate until markInheritedFields has styled the fields, i.e. while
     * field values are being set from the descriptor rather than by the user.
     */
    boolean activating;

    /**
     * Set in activate when the descriptor id is exactly "mainWindow"; it selects the main-window
     * ancestor list and hides the per-screen rows.
     */
    private boolean isMainWindow;

    /**
     * Set in activate when the descriptor id is exactly "loginWindow"; handled like the main
     * window but with the login-window ancestor list.
     */
    private boolean isLoginWindow;

    /**
     * Copied from the design page in activate. It decides whether the read-only ancestor field is
     * shown for ordinary screens, whether ancestor controllers are offered as base classes, and
     * whether the module lock check runs.
     */
    private boolean extendsAllowed;

    //form components

    protected ComboBox moduleCombo;

    protected Label descriptorExtendsLabel;

    /**
     * Holds either ancestorSelect (main and login windows) or ancestorField (other screens);
     * updateAncestorRef empties and refills it on each activation.
     */
    protected Layout ancestorContainer;

    protected ComboBox ancestorSelect;

    protected TextField ancestorField;

    protected ClassNameField referenceField;

    protected TextField idField;

    protected TextField controllerField;

    /**
     * Carries exactly two items, the abstractCaption and existingCaption strings.
     * updateExtendsField and commit compare its value to them with ==, so the value must be the
     * same String instances added in createExtendsLayout.
     */
    protected OptionGroup extendsOptions;

    protected Layout extendsLayout;

    /**
     * Either a TextField (when an existing class is typed in) or a ComboBox (standard and ancestor
     * base classes). updateExtendsField replaces the instance inside extendsLayout, so always read
     * it through this field rather than keeping a reference.
     */
    protected Field extendsField;

    protected TextField messagePackField;

    protected Label captionLabel;

    protected LocalizableTextField captionField;

    protected ComboBox focusComboBox;

    protected Label datasourceLabel;

    protected ComboBox datasourceCombo;

    protected Label lookupLabel;

    protected ComboBox lookupCombo;

    protected Label agentLabel;

    protected ComboBox agentCombo;

    protected Label multipleOpenLabel;

    protected CheckBox multipleOpenCheck;

    protected OptionGroup languageOptions;

    private static String FIELD_WIDTH = "450px";

    private String abstractCaption;

    String existingCaption;

    /**
     * Base-class value recorded by setExtendsVisible each time extends visibility is set.
     */
    String previousExtends;

    boolean dirty = false;

    Logger logger = LoggerFactory.getLogger(getClass());

    protected Label extendsLabel;

    /**
     * Computed in activate: true when no controller info is found or the found info is editable.
     * commit passes it to updateController.
     */
    private boolean controllerEditable = true;

    /**
     * Controllers of the ancestor screen, fetched in loadController. updateExtendsField also
     * appends them to a rebuilt combo, so they stay selectable after the combo is recreated.
     */
    private List<String> ancestorControllers;

    public ScreenPropertiesPanel(App app, Project project, ScreenFactory screenManager,
                                 DatasourceProcessor screenXmlService, ControllerResolver controllerHelper,
                                 Messages messages, LocMessageEditor screenContext, DatasourceSync screenPersister) {
        this.app = app;
        this.project = project;
        this.screenManager = screenManager;
        this.screenXmlService = screenXmlService;
        this.controllerHelper = controllerHelper;
        this.messages = messages;
        this.screenContext = screenContext;
        this.screenPersister = screenPersister;

        VerticalLayout layout = new VerticalLayout();
        layout.setStyleName("light");
        setContent(layout);
        setSizeFull();

        setStyleName("light-bg");

        // The captions must be loaded before buildForm, because createExtendsLayout adds them as
        // the option items and selects abstractCaption.
        abstractCaption = messages.getMessage("ScreenPropertiesPanel.extends.abstract");
        existingCaption = messages.getMessage("ScreenPropertiesPanel.extends.existing");

        buildForm();
    }

    /**
     * Fills a 2-column grid with a label in column 0 and an editor in column 1 for each row,
     * advancing k per row. k runs from 0 to 14, filling all 15 rows the grid was created with, so
     * adding a row needs a taller grid. A single InheritanceChangeListener instance is shared by
     * most editors.
     */
    private void buildForm() {
        InheritanceChangeListener inheritanceListener = new InheritanceChangeListener(this);

        GridLayout layout = new GridLayout(2, 15);
        layout.setMargin(true);
        layout.setSpacing(true);
        // With empty rows hidden, a row collapses when all of its components are invisible, e.g.
        // after configureForWindow hides the lookup and datasource rows.
        layout.setHideEmptyRowsAndColumns(true);
        addComponent(layout);


        int k = 0;
        Label moduleLabel = new Label(messages.getMessage("ScreenPropertiesPanel.module"));
        layout.addComponent(moduleLabel, 0, k);
        layout.setComponentAlignment(moduleLabel, Alignment.MIDDLE_RIGHT);
        moduleCombo = new ComboBox();
        moduleCombo.setRequired(true);
        moduleCombo.setNullSelectionAllowed(false);
        moduleCombo.setImmediate(true);
        layout.addComponent(moduleCombo, 1, k);
        moduleCombo.addValueChangeListener(inheritanceListener);
        // The module combo notifies both the shared inheritance listener and its own module
        // listener, in that order of registration.
        moduleCombo.addValueChangeListener(new ModuleChangeListener(this));

        k++;
        Label referenceLabel = new Label(messages.getMessage("ScreenPropertiesPanel.reference"));
        layout.addComponent(referenceLabel, 0, k);
        layout.setComponentAlignment(referenceLabel, Alignment.MIDDLE_RIGHT);
        referenceField = new ClassNameField(app);
        referenceField.setBrowseEnabled(false);
        referenceField.setValidationEnabled(true);
        referenceField.setImmediate(true);
        referenceField.setRequired(true);
        referenceField.setWidth(FIELD_WIDTH);
        referenceField.addValueChangeListener(new StyleNameListener(this));
        layout.addComponent(referenceField, 1, k);

        k++;
        Label idLabel = new Label(messages.getMessage("ScreenPropertiesPanel.id"));
        layout.addComponent(idLabel, 0, k);
        layout.setComponentAlignment(idLabel, Alignment.MIDDLE_RIGHT);
        idField = new TextField();
        idField.setRequired(true);
        idField.setWidth(FIELD_WIDTH);
        idField.setImmediate(true);
        idField.addValueChangeListener(inheritanceListener);
        layout.addComponent(idField, 1, k);

        k++;
        descriptorExtendsLabel = new Label(messages.getMessage("ScreenPropertiesPanel.descriptorExtends"));
        layout.addComponent(descriptorExtendsLabel, 0, k);
        layout.setComponentAlignment(descriptorExtendsLabel, Alignment.MIDDLE_RIGHT);
        ancestorContainer = new VerticalLayout();
        // Both ancestor editors are created here, but neither is placed in ancestorContainer until
        // updateAncestorRef runs during activate.
        createAncestorSelect();
        createAncestorField();

        layout.addComponent(ancestorContainer, 1, k);

        k++;
        Label controllerLabel = new Label(messages.getMessage("ScreenPropertiesPanel.controller"));
        layout.addComponent(controllerLabel, 0, k);
        layout.setComponentAlignment(controllerLabel, Alignment.MIDDLE_RIGHT);

        controllerField = new TextField();
        controllerField.setRequired(true);
        controllerField.setWidth(FIELD_WIDTH);
        controllerField.setImmediate(true);
        layout.addComponent(controllerField, 1, k);

        controllerField.addValueChangeListener(inheritanceListener);
        controllerField.addValueChangeListener(new TemplateChangeListener(this));

        k++;
        extendsLabel = new Label(messages.getMessage("ScreenPropertiesPanel.extends"));
        layout.addComponent(extendsLabel, 0, k);
        layout.setComponentAlignment(extendsLabel, Alignment.MIDDLE_RIGHT);

        // createExtendsLayout preselects abstractCaption, so the following updateExtendsField call
        // builds a ComboBox. extendsField is still null at that point, so the combo is added
        // rather than swapped in, and since no window kind is known yet it holds the default
        // ancestors.
        extendsLayout = createExtendsLayout();

        layout.addComponent(extendsLayout, 1, k);

        updateExtendsField();

        k++;
        Label languageLabel = new Label(messages.getMessage("ScreenPropertiesPanel.controllerLanguage"));
        // The language row is shown only for projects with Groovy support; it still exists and is
        // committed otherwise.
        languageLabel.setVisible(project.isGroovySupport());
        layout.addComponent(languageLabel, 0, k);
        layout.setComponentAlignment(languageLabel, Alignment.MIDDLE_RIGHT);
        languageOptions = new OptionGroup();
        languageOptions.setVisible(project.isGroovySupport());
        languageOptions.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        languageOptions.setStyleName("horizontal");
        languageOptions.addValueChangeListener(new LanguageChangeListener(this));
        layout.addComponent(languageOptions, 1, k);

        k++;
        Label messagePackLabel = new Label(messages.getMessage("ScreenPropertiesPanel.messagePack"));
        layout.addComponent(messagePackLabel, 0, k);
        layout.setComponentAlignment(messagePackLabel, Alignment.MIDDLE_RIGHT);

        messagePackField = new TextField();
        messagePackField.setWidth(FIELD_WIDTH);
        messagePackField.setImmediate(true);
        layout.addComponent(messagePackField, 1, k);

        messagePackField.addValueChangeListener(inheritanceListener);

        k++;
        captionLabel = new Label(messages.getMessage("ScreenPropertiesPanel.caption"));
        layout.addComponent(captionLabel, 0, k);
        layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);

        // The caption editor receives its CaptionChangeListener through its constructor; the
        // shared inheritance listener is attached separately below.
        captionField = createCaptionField();
        DebugIdHelper.setDebugId(captionField, "ScreenPanel");
        captionField.setWidth(FIELD_WIDTH);
        layout.addComponent(captionField, 1, k);

        captionField.addValueChangeListener(inheritanceListener);


        k++;
        Label focusLabel = new Label(messages.getMessage("ScreenPropertiesPanel.focusComponent"));
        layout.addComponent(focusLabel, 0, k);
        layout.setComponentAlignment(focusLabel, Alignment.MIDDLE_RIGHT);
        focusComboBox = new ComboBox();
        focusComboBox.setFilteringMode(FilteringMode.CONTAINS);
        focusComboBox.setImmediate(true);
        focusComboBox.setWidth(FIELD_WIDTH);
        layout.addComponent(focusComboBox, 1, k);

        focusComboBox.addValueChangeListener(inheritanceListener);

        k++;
        datasourceLabel = new Label(messages.getMessage("ScreenPropertiesPanel.datasource"));
        layout.addComponent(datasourceLabel, 0, k);
        layout.setComponentAlignment(datasourceLabel, Alignment.MIDDLE_RIGHT);
        datasourceCombo = new ComboBox();
        datasourceCombo.setFilteringMode(FilteringMode.CONTAINS);
        datasourceCombo.setImmediate(true);
        datasourceCombo.setWidth(FIELD_WIDTH);
        layout.addComponent(datasourceCombo, 1, k);

        datasourceCombo.addValueChangeListener(inheritanceListener);

        k++;
        lookupLabel = new Label(messages.getMessage("ScreenPropertiesPanel.lookupComponent"));
        layout.addComponent(lookupLabel, 0, k);
        layout.setComponentAlignment(lookupLabel, Alignment.MIDDLE_RIGHT);
        lookupCombo = new ComboBox();
        lookupCombo.setFilteringMode(FilteringMode.CONTAINS);
        lookupCombo.setImmediate(true);
        lookupCombo.setWidth(FIELD_WIDTH);
        layout.addComponent(lookupCombo, 1, k);

        lookupCombo.addValueChangeListener(inheritanceListener);

        k++;
        agentLabel = new Label(messages.getMessage("ScreenPropertiesPanel.agent"));
        layout.addComponent(agentLabel, 0, k);
        layout.setComponentAlignment(agentLabel, Alignment.MIDDLE_RIGHT);
        agentCombo = new ComboBox();
        // Typing is disabled so only listed agent types can be chosen; their captions come from
        // each value's toString.
        agentCombo.setTextInputAllowed(false);
        agentCombo.setImmediate(true);
        agentCombo.setWidth(FIELD_WIDTH);
        agentCombo.addValueChangeListener(inheritanceListener);
        agentCombo.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

        layout.addComponent(agentCombo, 1, k);

        k++;
        multipleOpenLabel = new Label(messages.getMessage("ScreenPropertiesPanel.multipleOpen"));
        layout.addComponent(multipleOpenLabel, 0, k);
        layout.setComponentAlignment(multipleOpenLabel, Alignment.MIDDLE_RIGHT);
        multipleOpenCheck = new CheckBox();
        layout.addComponent(multipleOpenCheck, 1, k);
        layout.setComponentAlignment(multipleOpenCheck, Alignment.MIDDLE_LEFT);

        multipleOpenCheck.addValueChangeListener(inheritanceListener);

        k++;
        // Each button's listener receives this panel, giving it access to the current descriptor
        // and fields.
        Button actionsButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.actions"));
        actionsButton.addClickListener(new ActionsClickListener(this));

        Button timersButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.timers"));
        timersButton.addClickListener(new TimersClickListener(this));

        Button dialogModeButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.dialogMode"));
        dialogModeButton.addClickListener(new DialogModeClickListener(this));

        HorizontalLayout buttonsLayout = new HorizontalLayout(actionsButton, timersButton, dialogModeButton);
        buttonsLayout.setSpacing(true);
        layout.addComponent(buttonsLayout, 1, k);
    }

    /**
     * Used only for the main and login windows, where updateAncestorRef fills it with matching
     * screens; a ScreenSelectListener reacts to the choice.
     */
    private void createAncestorSelect() {
        ancestorSelect = new ComboBox();
        ancestorSelect.setImmediate(true);
        ancestorSelect.setFilteringMode(FilteringMode.CONTAINS);
        ancestorSelect.setWidth(FIELD_WIDTH);

        ancestorSelect.addValueChangeListener(new ScreenSelectListener(this));
    }

    /**
     * Disabled and display-only; updateAncestorRef writes the resolved ancestor's toString into it
     * for ordinary screens when extends is allowed.
     */
    private void createAncestorField() {
        ancestorField = new TextField();
        ancestorField.setEnabled(false);
        ancestorField.setImmediate(true);
        ancestorField.setWidth(FIELD_WIDTH);
    }

    private LocalizableTextField createCaptionField() {
        return new LocalizableTextField(new CaptionChangeListener(this));
    }

    private Layout createExtendsLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        extendsOptions = new OptionGroup();
        extendsOptions.setStyleName("horizontal");
        extendsOptions.setImmediate(true);
        extendsOptions.addItem(abstractCaption);
        extendsOptions.addItem(existingCaption);
        extendsOptions.select(abstractCaption);
        extendsOptions.addValueChangeListener(new RefreshListener(this));

        layout.addComponent(extendsOptions);

        return layout;
    }

    /**
     * With the existing option selected, a required TextField replaces the current editor only
     * when the editor is null or a ComboBox, so repeated calls keep typed text; the new text field
     * starts empty. Otherwise a new ComboBox is always built from getExtendsOptions plus
     * ancestorControllers, keeping the old value only if it is among the new items and copying the
     * old editor's visibility. Each new editor gets its own ExtendsChangeListener.
     */
    final void updateExtendsField() {
        if (extendsOptions.getValue() == existingCaption) {
            if (extendsField == null || extendsField instanceof ComboBox) {
                TextField field = new TextField();
                field.setRequired(true);
                field.setWidth(FIELD_WIDTH);
                field.setImmediate(true);

                if (extendsField != null) {
                    extendsLayout.replaceComponent(extendsField, field);
                } else {
                    extendsLayout.addComponent(field);
                }

                extendsField = field;

                extendsField.addValueChangeListener(new ExtendsChangeListener(this));
            }
        } else {
            ComboBox combo = new ComboBox();
            combo.setFilteringMode(FilteringMode.CONTAINS);
            combo.setImmediate(true);
            combo.setNullSelectionAllowed(false);
            combo.setRequired(true);
            combo.setWidth(FIELD_WIDTH);

            Set<String> options = getExtendsOptions();
            for (String option : options) {
                combo.addItem(option);
            }

            // Ancestor controllers already present among the standard options are skipped, so each
            // class appears once.
            if (ancestorControllers != null) {
                ancestorControllers.stream()
                        .filter(p -> !combo.getItemIds().contains(p))
                        .forEach(combo::addItem);
            }

            if (extendsField != null) {
                String value = (String) extendsField.getValue();
                if (combo.getItemIds().contains(value)) {
                    combo.setValue(value);
                }
                combo.setVisible(extendsField.isVisible());
            }
            if (extendsField != null) {
                extendsLayout.replaceComponent(extendsField, combo);
            } else {
                extendsLayout.addComponent(combo);
            }

            extendsField = combo;

            extendsField.addValueChangeListener(new ExtendsChangeListener(this));
        }
    }

    /**
     * The main window takes precedence over the login window. Both flags come from the same id, so
     * at most one of them is true.
     */
    private Set<String> getExtendsOptions() {
        Set<String> options;
        if (isMainWindow) {
            options = AncestorType.getMainWindowAncestors(project, screenManager);
        } else if (isLoginWindow) {
            options = AncestorType.getLoginWindowAncestors(project, screenManager);
        } else {
            options = AncestorType.getDefaultAncestors();
        }
        return options;
    }

    /**
     * Rebuilds the list from the components the XML processor reports for the descriptor. A saved
     * focus component missing from that list is appended, so the stored value stays visible and
     * selected. For example, a saved "nameField" absent from the reported names is added last and
     * then selected; a blank value clears the selection.
     */
    final void loadFocusComponents() {
        focusComboBox.removeAllItems();

        List<String> focusComponents = screenXmlService.getFocusComponents(descriptor);
        for (String name : focusComponents) {
            focusComboBox.addItem(name);
        }
        if (!Strings.isNullOrEmpty(descriptor.getFocusComponent()) && !focusComboBox.containsId(descriptor.getFocusComponent())) {
            focusComboBox.addItem(descriptor.getFocusComponent());
        }

        if (!Strings.isNullOrEmpty(descriptor.getFocusComponent())) {
            focusComboBox.select(descriptor.getFocusComponent());
        } else {
            focusComboBox.select(null);
        }
    }

    /**
     * Lists the descriptor's datasource ids. Unlike the focus list, a saved datasource that is not
     * among them is not added; the selection is cleared instead. The row is then enabled only when
     * the base controller, resolved from the current extendsField value, equals the editor
     * ancestor class. This means extendsField must already hold the base class, which is why
     * activate calls loadController first.
     */
    final void loadDatasources() {
        datasourceCombo.removeAllItems();

        List<Datasource> datasources = descriptor.getDatasources();
        for (Datasource datasource : datasources) {
            datasourceCombo.addItem(datasource.getId());
        }

        if (!Strings.isNullOrEmpty(descriptor.getDatasource()) && datasourceCombo.containsId(descriptor.getDatasource())) {
            datasourceCombo.select(descriptor.getDatasource());
        } else {
            datasourceCombo.select(null);
        }

        // The resolver's language is refreshed before it resolves the base controller.
        updateLanguage();
        String baseController = controllerHelper.resolveBaseController((String) extendsField.getValue(), project);
        boolean editorAncestor = AncestorType.EDITOR_ANCESTOR.getClassName().equals(baseController);
        datasourceLabel.setEnabled(editorAncestor);
        datasourceCombo.setEnabled(editorAncestor);
    }

    /**
     * Same scheme as loadDatasources for lookup components. The row is enabled only when the
     * resolved base controller is the lookup ancestor class.
     */
    final void loadLookupComponents() {
        lookupCombo.removeAllItems();

        List<String> lookupComponents = screenXmlService.getLookupComponents(descriptor);
        for (String name : lookupComponents) {
            lookupCombo.addItem(name);
        }
        if (!Strings.isNullOrEmpty(descriptor.getLookupComponent()) && lookupCombo.containsId(descriptor.getLookupComponent())) {
            lookupCombo.select(descriptor.getLookupComponent());
        } else {
            lookupCombo.select(null);
        }

        updateLanguage();
        String baseController = controllerHelper.resolveBaseController((String) extendsField.getValue(), project);
        boolean lookupAncestor = AncestorType.LOOKUP_ANCESTOR.getClassName().equals(baseController);
        lookupLabel.setEnabled(lookupAncestor);
        lookupCombo.setEnabled(lookupAncestor);
    }

    @Override
    public void activate(ScreenDesignPage screen, Screen descriptor) {
        activating = true;

        ControllerInfo controllerInfo = ControllerLookup.findController(descriptor.getModule(), descriptor.getControllerName());
        // A controller that the lookup cannot find counts as editable.
        controllerEditable = controllerInfo == null || controllerInfo.editable;

        this.screen = screen;
        this.descriptor = descriptor;
        isMainWindow = "mainWindow".equals(descriptor.getId());
        isLoginWindow = "loginWindow".equals(descriptor.getId());
        extendsAllowed = screen.isExtendsAllowed();

        for (ScriptLanguage scriptLanguage : ScriptLanguage.values()) {
            languageOptions.addItem(scriptLanguage);
        }


        languageOptions.setValue(descriptor.getControllerLang());
        updateLanguage();

        String controllerName = descriptor.getController();
        // When the descriptor names no controller class, the class found by the lookup decides
        // whether the language may be changed.
        if (StringUtils.isBlank(controllerName) && controllerInfo != null) {
            controllerName = controllerInfo.className;
        }
        languageOptions.setEnabled(controllerHelper.canChangeLanguage(controllerName));


        // Only project modules that have a screen configuration are offered.
        for (Module module : descriptor.getModule().getProject().getModules()) {
            if (module.getScreenConfig() != null) {
                moduleCombo.addItem(module);
            }
        }
        moduleCombo.setValue(descriptor.getModule());
        referenceField.setModule(descriptor.getModule());

        // The module is locked only when extends is allowed and the ancestor does not permit a
        // module change. configureForWindow later locks it for main and login windows regardless.
        if (extendsAllowed && !canChangeModule(descriptor)) {
            moduleCombo.setEnabled(false);
        }
        updateAncestorRef(descriptor);

        referenceField.setValue(descriptor.getReference());
        idField.setValue(descriptor.getId());

        controllerField.setValue(descriptor.getControllerName());
        loadController(descriptor);

        messagePackField.setValue(descriptor.getMessagesPack());

        captionField.setCaptionText(descriptor.getCaption());

        multipleOpenCheck.setValue(descriptor.getMultipleOpen());

        if (!isMainWindow && !isLoginWindow) {
            loadFocusComponents();
            loadDatasources();
            loadLookupComponents();
        } else {
            configureForWindow();
        }

        if (ProjectGroups.supportsAgents(project.getBaseProjectsGroup())) {
            agentCombo.addItems(Arrays.asList(AgentType.values()));
            agentCombo.setValue(descriptor.getAgent());
        } else {
            agentLabel.setVisible(false);
            agentCombo.setVisible(false);
        }

        markInheritedFields();
        activating = false;
    }

    /**
     * Returns true when the ancestor is an extended descriptor whose base module is a
     * BaseModuleType, or when another kind of ancestor belongs to a DataModuleDependencies module.
     * A screen without an ancestor returns false.
     */
    private boolean canChangeModule(Screen descriptor) {
        if (descriptor.getAncestorScreen() instanceof ExtendedScreenDescriptor) {
            return ((ExtendedScreenDescriptor) descriptor.getAncestorScreen()).getBaseModule() instanceof BaseModuleType;
        } else if (descriptor.getAncestorScreen() != null) {
            return descriptor.getAncestorScreen().getModule() instanceof DataModuleDependencies;
        } else {
            return false;
        }
    }

    /**
     * Main and login windows are tied to the module holding ApplicationMenu, and their lookup,
     * datasource, multiple-open and caption rows are hidden. The final updateExtendsField call
     * rebuilds the base-class combo now that the window flag is set, keeping the value
     * loadController chose only if it is among the window ancestors.
     */
    private void configureForWindow() {
        moduleCombo.setValue(project.findModule(ApplicationMenu.class));
        referenceField.setModule(project.findModule(ApplicationMenu.class));
        moduleCombo.setEnabled(false);
        lookupLabel.setVisible(false);
        lookupCombo.setVisible(false);
        datasourceLabel.setVisible(false);
        datasourceCombo.setVisible(false);
        multipleOpenLabel.setVisible(false);
        multipleOpenCheck.setVisible(false);
        captionLabel.setVisible(false);
        captionField.setVisible(false);
        updateExtendsField();
    }

    /**
     * For main and login windows, the select is refilled with screens found for that window id.
     * Other screens show the read-only field, or hide the whole row and stop when extends is not
     * allowed. A non-blank ancestor reference is then resolved. If it cannot be found, a tray
     * notification is shown and the editors stay empty; otherwise it is added to the select if
     * needed and selected.
     */
    private void updateAncestorRef(Screen descriptor) {
        ancestorContainer.removeAllComponents();
        if (isMainWindow || isLoginWindow) {
            ancestorSelect.removeAllItems();
            ancestorSelect.addItems(ControllerLookup.findScreens(project, isMainWindow ? "mainWindow" : "loginWindow"));
            ancestorContainer.addComponent(ancestorSelect);
        } else {
            if (extendsAllowed) {
                ancestorContainer.addComponent(ancestorField);
            } else {
                descriptorExtendsLabel.setVisible(false);
                ancestorContainer.setVisible(false);
                return;
            }
        }

        if (StringUtils.isNotBlank(descriptor.getAncestorRef())) {
            Screen ancestor = ControllerLookup.findScreen(descriptor.getAncestorRef(), project);
            if (ancestor == null) {
                app.showTrayNotification(messages.format("ScreenPropertiesPanel.ancestorNotFound", descriptor));
                return;
            }
            if (isMainWindow || isLoginWindow) {
                if (!ancestorSelect.containsId(ancestor)) {
                    ancestorSelect.addItem(ancestor);
                }

                ancestorSelect.setValue(ancestor);
            } else {
                ancestorField.setValue(ancestor.toString());
            }
        }
    }

    /**
     * Whether the base class is required follows its visibility, so commit's required check skips
     * a hidden base-class field.
     */
    private void setExtendsVisible(boolean visible) {
        extendsOptions.setVisible(visible);
        extendsLabel.setVisible(visible);
        extendsField.setVisible(visible);
        extendsField.setRequired(visible);
        previousExtends = (String) extendsField.getValue();
    }

    /**
     * True when the class is one of the standard ancestors for the current window kind.
     */
    private boolean isStandardExtends(String fqn) {
        return getExtendsOptions().contains(fqn);
    }

    /**
     * Shows the base-class row, asks the resolver for the controller's current base class, and
     * picks the abstract option when that class is standard or an ancestor controller, otherwise
     * the existing option. The editor's type is checked again instead of being inferred from the
     * option. For a combo, the base class is added if missing so setValue can select it. Final
     * visibility follows the descriptor's own isControllerEditable, not this panel's method.
     */
    private void loadController(Screen descriptor) {
        setExtendsVisible(true);
        updateLanguage();

        String baseClass = controllerHelper.getExtends(this.descriptor);

        // The ancestor controllers are fetched for the screen passed in, while getExtends above
        // reads the panel's descriptor field; activate sets both to the same descriptor.
        ancestorControllers = controllerHelper.getAncestorControllers(descriptor.getAncestorScreen());
        if (isStandardExtends(baseClass) || ancestorControllers.contains(baseClass)) {
            extendsOptions.select(abstractCaption);
        } else {
            extendsOptions.select(existingCaption);
        }

        if (baseClass != null) {
            if (extendsField instanceof ComboBox) {
                ComboBox extendsComboBox = (ComboBox) extendsField;
                if (extendsAllowed) {
                    ancestorControllers.stream()
                            .filter(p -> !extendsComboBox.getItemIds().contains(p))
                            .forEach(extendsComboBox::addItem);
                }
                if (!extendsComboBox.getItemIds().contains(baseClass)) {
                    ((ComboBox) extendsField).addItem(baseClass);
                }
            }
            extendsField.setValue(baseClass);
        }

        setExtendsVisible(descriptor.isControllerEditable());
    }

    /**
     * The regex rejects malformed names before the keyword check. For example "com.acme.class"
     * passes the regex but fails because "class" is a Java keyword. A null argument throws from
     * the matcher, so commit checks the controller field for emptiness first.
     */
    public static boolean isValidControllerName(String controllerName) {
        Pattern pattern = Pattern.compile(IDENTIFIER_PATTERN);
        if (!pattern.matcher(controllerName).matches()) {
            return false;
        }

        String[] pieces = controllerName.split("\\.");
        for (String s : pieces) {
            if (JavaKeywords.isKeyword(s)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean commit(Screen descriptor) {
        try {
            if (idField.isEnabled()) {
                idField.validate();
            }
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotification(e.getMessage());
            return false;
        }

        // The base class counts as required only while it is visible, as set by setExtendsVisible.
        if (Strings.isNullOrEmpty(referenceField.getValue())
                || Strings.isNullOrEmpty((String) idField.getValue())
                || Strings.isNullOrEmpty((String) controllerField.getValue())
                || (extendsField.isRequired() && Strings.isNullOrEmpty((String) extendsField.getValue()))) {

            app.showTrayNotification(messages.getMessage("ScreenPropertiesPanel.required"));
            return false;
        }

        String controllerName = (String) controllerField.getValue();
        if (!isValidControllerName(controllerName)) {
            app.showTrayNotification(messages.getMessage("ScreenPropertiesPanel.wrongControllerName"));
            return false;
        }

        String extendsClass = (String) extendsField.getValue();
        if (StringUtils.isNotBlank(extendsClass) && !Objects.equals(controllerName, extendsClass)
                && Objects.equals(ClassFileName.of(controllerName).getFileName(), ClassFileName.of(extendsClass).getFileName())) {
            app.showTrayNotification(messages.getMessage("ScreenPropertiesPanel.controllerNameMatchControllerExtends"));
            return false;
        }

        // A typed existing class is syntax-checked only when the existing option is selected and
        // the field is enabled and visible.
        if (extendsOptions.getValue() == existingCaption && extendsField.isEnabled() && extendsField.isVisible() && !isValidControllerName((String) extendsField.getValue())) {
            app.showTrayNotification(messages.getMessage("ScreenPropertiesPanel.wrongExistingControllerName"));
            return false;
        }

        applyToDescriptor();

        screenXmlService.applyChanges(descriptor);
        updateLanguage();
        // The controller is updated with the base class currently in the editor and with the
        // editability determined at activation.
        controllerHelper.updateController(descriptor, (String) extendsField.getValue(), controllerEditable);

        return true;
    }

    /**
     * Pushes the selected language into the controller resolver. It is called before the resolver
     * computes or updates anything, so the resolver works with the current choice.
     */
    final void updateLanguage() {
        controllerHelper.setLanguage((ScriptLanguage) languageOptions.getValue());
    }

    final void applyToDescriptor() {
        descriptor.setModule((Module) moduleCombo.getValue());
        // The ancestor reference is written back from the select for the main and login windows,
        // and only when something is selected.
        if ((isMainWindow || isLoginWindow) && ancestorSelect.getValue() != null) {
            String reference = ((Screen) ancestorSelect.getValue()).getReference();
            descriptor.setAncestorRef(reference);
        }
        descriptor.setReference(referenceField.getValue());
        descriptor.setId((String) idField.getValue());
        descriptor.setControllerName((String) controllerField.getValue());
        descriptor.setMessagesPack((String) messagePackField.getValue());
        // An empty caption is stored as null rather than as an empty string.
        descriptor.setCaption(Strings.emptyToNull(captionField.getCaptionText()));
        descriptor.setFocusComponent((String) focusComboBox.getValue());
        descriptor.setDatasource((String) datasourceCombo.getValue());
        descriptor.setLookupComponent((String) lookupCombo.getValue());
        descriptor.setAgent((AgentType) agentCombo.getValue());
        // The checkbox value is written as a Boolean.
        descriptor.setMultipleOpen((Boolean) multipleOpenCheck.getValue());

        descriptor.setControllerLang((ScriptLanguage) languageOptions.getValue());
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        if (moduleCombo != null && FormHelper.isEditable(moduleCombo)) {
            moduleCombo.focus();
        } else if (controllerField != null && FormHelper.isEditable(controllerField)) {
            controllerField.focus();
        } else {
            focus();
        }
    }

    /**
     * Styles nine editors from the descriptor's inheritance map, keyed by descriptor property
     * name. The reference, base-class, language and multiple-open editors are not styled.
     */
    final void markInheritedFields() {
        applyInheritanceStyle(idField, "id");
        applyInheritanceStyle(moduleCombo, "module");
        applyInheritanceStyle(controllerField, "controllerName");
        applyInheritanceStyle(messagePackField, "messagesPack");
        applyInheritanceStyle(captionField, "caption");
        applyInheritanceStyle(focusComboBox, "focusComponent");
        applyInheritanceStyle(datasourceCombo, "datasource");
        applyInheritanceStyle(lookupCombo, "lookupComponent");
        applyInheritanceStyle(agentCombo, "agent");
    }

    /**
     * When commit is true, the processed XML is rebuilt from the descriptor before it is saved;
     * otherwise the descriptor is saved with its current processed XML.
     */
    private void saveDescriptor(boolean commit) {
        if (commit) {
            descriptor.setProcessedXml(screenXmlService.buildProcessedXml(descriptor));
        }
        screenPersister.save(descriptor, true);

    }

    /**
     * Both styles are removed first so repeated calls do not stack them. A missing key or any
     * state other than INHERITED or MODIFIED leaves the component unstyled.
     */
    private void applyInheritanceStyle(Component component, String field) {
        InheritanceState inheritanceState = descriptor.getInheritanceMap().get(field);
        component.removeStyleName("inherited");
        component.removeStyleName("modified");
        if (inheritanceState != null) {
            switch (inheritanceState) {
                case INHERITED: {
                    component.addStyleName("inherited");
                    break;
                }
                case MODIFIED: {
                    component.addStyleName("modified");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Unlike activate, this looks up the controller named in the controller field now, so it
     * follows edits; a controller that is not found counts as editable.
     */
    final boolean isControllerEditable() {
        ControllerInfo controllerInfo = ControllerLookup.findController(descriptor.getModule(), (String) controllerField.getValue());
        return controllerInfo == null || controllerInfo.editable;
    }

    @Nullable
    public Path getControllerPath() {
        String controllerName = (String) controllerField.getValue();
        Module module = (Module) moduleCombo.getValue();
        if (StringUtils.isBlank(controllerName) || module == null) {
            return null;
        } else {
            ControllerInfo controllerInfo = ControllerLookup.findController(module, controllerName);
            return controllerInfo == null ? null : controllerInfo.path;
        }
    }

}
