/*
 * Vaadin form panel for the screen designer that shows and edits one screen's properties: module,
 * descriptor path, id, the descriptor and controller it extends, controller language, message
 * pack, caption, icon, focus, datasource and lookup components, agent and multiple-open flag, plus
 * buttons that open editors for actions, timers and dialog mode. The constructor builds every
 * component once. activate(page, screen) then fills the fields from the Screen, with the
 * activating flag raised so that listeners ignore those programmatic changes. Afterwards, user
 * edits go through listeners that write back into the Screen, reprocess inheritance or rewrite the
 * controller. commit validates the fields and pushes them into the model, the XML and the
 * controller source. The state the parts share is the current screen and page, the activating
 * flag, the screen-kind flags and the ancestor chain.
 */
package com.telsaria.studio.ui.sd.prop;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.sd.InheritanceProcessor;
import com.telsaria.studio.backend.sd.ScreenControllerParser;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseScreen;
import com.telsaria.studio.ui.sd.screenprops.ActionsEditorButtonListener;
import com.telsaria.studio.ui.sd.screenprops.ControllerChangeListener;
import com.telsaria.studio.ui.sd.screenprops.DialogModeButtonListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.ScreenDesignPanel;
import com.telsaria.studio.ui.sd.layout.IconSelectAction;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DialogModeEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ScreenTimersEditor;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.FontIcon;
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
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the screen design panel contract of activate, commit, deactivate and openingFocus.
 * activate must run before any listener or editor button is used, because almost every path
 * dereferences screen and page.
 */
public class ScreenPropertiesPanel extends StudioPanel implements ScreenDesignPanel {

    /**
     * Matches one or more identifiers joined by single dots; each identifier starts with a letter,
     * underscore or dollar and goes on with letters, digits, underscores or dollars. For example,
     * "com.app.OrderBrowse" and "$Gen_1" match, while "com..Order", "2Order" and "Order-Browse" do
     * not. Reserved words are checked separately in validateJavaClassName.
     */
    private static final String JAVA_CLASS_NAME_REGEXP =
            "([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*[a-zA-Z_$][a-zA-Z\\d_$]*";

    /**
     * Fully qualified names of the framework base controllers that are offered as 'Extends'
     * choices. The static helpers pick the subset that fits ordinary screens, main windows or
     * login windows.
     */
    public enum AbstractController {
        FRAME_ANCESTOR("com.telsaria.cuba.gui.components.AbstractFrame"),
        WINDOW_ANCESTOR("com.telsaria.cuba.gui.components.AbstractWindow"),
        LOOKUP_ANCESTOR("com.telsaria.cuba.gui.components.AbstractLookup"),
        EDITOR_ANCESTOR("com.telsaria.cuba.gui.components.AbstractEditor"),
        APP_MAIN_WINDOW_ANCESTOR("com.telsaria.cuba.web.app.mainwindow.AppMainWindow"),
        ABSTRACT_MAIN_WINDOW_ANCESTOR("com.telsaria.cuba.gui.components.AbstractMainWindow"),
        APP_LOGIN_WINDOW_ANCESTOR("com.telsaria.cuba.web.app.loginwindow.AppLoginWindow");

        private String fqn;
        /**
         * Only the frame, window, lookup and editor ancestors are offered to ordinary screens.
         * Guava builds a HashSet, so the combo box lists them in hash order, not declaration
         * order.
         */
        private static final Set<String> abstractValues = Sets.newHashSet(
                FRAME_ANCESTOR.fqn, WINDOW_ANCESTOR.fqn, LOOKUP_ANCESTOR.fqn, EDITOR_ANCESTOR.fqn);

        AbstractController(String fqn) {
            this.fqn = fqn;
        }

        /**
         * Loads each extension screen registered as "loginWindow" before reading its controller
         * name. The LinkedHashSet keeps those controllers first, in discovery order, followed by
         * the login window and window ancestors, and it drops duplicates. The project is scanned
         * again on every call.
         */
        public static Set<String> loginWindowValues(Project project, ScreenLoader screenLoader) {
            Set<String> result = new LinkedHashSet<>();
            for (Screen loginWindowScreen : ScreenDesignHelper.getExtensionScreens(project, "loginWindow")) {
                screenLoader.load(loginWindowScreen);
                result.add(loginWindowScreen.getControllerName());
            }
            result.add(APP_LOGIN_WINDOW_ANCESTOR.fqn);
            result.add(WINDOW_ANCESTOR.fqn);
            return result;
        }

        /**
         * Same scheme as loginWindowValues for "mainWindow" extension screens, ending with the app
         * main window and abstract main window ancestors.
         */
        public static Set<String> mainWindowValues(Project project, ScreenLoader screenLoader) {
            Set<String> result = new LinkedHashSet<>();
            for (Screen mainWindowScreen : ScreenDesignHelper.getExtensionScreens(project, "mainWindow")) {
                screenLoader.load(mainWindowScreen);
                result.add(mainWindowScreen.getControllerName());
            }
            result.add(APP_MAIN_WINDOW_ANCESTOR.fqn);
            result.add(ABSTRACT_MAIN_WINDOW_ANCESTOR.fqn);
            return result;
        }

        public static Set<String> abstractValues() {
            return abstractValues;
        }

        public String getFqn() {
            return fqn;
        }
    }

    /**
     * Set by activate. Stays null until then, so the editor buttons, which read its code
     * navigator, need an activated panel.
     */
    public ScreenDesignPage page;

    /**
     * Screen being edited, assigned in activate. Listeners, createLocalizableField actions and the
     * update helpers all read and modify this same instance.
     */
    public Screen screen;

    // init via constructor
    public App app;
    protected Project project;
    ScreenLoader screenLoader;
    private ScreenXmlParser xmlParser;
    private ScreenControllerParser controllerParser;
    private Messages msg;
    private LocMessageEditor messageEditor;
    private InheritanceProcessor inheritanceProcessor;

    /**
     * Raised while activate, or the descriptor-extends listener, loads values into the fields.
     * Listeners that check it return at once, so filling the form neither writes back into the
     * model nor rewrites the controller.
     */
    boolean activating;

    /**
     * Derived in activate from the screen id ("mainWindow" or "loginWindow") and from
     * page.isExtended(). They select which ancestor lists, descriptor widget and visible rows
     * apply.
     */
    private boolean isMainWindow;
    private boolean isLoginWindow;
    private boolean isExtended;

    protected ComboBox moduleSelect;
    protected Label descriptorExtendsLabel;
    protected Layout descriptorExtends;
    protected ComboBox descriptorExtendsSelect;
    protected TextField descriptorExtendsTextField;
    protected ReferencePackageField referenceField;
    protected TextField idField;
    public TextField controllerField;
    protected OptionGroup extendsOptions;
    protected Layout extendsPanel;
    /**
     * Swapped by refreshExtendsField between a free TextField for the 'existing' option and a
     * ComboBox of known ancestors for the 'abstract' option. Each swap replaces the component
     * inside extendsPanel and attaches a fresh ExtendsFieldChangeListener.
     */
    protected Field extendsField; // TextField or ComboBox
    protected TextField messagePackField;
    protected Label captionLab;
    protected LocalizableTextField captionField;
    protected ComboBox focusComponentSelect;
    protected Label datasourceLab;
    protected ComboBox datasourceSelect;
    protected Label lookupComponentLab;
    protected ComboBox lookupComponentSelect;
    protected Label agentLab;
    protected ComboBox agentSelect;
    protected Label multipleOpenLab;
    protected CheckBox multipleOpenCheckBox;
    protected OptionGroup controllerLangField;
    protected Label iconLab;
    protected LocalizableTextField iconField;
    protected IconSelectAction iconSelectAction;

