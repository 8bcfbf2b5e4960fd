/*
 * Edits the properties of one screen descriptor in a two-column form of labels and inputs. The
 * constructor builds every widget once. activate then loads a Screen into them: its id decides
 * whether it is the main or login window, and its container decides whether it has an ancestor
 * screen, which changes which rows show and which base controllers are offered. The
 * controller-extends editor switches between a combo of known controllers and a free text field,
 * following the abstract/existing option. commit validates the inputs, copies them into the
 * descriptor, regenerates its XML and passes the chosen base controller to the ControllerResolver.
 */
package com.telsaria.studio.ui.sd.properties;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.DataStore;
import com.telsaria.studio.backend.code.syntax.ReservedWordChecker;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.sd.ControllerInfo;
import com.telsaria.studio.backend.sd.ControllerResolver;
import com.telsaria.studio.backend.sd.ScreenBackend;
import com.telsaria.studio.backend.sd.ScreenSaver;
import com.telsaria.studio.backend.sd.ScreenUtils;
import com.telsaria.studio.backend.sd.ScreenXmlProcessor;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.MessagePack;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScreenAgent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.base.AbstractScreenModule;
import com.telsaria.studio.common.model.base.ScreenWithBaseModule;
import com.telsaria.studio.common.model.ControllerLanguage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentRegistry;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.CaptionField;
import com.telsaria.studio.ui.common.ReferenceSelector;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.ScreenContainer;
import com.telsaria.studio.ui.sd.ScreenEditor;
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

public class ScreenPropertiesPanel extends StudioPanel implements ScreenEditor {
    
    /**
     * One or more dot-terminated identifier segments followed by a final identifier; each segment
     * starts with a letter, underscore or dollar sign. For example "com.acme.UserBrowse" matches,
     * while "com.1acme.X", ".X", "X." and "a..b" do not.
     */
    private static final String JAVA_QUALIFIED_NAME_REGEX = "([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*[a-zA-Z_$][a-zA-Z\\d_$]*";

    /**
     * Set by activate and read by the refresh and save methods; null until the first activate
     * call.
     */
    ScreenContainer screenContainer;
    Screen screenDescriptor;

    protected App app;
    protected Project project;
    ScreenBackend screenBackend;
    ScreenXmlProcessor screenXmlProcessor;
    ControllerResolver controllerResolver;
    Messages messages;

    LocMessageEditor uiContext;

    private DataStore serviceContext;
    private ScreenSaver screenSaver;

    /**
     * True only while activate writes values into the fields; it is set before the first widget
     * value changes and cleared as the last step.
     */
    boolean activating;

    /**
     * These three flags are derived in activate. The main and login flags come from the screen id,
     * and they select which controller list getAvailableControllers returns and which rows
     * activate hides.
     */
    private boolean isMainWindow;
    private boolean isLoginWindow;
    private boolean hasAncestorScreen;

    protected ComboBox moduleComboBox;

    protected Label descriptorExtendsLabel;
    protected Layout ancestorLayout;
    protected ComboBox ancestorComboBox;
    protected TextField ancestorField;

    protected ReferenceSelector referenceField;
    protected TextField idField;

    protected TextField controllerField;
    protected OptionGroup controllerRefOption;
    protected Layout existingControllerLayout;
    /**
     * Holds either a ComboBox or a TextField, depending on the controllerRefOption state;
     * updateControllerEditor replaces it in existingControllerLayout, so other code should not
     * keep its own reference to it.
     */
    protected Field controllerEditor;

    protected TextField messagePackField;

    protected Label captionLabel;
    protected CaptionField captionField;

    protected ComboBox focusComboBox;
    protected Label datasourceLabel;
    protected ComboBox datasourceComboBox;
    protected Label lookupLabel;
    protected ComboBox lookupComboBox;
    protected Label agentLabel;
    protected ComboBox agentComboBox;
    protected Label multipleOpenLabel;
    protected CheckBox multipleOpenCheckBox;
    protected OptionGroup controllerLangGroup;

    /**
     * Shared width for most inputs, so the second column lines up.
     */
    private static String FIELD_WIDTH = "450px";

    /**
     * Both captions are the items of controllerRefOption; updateControllerEditor and commit
     * compare the option value against these exact string instances with ==.
     */
    private String abstractCaption;
    String existingCaption;

    /**
     * Snapshot of the extends editor value, taken each time setControllerVisible runs.
     */
    String previousControllerValue;

    boolean suppressListeners = false;

    Logger logger = LoggerFactory.getLogger(getClass());

    protected Label extendsLabel;

    /**
     * Result of the controller lookup in activate; commit passes it to applyController. It stays
     * true when no ControllerInfo is found.
     */
    private boolean canEditController = true;


    /**
     * Controller names the resolver derives from the ancestor screen. Null until
     * loadControllerState runs, so the editor built during construction holds only the default
     * list.
     */
    private List<String> ancestorControllers;

