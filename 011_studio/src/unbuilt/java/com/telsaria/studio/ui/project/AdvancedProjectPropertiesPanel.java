/*
 * Builds and runs the advanced project settings form, which covers the module prefix, REST and
 * Groovy options, Maven dependencies for each module, server ports, data stores and widget set
 * style. The constructor copies the project's data stores, builds the whole component tree with
 * buildLayout, and then fills the fields from the project with populateFields. Three sources feed
 * isChanged: a shared listener that sets the modified flag, direct comparisons of the port fields
 * against the project, and dependency rows read back from per-module grids kept in moduleLayouts.
 * saveChanges writes the grid rows into the modules, applies every ModuleEditor, posts events for
 * those with changes and rebuilds the editors. The row-adding methods and getDependencies are
 * package-visible or public, so action and listener classes can add, update and remove rows in the
 * grids this panel owns.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.StudioDialog;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.event.ModuleEditor;
import com.telsaria.studio.common.event.ModulesChangedEvent;
import com.telsaria.studio.common.model.BuildTask;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.DataModuleDependencies;
import com.telsaria.studio.common.model.DataStore2;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModuleDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModuleDependencies;
import com.telsaria.studio.common.model.WidgetSetStyle;

public class AdvancedProjectPropertiesPanel extends Panel implements Refreshable {
    /**
     * Configurations offered in every module's dependency combo box, in this order.
     */
    private static final List<String> CONFIGURATIONS =
            Arrays.asList("compile", "provided", "runtime", "testCompile", "testRuntime");
    /**
     * Extra configurations added to the combo box only when the module's name is "web".
     */
    private static final List<String> WEB_CONFIGURATIONS =
            Arrays.asList("themes", "webcontent");

    // optional configuration, then group: '...', name: '...', version: '...'
    private static final Pattern GRADLE_DEPENDENCY_PATTERN = Pattern.compile(
            "(?:(compile|testCompile|provided|runtime|testRuntime|themes|webcontent)\\s+)?" +
                    "group\\s*?:\\s*?['\"](\\S+)['\"]\\s*?,\\s*?" +
                    "name\\s*?:\\s*?['\"](\\S+)['\"],\\s*?" +
                    "version\\s*?:\\s*?['\"](\\S+)['\"]");

    /**
     * Message source for every caption and validation message in the panel.
     */
    protected final Messages messages;
    protected final Project project;
    final App app;
    final Notifier notifier;
    private final EventEngine eventBus;

    /**
     * Maps a module name to the two-column grid of its dependency rows, with the configuration
     * combo box in column 0 and the coordinates picker in column 1. buildModuleLayout fills it,
     * and readDependencies and validateDependencyRows read it back.
     */
    protected final Map<String, GridLayout> moduleLayouts = new HashMap<>();
    /**
     * One ModuleEditor per project module, rebuilt by refreshModuleEditors after the layout is
     * built and after each save.
     */
    protected final Set<ModuleEditor> moduleEditors = new HashSet<>();

    /**
     * Working list of data stores shown in the data store grid, at the same index as its row; it
     * starts as copy() of each project data store and is changed through addDependencyRow and
     * updateDependencyRow.
     */
    protected final List<DataStore2> dependencies = new ArrayList<>();

    /* fields */
    protected TextField modulePrefixField;
    protected CheckBox includeRestCheckBox;
    protected CheckBox mavenLocalCheckBox;
    protected TextField tomcatPortField;
    protected TextField shutdownPortField;
    protected TextField ajpPortField;
    protected TextField debugPortField;
    protected VerticalLayout portsLayout;
    protected Label tomcatPortsLabel;
    protected CheckBox groovySupportCheckBox;
    private Label includeRestLabel;

    private Label widgetSetStyleLabel;
    protected OptionGroup widgetSetStyleOptions;

    /**
     * Shared by the prefix field and by the REST, Maven local, Groovy and widget set controls; any
     * value change marks the panel as modified. The port fields and dependency rows do not use it,
     * so isChanged checks them on its own.
     */
    private final Property.ValueChangeListener changeListener = (Property.ValueChangeListener & Serializable) event -> {
        modified = true;
    };
    /**
     * Reset to false at the end of populateFields, because filling the fields there fires
     * changeListener.
     */
    protected boolean modified = false;

    public AdvancedProjectPropertiesPanel(Messages messages, Project project, App app,
                                          Notifier notifier, EventEngine eventBus) {
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.notifier = notifier;
        this.eventBus = eventBus;

        // Fills the working list before buildLayout, which creates one data store row per entry.
        for (DataStore2 dataStore : project.getDataStores()) {
            dependencies.add(dataStore.copy());
        }

        setStyleName("light-bg");
        setSizeFull();
        // The layout must be built before populateFields, because the fields it sets are only
        // created inside buildLayout.
        setContent(buildLayout());

        populateFields();
    }

    /**
     * Copies the project's values into the fields, then hides the controls that the project's base
     * group or client type does not use. A null widget set style is shown as
     * WidgetSetStyle.DEFAULT, so the option group always has a selection.
     */
    private void populateFields() {
        modulePrefixField.setValue(project.getModulePrefix());
        tomcatPortField.setValue(project.getTomcatPort());
        shutdownPortField.setValue(project.getTomcatShutdownPort());
        ajpPortField.setValue(project.getTomcatAjpPort());
        debugPortField.setValue(project.getTomcatDebugPort());
        mavenLocalCheckBox.setValue(project.isMavenLocal());
        groovySupportCheckBox.setValue(project.isGroovySupport());
        includeRestCheckBox.setValue(project.isIncludeRestForWeb());
        widgetSetStyleOptions.setValue(project.getWidgetSetStyle() != null ?
                project.getWidgetSetStyle() : WidgetSetStyle.DEFAULT);

        // When the base group uses no Tomcat, the whole ports block and its label are hidden. AJP
        // visibility is checked on its own below, so it can be hidden even when Tomcat is used.
        if (!ProjectGroups.usesTomcat(project.getBaseProjectsGroup())) {
            tomcatPortField.setVisible(false);
            shutdownPortField.setVisible(false);
            debugPortField.setVisible(false);
            tomcatPortsLabel.setVisible(false);
            portsLayout.setVisible(false);
        }
        if (!ProjectGroups.supportsAjp(project.getBaseProjectsGroup())) {
            ajpPortField.setVisible(false);
        }
        // The REST option is hidden both when REST is already built into the base group and when
        // the group does not support it for web.
        if (ProjectGroups.isRestBuiltIn(project.getBaseProjectsGroup()) ||
                !ProjectGroups.supportsRestForWeb(project.getBaseProjectsGroup())) {
            includeRestCheckBox.setVisible(false);
            includeRestLabel.setVisible(false);
        }

        widgetSetStyleLabel.setVisible(project.isWebToolkit());
        widgetSetStyleOptions.setVisible(project.isWebToolkit());

        // Discards the modified flag that the setValue calls above raised through changeListener,
        // so a freshly opened panel reports no change.
        modified = false;
    }

    /**
     * True if a field with changeListener was edited, a module's dependency rows differ from its
     * stored set, or any port text differs from the project. Data store edits are not part of this
     * check.
     */
    public boolean isChanged() {
        return modified || hasDependencyChanges() || hasPortChanges();
    }

    private ComponentContainer buildLayout() {
        // The grid has two columns (labels, then controls) and 17 rows reserved. Hiding empty rows
        // and columns keeps the unused reserved rows from taking up space.
        final GridLayout settingsLayout = new GridLayout(2, 17);
        settingsLayout.setHideEmptyRowsAndColumns(true);
        settingsLayout.setMargin(true);
        settingsLayout.setSpacing(true);

        int row = 0;
        final Label moduleLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.modulePrefix"));
        settingsLayout.addComponent(moduleLabel, 0, row);
        settingsLayout.setComponentAlignment(moduleLabel, Alignment.MIDDLE_LEFT);

        HorizontalLayout modulePrefix = buildModulePrefixLayout();
        settingsLayout.addComponent(modulePrefix, 1, row);
        row++;

        //Include REST
        includeRestLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.includeRestForWeb"));
        settingsLayout.addComponent(includeRestLabel, 0, row);
        settingsLayout.setComponentAlignment(includeRestLabel, Alignment.MIDDLE_LEFT);
        includeRestCheckBox = new CheckBox();
        includeRestCheckBox.setImmediate(true);
        includeRestCheckBox.addValueChangeListener(changeListener);
        // Added without coordinates, so GridLayout places the checkbox at its cursor position
        // instead of an explicit cell.
        settingsLayout.addComponent(includeRestCheckBox);
        settingsLayout.setComponentAlignment(includeRestCheckBox, Alignment.MIDDLE_LEFT);
        row++;

        final Label buildLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.buildOptions"));
        settingsLayout.addComponent(buildLabel, 0, row);
        settingsLayout.setComponentAlignment(buildLabel, Alignment.MIDDLE_LEFT);

        Component groovyLayout = buildGroovyLayout();
        settingsLayout.addComponent(groovyLayout, 1, row);
        row++;

        final Label dependenciesLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.dependencies"));
        settingsLayout.addComponent(dependenciesLabel, 0, row);
        settingsLayout.setComponentAlignment(dependenciesLabel, Alignment.MIDDLE_LEFT);

        VerticalLayout dependencyLayout = new VerticalLayout();
        dependencyLayout.setMargin(true);
        dependencyLayout.setSpacing(true);
        dependencyLayout.setWidth(450, Sizeable.Unit.PIXELS);
        dependencyLayout.setStyleName("border-panel");

        mavenLocalCheckBox = new CheckBox();
        mavenLocalCheckBox.setImmediate(true);
        mavenLocalCheckBox.addValueChangeListener(changeListener);
        mavenLocalCheckBox.setCaption(messages.getMessage("AdvancedProjectPropertiesPanel.mavenLocal"));
        dependencyLayout.addComponent(mavenLocalCheckBox);

        dependencyLayout.addComponent(new Label(messages.getMessage("AdvancedProjectPropertiesPanel.mavenDependencies")));

        // One dependency block per module, and each call also registers the module's grid in
        // moduleLayouts. The web, desktop and portal blocks exist only for matching projects, so
        // modules without a block have no grid.
        dependencyLayout.addComponent(buildModuleLayout(project.getModule(CoreModuleDependencies.class)));
        dependencyLayout.addComponent(buildModuleLayout(project.getModule(BeanFileType.class)));
        dependencyLayout.addComponent(buildModuleLayout(project.getModule(DataModuleDependencies.class)));
        dependencyLayout.addComponent(buildModuleLayout(project.getModule(ApplicationMenu.class)));
        if (project.isWebToolkit()) {
            dependencyLayout.addComponent(buildModuleLayout(
                    project.getModule(WebModuleDependencies.class)));
        }
        if (project.isDesktopClient()) {
            dependencyLayout.addComponent(buildModuleLayout(
                    project.getModule(DesktopModule.class)));
        }
        if (project.isPortal()) {
            dependencyLayout.addComponent(buildModuleLayout(
                    project.getModule(PortalModuleDependencies.class)));
        }

        settingsLayout.addComponent(dependencyLayout, 1, row);
        row++;

        tomcatPortsLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPorts"));
        settingsLayout.addComponent(tomcatPortsLabel, 0, row);
        settingsLayout.setComponentAlignment(tomcatPortsLabel, Alignment.MIDDLE_LEFT);

        portsLayout = new VerticalLayout();
        portsLayout.setMargin(true);
        portsLayout.setStyleName("border-panel");

        // A single row of four cells, filled left to right by the four createPortField calls below
        // in the order port, AJP, shutdown, debug.
        GridLayout tomcatPortsLayout = new GridLayout(4, 1);
        tomcatPortsLayout.setSpacing(true);
        portsLayout.addComponent(tomcatPortsLayout);

        tomcatPortField = createPortField(messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPort"),
                tomcatPortsLayout);
        ajpPortField = createPortField(messages.getMessage("AdvancedProjectPropertiesPanel.ajpPort"),
                tomcatPortsLayout);
        shutdownPortField = createPortField(messages.getMessage("AdvancedProjectPropertiesPanel.shutdownPort"),
                tomcatPortsLayout);
        debugPortField = createPortField(messages.getMessage("AdvancedProjectPropertiesPanel.debugPort"),
                tomcatPortsLayout);

        settingsLayout.addComponent(portsLayout, 1, row);
        row++;

        final Label dataStoresLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.dataStores"));
        settingsLayout.addComponent(dataStoresLabel, 0, row);
        settingsLayout.setComponentAlignment(dataStoresLabel, Alignment.MIDDLE_LEFT);

        final Component dataStoreLayout = buildDataStoresLayout();
        settingsLayout.addComponent(dataStoreLayout, 1, row);
        row++;

        widgetSetStyleLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.widgetSetStyle"));
        settingsLayout.addComponent(widgetSetStyleLabel, 0, row);
        settingsLayout.setComponentAlignment(widgetSetStyleLabel, Alignment.MIDDLE_LEFT);

        // Offers every WidgetSetStyle constant, captioned by its toString, laid out horizontally;
        // with null selection disallowed, the user cannot clear the choice.
        widgetSetStyleOptions = new OptionGroup(null, Arrays.asList(WidgetSetStyle.values()));
        widgetSetStyleOptions.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        widgetSetStyleOptions.setStyleName("horizontal");
        widgetSetStyleOptions.setNullSelectionAllowed(false);
        widgetSetStyleOptions.addValueChangeListener(changeListener);
        settingsLayout.addComponent(widgetSetStyleOptions, 1, row);

        // Builds the initial module editors once the module grids exist.
        refreshModuleEditors();

        return settingsLayout;

    }

    /**
     * Builds the bordered data store block: one read-only picker row per entry in the working
     * list, plus an add button whose action receives the grid so it can append rows.
     */
    private Component buildDataStoresLayout() {
        final VerticalLayout dataStoreLayout = new VerticalLayout();
        dataStoreLayout.setMargin(true);
        dataStoreLayout.setWidth(450, Sizeable.Unit.PIXELS);
        dataStoreLayout.setStyleName("border-panel");

        final GridLayout dependenciesLayout = new GridLayout(1, 1);
        dependenciesLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        int row = 0;
        // Existing entries are passed with existing set to true, so addDependencyRow does not add
        // them to the list a second time.
        for (DataStore2 dataStore : dependencies) {
            row = addDependencyRow(dependenciesLayout, row, dataStore, true);
        }

        Button addButton = new StudioButton();
        addButton.setStyleName("add-dependency-btn");
        addButton.setIcon(FontAwesome.PLUS);
        addButton.addClickListener(new AddDataStoreAction(this, app, "6.3.0", dependenciesLayout));

        dataStoreLayout.addComponent(addButton);
        dataStoreLayout.setComponentAlignment(addButton, Alignment.MIDDLE_RIGHT);

        dataStoreLayout.addComponent(dependenciesLayout);
        return dataStoreLayout;
    }

    /**
     * Adds a read-only picker row at the given row showing the data store's description, with edit
     * and remove actions, and returns the next free row index. A new entry (existing false) is
     * appended to the working list only when the list has no entry at that index yet. The grid
     * grows by one row when row reaches its row count; for example, with 2 rows and row 2, it
     * grows to 3.
     */
    final int addDependencyRow(GridLayout dependenciesLayout, int row,
                               DataStore2 dataStore, boolean existing) {
        if (!existing && dependencies.size() <= row) {
            dependencies.add(dataStore);
        }

        if (dependenciesLayout.getRows() <= row) {
            dependenciesLayout.setRows(dependenciesLayout.getRows() + 1);
        }

        final PickerField pickerField = new PickerField();
        pickerField.addStyleName("group-artifact-version-field");

        pickerField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        pickerField.setImmediate(true);
        pickerField.setValue(dataStore.getDescription());
        pickerField.setReadOnly(true);

        // Focus is requested on every added row, so after the initial build the last data store
        // row holds focus.
        pickerField.focus();

        final AbstractPickerField.Action editButton = new EditDataStoreAction(this, "edit",
                dependenciesLayout, pickerField);
        editButton.setIcon(FontAwesome.ELLIPSIS_H);
        pickerField.addAction(editButton);

        final AbstractPickerField.Action removeButton = new RemoveDataStoreAction(this, "remove",
                dependenciesLayout, pickerField);
        removeButton.setIcon(FontAwesome.MINUS);
        pickerField.addAction(removeButton);

        dependenciesLayout.addComponent(pickerField, 0, row);
        dependenciesLayout.setComponentAlignment(pickerField, Alignment.MIDDLE_CENTER);
        row++;

        return row;
    }

    /**
     * Replaces the data store at the given index and refreshes the text of that row's picker. The
     * picker is read-only, so it is briefly made writable to set the value and then locked again.
     * A row whose cell holds no PickerField throws IllegalStateException. The row index is
     * returned unchanged.
     */
    final int updateDependencyRow(GridLayout dependenciesLayout, int row, DataStore2 dataStore) {
        dependencies.set(row, dataStore);

        Component component = dependenciesLayout.getComponent(0, row);
        if (component instanceof PickerField) {
            component.setReadOnly(false);
            ((PickerField) component).setValue(dataStore.getDescription());
            component.setReadOnly(true);
        } else {
            throw new IllegalStateException("Unable to get component for row " + row);
        }
        return row;
    }

    /**
     * Returns the live working list, not a copy, so callers see and share later edits.
     */
    public List<DataStore2> getDependencies() {
        return dependencies;
    }

    private Component buildGroovyLayout() {
        final VerticalLayout groovyLayout = new VerticalLayout();
        groovyLayout.setMargin(true);
        groovyLayout.setSpacing(true);

        groovyLayout.setWidth(450, Sizeable.Unit.PIXELS);
        groovyLayout.setStyleName("border-panel");

        groovySupportCheckBox = new CheckBox();
        groovySupportCheckBox.setImmediate(true);
        groovySupportCheckBox.addValueChangeListener(changeListener);
        groovySupportCheckBox.setCaption(messages.getMessage("AdvancedProjectPropertiesPanel.groovySupport"));
        groovyLayout.addComponent(groovySupportCheckBox);

        return groovyLayout;
    }

    /**
     * Creates a required port text field, with the caption in its required-error text and a
     * PortValidator, and appends it to the given container.
     */
    private TextField createPortField(String caption, ComponentContainer layout) {
        TextField portField = new TextField(caption);
        portField.setImmediate(true);
        portField.setRequired(true);
        portField.setRequiredError("Field " + caption + " is required\n");
        portField.setWidth(100, Sizeable.Unit.PIXELS);
        portField.addValidator(new PortValidator(this,
                messages.getMessage("AdvancedProjectPropertiesPanel.invalidPort")));
        layout.addComponent(portField);

        return portField;
    }

    /**
     * The prefix field must be non-empty and match Patterns.MODULE_PREFIX; both checks run only
     * when validate is called, through validateFields.
     */
    private HorizontalLayout buildModulePrefixLayout() {
        String caption = messages.getMessage("AdvancedProjectPropertiesPanel.modulePrefix");
        HorizontalLayout modulePrefixLayout = new HorizontalLayout();

        modulePrefixField = new TextField();
        modulePrefixField.setImmediate(true);
        modulePrefixField.setRequired(true);
        modulePrefixField.setRequiredError("Field " + caption + " is required\n");
        modulePrefixField.setWidth(120, Sizeable.Unit.PIXELS);

        modulePrefixField.addValueChangeListener(changeListener);
        modulePrefixField.addValidator(new PatternValidator(this,
                messages.getMessage("AdvancedProjectPropertiesPanel.inappropriateModulePrefix"), Patterns.MODULE_PREFIX));

        modulePrefixLayout.addComponent(modulePrefixField);
        modulePrefixLayout.setComponentAlignment(modulePrefixField, Alignment.MIDDLE_RIGHT);
        return modulePrefixLayout;
    }

    /**
     * Builds one module's block: a header with the module name and an add button, above a
     * two-column grid holding one row per stored Maven dependency in the set's iteration order.
     * The grid is stored in moduleLayouts under the module name, so a second module with the same
     * name would replace the first entry.
     */
    private VerticalLayout buildModuleLayout(Module module) {
        final VerticalLayout componentLayout = new VerticalLayout();
        componentLayout.setStyleName("dependency-layout");
        componentLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        final HorizontalLayout dependencyLayout = new HorizontalLayout();
        dependencyLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Label nameLabel = new Label(module.toString());
        dependencyLayout.addComponent(nameLabel);
        dependencyLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
        dependencyLayout.setExpandRatio(nameLabel, 1);

        GridLayout dependenciesLayout = new GridLayout(2, 1);
        dependenciesLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dependenciesLayout.setColumnExpandRatio(1, 1);

        Button addButton = createAddDependencyButton(dependenciesLayout, module);
        dependencyLayout.addComponent(addButton);
        dependencyLayout.setComponentAlignment(addButton, Alignment.MIDDLE_RIGHT);
        componentLayout.addComponent(dependencyLayout);

        int row = 0;
        LinkedHashSet<BuildTask> mavenDependencies = module.getMavenDependencies();
        for (BuildTask mavenDependency : mavenDependencies) {
            // Initial rows pass focus false, so building the form does not move focus into a
            // dependency row.
            row = addMavenDependencyRow(dependenciesLayout, row, false,
                    mavenDependency, module);
        }

        componentLayout.addComponent(dependenciesLayout);
        moduleLayouts.put(module.getName(), dependenciesLayout);

        return componentLayout;
    }

    /**
     * The click listener gets the grid and the module, so new rows go into this module's grid.
     */
    private Button createAddDependencyButton(GridLayout dependenciesLayout, Module module) {
        final Button addButton = new StudioButton();
        addButton.setStyleName("add-dependency-btn");
        addButton.setIcon(FontAwesome.PLUS);

        addButton.addClickListener(new CompileClickListener(this, dependenciesLayout, module));

        return addButton;
    }

    /**
     * Runs the validators of the prefix and port fields and of the dependency row editors; each
     * validate call throws on the first invalid value, so later fields are not checked after a
     * failure.
     */
    public void validateFields() {
        modulePrefixField.validate();
        tomcatPortField.validate();
        shutdownPortField.validate();
        ajpPortField.validate();
        debugPortField.validate();

        validateDependencyRows();
    }

    /**
     * Adds a configuration combo box in column 0 and a coordinates picker in column 1 at the given
     * row, and returns row + 1 so callers can chain rows. The picker takes pasted Gradle or Maven
     * text and rewrites it as coordinates through the listener below.
     */
    final int addMavenDependencyRow(GridLayout dependenciesLayout, int row,
                                    boolean focus, BuildTask mavenDependency, Module module) {

        if (dependenciesLayout.getRows() < row + 1) {
            dependenciesLayout.setRows(dependenciesLayout.getRows() + 1);
        }

        final ComboBox configComboBox = new ComboBox();
        configComboBox.setWidth(120, Sizeable.Unit.PIXELS);
        configComboBox.setImmediate(true);
        configComboBox.setNullSelectionAllowed(false);
        for (String config : CONFIGURATIONS) {
            configComboBox.addItem(config);
        }
        if ("web".equals(module.getName())) {
            for (String config : WEB_CONFIGURATIONS) {
                configComboBox.addItem(config);
            }
        }
        String configuration = mavenDependency.getConfiguration();
        // A stored configuration outside both lists, for example "api", is added as an extra item
        // so that setValue can select it and the value is kept. The web list is checked here even
        // for non-web modules, so a web configuration stored on another module is not added as an
        // extra item.
        if (!CONFIGURATIONS.contains(configuration)
                && !WEB_CONFIGURATIONS.contains(configuration)) {
            configComboBox.addItem(configuration);
        }
        configComboBox.setValue(configuration);
        dependenciesLayout.addComponent(configComboBox, 0, row);
        dependenciesLayout.setComponentAlignment(configComboBox, Alignment.MIDDLE_LEFT);

        final PickerField pickerField = new PickerField();
        pickerField.addStyleName("group-artifact-version-field");

        pickerField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        pickerField.setImmediate(true);
        pickerField.setValue(mavenDependency.getGroupArtifactVersion());

        if (focus) {
            pickerField.focus();
        }

        // Pasted text is normalized. For example, "testCompile group: 'g', name: 'a', version:
        // '1'" sets the combo box to testCompile and the picker to "g:a:1". Gradle text with no
        // configuration, and Maven XML, both select compile. Setting the picker value fires this
        // listener again, but "g:a:1" matches neither form, so nothing else changes. Blank input
        // is ignored.
        pickerField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String fieldValue = (String) event.getProperty().getValue();
            if (StringUtils.isBlank(fieldValue)) {
                return;
            }

            Pair<String, String> groupArtifactVersionPair = parseGradleDependency(fieldValue);
            if (groupArtifactVersionPair != null) {
                configComboBox.setValue(groupArtifactVersionPair.first == null ? "compile" :
                        groupArtifactVersionPair.first);
                pickerField.setValue(groupArtifactVersionPair.second);
            } else if (fieldValue.contains("<dependency>")) {  // try to parse as Maven
                String groupArtifactVersion = xmlToCoordinates(fieldValue);
                if (StringUtils.isNotBlank(groupArtifactVersion)) {
                    configComboBox.setValue("compile");
                    pickerField.setValue(groupArtifactVersion);
                }
            }
        });


        final AbstractPickerField.Action editButton = new PickerFieldAction(this, "openEditor",
                pickerField);
        editButton.setIcon(FontAwesome.ELLIPSIS_H);
        pickerField.addAction(editButton);

        final AbstractPickerField.Action removeButton = new RemoveRowAction(this, "removeDependency",
                dependenciesLayout, pickerField);
        removeButton.setIcon(FontAwesome.MINUS);
        pickerField.addAction(removeButton);

        dependenciesLayout.addComponent(pickerField, 1, row);
        dependenciesLayout.setComponentAlignment(pickerField, Alignment.MIDDLE_CENTER);
        row++;

        return row;
    }

    /**
     * Opens a fixed-size 400×400 dialog with a text area preset to the picker's value. The area is
     * placed into the template's "editorArea" slot through contentParams, and the close listener
     * receives both the picker and the area.
     */
    private void openDependencyEditor(PickerField pickerField) {
        TextArea textArea = new TextArea();
        textArea.setHeight(100, Sizeable.Unit.PERCENTAGE);
        textArea.setWidth(100, Sizeable.Unit.PERCENTAGE);

        textArea.setValue(pickerField.getValue());

        Map<String, Object> contentParams = new HashMap<>();
        contentParams.put("editorArea", textArea);

        final StudioDialog dialog = app.showDialog(
                messages.getMessage("AdvancedProjectPropertiesPanel.dependencyEditor"),
                "<div location='editorArea' style='height: 100%;'></div>",
                new String[]{
                        messages.getMessage(MessageKeys.OK),
                        messages.getMessage(MessageKeys.CANCEL)},
                contentParams,
                new CloseConfirmListener(this, pickerField, textArea));

        dialog.setWidth(400, Sizeable.Unit.PIXELS);
        dialog.setHeight(400, Sizeable.Unit.PIXELS);
        dialog.getContent().setSizeFull();
        dialog.setResizable(false);
    }

    /**
     * Compares each module's stored set with the rows read from its grid. Set equality ignores
     * order, so reordering rows alone is not a change. A module with no grid is read as an empty
     * set, so it counts as changed whenever it has stored dependencies.
     */
    protected boolean hasDependencyChanges() {
        for (Module module : project.getModules()) {
            Set<BuildTask> layoutDependencies = readDependencies(module);
            if (!module.getMavenDependencies().equals(layoutDependencies)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Objects.equals treats two nulls as equal, so an empty project port and a null field value do
     * not count as a change.
     */
    protected boolean hasPortChanges() {
        return !Objects.equals(tomcatPortField.getValue(), project.getTomcatPort()) ||
                !Objects.equals(shutdownPortField.getValue(), project.getTomcatShutdownPort()) ||
                !Objects.equals(debugPortField.getValue(), project.getTomcatDebugPort()) ||
                !Objects.equals(ajpPortField.getValue(), project.getTomcatAjpPort());

    }

    /**
     * Order matters: module dependencies are written from the grids first, then every editor
     * applies its changes. Each editor that reports changes is posted to the bus, followed by one
     * ModulesChangedEvent if at least one did. Finally the editors are rebuilt from the updated
     * modules.
     */
    protected void saveChanges() {
        for (Module module : project.getModules()) {
            // Each module receives a new LinkedHashSet, so the stored set keeps grid row order and
            // is not the set that readDependencies returned.
            module.setMavenDependencies(new LinkedHashSet<>(readDependencies(module)));
        }

        boolean modulesChanged = false;
        for (ModuleEditor moduleEditor : moduleEditors) {
            moduleEditor.apply();

            if (moduleEditor.hasChanges()) {
                eventBus.post(moduleEditor);
                modulesChanged = true;
            }
        }
        if (modulesChanged) {
            eventBus.post(new ModulesChangedEvent());
        }

        refreshModuleEditors();
    }

    /**
     * Checks only column 1 cells that are TextField instances; other cells, including empty ones,
     * are skipped.
     */
    protected void validateDependencyRows() {
        for (GridLayout dependenciesLayout : moduleLayouts.values()) {
            for (int row = 0; row < dependenciesLayout.getRows(); row++) {
                Component component = dependenciesLayout.getComponent(1, row);
                if (component instanceof TextField) {
                    ((TextField) component).validate();
                }
            }
        }
    }

    public void refreshModuleEditors() {
        moduleEditors.clear();
        for (Module module : project.getModules()) {
            moduleEditors.add(new ModuleEditor(module, this));
        }
    }

    /**
     * Reads a module's grid row by row and builds BuildTask entries from the combo value and the
     * picker text with one outer quote stripped from each end. Rows where column 0 holds no combo
     * box, or column 1 holds no picker, are skipped, as are rows with blank text. Insertion order
     * follows the rows, and rows that are equal as BuildTask values appear once.
     */
    private Set<BuildTask> readDependencies(Module module) {
        GridLayout dependenciesLayout = moduleLayouts.get(module.getName());
        final Set<BuildTask> mavenDependencies = new LinkedHashSet<>();

        if (dependenciesLayout == null) {
            return mavenDependencies;
        }

        for (int row = 0; row < dependenciesLayout.getRows(); row++) {
            Component configComponent = dependenciesLayout.getComponent(0, row);
            if (configComponent instanceof ComboBox) {
                Component dependencyComponent = dependenciesLayout.getComponent(1, row);

                if (dependencyComponent instanceof PickerField) {
                    // String.valueOf is used because the combo value is an Object.
                    String configField = String.valueOf(((ComboBox) configComponent).getValue());
                    String dependencyText = (((PickerField) dependencyComponent).getValue());

                    if (StringUtils.isNotBlank(configField) && StringUtils.isNotBlank(dependencyText)) {
                        mavenDependencies.add(new BuildTask(configField, stripQuotes(dependencyText)));
                    }
                }
            }
        }
        return mavenDependencies;

    }

    /**
     * Trims the text and removes at most one quote character, single or double, from each end; for
     * example, " 'g:a:1\" " becomes g:a:1. A lone quote becomes an empty string, which is returned
     * before the second charAt so it cannot fail. Blank or null input is returned as it is.
     */
    private String stripQuotes(String s) {
        if (StringUtils.isBlank(s)) {
            return s;
        }
        String result = s.trim();
        char ch = result.charAt(0);
        if (ch == '\'' || ch == '\"') {
            result = result.substring(1, result.length());
        }
        if (result.isEmpty()) {
            return result;
        }
        ch = result.charAt(result.length() - 1);
        if (ch == '\'' || ch == '\"') {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Nullable
    private String xmlToCoordinates(String xml) {
        Document doc = XmlParser.parse(xml, "dependency");

        Element rootElement = doc.getDocumentElement();
        Element groupIdElem = DomUtil.getChild(rootElement, "groupId");
        if (groupIdElem == null) {
            return null;
        }
        Element artifactIdElem = DomUtil.getChild(rootElement, "artifactId");
        if (artifactIdElem == null) {
            return null;
        }
        Element versionElem = DomUtil.getChild(rootElement, "version");
        if (versionElem == null) {
            return null;
        }
        return DomUtil.getText(groupIdElem) + ":" + DomUtil.getText(artifactIdElem) + ":" + DomUtil.getText(versionElem);
    }    

    @Nullable
    private Pair<String, String> parseGradleDependency(String text) {
        Matcher matcher = GRADLE_DEPENDENCY_PATTERN.matcher(text);
        if (matcher.find()) {
            if (matcher.groupCount() == 4) {
                // Group 1 is the optional configuration and is null when the text has no prefix;
                // the caller then selects compile.
                String configuration = matcher.group(1);
                String dependencyString = matcher.group(2) + ":" + matcher.group(3) + ":" + matcher.group(4);
                return new Pair<>(configuration, dependencyString);
            } else {
                return new Pair<>(null, matcher.group(1) + ":" + matcher.group(2) + ":" + matcher.group(3));
            }
        }
        return null;
    }


    @Override
    public void refresh() {
        // Focus first component
        if (modulePrefixField != null && FormHelper.isEditable((Field) modulePrefixField)) {
            modulePrefixField.focus();
        } else {
            focus();
        }
    }
}