    private static String WIDTH = "450px";

    /**
     * Localized captions that serve as the item ids of extendsOptions. refreshExtendsField and
     * commit compare the selected value with == against these very String instances, so both
     * options must be added from these fields.
     */
    private String abstractOpt;
    private String existingOpt;
    /**
     * prevExtendsFieldValue holds the last accepted 'Extends' value, to restore when a change is
     * refused. prevExtendsFieldReset is raised just before that restore so the listener skips the
     * one change event the restore fires.
     */
    private String prevExtendsFieldValue;
    private boolean prevExtendsFieldReset = false;

    private Logger log = LoggerFactory.getLogger(getClass());

    protected Label extendsLab;

    /**
     * Whether the controller found for the screen's original controller name was editable when the
     * panel was activated; a missing controller counts as editable. commit passes it to
     * updateController.
     */
    private boolean prevControllerEditable = true;

    /**
     * Filled in initExtendsPanel from the ancestor screen's controller hierarchy. Its entries are
     * added as extra combo items next to the system ancestors; it is null before the first
     * activation.
     */
    private List<String> ancestorsChain; // ancestors chain for current 'extends' field

    /**
     * Stores the injected collaborators, makes the panel fill its container and builds the form.
     * The two option captions are read before createComponents because createExtendsPanel adds
     * them as items and refreshExtendsField compares against them.
     */
    public ScreenPropertiesPanel(App app, Project project, ScreenLoader screenLoader, ScreenXmlParser xmlParser, ScreenControllerParser controllerParser,
                                 Messages msg, LocMessageEditor messageEditor, InheritanceProcessor inheritanceProcessor) {
        this.app = app;
        this.project = project;
        this.screenLoader = screenLoader;
        this.xmlParser = xmlParser;
        this.controllerParser = controllerParser;
        this.msg = msg;
        this.messageEditor = messageEditor;
        this.inheritanceProcessor = inheritanceProcessor;

        VerticalLayout content = new VerticalLayout();
        content.setStyleName("light");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        abstractOpt = msg.get("ScreenPropertiesPanel.extends.abstract");
        existingOpt = msg.get("ScreenPropertiesPanel.extends.existing");

        createComponents();
    }