    public ScreenPropertiesPanel(App app,
                                 Project project,
                                 ScreenBackend screenBackend,
                                 ScreenXmlProcessor screenXmlProcessor,
                                 ControllerResolver controllerResolver,
                                 Messages messages,
                                 LocMessageEditor uiContext,
                                 DataStore serviceContext,
                                 ScreenSaver screenSaver) {
        this.app = app;
        this.project = project;
        this.screenBackend = screenBackend;
        this.screenXmlProcessor = screenXmlProcessor;
        this.controllerResolver = controllerResolver;
        this.messages = messages;
        this.uiContext = uiContext;
        this.serviceContext = serviceContext;
        this.screenSaver = screenSaver;

        VerticalLayout layout = new VerticalLayout();
        layout.setStyleName("light");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        // The captions must be loaded before buildLayout, because createControllerLayout adds them
        // as option items and selects abstractCaption; a null item would be added otherwise.
        abstractCaption = messages.getMessage("ScreenPropertiesPanel.extends.abstract");
        existingCaption = messages.getMessage("ScreenPropertiesPanel.extends.existing");

        buildLayout();
    }

    private void buildLayout() {
        // One handler instance is shared by most inputs; the module, reference, controller and
        // language fields add extra dedicated listeners.
        ValueChangeHandler valueChangeHandler = new ValueChangeHandler(this);
        // Fifteen rows reserve room for every property. Because empty rows are hidden, a row whose
        // components are all set invisible (for example lookup on the main window) collapses
        // instead of leaving a gap.
        GridLayout layout = new GridLayout(2, 15);
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setHideEmptyRowsAndColumns(true);
        addComponent(layout);

        int row = 0;

        Label moduleLabel = new Label(messages.getMessage("ScreenPropertiesPanel.module"));
        layout.addComponent(moduleLabel, 0, row);
        layout.setComponentAlignment(moduleLabel, Alignment.MIDDLE_RIGHT);
        moduleComboBox = new ComboBox();
        // Tab indices follow the row number plus an offset, so keyboard order runs down the form.
        moduleComboBox.setTabIndex(row + 2);
        moduleComboBox.setRequired(true);
        moduleComboBox.setNullSelectionAllowed(false);
        moduleComboBox.setImmediate(true);
        layout.addComponent(moduleComboBox, 1, row);

        moduleComboBox.addValueChangeListener(valueChangeHandler);
        // The module combo fires two listeners, the shared handler and a reference listener, in
        // the order they were added.
        moduleComboBox.addValueChangeListener(new ReferenceChangeListener(this));

        row++;

        Label referenceLabel = new Label(messages.getMessage("ScreenPropertiesPanel.reference"));
        layout.addComponent(referenceLabel, 0, row);
        layout.setComponentAlignment(referenceLabel, Alignment.MIDDLE_RIGHT);
        referenceField = new ReferenceSelector(app);
        referenceField.setAllowCreate(false);
        referenceField.setCheckExisting(true);
        referenceField.setTabIndex(row + 2);
        referenceField.setImmediate(true);
        referenceField.setRequired(true);
        referenceField.setWidth(FIELD_WIDTH);
        referenceField.addValueChangeListener(new AncestorSelectListener(this));
        layout.addComponent(referenceField, 1, row);

        row++;

        Label idLabel = new Label(messages.getMessage("ScreenPropertiesPanel.id"));
        layout.addComponent(idLabel, 0, row);
        layout.setComponentAlignment(idLabel, Alignment.MIDDLE_RIGHT);
        idField = new TextField();
        idField.setTabIndex(row + 2);
        idField.setRequired(true);
        idField.setWidth(FIELD_WIDTH);
        idField.setImmediate(true);
        idField.addValueChangeListener(valueChangeHandler);
        layout.addComponent(idField, 1, row);

        row++;

        descriptorExtendsLabel = new Label(messages.getMessage("ScreenPropertiesPanel.descriptorExtends"));
        layout.addComponent(descriptorExtendsLabel, 0, row);
        layout.setComponentAlignment(descriptorExtendsLabel, Alignment.MIDDLE_RIGHT);
        ancestorLayout = new VerticalLayout();
        // Both ancestor widgets are created here but neither is added yet; updateAncestorSelection
        // puts the combo or the read-only field into ancestorLayout once the screen type is known.
        createAncestorCombo(row);
        createAncestorField();
        layout.addComponent(ancestorLayout, 1, row);

        row++;

        Label controllerLabel = new Label(messages.getMessage("ScreenPropertiesPanel.controller"));
        layout.addComponent(controllerLabel, 0, row);
        layout.setComponentAlignment(controllerLabel, Alignment.MIDDLE_RIGHT);
        controllerField = new TextField();
        controllerField.setTabIndex(row + 2);
        controllerField.setRequired(true);
        controllerField.setWidth(FIELD_WIDTH);
        controllerField.setImmediate(true);
        layout.addComponent(controllerField, 1, row);

        controllerField.addValueChangeListener(valueChangeHandler);
        controllerField.addValueChangeListener(new ControllerNameField(this));

        row++;

        extendsLabel = new Label(messages.getMessage("ScreenPropertiesPanel.extends"));
        layout.addComponent(extendsLabel, 0, row);
        layout.setComponentAlignment(extendsLabel, Alignment.MIDDLE_RIGHT);
        // Must run before updateControllerEditor, which needs controllerRefOption and
        // existingControllerLayout to exist.
        existingControllerLayout = createControllerLayout(row);
        layout.addComponent(existingControllerLayout, 1, row);

        // At this point the option is abstractCaption and controllerEditor is null, so this adds a
        // fresh ComboBox with the default controller list.
        updateControllerEditor(row);

        row++;

        Label controllerLanguageLabel = new Label(messages.getMessage("ScreenPropertiesPanel.controllerLanguage"));
        // The language row is shown only for projects with Groovy support, but its value is still
        // read on save and pushed to the resolver.
        controllerLanguageLabel.setVisible(project.isGroovySupport());
        layout.addComponent(controllerLanguageLabel, 0, row);
        layout.setComponentAlignment(controllerLanguageLabel, Alignment.MIDDLE_RIGHT);
        controllerLangGroup = new OptionGroup();
        controllerLangGroup.setVisible(project.isGroovySupport());
        controllerLangGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        controllerLangGroup.setStyleName("horizontal");
        controllerLangGroup.setTabIndex(row + 3);
        controllerLangGroup.addValueChangeListener(new ControllerLanguageListener(this));
        layout.addComponent(controllerLangGroup, 1, row);

        row++;

        Label messagePackLabel = new Label(messages.getMessage("ScreenPropertiesPanel.messagePack"));
        layout.addComponent(messagePackLabel, 0, row);
        layout.setComponentAlignment(messagePackLabel, Alignment.MIDDLE_RIGHT);
        messagePackField = new TextField();
        messagePackField.setTabIndex(row + 3);
        messagePackField.setWidth(FIELD_WIDTH);
        messagePackField.setImmediate(true);
        layout.addComponent(messagePackField, 1, row);
        messagePackField.addValueChangeListener(valueChangeHandler);

        row++;

        captionLabel = new Label(messages.getMessage("ScreenPropertiesPanel.caption"));
        layout.addComponent(captionLabel, 0, row);
        layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);
        captionField = createCaptionField();
        captionField.setTabIndex(row + 3);
        // The caption field is registered under a shared key so other parts of the UI can find it.
        ComponentRegistry.register(captionField, "ScreenPanel");
        captionField.setWidth(FIELD_WIDTH);
        layout.addComponent(captionField, 1, row);
        captionField.addValueChangeListener(valueChangeHandler);