    /**
     * Lays out a two-column grid with right-aligned labels in column 0 and editors in column 1.
     * The rows run from 0 for module to 15 for the button bar, which exactly fills the 16 declared
     * rows. Empty-row hiding collapses rows whose components are all made invisible later, such as
     * language, agent or icon.
     */
    private void createComponents() {
        // A single listener instance is shared by most editors, so any ordinary field edit goes
        // through the same handling.
        Property.ValueChangeListener listener = new ScreenSwitchListener(this);

        GridLayout grid = new GridLayout(2, 16);
        grid.setMargin(true);
        grid.setSpacing(true);
        grid.setHideEmptyRowsAndColumns(true);
        addComponent(grid);

        int row = 0;

        Label moduleLab = new Label(msg.get("ScreenPropertiesPanel.module"));
        grid.addComponent(moduleLab, 0, row);
        grid.setComponentAlignment(moduleLab, Alignment.MIDDLE_RIGHT);

        moduleSelect = new ComboBox();
        moduleSelect.setRequired(true);
        moduleSelect.setNullSelectionAllowed(false);
        moduleSelect.setImmediate(true);
        grid.addComponent(moduleSelect, 1, row);
        moduleSelect.addValueChangeListener(listener);
        // The module combo carries two listeners: the shared one, and one that moves the
        // descriptor path to the newly chosen module's folder.
        moduleSelect.addValueChangeListener(new ModuleValueChangeListener());
        row++;

        Label referenceLab = new Label(msg.get("ScreenPropertiesPanel.reference"));
        grid.addComponent(referenceLab, 0, row);
        grid.setComponentAlignment(referenceLab, Alignment.MIDDLE_RIGHT);

        // The reference field works in file mode rather than package mode; the path it holds feeds
        // ClassName.fromFile in the reference and descriptor listeners.
        referenceField = new ReferencePackageField(app);
        referenceField.setPackageMode(false);
        referenceField.setFileNameToEnd(true);
        referenceField.setImmediate(true);
        referenceField.setRequired(true);
        referenceField.setRequiredError(msg.format("fieldRequiredMsg",
                new Object[]{msg.get("ScreenPropertiesPanel.reference")}));
        referenceField.setWidth(WIDTH);
        referenceField.addValueChangeListener(new ReferenceChangeListener());
        grid.addComponent(referenceField, 1, row);
        row++;

        Label idLab = new Label(msg.get("ScreenPropertiesPanel.id"));
        grid.addComponent(idLab, 0, row);
        grid.setComponentAlignment(idLab, Alignment.MIDDLE_RIGHT);

        idField = new TextField();
        idField.setRequired(true);
        idField.setRequiredError(msg.format("fieldRequiredMsg", new Object[]{msg.get("ScreenPropertiesPanel.id")}));
        idField.setWidth(WIDTH);
        idField.setImmediate(true);
        idField.addValueChangeListener(listener);
        grid.addComponent(idField, 1, row);
        row++;

        descriptorExtendsLabel = new Label(msg.get("ScreenPropertiesPanel.descriptorExtends"));
        grid.addComponent(descriptorExtendsLabel, 0, row);
        grid.setComponentAlignment(descriptorExtendsLabel, Alignment.MIDDLE_RIGHT);

        // An empty container for now: initDescriptorExtends later puts either the selectable
        // screen list or the read-only text field into it, depending on the screen kind.
        descriptorExtends = new VerticalLayout();
        createDescriptorExtendsSelect();
        createDescriptorExtendsTextField();
        grid.addComponent(descriptorExtends, 1, row);
        row++;

        Label controllerLab = new Label(msg.get("ScreenPropertiesPanel.controller"));
        grid.addComponent(controllerLab, 0, row);
        grid.setComponentAlignment(controllerLab, Alignment.MIDDLE_RIGHT);

        controllerField = new TextField();
        controllerField.setRequired(true);
        controllerField.setRequiredError(msg.format("fieldRequiredMsg",
                new Object[]{msg.get("ScreenPropertiesPanel.controller")}));
        controllerField.setWidth(WIDTH);
        controllerField.setImmediate(true);
        grid.addComponent(controllerField, 1, row);
        controllerField.addValueChangeListener(listener);
        // Besides the shared listener, the controller field has a listener of its own that
        // receives the whole panel.
        controllerField.addValueChangeListener(new ControllerChangeListener(this));
        row++;

        extendsLab = new Label(msg.get("ScreenPropertiesPanel.extends"));
        grid.addComponent(extendsLab, 0, row);
        grid.setComponentAlignment(extendsLab, Alignment.MIDDLE_RIGHT);

        // createExtendsPanel must run first, because refreshExtendsField reads extendsOptions and
        // adds the field to extendsPanel. At this point no screen is set and ancestorsChain is
        // null, so the combo gets only the four abstract ancestors.
        extendsPanel = createExtendsPanel();
        grid.addComponent(extendsPanel, 1, row);
        refreshExtendsField();
        row++;

        Label controllerLangLabel = new Label(msg.get("ScreenPropertiesPanel.controllerLanguage"));
        // The language label and selector are shown only when the project supports Groovy;
        // otherwise their grid row collapses.
        controllerLangLabel.setVisible(project.isGroovySupport());
        grid.addComponent(controllerLangLabel, 0, row);
        grid.setComponentAlignment(controllerLangLabel, Alignment.MIDDLE_RIGHT);
        controllerLangField = new OptionGroup();
        controllerLangField.setVisible(project.isGroovySupport());
        controllerLangField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        controllerLangField.setStyleName("horizontal");
        controllerLangField.addValueChangeListener(new ControllerSelectListener(this));
        grid.addComponent(controllerLangField, 1, row);
        row++;

        Label messagePackLab = new Label(msg.get("ScreenPropertiesPanel.messagePack"));
        grid.addComponent(messagePackLab, 0, row);
        grid.setComponentAlignment(messagePackLab, Alignment.MIDDLE_RIGHT);

        messagePackField = new TextField();
        messagePackField.setWidth(WIDTH);
        messagePackField.setImmediate(true);
        grid.addComponent(messagePackField, 1, row);
        messagePackField.addValueChangeListener(listener);
        row++;

        captionLab = new Label(msg.get("ScreenPropertiesPanel.caption"));
        grid.addComponent(captionLab, 0, row);
        grid.setComponentAlignment(captionLab, Alignment.MIDDLE_RIGHT);

        // The caption's message-edit action reads screen when clicked, so it only works after
        // activate.
        captionField = createLocalizableField();
        DebugIdHelper.setDebugId(captionField, "ScreenPanel");
        captionField.setWidth(WIDTH);
        grid.addComponent(captionField, 1, row);
        captionField.addValueChangeListener(listener);
        row++;

        iconLab = new Label(msg.get("ScreenPropertiesPanel.icon"));
        grid.addComponent(iconLab, 0, row);
        grid.setComponentAlignment(iconLab, Alignment.MIDDLE_RIGHT);

        // The icon field gets an extra ellipsis action that opens the icon chooser. The chooser
        // starts without a module; activate or a module change assigns one.
        iconField = createLocalizableField();
        Map<FontIcon, LocalizableTextField.Action> map = new HashMap<>();
        iconSelectAction = new IconSelectAction(app, null, iconField);
        map.put(FontAwesome.ELLIPSIS_H, iconSelectAction);
        iconField.addExtraAction(map);
        iconField.setWidth(WIDTH);
        grid.addComponent(iconField, 1, row);
        iconField.addValueChangeListener(listener);
        row++;

        Label focusComponentLab = new Label(msg.get("ScreenPropertiesPanel.focusComponent"));
        grid.addComponent(focusComponentLab, 0, row);
        grid.setComponentAlignment(focusComponentLab, Alignment.MIDDLE_RIGHT);

        focusComponentSelect = new ComboBox();
        focusComponentSelect.setFilteringMode(FilteringMode.CONTAINS);
        focusComponentSelect.setImmediate(true);
        focusComponentSelect.setWidth(WIDTH);
        grid.addComponent(focusComponentSelect, 1, row);
        focusComponentSelect.addValueChangeListener(listener);
        row++;

        datasourceLab = new Label(msg.get("ScreenPropertiesPanel.datasource"));
        grid.addComponent(datasourceLab, 0, row);
        grid.setComponentAlignment(datasourceLab, Alignment.MIDDLE_RIGHT);

        datasourceSelect = new ComboBox();
        datasourceSelect.setFilteringMode(FilteringMode.CONTAINS);
        datasourceSelect.setImmediate(true);
        datasourceSelect.setWidth(WIDTH);
        grid.addComponent(datasourceSelect, 1, row);
        datasourceSelect.addValueChangeListener(listener);
        row++;

        lookupComponentLab = new Label(msg.get("ScreenPropertiesPanel.lookupComponent"));
        grid.addComponent(lookupComponentLab, 0, row);
        grid.setComponentAlignment(lookupComponentLab, Alignment.MIDDLE_RIGHT);

        lookupComponentSelect = new ComboBox();
        lookupComponentSelect.setFilteringMode(FilteringMode.CONTAINS);
        lookupComponentSelect.setImmediate(true);
        lookupComponentSelect.setWidth(WIDTH);
        grid.addComponent(lookupComponentSelect, 1, row);
        lookupComponentSelect.addValueChangeListener(listener);
        row++;

        agentLab = new Label(msg.get("ScreenPropertiesPanel.agent"));
        grid.addComponent(agentLab, 0, row);
        grid.setComponentAlignment(agentLab, Alignment.MIDDLE_RIGHT);

        agentSelect = new ComboBox();
        // Agent values come only from the Screen.Agent enum added in activate, so typing is
        // disabled and the items are captioned by their toString.
        agentSelect.setTextInputAllowed(false);
        agentSelect.setImmediate(true);
        agentSelect.setWidth(WIDTH);
        agentSelect.addValueChangeListener(listener);
        agentSelect.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        grid.addComponent(agentSelect, 1, row);
        row++;

        multipleOpenLab = new Label(msg.get("ScreenPropertiesPanel.multipleOpen"));
        grid.addComponent(multipleOpenLab, 0, row);
        grid.setComponentAlignment(multipleOpenLab, Alignment.MIDDLE_RIGHT);

        multipleOpenCheckBox = new CheckBox();
        grid.addComponent(multipleOpenCheckBox, 1, row);
        grid.setComponentAlignment(multipleOpenCheckBox, Alignment.MIDDLE_LEFT);
        multipleOpenCheckBox.addValueChangeListener(listener);
        row++;

        // Each button listener receives the panel itself, giving it access to screen, page and the
        // editor helpers.
        Button actionsBtn = new StudioButton(msg.get("ScreenPropertiesPanel.actions"));
        actionsBtn.addClickListener(new ActionsEditorButtonListener(this));

        Button timersBtn = new StudioButton(msg.get("ScreenPropertiesPanel.timers"));
        timersBtn.addClickListener(new com.telsaria.studio.ui.sd.prop.TimersClickListener(this));

        Button dialogModeBtn = new StudioButton(msg.get("ScreenPropertiesPanel.dialogMode"));
        dialogModeBtn.addClickListener(new DialogModeButtonListener(this));

        // The button bar sits only in column 1 of the last row, under the editors.
        HorizontalLayout hbox = new HorizontalLayout(actionsBtn, timersBtn, dialogModeBtn);
        hbox.setSpacing(true);
        grid.addComponent(hbox, 1, row);
    }

    /**
     * The items of this combo are Screen objects added in initDescriptorExtends. Its listener
     * reacts to a change of parent descriptor for main and login windows.
     */
    private void createDescriptorExtendsSelect() {
        descriptorExtendsSelect = new ComboBox();
        descriptorExtendsSelect.setImmediate(true);
        descriptorExtendsSelect.setFilteringMode(FilteringMode.CONTAINS);
        descriptorExtendsSelect.setWidth(WIDTH);
        descriptorExtendsSelect.addValueChangeListener(new DescriptorExtendsChangeListener());
    }