        row++;

        Label focusComponentLabel = new Label(messages.getMessage("ScreenPropertiesPanel.focusComponent"));
        layout.addComponent(focusComponentLabel, 0, row);
        layout.setComponentAlignment(focusComponentLabel, Alignment.MIDDLE_RIGHT);
        focusComboBox = new ComboBox();
        focusComboBox.setTabIndex(row + 3);
        focusComboBox.setFilteringMode(FilteringMode.CONTAINS);
        focusComboBox.setImmediate(true);
        focusComboBox.setWidth(FIELD_WIDTH);
        layout.addComponent(focusComboBox, 1, row);
        focusComboBox.addValueChangeListener(valueChangeHandler);

        row++;

        datasourceLabel = new Label(messages.getMessage("ScreenPropertiesPanel.datasource"));
        layout.addComponent(datasourceLabel, 0, row);
        layout.setComponentAlignment(datasourceLabel, Alignment.MIDDLE_RIGHT);
        datasourceComboBox = new ComboBox();
        datasourceComboBox.setTabIndex(row + 3);
        datasourceComboBox.setFilteringMode(FilteringMode.CONTAINS);
        datasourceComboBox.setImmediate(true);
        datasourceComboBox.setWidth(FIELD_WIDTH);
        layout.addComponent(datasourceComboBox, 1, row);
        datasourceComboBox.addValueChangeListener(valueChangeHandler);

        row++;

        lookupLabel = new Label(messages.getMessage("ScreenPropertiesPanel.lookupComponent"));
        layout.addComponent(lookupLabel, 0, row);
        layout.setComponentAlignment(lookupLabel, Alignment.MIDDLE_RIGHT);
        lookupComboBox = new ComboBox();
        lookupComboBox.setTabIndex(row + 3);
        lookupComboBox.setFilteringMode(FilteringMode.CONTAINS);
        lookupComboBox.setImmediate(true);
        lookupComboBox.setWidth(FIELD_WIDTH);
        layout.addComponent(lookupComboBox, 1, row);
        lookupComboBox.addValueChangeListener(valueChangeHandler);

        row++;

        agentLabel = new Label(messages.getMessage("ScreenPropertiesPanel.agent"));
        layout.addComponent(agentLabel, 0, row);
        layout.setComponentAlignment(agentLabel, Alignment.MIDDLE_RIGHT);
        agentComboBox = new ComboBox();
        agentComboBox.setTabIndex(row + 3);
        agentComboBox.setTextInputAllowed(false);
        agentComboBox.setImmediate(true);
        agentComboBox.setWidth(FIELD_WIDTH);
        agentComboBox.addValueChangeListener(valueChangeHandler);
        // Items are ScreenAgent values; ID_TOSTRING shows each one by its toString text, and text
        // input is off, so only listed agents can be chosen.
        agentComboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        layout.addComponent(agentComboBox, 1, row);

        row++;

        multipleOpenLabel = new Label(messages.getMessage("ScreenPropertiesPanel.multipleOpen"));
        layout.addComponent(multipleOpenLabel, 0, row);
        layout.setComponentAlignment(multipleOpenLabel, Alignment.MIDDLE_RIGHT);
        multipleOpenCheckBox = new CheckBox();
        multipleOpenCheckBox.setTabIndex(row + 3);
        layout.addComponent(multipleOpenCheckBox, 1, row);
        layout.setComponentAlignment(multipleOpenCheckBox, Alignment.MIDDLE_LEFT);
        multipleOpenCheckBox.addValueChangeListener(valueChangeHandler);

        row++;

        Button actionsButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.actions"));
        actionsButton.setTabIndex(row + 3);
        actionsButton.addClickListener(new ActionsButtonListener(this));

        Button timersButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.timers"));
        timersButton.setTabIndex(row + 4);
        timersButton.addClickListener(new TimersButtonListener(this));

        Button dialogModeButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.dialogMode"));
        dialogModeButton.setTabIndex(row + 4);
        dialogModeButton.addClickListener(new DialogModeListener(this));

        // The three buttons share the last grid row, in the second column.
        HorizontalLayout buttonsLayout = new HorizontalLayout(actionsButton, timersButton, dialogModeButton);
        buttonsLayout.setSpacing(true);