    private void createDescriptorExtendsTextField() {
        descriptorExtendsTextField = new TextField();
        // Disabled because, for ordinary extended screens, the parent descriptor is shown for
        // information and cannot be changed here.
        descriptorExtendsTextField.setEnabled(false);
        descriptorExtendsTextField.setImmediate(true);
        descriptorExtendsTextField.setWidth(WIDTH);
    }

    /**
     * Creates a localizable text field whose action opens the message editor for the screen's
     * module and the current message pack, starting from the field's current value. The result is
     * committed back into this same field through CommitToField.
     */
    private LocalizableTextField createLocalizableField() {
        LocalizableTextField field = new LocalizableTextField(null, null);
        LocalizableTextField.Action messageEditAction = (event, currentValue) -> {
            // Only when editMessage returns true is the editor window shown; otherwise nothing
            // opens. messagePackField is read at click time, so a pack typed after activation is
            // respected.
            if (messageEditor.editMessage(screen.getModule(), messagePackField.getValue(),
                    currentValue, false, true, new LocMessageEditor.CommitToField(field))) {
                app.showWindow(messageEditor);
            }
        };
        field.addAction(messageEditAction);
        return field;
    }

    /**
     * Builds the 'Extends' panel with the abstract option preselected. The listener is attached
     * after that selection, so only later option changes rebuild the field.
     */
    private Layout createExtendsPanel() {
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);