        layout.addComponent(buttonsLayout, 1, row);
    }

    private void createAncestorCombo(int row) {
        ancestorComboBox = new ComboBox();
        ancestorComboBox.setTabIndex(row + 2);
        ancestorComboBox.setImmediate(true);
        ancestorComboBox.setFilteringMode(FilteringMode.CONTAINS);
        ancestorComboBox.setWidth(FIELD_WIDTH);
        // The ancestor combo is used only for the main and login windows; its listener reacts when
        // the user picks a different ancestor screen.
        ancestorComboBox.addValueChangeListener(new AncestorChangeListener(this));
    }

    private void createAncestorField() {
        ancestorField = new TextField();
        // Read-only display of the ancestor for ordinary screens that have one.
        ancestorField.setEnabled(false);
        ancestorField.setImmediate(true);
        ancestorField.setWidth(FIELD_WIDTH);
    }

    private CaptionField createCaptionField() {
        // The caption field receives its own listener at construction time, in addition to the
        // shared handler added in buildLayout.
        return new CaptionField(new ModuleChangeListener(this));
    }

    private Layout createControllerLayout(int row) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        controllerRefOption = new OptionGroup();
        controllerRefOption.setStyleName("horizontal");
        controllerRefOption.setTabIndex(row + 2);
        controllerRefOption.setImmediate(true);
        controllerRefOption.addItem(abstractCaption);
        controllerRefOption.addItem(existingCaption);
        // Abstract is the default choice, so the first editor built is a ComboBox of known
        // controllers.
        controllerRefOption.select(abstractCaption);
        // The listener keeps the row index so it can rebuild the editor at the same tab position
        // when the user switches options.
        controllerRefOption.addValueChangeListener(new ScreenRefreshListener(this, row));
        layout.addComponent(controllerRefOption);

        return layout;
    }

    /**
     * Rebuilds the extends editor to match the option. For "existing" it makes a required
     * free-text field, but only when the current editor is absent or a combo; an existing text
     * field is left as is together with its value. For "abstract" it always builds a new combo, so
     * a changed main/login flag or ancestor list shows up on every call.
     */
    private void updateControllerEditor(int row) {
        // Identity comparison: it holds because the option's items are the existingCaption and
        // abstractCaption instances themselves.
        if (controllerRefOption.getValue() == existingCaption) {
            if (controllerEditor == null || controllerEditor instanceof ComboBox) {
                TextField textField = new TextField();
                textField.setRequired(true);
                textField.setWidth(FIELD_WIDTH);
                textField.setImmediate(true);

                if (controllerEditor != null) {
                    existingControllerLayout.replaceComponent(controllerEditor, textField);
                } else {
                    existingControllerLayout.addComponent(textField);
                }
                controllerEditor = textField;
                controllerEditor.addValueChangeListener(new ControllerEditorListener(this));
            }
        } else {
            ComboBox box = new ComboBox();
            box.setFilteringMode(FilteringMode.CONTAINS);
            box.setImmediate(true);
            box.setNullSelectionAllowed(false);
            box.setRequired(true);
            box.setWidth(FIELD_WIDTH);

            // The combo lists the controllers for this screen type first, then ancestor
            // controllers not already present, so no name appears twice.
            for (String itemName : getAvailableControllers()) {
                box.addItem(itemName);
            }

            if (ancestorControllers != null) {
                ancestorControllers.stream()
                        .filter(itemId -> !box.getItemIds().contains(itemId))
                        .forEach(box::addItem);
            }

            // Carries state over from the old editor. Its value is kept only if the new combo
            // lists it; for example, a free-text name not in either list is dropped when switching
            // back to abstract. Visibility is copied so a hidden editor stays hidden.
            if (controllerEditor != null) {
                String value = ((String) controllerEditor.getValue());
                if (box.getItemIds().contains(value)) {
                    box.setValue(value);
                }
                box.setVisible(controllerEditor.isVisible());
            }

            if (controllerEditor != null) {
                existingControllerLayout.replaceComponent(controllerEditor, box);
            } else {
                existingControllerLayout.addComponent(box);
            }
            controllerEditor = box;
            controllerEditor.addValueChangeListener(new ControllerEditorListener(this));
        }

        // The tab index is row + 3; for example, the call from buildLayout passes row 5, which
        // gives index 8.
        if (controllerEditor != null) {
            controllerEditor.setTabIndex(row + 3);
        }
    }

    /**
     * The main window and login window each have their own controller set from
     * AncestorScreenTypes; every other screen gets the default set. The flags are false during
     * construction, so the initial combo holds the defaults.
     */
    private Set<String> getAvailableControllers() {
        Set<String> availableControllers;
        if (isMainWindow) {
            availableControllers = AncestorScreenTypes.getMainWindowControllers(project, screenBackend);
        } else if (isLoginWindow) {
            availableControllers = AncestorScreenTypes.getLoginWindowControllers(project, screenBackend);
        } else {
            availableControllers = AncestorScreenTypes.getDefaultControllers();
        }
        return availableControllers;
    }

    /**
     * Lists the component ids the XML processor finds in the descriptor. A stored focus id that is
     * not among them is still added, so the saved value stays visible and is written back
     * unchanged on save.
     */
    final void refreshFocusComponents() {
        focusComboBox.removeAllItems();
        for (String focusComp : screenXmlProcessor.getFocusComponentIds(screenDescriptor)) {
            focusComboBox.addItem(focusComp);
        }
        if (!Strings.isNullOrEmpty(screenDescriptor.getFocusComponent()) && !focusComboBox.containsId(screenDescriptor.getFocusComponent())) {
            focusComboBox.addItem(screenDescriptor.getFocusComponent());
        }
        if (!Strings.isNullOrEmpty(screenDescriptor.getFocusComponent())) {
            focusComboBox.select(screenDescriptor.getFocusComponent());
        } else {
            focusComboBox.select(null);
        }
    }

    final void refreshDatasources() {
        datasourceComboBox.removeAllItems();
        for (Datasource ds : screenDescriptor.getDatasources()) {
            datasourceComboBox.addItem(ds.getId());
        }
        // Unlike the focus list, a stored datasource that is not among the descriptor's
        // datasources is not added; the selection is cleared, and saveToDescriptor will then write
        // null.
        if (!Strings.isNullOrEmpty(screenDescriptor.getDatasource()) && datasourceComboBox.containsId(screenDescriptor.getDatasource())) {
            datasourceComboBox.select(screenDescriptor.getDatasource());
        } else {
            datasourceComboBox.select(null);
        }

        // The selected language is pushed into the resolver before it resolves the base
        // controller, so the resolver's language setting matches the form.
        applyControllerLanguage();

        String controllerName = controllerResolver.resolveBaseController((String) controllerEditor.getValue(), project);
        // The datasource row is only editable when the editor's value resolves to the editor
        // ancestor class; for any other base controller, or none, the row stays visible but
        // disabled.
        boolean equals = AncestorScreenTypes.EDITOR_ANCESTOR.getClassName().equals(controllerName);
        datasourceLabel.setEnabled(equals);
        datasourceComboBox.setEnabled(equals);
    }

    final void refreshLookupComponents() {
        lookupComboBox.removeAllItems();
        for (String lookupComp : screenXmlProcessor.getLookupComponentIds(screenDescriptor)) {
            lookupComboBox.addItem(lookupComp);
        }
        // A stored lookup id is kept only when it is among the ids the XML processor reports;
        // otherwise the selection is cleared.
        if (!Strings.isNullOrEmpty(screenDescriptor.getLookupComponent()) && lookupComboBox.containsId(screenDescriptor.getLookupComponent())) {
            lookupComboBox.select(screenDescriptor.getLookupComponent());
        } else {
            lookupComboBox.select(null);
        }

        applyControllerLanguage();

        String controllerName = controllerResolver.resolveBaseController((String) controllerEditor.getValue(), project);
        // As with datasources, the lookup row is enabled only when the base controller resolves to
        // the lookup ancestor class.
        boolean isLookup = AncestorScreenTypes.LOOKUP_ANCESTOR.getClassName().equals(controllerName);
        lookupLabel.setEnabled(isLookup);
        lookupComboBox.setEnabled(isLookup);
    }

    @Override
    public void activate(ScreenContainer screenContainer, Screen screenDescriptor) {
        activating = true;
        ControllerInfo controllerInfo = ScreenUtils.findController(screenDescriptor.getModule(), screenDescriptor.getControllerName());
        // No ControllerInfo, or an editable one, leaves the controller editable; only a found,
        // non-editable controller makes this false.
        canEditController = controllerInfo == null || controllerInfo.editable;
        this.screenContainer = screenContainer;
        this.screenDescriptor = screenDescriptor;
        isMainWindow = "mainWindow".equals(screenDescriptor.getId());
        isLoginWindow = "loginWindow".equals(screenDescriptor.getId());
        // The ancestor flag is taken from the container's standalone state.
        hasAncestorScreen = screenContainer.isStandalone();

        // The full set of languages is offered, then the descriptor's language is selected and
        // pushed to the resolver before any controller resolution below.
        for (ControllerLanguage language : ControllerLanguage.values()) {
            controllerLangGroup.addItem(language);
        }
        controllerLangGroup.setValue(screenDescriptor.getControllerLang());
        applyControllerLanguage();

        String controllerName = screenDescriptor.getController();
        // When the descriptor names no controller, the class name from the found ControllerInfo
        // decides whether a language can be chosen.
        if (StringUtils.isBlank(controllerName) && controllerInfo != null) {
            controllerName = controllerInfo.className;
        }
        controllerLangGroup.setEnabled(controllerResolver.isLanguageSelectable(controllerName));

        // Only modules with a screen configuration are offered, taken from the project of the
        // screen's own module.
        for (Module module : screenDescriptor.getModule().getProject().getModules()) {
            if (module.getScreenConfig() != null) {
                moduleComboBox.addItem(module);
            }
        }
        moduleComboBox.setValue(screenDescriptor.getModule());
        referenceField.setModule(screenDescriptor.getModule());
        // A screen with an ancestor keeps its module fixed unless hasBaseModuleAncestor accepts
        // the ancestor's module.
        if (hasAncestorScreen && !hasBaseModuleAncestor(screenDescriptor)) {
            moduleComboBox.setEnabled(false);
        }

        updateAncestorSelection(screenDescriptor);

        referenceField.setValue(screenDescriptor.getReference());

        idField.setValue(screenDescriptor.getId());
        controllerField.setValue(screenDescriptor.getControllerName());
        loadControllerState(screenDescriptor);

        messagePackField.setValue(screenDescriptor.getMessagesPack());
        captionField.setCaptionText(screenDescriptor.getCaption());

        multipleOpenCheckBox.setValue(screenDescriptor.getMultipleOpen());

        // The main and login windows get fixed defaults instead of the focus, datasource and
        // lookup lists; every other screen refreshes those three lists from its descriptor.
        if (isMainWindow || isLoginWindow) {
            showMainWindowDefaults();
        } else {
            refreshFocusComponents();
            refreshDatasources();
            refreshLookupComponents();
        }

        // The agent row appears only when the project group supports agents; otherwise the row is
        // hidden and its combo keeps a null value, which saveToDescriptor writes back.
        if (ProjectGroupUtils.supportsAgents(project.getBaseProjectsGroup())) {
            agentComboBox.addItems(Arrays.asList(ScreenAgent.values()));
            agentComboBox.setValue(screenDescriptor.getAgent());
        } else {
            agentLabel.setVisible(false);
            agentComboBox.setVisible(false);
        }

        markInheritance();
        activating = false;
    }

    /**
     * Three cases: an ancestor with a base module passes if that module is an
     * AbstractScreenModule; any other ancestor passes if its module is a MessagePack; no ancestor
     * always fails.
     */
    private boolean hasBaseModuleAncestor(Screen screen) {
        if (screen.getAncestorScreen() instanceof ScreenWithBaseModule) {
            return (((ScreenWithBaseModule) screen.getAncestorScreen()).getBaseModule()) instanceof AbstractScreenModule;
        } else if (screen.getAncestorScreen() != null) {
            return screen.getAncestorScreen().getModule() instanceof MessagePack;
        }
        return false;
    }

    private void showMainWindowDefaults() {
        // Pins the module to the project's base group module and hides the rows that do not apply
        // to these windows.
        moduleComboBox.setValue(project.findModule(BaseProjectsGroupModel.class));
        referenceField.setModule(project.findModule(BaseProjectsGroupModel.class));
        moduleComboBox.setEnabled(false);
        lookupLabel.setVisible(false);
        lookupComboBox.setVisible(false);
        datasourceLabel.setVisible(false);
        datasourceComboBox.setVisible(false);
        multipleOpenLabel.setVisible(false);
        multipleOpenCheckBox.setVisible(false);
        captionLabel.setVisible(false);
        captionField.setVisible(false);
        // Rebuilds the extends combo now that the main/login flag is set, so it lists that
        // window's controllers; row 5 is the extends row, as in buildLayout.
        updateControllerEditor(5);
    }

    private void updateAncestorSelection(Screen screenDescriptor) {
        // The ancestor layout is emptied first because activate can run again on the same panel.
        ancestorLayout.removeAllComponents();
        if (isMainWindow || isLoginWindow) {
            ancestorComboBox.removeAllItems();
            // The main and login windows pick their ancestor from a combo filled with candidate
            // screens for that window id; ordinary screens with an ancestor show it read-only, and
            // screens without one hide the row and stop here.
            ancestorComboBox.addItems(ScreenUtils.getAncestorScreens(project, isMainWindow ? "mainWindow" : "loginWindow"));
            ancestorLayout.addComponent(ancestorComboBox);
        } else if (!hasAncestorScreen) {
            descriptorExtendsLabel.setVisible(false);
            ancestorLayout.setVisible(false);
            return;
        } else {
            ancestorLayout.addComponent(ancestorField);
        }

        if (StringUtils.isNotBlank(screenDescriptor.getAncestorRef())) {
            Screen ancestor = ScreenUtils.findScreen(screenDescriptor.getAncestorRef(), project);
            // An unresolved ancestor reference shows an error and leaves the ancestor widget
            // empty.
            if (ancestor == null) {
                app.showError(messages.formatMessage("ScreenPropertiesPanel.ancestorNotFound", new Object[]{screenDescriptor}));
                return;
            }
            if (isMainWindow || isLoginWindow) {
                // The current ancestor is added if it is not among the candidates, so it can still
                // be selected.
                if (!ancestorComboBox.containsId(ancestor))
                    ancestorComboBox.addItem(ancestor);

                ancestorComboBox.setValue(ancestor);
            } else {
                ancestorField.setValue(ancestor.toString());
            }
        }
    }

    /**
     * Visibility and the required flag move together, so a hidden editor is never required by
     * commit's check. Each call also records the editor's current value.
     */
    private void setControllerVisible(boolean visible) {
        controllerRefOption.setVisible(visible);
        extendsLabel.setVisible(visible);

        controllerEditor.setVisible(visible);
        controllerEditor.setRequired(visible);

        previousControllerValue = (String) controllerEditor.getValue();
    }

    private boolean isControllerAvailable(String controllerName) {
        return getAvailableControllers().contains(controllerName);
    }

    /**
     * Works out which base controller the descriptor extends and whether it is known. A name in
     * neither the available nor the ancestor list switches the option to existing (free text);
     * otherwise it switches to abstract. Selecting a different option fires the
     * ScreenRefreshListener added in createControllerLayout.
     */
    private void loadControllerState(Screen screenDescriptor) {
        // The editor is made visible and required during loading; the last line sets its final
        // visibility from the descriptor.
        setControllerVisible(true);
        applyControllerLanguage();
        String controllerName = controllerResolver.getControllerExtends(this.screenDescriptor);
        ancestorControllers = controllerResolver.getAncestorControllers(screenDescriptor.getAncestorScreen());
        if (!isControllerAvailable(controllerName) && !ancestorControllers.contains(controllerName)) {
            controllerRefOption.select(existingCaption);
        } else {
            controllerRefOption.select(abstractCaption);
        }
        if (controllerName != null) {
            // A combo gets any missing ancestor controllers and the name itself added, so setValue
            // can select the name. For example, a name from the ancestor list that the combo lacks
            // is added before being selected.
            if (controllerEditor instanceof ComboBox) {
                ComboBox controllerCombo = (ComboBox) controllerEditor;
                if (hasAncestorScreen) {
                    ancestorControllers.stream()
                            .filter(ancestorName -> !controllerCombo.getItemIds().contains(ancestorName))
                            .forEach(controllerCombo::addItem);
                }
                if (!controllerCombo.getItemIds().contains(controllerName)) {
                    ((ComboBox) controllerEditor).addItem(controllerName);
                }
            }
            controllerEditor.setValue(controllerName);
        }

        setControllerVisible(screenDescriptor.isControllerEditable());
    }

    /**
     * Checks shape first, then rejects any dot-separated segment that ReservedWordChecker flags.
     * The pattern is compiled on every call, and a null argument is not handled here; commit only
     * calls it after ruling out an empty controller name.
     */
    public static boolean isValidQualifiedName(String qualifiedName) {
        Pattern classNamePattern = Pattern.compile(JAVA_QUALIFIED_NAME_REGEX);
        if (!classNamePattern.matcher(qualifiedName).matches()) {
            return false;
        }
        String[] s = qualifiedName.split("\\.");
        for (String s1 : s) {
            if (ReservedWordChecker.isReservedWord(s1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean commit(Screen screenDescriptor) {
        try {
            // A disabled id field is not validated.
            if (idField.isEnabled()) {
                idField.validate();
            }
        } catch (Validator.InvalidValueException e) {
            app.showError(e.getMessage());
            return false;
        }

        // The extends editor counts as required only while its required flag is set, which
        // setControllerVisible ties to its visibility.
        if (Strings.isNullOrEmpty(referenceField.getValue()) ||
                Strings.isNullOrEmpty(((String) idField.getValue())) ||
                Strings.isNullOrEmpty(((String) controllerField.getValue())) ||
                (controllerEditor.isRequired() && Strings.isNullOrEmpty(((String) controllerEditor.getValue())))) {
            app.showError(messages.getMessage("ScreenPropertiesPanel.required"));
            return false;
        }

        String controllerName = (String)controllerField.getValue();

        if (!ScreenPropertiesPanel.isValidQualifiedName(controllerName)) {
            app.showError(messages.getMessage("ScreenPropertiesPanel.wrongControllerName"));
            return false;
        }

        String extendsName = (String) controllerEditor.getValue();

        // Rejects a controller and base controller that differ in full name but share a simple
        // name. For example, "com.a.UserBrowse" extending "com.b.UserBrowse" fails, while
        // identical full names pass this check.
        if (StringUtils.isNotBlank(extendsName) &&
                !Objects.equals(controllerName, extendsName) &&
                Objects.equals(ClassName.parse(controllerName).getSimpleName(), ClassName.parse(extendsName).getSimpleName())) {
            app.showError(messages.getMessage("ScreenPropertiesPanel.controllerNameMatchControllerExtends"));
            return false;
        }

        // Free-text base controller names get the same qualified-name check, but only while the
        // editor is enabled and visible.
        if (controllerRefOption.getValue() == existingCaption) {
            if (controllerEditor.isEnabled() && controllerEditor.isVisible() && !ScreenPropertiesPanel.isValidQualifiedName((String) controllerEditor.getValue())) {
                app.showError(messages.getMessage("ScreenPropertiesPanel.wrongExistingControllerName"));
                return false;
            }
        }

        // saveToDescriptor writes into the screen stored by activate, while the XML update and
        // controller call use the argument; the two coincide when commit receives the screen that
        // was last activated.
        saveToDescriptor();
        screenXmlProcessor.updateXml(screenDescriptor);
        applyControllerLanguage();
        // canEditController comes from the controller lookup in activate.
        controllerResolver.applyController(screenDescriptor, (String) controllerEditor.getValue(), canEditController);
        return true;
    }

    /**
     * Copies the selected language into the resolver; callers invoke it before resolving or
     * applying controllers so the resolver sees the form's current choice.
     */
    final void applyControllerLanguage() {
        ControllerLanguage controllerLanguage = (ControllerLanguage) controllerLangGroup.getValue();
        controllerResolver.setLanguage(controllerLanguage);
    }

    /**
     * Copies every widget value into the stored descriptor, whether or not its row is visible, so
     * hidden rows write their current, possibly null, values.
     */
    final void saveToDescriptor() {
        screenDescriptor.setModule((Module) moduleComboBox.getValue());

        // Main and login windows write the chosen ancestor back.
        if ((isMainWindow || isLoginWindow) && ancestorComboBox.getValue() != null) {
            // The descriptor stores the ancestor by its reference string, not by the Screen
            // object.
            String reference = ((Screen) ancestorComboBox.getValue()).getReference();
            screenDescriptor.setAncestorRef(reference);
        }
        screenDescriptor.setReference(referenceField.getValue());
        screenDescriptor.setId((String) idField.getValue());
        screenDescriptor.setControllerName((String) controllerField.getValue());
        screenDescriptor.setMessagesPack((String) messagePackField.getValue());
        // An empty caption is stored as null instead of an empty string.
        String caption = Strings.emptyToNull(captionField.getCaptionText());
        screenDescriptor.setCaption(caption);
        screenDescriptor.setFocusComponent((String) focusComboBox.getValue());
        screenDescriptor.setDatasource((String) datasourceComboBox.getValue());
        screenDescriptor.setLookupComponent((String) lookupComboBox.getValue());
        screenDescriptor.setAgent((ScreenAgent) agentComboBox.getValue());
        screenDescriptor.setMultipleOpen((Boolean) multipleOpenCheckBox.getValue());
        screenDescriptor.setControllerLang((ControllerLanguage) controllerLangGroup.getValue());
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void openingFocus() {
        if (this.moduleComboBox != null && FormHelper.isEditable(this.moduleComboBox)) {
            this.moduleComboBox.focus();
        } else if (this.controllerField != null && FormHelper.isEditable(this.controllerField)) {
            this.controllerField.focus();
        } else {
            this.focus();
        }
    }

    /**
     * Each key names the descriptor property whose inheritance state colours the matching widget.
     */
    final void markInheritance() {
        applyInheritanceStyle(idField, "id");
        applyInheritanceStyle(moduleComboBox, "module");
        applyInheritanceStyle(controllerField, "controllerName");
        applyInheritanceStyle(messagePackField, "messagesPack");
        applyInheritanceStyle(captionField, "caption");
        applyInheritanceStyle(focusComboBox, "focusComponent");
        applyInheritanceStyle(datasourceComboBox, "datasource");
        applyInheritanceStyle(lookupComboBox, "lookupComponent");
        applyInheritanceStyle(agentComboBox, "agent");
    }

    private void persistDescriptor(boolean processXml) {
        if (processXml) {
            screenDescriptor.setProcessedXml(screenXmlProcessor.buildProcessedXml(screenDescriptor));
        }
        screenSaver.save(screenDescriptor, true);
    }

    /**
     * Both style names are removed before one is added, so repeated activations never leave stale
     * or doubled styles. A missing state, or any state other than INHERITED or MODIFIED, leaves
     * the widget unstyled.
     */
    private void applyInheritanceStyle(Component component, String field) {
        InheritanceState inheritanceState = screenDescriptor.getInheritanceMap().get(field);
        component.removeStyleName("inherited");
        component.removeStyleName("modified");
        if (inheritanceState != null) {
            switch (inheritanceState) {
                case INHERITED:
                    component.addStyleName("inherited");
                    break;
                case MODIFIED:
                    component.addStyleName("modified");
                    break;
            }
        }
    }

    /**
     * Looks up the controller named in the controller field within the descriptor's module;
     * returns true when no ControllerInfo is found or the found one is editable.
     */
    final boolean isControllerMissing() {
        String controllerName = (String) controllerField.getValue();
        ControllerInfo controllerInfo = ScreenUtils.findController(screenDescriptor.getModule(), controllerName);
        return controllerInfo == null || controllerInfo.editable;
    }

    @Nullable
    public Path getControllerPath() {
        String controllerName = (String) controllerField.getValue();
        Module module = (Module) moduleComboBox.getValue();
        if (StringUtils.isBlank(controllerName) || module == null) {
            return null;
        }
        ControllerInfo controllerInfo = ScreenUtils.findController(module, controllerName);
        return controllerInfo == null ? null : controllerInfo.path;
    }
}