        extendsOptions = new OptionGroup();
        extendsOptions.setStyleName("horizontal");
        extendsOptions.setImmediate(true);
        extendsOptions.addItem(abstractOpt);
        extendsOptions.addItem(existingOpt);
        extendsOptions.select(abstractOpt);
        extendsOptions.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                refreshExtendsField();
            }
        });
        verticalLayout.addComponent(extendsOptions);

        return verticalLayout;
    }

    /**
     * On 'existing', a new required TextField replaces the combo only when the current field is
     * missing or is a ComboBox; an existing TextField is kept, and the new one starts empty. On
     * 'abstract', a new ComboBox is always built, so switching from existing with "com.app.MyBase"
     * typed keeps that value only if it is one of the offered items.
     */
    private void refreshExtendsField() {
        if (extendsOptions.getValue() == existingOpt) {
            // Keeps an existing TextField and its typed value when 'existing' is chosen again.
            if (extendsField == null || extendsField instanceof ComboBox) {
                TextField field = new TextField();
                field.setRequired(true);
                field.setWidth(WIDTH);
                field.setImmediate(true);
                if (extendsField != null)
                    extendsPanel.replaceComponent(extendsField, field);
                else
                    extendsPanel.addComponent(field);
                extendsField = field;
                extendsField.addValueChangeListener(new ExtendsFieldChangeListener());
            }
        }
        else {
            // Rebuilt on every call so that the items follow the current screen kind and ancestor
            // chain. Null selection is disallowed, so the combo always needs a value.
            ComboBox extendsSelect = new ComboBox();
            extendsSelect.setFilteringMode(FilteringMode.CONTAINS);
            extendsSelect.setImmediate(true);
            extendsSelect.setNullSelectionAllowed(false);
            extendsSelect.setRequired(true);
            extendsSelect.setWidth(WIDTH);
            Set<String> extendOptions = getSystemAncestors();
            for (String fqn : extendOptions) {
                extendsSelect.addItem(fqn);
            }
            // Ancestor controllers from the screen's hierarchy are added after the system ones,
            // skipping any already present.
            if (ancestorsChain != null) {
                ancestorsChain.stream().filter((a) -> (!extendsSelect.getItemIds().contains(a)))
                    .forEach(((AbstractSelect)extendsSelect)::addItem);
            }
            // Carries the previous value and visibility over to the new field. Visibility matters
            // because updateExtendsPanel may have hidden the field for a non-editable controller.
            if (extendsField != null) {
                String prevValue = (String) extendsField.getValue();
                if (extendsSelect.getItemIds().contains(prevValue)) {
                    extendsSelect.setValue(prevValue);
                }
                extendsSelect.setVisible(extendsField.isVisible());
            }
            if (extendsField != null)
                extendsPanel.replaceComponent(extendsField, extendsSelect);
            else
                extendsPanel.addComponent(extendsSelect);
            extendsField = extendsSelect;
            extendsField.addValueChangeListener(new ExtendsFieldChangeListener());
        }

        // Set after either branch so whichever field is now current shows the same required
        // message.
        extendsField.setRequiredError(msg.format("fieldRequiredMsg",
                new Object[]{msg.get("ScreenPropertiesPanel.extends")}));
    }

    /**
     * Main and login windows get freshly built sets that include their extension controllers;
     * every other screen shares the static four-entry set. isAncestorSystem goes through here each
     * time, so for windows every check loads the extension screens again.
     */
    private Set<String> getSystemAncestors() {
        Set<String> systemAncestors;
        if (isMainWindow) {
            systemAncestors = AbstractController.mainWindowValues(project, screenLoader);
        }
        else if (isLoginWindow) {
            systemAncestors = AbstractController.loginWindowValues(project, screenLoader);
        }
        else {
            systemAncestors = AbstractController.abstractValues();
        }
        return systemAncestors;
    }

    /**
     * Refills the list from the focusable component ids found in the descriptor. A focus component
     * already stored on the screen but missing from that list is still added, so the saved value
     * stays selectable. A null or empty value clears the selection.
     */
    private void initFocusComponentSelect() {
        focusComponentSelect.removeAllItems();
        for (String component : xmlParser.getFocusComponentFields(screen)) {
            focusComponentSelect.addItem(component);
        }
        // Only a non-empty stored id that is not yet an item is added; an existing item is not
        // duplicated.
        if (!Strings.isNullOrEmpty(screen.getFocusComponent())
                && !focusComponentSelect.containsId(screen.getFocusComponent())) {
            focusComponentSelect.addItem(screen.getFocusComponent());
        }
        if (!Strings.isNullOrEmpty(screen.getFocusComponent())) {
            focusComponentSelect.select(screen.getFocusComponent());
        } else {
            focusComponentSelect.select(null);
        }
    }

    /**
     * Refills the list with the screen's own datasource ids. Unlike the focus list, a stored
     * datasource that is not among them is not added, and the selection becomes null. The row is
     * enabled only when the parser resolves the current 'Extends' value to the editor ancestor.
     */
    private void initDatasourceSelect() {
        datasourceSelect.removeAllItems();
        for (Datasource datasource : screen.getDatasources()) {
            datasourceSelect.addItem(datasource.getId());
        }
        if (!Strings.isNullOrEmpty(screen.getDatasource()) && datasourceSelect.containsId(screen.getDatasource())) {
            datasourceSelect.select(screen.getDatasource());
        } else {
            datasourceSelect.select(null);
        }

        // Syncs the parser's source type before use. For example, if extendsField holds
        // "com.app.OrderEditBase" and that class resolves to the editor ancestor, the datasource
        // row is enabled; if it resolves to the lookup ancestor, the row is disabled.
        initControllerParser();
        String ancestor = controllerParser.getAncestor((String) extendsField.getValue(), project);
        boolean enable = (AbstractController.EDITOR_ANCESTOR.getFqn().equals(ancestor));
        datasourceLab.setEnabled(enable);
        datasourceSelect.setEnabled(enable);
    }

    /**
     * Same scheme as the datasource list, using lookup component ids from the descriptor. Enabled
     * only when the 'Extends' value resolves to the lookup ancestor.
     */
    private void initLookupComponentSelect() {
        lookupComponentSelect.removeAllItems();
        for (String component : xmlParser.getLookupComponentFields(screen)) {
            lookupComponentSelect.addItem(component);
        }
        if (!Strings.isNullOrEmpty(screen.getLookupComponent()) &&
                lookupComponentSelect.containsId(screen.getLookupComponent())) {
            lookupComponentSelect.select(screen.getLookupComponent());
        } else {
            lookupComponentSelect.select(null);
        }

        initControllerParser();
        String ancestor = controllerParser.getAncestor((String) extendsField.getValue(), project);
        boolean enable = (AbstractController.LOOKUP_ANCESTOR.getFqn().equals(ancestor));
        lookupComponentLab.setEnabled(enable);
        lookupComponentSelect.setEnabled(enable);
    }

    /**
     * Loads the screen into the form while activating is true, so no listener writes back. The
     * order matters: the module is set before the reference field takes it; the descriptor parent
     * is shown before the ids; the controller name is set before initExtendsPanel resolves its
     * ancestor. Window-specific handling runs last, and only then are inheritance styles applied
     * and the flag cleared.
     */
    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        activating = true;
        ScreenDesignHelper.ControllerContent controllerContent =
                ScreenDesignHelper.findController(screen.getModule(), screen.getControllerName());
        // Captured against the original controller name so that commit still knows whether the
        // controller was editable before the user renamed it.
        prevControllerEditable = (controllerContent == null || controllerContent.editable);
        this.page = page;
        this.screen = screen;
        isMainWindow = "mainWindow".equals(screen.getId());
        isLoginWindow = "loginWindow".equals(screen.getId());
        isExtended = page.isExtended();

        // The language items are added before the value is set, since an OptionGroup can select
        // only existing item ids.
        for (SourceType sourceType : SourceType.values()) {
            controllerLangField.addItem(sourceType);
        }
        controllerLangField.setValue(screen.getControllerLang());

        initControllerParser();

        String controllerSource = screen.getController();
        // A blank inline controller falls back to the controller file's content when one is found.
        if (StringUtils.isBlank(controllerSource) && controllerContent != null) {
            controllerSource = controllerContent.controller;
        }
        // The language can be switched only while the controller holds an empty code block, so no
        // written code is regenerated in another language.
        controllerLangField.setEnabled(controllerParser.isEmptyCodeBlock(controllerSource));

        // Only modules that have a screen configuration are offered as targets.
        for (Module module : screen.getModule().getProject().getModules()) {
            if (module.getScreenConfig() != null) {
                moduleSelect.addItem(module);
            }
        }
        moduleSelect.setValue(screen.getModule());
        referenceField.setModule(screen.getModule());
        // For an extended screen, the module is locked unless its ancestor lives in a GUI module.
        // An extended screen with no ancestor screen is locked as well, because
        // isAncestorOnGuiModule returns false.
        if (isExtended && !isAncestorOnGuiModule(screen)) {
            moduleSelect.setEnabled(false);
        }
        initDescriptorExtends(screen);
        referenceField.setValue(screen.getReference());
        idField.setValue(screen.getId());
        controllerField.setValue(screen.getControllerName());
        // Must follow controllerField.setValue, because it resolves the ancestor of the screen's
        // controller and sets up the 'Extends' option and field.
        initExtendsPanel(screen);
        messagePackField.setValue(screen.getMessagesPack());
        captionField.setValue(screen.getCaption());
        multipleOpenCheckBox.setValue(screen.getMultipleOpen());

        // Ordinary screens get their component lists and a module for the icon chooser. Main and
        // login windows skip those lists, since their rows are hidden.
        if (!isMainWindow && !isLoginWindow) {
            initFocusComponentSelect();
            initDatasourceSelect();
            initLookupComponentSelect();
            iconSelectAction.setModule(screen.getModule());
        }
        else {
            // Switches the form to its main- or login-window layout.
            initExtensionWindowField();
        }

        // Agent and icon are supported only when the base projects group passes the
        // platform_6_3_plus check; otherwise both rows are hidden and their values are left
        // untouched.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            agentSelect.addItems(Arrays.asList(Screen.Agent.values()));
            agentSelect.setValue(screen.getAgent());
            iconField.setValue(screen.getIcon());
        }
        else {
            agentLab.setVisible(false);
            agentSelect.setVisible(false);
            iconLab.setVisible(false);
            iconField.setVisible(false);
        }

        // Marks which fields are inherited from the parent descriptor or modified against it.
        updateStyles();
        activating = false;
    }

    /**
     * Returns true when the ancestor screen's module is a GUI module, checking the base module for
     * library screens and the project module otherwise. It returns false when there is no ancestor
     * screen.
     */
    private boolean isAncestorOnGuiModule(Screen screen) {
        if (screen.getAncestorScreen() instanceof BaseScreen) {
            return ((BaseScreen)screen.getAncestorScreen()).getBaseModule() instanceof BaseModule.Gui;
        }
        else if (screen.getAncestorScreen() != null) {
            return screen.getAncestorScreen().getModule() instanceof Module.Gui;
        }
        return false;
    }

    /**
     * Main and login windows always live in the Web module, so the module is forced and locked,
     * and rows that do not apply to them are hidden. The extends field is rebuilt because
     * isMainWindow or isLoginWindow is now set, which changes the system ancestors offered.
     */
    private void initExtensionWindowField() {
        moduleSelect.setValue(project.getModule(Module.Web.class));
        referenceField.setModule(project.getModule(Module.Web.class));
        moduleSelect.setEnabled(false);
        lookupComponentLab.setVisible(false);
        lookupComponentSelect.setVisible(false);
        datasourceLab.setVisible(false);
        datasourceSelect.setVisible(false);
        multipleOpenLab.setVisible(false);
        multipleOpenCheckBox.setVisible(false);
        captionLab.setVisible(false);
        captionField.setVisible(false);
        iconLab.setVisible(false);
        iconField.setVisible(false);
        refreshExtendsField();
    }

    /**
     * Chooses the parent descriptor widget. Main and login windows get a combo of extension
     * screens of their kind. Ordinary non-extended screens hide the whole row and stop. Other
     * extended screens get the read-only text field. A stored ancestor reference is then resolved
     * and shown; if it cannot be found, a notification appears and the widget stays empty.
     */
    private void initDescriptorExtends(Screen screen) {
        descriptorExtends.removeAllComponents();
        if (isMainWindow || isLoginWindow) {
            descriptorExtendsSelect.removeAllItems();
            descriptorExtendsSelect.addItems(ScreenDesignHelper.getExtensionScreens(project, isMainWindow ? "mainWindow" : "loginWindow"));
            descriptorExtends.addComponent(descriptorExtendsSelect);
        }
        else {
            // The early return skips the ancestor lookup, since a non-extended ordinary screen has
            // nothing to show.
            if (!isExtended) {
                descriptorExtendsLabel.setVisible(false);
                descriptorExtends.setVisible(false);
                return;
            }
            descriptorExtends.addComponent(descriptorExtendsTextField);
        }

        if (StringUtils.isNotBlank(screen.getAncestorRef())) {
            Screen parentScreen = ScreenDesignHelper.findScreen(screen.getAncestorRef(), project);
            // A reference that no longer resolves only raises a notification; activation goes on
            // with an empty parent field.
            if (parentScreen == null) {
                app.showWrapNotification(msg.format("ScreenPropertiesPanel.ancestorNotFound", screen));
                return;
            }
            if (!isMainWindow && !isLoginWindow) {
                descriptorExtendsTextField.setValue(parentScreen.toString());
            }
            else {
                // The parent is added when it is not among the discovered extension screens, so it
                // can still be selected. activate calls this with activating raised, so the
                // selection does not fire the descriptor listener's logic.
                if (!descriptorExtendsSelect.containsId(parentScreen))
                    descriptorExtendsSelect.addItem(parentScreen);
                descriptorExtendsSelect.setValue(parentScreen);
            }
        }
    }

    /**
     * Shows or hides the whole 'Extends' row, its option group included, and ties the required
     * flag to visibility. A hidden, empty field therefore passes the required check in commit. The
     * current value is also recorded as the baseline that ExtendsFieldChangeListener restores.
     */
    public void updateExtendsPanel(boolean controllerEditable) {
        extendsOptions.setVisible(controllerEditable);
        extendsLab.setVisible(controllerEditable);
        extendsField.setVisible(controllerEditable);
        extendsField.setRequired(controllerEditable);
        prevExtendsFieldValue = (String) extendsField.getValue();
    }

    private boolean isAncestorSystem(String ancestor) {
        return getSystemAncestors().contains(ancestor);
    }

    /**
     * Works out the screen's current controller ancestor and the ancestor screen's controller
     * chain. It selects 'existing' when the ancestor is neither a system ancestor nor in the
     * chain, and 'abstract' otherwise. A change of option rebuilds the field through its listener.
     * The field is then filled, and visibility finally follows whether the screen's controller is
     * editable.
     */
    private void initExtendsPanel(Screen screen) {
        updateExtendsPanel(true);

        initControllerParser();
        // Reads this.screen, which activate has already set to the same object as the parameter.
        String ancestor = controllerParser.getAncestor(this.screen);

        ancestorsChain = controllerParser.getAllAncestors(screen.getAncestorScreen());

        // For example, an ancestor "com.app.BaseBrowse" that appears nowhere gives 'existing' and
        // a text field; the window ancestor, or an entry of the chain, gives 'abstract' and a
        // combo.
        if (!isAncestorSystem(ancestor) && !ancestorsChain.contains(ancestor)) {
            extendsOptions.select(existingOpt);
        }
        else {
           extendsOptions.select(abstractOpt);
        }

        if (ancestor != null) {
            if (extendsField instanceof ComboBox) {
                ComboBox extendsSelect = (ComboBox)extendsField;
                // Only extended screens add the ancestor chain here. The resolved ancestor itself
                // is always added if missing, so setValue can select it.
                if (isExtended)
                    ancestorsChain.stream().filter((a -> (!extendsSelect.getItemIds().contains(a))))
                        .forEach(((AbstractSelect)extendsSelect)::addItem);
                if (!extendsSelect.getItemIds().contains(ancestor))
                    ((ComboBox)extendsField).addItem(ancestor);
            }
            // Fires the extends listener, which returns at once because activating is raised.
            extendsField.setValue(ancestor);
        }
        // Replaces the temporary 'true' from the start of the method with the screen's real
        // editability.
        updateExtendsPanel(screen.isControllerEditable());
    }

    /**
     * First checks the dotted-identifier pattern, then rejects the name if any dot-separated part
     * is reported as a reserved keyword. A null argument makes Pattern.matcher throw a
     * NullPointerException. For example, "com.app.Order" passes, while "com.app.new.Order" fails
     * if JavaParser reports "new" as reserved.
     */
    public static boolean validateJavaClassName(String className) {
        boolean matches = Pattern.compile(JAVA_CLASS_NAME_REGEXP).matcher(className).matches();

        if (!matches) {
            return false;
        }

        // Runs only after the pattern has matched, so each part is a non-empty identifier.
        String[] parts = className.split("\\.");
        for (String part : parts) {
            if (JavaParser.isReservedKeyword(part)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Validation stops at the first failure, shows a notification and returns false without
     * touching the model. The checks are: enabled required fields, the controller name, a
     * simple-name clash between the controller and its superclass, and the existing superclass
     * name. Only then are the fields copied into the panel's screen, attributes written to the XML
     * of the screen passed in, and the controller source rewritten.
     */
    @Override
    public boolean commit(Screen screen) {
        try {
            // Disabled fields are skipped, so locked values are not re-validated.
            validateNotEnabledField(idField);
            validateNotEnabledField(referenceField);
            validateNotEnabledField(controllerField);
            validateNotEnabledField(extendsField);
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(e.getMessage());
            return false;
        }

        String controllerValue = controllerField.getValue();
        if (!validateJavaClassName(controllerValue)) {
            app.showWrapNotification(msg.get("ScreenPropertiesPanel.wrongControllerName"));
            return false;
        }

        String controllerExtendsValue = (String) extendsField.getValue();
        // A controller and its superclass with different full names but the same simple name are
        // refused. For example, "com.a.OrderEdit" extending "com.b.OrderEdit" is rejected, while
        // identical full names or "com.a.OrderEdit" extending "com.b.BaseEdit" pass.
        if (StringUtils.isNotBlank(controllerExtendsValue) &&
                !Objects.equals(controllerValue, controllerExtendsValue) &&
                Objects.equals(ClassName.from(controllerValue).getSimple(),
                        ClassName.from(controllerExtendsValue).getSimple())) {
            app.showWrapNotification(msg.get("ScreenPropertiesPanel.controllerNameMatchControllerExtends"));
            return false;
        }

        // A typed superclass is name-checked only in 'existing' mode and only while the field is
        // enabled and visible; combo values come from known classes.
        if (extendsOptions.getValue() == existingOpt && extendsField.isEnabled() && extendsField.isVisible()
                && !validateJavaClassName((String) extendsField.getValue())) {
            app.showWrapNotification(msg.get("ScreenPropertiesPanel.wrongExistingControllerName"));
            return false;
        }

        // The model must be updated before the XML is written, because attributesToXml serialises
        // the screen's attributes.
        updateModel();
        xmlParser.attributesToXml(screen);

        initControllerParser();
        // The parser is synced to the chosen language first. The editability captured at
        // activation is passed along, not the current one.
        controllerParser.updateController(screen, (String) extendsField.getValue(), prevControllerEditable);

        return true;
    }

    /**
     * Validates only when the field is enabled; a disabled field is skipped, so neither its
     * required flag nor its validators apply.
     */
    private void validateNotEnabledField(Field field) throws Validator.InvalidValueException {
        if (field.isEnabled()) {
            field.validate();
        }
    }

    /**
     * The controller parser is shared and keeps a source type. Each caller runs this right before
     * using the parser, so that parsing follows the language currently selected.
     */
    void initControllerParser() {
        controllerParser.setSourceType((SourceType) controllerLangField.getValue());
    }

    /**
     * Copies every editor into the screen, hidden rows included, so a hidden combo writes null.
     * Empty caption and icon strings are stored as null.
     */
    void updateModel() {
        screen.setModule((Module) moduleSelect.getValue());
        // Only the main window writes its ancestor reference from the descriptor combo here; the
        // login window's parent is stored by DescriptorExtendsChangeListener.
        if (isMainWindow && descriptorExtendsSelect.getValue() != null) {
            String parentReference = ((Screen) descriptorExtendsSelect.getValue()).getReference();
            screen.setAncestorRef(parentReference);
        }
        screen.setReference(referenceField.getValue());
        screen.setId(idField.getValue());
        screen.setControllerName(controllerField.getValue());
        screen.setMessagesPack(messagePackField.getValue());
        screen.setCaption(Strings.emptyToNull(captionField.getValue()));
        screen.setFocusComponent((String) focusComponentSelect.getValue());
        screen.setDatasource((String) datasourceSelect.getValue());
        screen.setLookupComponent((String) lookupComponentSelect.getValue());
        screen.setAgent((Screen.Agent) agentSelect.getValue());
        screen.setMultipleOpen(multipleOpenCheckBox.getValue());
        screen.setControllerLang((SourceType) controllerLangField.getValue());
        screen.setIcon(Strings.emptyToNull(iconField.getValue()));
    }

    @Override
    public void deactivate() {
    }

    /**
     * Puts focus on the first editable field: the module if it can be changed, otherwise the
     * controller name, otherwise the panel itself.
     */
    @Override
    public void openingFocus() {
        if (moduleSelect != null && FormHelper.isEditable(moduleSelect)) {
            moduleSelect.focus();
        }
        else if (controllerField != null && FormHelper.isEditable(controllerField)) {
            controllerField.focus();
        }
        else {
            focus();
        }
    }

    /**
     * Each key must match a property name in the screen's inheritance map, for example
     * "controllerName" for the controller field.
     */
    void updateStyles() {
        updateStyle(idField, "id");
        updateStyle(moduleSelect, "module");
        updateStyle(controllerField, "controllerName");
        updateStyle(messagePackField, "messagesPack");
        updateStyle(captionField, "caption");
        updateStyle(focusComponentSelect, "focusComponent");
        updateStyle(datasourceSelect, "datasource");
        updateStyle(lookupComponentSelect, "lookupComponent");
        updateStyle(agentSelect, "agent");
        updateStyle(iconField, "icon");
    }


    /**
     * Optionally re-merges the descriptor XML with its parent before processing attribute
     * inheritance. Most callers pass false; the descriptor listener passes true because the parent
     * has just changed.
     */
    public void processInheritance(boolean processXml) {
        if (processXml) {
            screen.setProcessedXml(xmlParser.processXmlInheritance(screen));
        }
        inheritanceProcessor.processScreenInheritance(screen, true);
    }

    /**
     * Both styles are removed first so that a state which no longer applies disappears. PARENT
     * adds "inherited", MODIFIED adds "modified", and any other state or a missing entry leaves
     * the component unstyled.
     */
    private void updateStyle(Component component, String property) {
        InheritanceState state = screen.getInheritanceMap().get(property);
        component.removeStyleName("inherited");
        component.removeStyleName("modified");
        if (state != null) {
            switch (state) {
                case PARENT: component.addStyleName("inherited"); break;
                case MODIFIED: component.addStyleName("modified"); break;
            }
        }
    }

    /**
     * Syncs the model, reprocesses inheritance without re-merging the XML and refreshes the styles
     * after each user edit. It skips programmatic changes made while activating.
     */
    private class ChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (!activating) {
                updateModel();
                processInheritance(false);
                updateStyles();
            }
        }
    }

    /**
     * Reacts to a new parent descriptor for main or login windows. A cleared selection drops the
     * ancestor. A chosen one is loaded, and its id, caption, icon and controller name are copied
     * into enabled fields. The chosen screen becomes the ancestor, the XML is re-merged and the
     * attributes are reloaded with listeners muted.
     */
    private class DescriptorExtendsChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (activating) {
                return;
            }
            // Null means the selection was cleared, so both the ancestor reference and the
            // ancestor screen are removed from the model.
            Screen selectedExtendsScreen = (Screen) descriptorExtendsSelect.getValue();
            if (selectedExtendsScreen == null) {
                screen.setAncestorRef(null);
                screen.setAncestorScreen(null);
            }
            else {
                screenLoader.load(selectedExtendsScreen);
                if (idField.isEnabled()) {
                    idField.setValue(selectedExtendsScreen.getId());
                }
                if (captionField.isEnabled() && StringUtils.isNotBlank(selectedExtendsScreen.getCaption())) {
                    captionField.setValue(selectedExtendsScreen.getCaption());
                }
                if (iconField.isEnabled() && StringUtils.isNotBlank(selectedExtendsScreen.getIcon())) {
                    iconField.setValue(selectedExtendsScreen.getIcon());
                }

                String controllerName = controllerField.getValue();
                // A controller name that is still a system ancestor is replaced by a class named
                // after the descriptor file, so the screen gets its own controller.
                if (isAncestorSystem(controllerName)) {
                    ClassName className = ClassName.fromFile(referenceField.getValue());
                    controllerField.setValue(className.getFull());
                }

                // Switching to 'existing' rebuilds the extends field as a TextField. The setValue
                // below then runs ExtendsFieldChangeListener on that new field, since activating
                // is still false, and that may rewrite the controller.
                extendsOptions.setValue(existingOpt);
                extendsField.setValue(selectedExtendsScreen.getControllerName());

                if (descriptorExtendsSelect.getValue() != null) {
                    screen.setAncestorRef(((Screen) descriptorExtendsSelect.getValue()).getReference());
                    screen.setAncestorScreen(((Screen) descriptorExtendsSelect.getValue()));
                }
            }

            // Attributes go into the XML before the inheritance merge so that the merged result
            // includes this screen's current values.
            xmlParser.attributesToXml(screen);
            processInheritance(true);

            // Attributes are read back from the merged XML with activating raised, so refilling
            // the lists and the 'Extends' row does not fire model updates.
            activating = true;
            xmlParser.xmlToAttributes(screen);
            initDatasourceSelect();
            initFocusComponentSelect();
            initLookupComponentSelect();
            updateExtendsPanel(isControllerEditable());
            activating = false;

            updateStyles();
        }
    }

    /**
     * When the descriptor path changes, the controller name is derived from it if the controller
     * is editable. The message pack is set to the derived package only when it already has a value
     * that is not marked inherited. An empty path changes nothing.
     */
    private class ReferenceChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (activating)
                return;

            String reference = referenceField.getValue();
            if (Strings.isNullOrEmpty(reference)) {
                return;
            }
            ClassName className = ClassName.fromFile(reference);
            if (isControllerEditable()) {
                controllerField.setValue(className.getFull());
            }
            // An empty pack stays empty, and an inherited pack is never overwritten.
            if (StringUtils.isNotBlank(messagePackField.getValue()) &&
                    !ComponentHelper.containsStyleName(messagePackField, "inherited"))
                messagePackField.setValue(className.getPackage());
        }
    }

    /**
     * Looks up the controller by the name now in the field, unlike prevControllerEditable, which
     * used the name at activation. No controller found counts as editable.
     */
    boolean isControllerEditable() {
        ScreenDesignHelper.ControllerContent controllerContent =
                ScreenDesignHelper.findController(screen.getModule(), controllerField.getValue());
        return (controllerContent == null || controllerContent.editable);
    }

    /**
     * Returns the file path of the controller named in the field within the selected module. The
     * result is null when the name is blank, no module is selected or no controller is found.
     */
    @Nullable
    public Path getCurrControllerPath() {
        String controllerName = controllerField.getValue();
        Module module = (Module) moduleSelect.getValue();
        if (StringUtils.isBlank(controllerName) || module == null) {
            return null;
        }
        ScreenDesignHelper.ControllerContent controllerContent = ScreenDesignHelper.findController(module, controllerName);
        return controllerContent == null ? null : controllerContent.path;
    }

    /**
     * Opens the timers editor bound to the screen and the page's code navigator. When it closes,
     * inheritance is reprocessed without re-merging the XML, so the edited timers are reconciled
     * with the parent.
     */
    private class TimersClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            ScreenTimersEditor timersEditor = app.getBean(ScreenTimersEditor.class);
            timersEditor.setScreen(screen);
            timersEditor.setCodeNavigator(page.getCodeNavigator());
            timersEditor.editTimers(screen.getTimers());
            // The close listener runs after the editor has changed the screen's timers, which is
            // why inheritance is reprocessed only at that point.
            timersEditor.addCloseListener(new Window.CloseListener() {
                @Override
                public void windowClose(Window.CloseEvent e) {
                    processInheritance(false);
                }
            });
            app.addWindow(timersEditor);
            timersEditor.focus();
        }
    }

    /**
     * Opens the actions editor in the same way as the timers editor, with the "openType" column
     * disabled, and reprocesses inheritance on close.
     */
    private class ActionsClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            ScreenActionsEditor actionsEditor = app.getBean(ScreenActionsEditor.class);
            actionsEditor.setScreen(screen);
            actionsEditor.setCodeNavigator(page.getCodeNavigator());
            actionsEditor.setDisabledColumns(new String[]{"openType"});
            actionsEditor.editActions();
            actionsEditor.addCloseListener(new Window.CloseListener() {
                @Override
                public void windowClose(Window.CloseEvent e) {
                    processInheritance(false);
                }
            });
            app.addWindow(actionsEditor);
            actionsEditor.focus();
        }
    }

    /**
     * Opens the dialog mode editor for the screen and reprocesses inheritance when it closes.
     */
    private class DialogModeClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            DialogModeEditor dialogModeEditor = app.getBean(DialogModeEditor.class);
            dialogModeEditor.setScreen(screen);
            // The intersection cast makes the lambda Serializable, as the anonymous listener
            // classes are through Vaadin's listener interfaces.
            dialogModeEditor.addCloseListener((Window.CloseListener & Serializable) e -> processInheritance(false));
            app.addWindow(dialogModeEditor);
            dialogModeEditor.focus();
        }
    }

    /**
     * Handles a user change of the controller's superclass. A change is refused and reverted while
     * the controller name is not a valid class name. Otherwise the controller source is rewritten,
     * the datasource and lookup enablement refreshed and the value recorded as accepted. A failure
     * is logged and shown, leaving the last accepted value in place.
     */
    private class ExtendsFieldChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (activating) {
                return;
            }

            // Swallows the single event fired by the revert below, so a restore is not treated as
            // a new user change.
            if (prevExtendsFieldReset) {
                prevExtendsFieldReset = false;
                return;
            }

            // For example, with the controller field holding "my-screen", any 'Extends' change is
            // rolled back to prevExtendsFieldValue and a notification is shown.
            if (!validateJavaClassName(controllerField.getValue())) {
                prevExtendsFieldReset = true;
                extendsField.setValue(prevExtendsFieldValue);
                app.showWrapNotification(msg.get("ScreenPropertiesPanel.cannotChangeExtends"));
                return;
            }

            // A null value, which a combo can produce while being rebuilt, skips the rewrite.
            if (extendsField.getValue() != null) {
                try {
                    initControllerParser();
                    controllerParser.updateController(screen, (String)extendsField.getValue(), true);
                    initDatasourceSelect();
                    initLookupComponentSelect();

                    prevExtendsFieldValue = (String) extendsField.getValue();

                } catch (Exception e) {
                    // Any failure in parsing or rewriting is caught, logged and shown as a
                    // notification, without passing it on to Vaadin.
                    log.error("Error changing 'Extends' attribute", e);
                    app.showWrapNotification(msg.get("ScreenPropertiesPanel.errorChangingExtends"), e.toString());
                }
            }
        }
    }

    /**
     * When the module changes, the icon chooser is pointed at it. For a visible, enabled,
     * non-blank descriptor path, the module folder inside that path is also replaced.
     */
    private class ModuleValueChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (activating) {
                return;
            }

            Module selectedModule = (Module) event.getProperty().getValue();
            if (selectedModule == null) {
                return;
            }

            iconSelectAction.setModule(selectedModule);

            // A blank path returns before referenceField.setModule, so in that case the field
            // keeps its earlier module.
            if (referenceField.isVisible() && referenceField.isEnabled()) {
                String referenceValue = referenceField.getValue();
                if (StringUtils.isBlank(referenceValue)) {
                    return;
                }

                referenceField.setModule(selectedModule);

                // These are the folder names that may be swapped; the selected module's own name
                // is removed from the set, and if that name is not one of the three, all three
                // stay.
                final Set<String> toRemover = Sets.newHashSet("web", "desktop", "gui");
                final String selectedModuleName = selectedModule.getName();
                toRemover.remove(selectedModuleName);

                // Only the first matching folder is replaced, and the set is a HashSet, so when a
                // path contains two of them, which one is swapped is not fixed. For example,
                // choosing module "desktop" for "com/app/web/order.xml" gives
                // "com/app/desktop/order.xml".
                for (String remover : toRemover) {
                    final String matcher = "/" + remover + "/";
                    if (referenceValue.contains(matcher)) {
                        referenceValue = referenceValue.replace(matcher, "/" + selectedModuleName + "/");
                        // Setting the path fires ReferenceChangeListener, which may also update
                        // the controller name and message pack.
                        referenceField.setValue(referenceValue);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the screen's controller source with a newly generated controller of the same name
     * in the chosen language. Afterwards the parser is synced to that language. Programmatic
     * changes and a cleared selection are ignored.
     */
    private class ControllerLangChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (activating) {
                return;
            }

            SourceType sourceType = (SourceType) event.getProperty().getValue();
            if (sourceType == null) {
                return;
            }

            String controllerName = controllerField.getValue();
            // Generated with an empty parameter map, so any earlier controller text on the screen
            // is replaced, not converted.
            String newControllerSource = screenLoader.createNewController(controllerName, false, sourceType, Collections.EMPTY_MAP);
            screen.setController(newControllerSource);
            initControllerParser();
        }
    }

    /**
     * Public entry point for other designer components to rebuild the 'Extends' field for the
     * option currently selected.
     */
    public void updateExtendsField() {
        refreshExtendsField();
    }
}
