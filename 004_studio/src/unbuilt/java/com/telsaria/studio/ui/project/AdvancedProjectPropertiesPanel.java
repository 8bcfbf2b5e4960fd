/*
 * Builds the advanced settings tab of a project editor as a two-column grid of labels and editors:
 * the module prefix, the REST-for-web switch, build options, Maven dependency rows for each
 * module, Tomcat ports, data stores and the widget set style. The constructor builds every
 * component first, then loadValues copies the project's settings into them, hides rows the
 * project's base group does not support, and clears the editor's modified flag. Dependency edits
 * stay in the per-module grids held in dependencyLayouts until applyChanges reads them back
 * through collectDependencies and writes them into the modules. Most editors register
 * projectEditor as their value change listener.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Constants;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ModuleDependencyItem;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.BuildGoal;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DesktopDependencies;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectModule;
import com.telsaria.studio.common.model.VaadinDependencies;
import com.telsaria.studio.common.model.WebToolkitDependencies;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AdvancedProjectPropertiesPanel extends Panel implements Focusable {

    /**
     * Configurations offered in every dependency row's combo box. A build goal with any other
     * configuration gets that value added as an extra item, for its own row only.
     */
    private static final List<String> CONFIGURATIONS = Arrays.asList("compile", "provided", "runtime", "testCompile", "testRuntime");

    final ProjectEditor projectEditor;
    protected final Messages messages;
    protected final Project project;
    /**
     * Maps a module name to the grid holding its dependency rows. Column 0 holds the configuration
     * combo box and column 1 the coordinate picker. Only modules that buildLayout shows get an
     * entry.
     */
    protected final Map<String, GridLayout> dependencyLayouts = new HashMap<>();
    /**
     * Holds one ModuleDependencyItem per project module. refreshModuleEntries rebuilds it, and
     * applyChanges uses it to find which modules changed.
     */
    protected final Set<ModuleDependencyItem> moduleEntries = new HashSet<>();
    /**
     * Working data stores whose list index matches the row index in the data store grid;
     * replaceDataStoreRow depends on that match.
     */
    protected final List<DataStore> dataStores = new ArrayList<>();

    protected TextField modulePrefixField;

    protected CheckBox includeRestForWebBox;
    protected CheckBox mavenLocalBox;

    protected TextField tomcatPortField;
    protected TextField shutdownPortField;
    protected TextField ajpPortField;
    protected TextField debugPortField;


    protected VerticalLayout tomcatPortsLayout;
    protected Label tomcatPortsLabel;
    protected CheckBox debugWidgetSetBox;
    protected CheckBox groovySupportBox;

    private Label includeRestForWebLabel;

    private Label widgetSetStyleLabel;
    protected OptionGroup widgetSetStyleGroup;

    public AdvancedProjectPropertiesPanel(ProjectEditor projectEditor) {
        this.projectEditor = projectEditor;
        messages = projectEditor.getMessages();
        project = projectEditor.project;
        // Fills the list with what copy() returns for each project data store, in project order,
        // so index i matches the row that buildDataStoresPanel adds at i.
        for (DataStore projectDataStore : project.getDataStores()) {
            dataStores.add(projectDataStore.copy());
        }

        setStyleName("light-bg");
        setSizeFull();
        // buildLayout has to run before loadValues, because loadValues writes into the fields that
        // buildLayout creates.
        setContent(buildLayout());
        loadValues();
    }

    private void loadValues() {
        modulePrefixField.setValue(project.getModulePrefix());

        tomcatPortField.setValue(project.getTomcatPort());
        shutdownPortField.setValue(project.getTomcatShutdownPort());
        ajpPortField.setValue(project.getTomcatAjpPort());
        debugPortField.setValue(project.getTomcatDebugPort());

        mavenLocalBox.setValue(project.isMavenLocal());

        debugWidgetSetBox.setValue(project.isDebugWidgetset());
        groovySupportBox.setValue(project.isGroovySupport());
        includeRestForWebBox.setValue(project.isIncludeRestForWeb());

        // A null style falls back to DEFAULT because the option group does not allow a null
        // selection.
        widgetSetStyleGroup.setValue(project.getWidgetSetStyle() != null? project.getWidgetSetStyle() : WidgetSetStyle.DEFAULT);

        // Hiding tomcatPortsLayout also hides the AJP field inside it, so when the group has no
        // Tomcat ports the whole ports row disappears whatever hasAjpPort returns.
        if (!ProjectGroups.hasTomcatPorts(project.getBaseProjectsGroup())) {
            tomcatPortField.setVisible(false);
            shutdownPortField.setVisible(false);
            debugPortField.setVisible(false);
            tomcatPortsLabel.setVisible(false);
            tomcatPortsLayout.setVisible(false);
        }
        if (!ProjectGroups.hasAjpPort(project.getBaseProjectsGroup())) {
            ajpPortField.setVisible(false);
        }
        if (!ProjectGroups.hasRestForWeb(project.getBaseProjectsGroup())) {
            includeRestForWebBox.setVisible(false);
            includeRestForWebLabel.setVisible(false);
        }

        // The box is shown when the group supports the debug widget set and does not exclude it,
        // or when the group requires it, and in both cases only for projects that are not web
        // toolkit projects. For example, a web toolkit project whose group requires the debug
        // widget set still gets false.
        boolean isVisible =
                (ProjectGroups.supportsDebugWidgetset(project.getBaseProjectsGroup()) && !ProjectGroups.excludesDebugWidgetset(project.getBaseProjectsGroup())
                || ProjectGroups.requiresDebugWidgetset(project.getBaseProjectsGroup()))
                && !project.isWebToolkit();
        debugWidgetSetBox.setVisible(isVisible);

        // The widget set style row uses the opposite test, so it is shown only for web toolkit
        // projects.
        widgetSetStyleLabel.setVisible(project.isWebToolkit());
        widgetSetStyleGroup.setVisible(project.isWebToolkit());

        // Cleared after every setValue call above, because those calls fire the value change
        // listeners registered with projectEditor.
        projectEditor.modified = false;
    }

    private ComponentContainer buildLayout() {
        // Has seventeen rows, but only rows 0 to 6 are filled below; setHideEmptyRowsAndColumns
        // keeps the unused rows from taking space.
        GridLayout gridLayout = new GridLayout(2,17);
        gridLayout.setHideEmptyRowsAndColumns(true);
        gridLayout.setMargin(true);
        gridLayout.setSpacing(true);

        int row = 0;

        // module prefix
        Label label = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.modulePrefix"));
        gridLayout.addComponent(label, 0, row);
        gridLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        HorizontalLayout modulePrefixLayout = buildModulePrefixPanel();
        gridLayout.addComponent(modulePrefixLayout, 1, row);

        row++;

        // Include REST support for Web project
        includeRestForWebLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.includeRestForWeb"));
        gridLayout.addComponent(includeRestForWebLabel, 0, row);
        gridLayout.setComponentAlignment(includeRestForWebLabel, Alignment.MIDDLE_LEFT);

        includeRestForWebBox = new CheckBox();
        includeRestForWebBox.setImmediate(true);
        includeRestForWebBox.addValueChangeListener(projectEditor);
        // No coordinates are given, so GridLayout places the box by its cursor rather than at an
        // explicit cell.
        gridLayout.addComponent(includeRestForWebBox);
        gridLayout.setComponentAlignment(includeRestForWebBox, Alignment.MIDDLE_LEFT);

        row++;


        Label buildAndRunLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.buildOptions"));
        gridLayout.addComponent(buildAndRunLabel, 0, row);
        gridLayout.setComponentAlignment(buildAndRunLabel, Alignment.MIDDLE_LEFT);

        Component buildAndRunPanel = buildOptionsPanel();
        gridLayout.addComponent(buildAndRunPanel, 1, row);

        row++;

        Label dependencyLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.dependencies"));
        gridLayout.addComponent(dependencyLabel, 0, row);
        gridLayout.setComponentAlignment(dependencyLabel, Alignment.MIDDLE_LEFT);

        VerticalLayout dependencyLayout = new VerticalLayout();
        dependencyLayout.setMargin(true);
        dependencyLayout.setSpacing(true);
        dependencyLayout.setWidth(450, Sizeable.Unit.PIXELS);
        dependencyLayout.setStyleName("border-panel");
        gridLayout.addComponent(dependencyLayout, 1, row);

        mavenLocalBox = new CheckBox();
        mavenLocalBox.setImmediate(true);
        mavenLocalBox.addValueChangeListener(projectEditor);
        mavenLocalBox.setCaption(messages.getMessage("AdvancedProjectPropertiesPanel.mavenLocal"));
        dependencyLayout.addComponent(mavenLocalBox);

        Label mavenDependenciesLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.mavenDependencies"));
        dependencyLayout.addComponent(mavenDependenciesLabel);

        // Each buildModulePanel call registers that module's rows grid in dependencyLayouts. The
        // web toolkit, desktop and portal modules get a panel only for matching projects; for any
        // module without a grid, collectDependencies returns an empty set.
        dependencyLayout.addComponent(buildModulePanel(project.getModule(CoreDependencies.class)));
        dependencyLayout.addComponent(buildModulePanel(project.getModule(BeanSource.class)));
        dependencyLayout.addComponent(buildModulePanel(project.getModule(ProjectModule.class)));
        dependencyLayout.addComponent(buildModulePanel(project.getModule(VaadinDependencies.class)));
        if (project.isWebToolkit()) {
            dependencyLayout.addComponent(buildModulePanel(project.getModule(WebToolkitDependencies.class)));
        }
        if (project.isDesktopClient()) {
            dependencyLayout.addComponent(buildModulePanel(project.getModule(DesktopDependencies.class)));
        }
        if (project.isPortal()) {
            dependencyLayout.addComponent(buildModulePanel(project.getModule(PortalDependencies.class)));
        }

        row++;

        // tomcat ports
        tomcatPortsLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPorts"));
        gridLayout.addComponent(tomcatPortsLabel, 0, row);
        gridLayout.setComponentAlignment(tomcatPortsLabel, Alignment.MIDDLE_LEFT);

        tomcatPortsLayout = new VerticalLayout();
        tomcatPortsLayout.setMargin(true);
        tomcatPortsLayout.setStyleName("border-panel");
        gridLayout.addComponent(tomcatPortsLayout, 1, row);

        // Holds the four port fields side by side. Each createPortField call adds its field to the
        // next cell, so the order is Tomcat, AJP, shutdown, debug.
        GridLayout portGl = new GridLayout(4, 1);
        portGl.setSpacing(true);
        tomcatPortsLayout.addComponent(portGl);

        tomcatPortField = createPortField(messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPort"), portGl);
        ajpPortField = createPortField(messages.getMessage("AdvancedProjectPropertiesPanel.ajpPort"), portGl);
        shutdownPortField = createPortField(messages.getMessage("AdvancedProjectPropertiesPanel.shutdownPort"), portGl);
        debugPortField = createPortField(messages.getMessage("AdvancedProjectPropertiesPanel.debugPort"), portGl);

        row++;

        // dataStores
        Label dataStoreLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.dataStores"));
        gridLayout.addComponent(dataStoreLabel, 0, row);
        gridLayout.setComponentAlignment(dataStoreLabel, Alignment.MIDDLE_LEFT);

        Component dataStorePanel = buildDataStoresPanel();
        gridLayout.addComponent(dataStorePanel, 1, row);

        row++;

        // widget set style
        widgetSetStyleLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.widgetSetStyle"));
        gridLayout.addComponent(widgetSetStyleLabel, 0, row);
        gridLayout.setComponentAlignment(widgetSetStyleLabel, Alignment.MIDDLE_LEFT);

        widgetSetStyleGroup = new OptionGroup(null, Arrays.asList(WidgetSetStyle.values()));
        widgetSetStyleGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        widgetSetStyleGroup.setStyleName("horizontal");
        widgetSetStyleGroup.setNullSelectionAllowed(false);
        widgetSetStyleGroup.addValueChangeListener(projectEditor);

        gridLayout.addComponent(widgetSetStyleGroup, 1, row);

        // Fills moduleEntries once during construction, before loadValues runs; applyChanges
        // rebuilds it after each apply.
        refreshModuleEntries();

        return gridLayout;
    }

    private Component buildDataStoresPanel() {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setWidth(450, Sizeable.Unit.PIXELS);
        layout.setStyleName("border-panel");

        GridLayout rowsLayout = new GridLayout(1, 1);
        rowsLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        int row = 0;
        // Passes newDataStore as true because these stores are already in dataStores, so
        // addDataStoreRow must not append them a second time.
        for (DataStore dataStore : dataStores) {
            row = addDataStoreRow(rowsLayout, row, dataStore, true);
        }

        Button addButton = new StudioButton();
        addButton.setStyleName("add-dependency-btn");
        addButton.setIcon(FontAwesome.PLUS);
        // The listener receives the rows grid so it can add rows to this panel.
        addButton.addClickListener(new AddDependencyListener(this, projectEditor.getWindowManager(), "6.3.0", rowsLayout));
        layout.addComponent(addButton);
        layout.setComponentAlignment(addButton, Alignment.MIDDLE_RIGHT);
        layout.addComponent(rowsLayout);

        return layout;
    }

    /**
     * Adds a read-only picker row for a data store at the given row and returns the next row
     * index. The store is appended to dataStores only when newDataStore is false and the list has
     * no entry at row yet. For example, with two stores and row 2, it is appended at index 2,
     * which keeps list and grid aligned. The grid grows by one row when row reaches its current
     * row count.
     */
    private int addDataStoreRow(GridLayout layout, int row, DataStore dataStore, boolean newDataStore) {
        if (!newDataStore && dataStores.size() <= row){
            dataStores.add(dataStore);
        }
        if (layout.getRows() <= row) {
            layout.setRows(layout.getRows() + 1);
        }

        PickerField dataStoreField= new PickerField();
        dataStoreField.addStyleName("group-artifact-version-field");
        dataStoreField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dataStoreField.setImmediate(true);
        dataStoreField.setValue(dataStore.getDescription());
        // Read-only, so the description changes only through the edit and remove actions and
        // replaceDataStoreRow.
        dataStoreField.setReadOnly(true);
        dataStoreField.focus();

        PickerField.Action editDataStore = new EditDataStoreAction(this, "edit", layout, dataStoreField);
        editDataStore.setIcon(FontAwesome.ELLIPSIS_H);
        dataStoreField.addAction(editDataStore);

        PickerField.Action remove = new RemoveDataStoreAction(this, "remove", layout,  dataStoreField);
        remove.setIcon(FontAwesome.MINUS);
        dataStoreField.addAction(remove);

        layout.addComponent(dataStoreField, 0, row);
        layout.setComponentAlignment(dataStoreField, Alignment.MIDDLE_CENTER);

        return row + 1;
    }

    /**
     * Puts dataStore at index row in the list and rewrites that row's picker text. The list is
     * updated before the cell check, so a non-picker cell leaves the list changed and then throws
     * IllegalStateException. A row beyond the list size throws IndexOutOfBoundsException from
     * List.set.
     */
    final int replaceDataStoreRow(GridLayout layout, int row, DataStore dataStore) {
        dataStores.set(row, dataStore);

        Component component = layout.getComponent(0, row);
        if (component instanceof PickerField) {
            // Vaadin's setValue throws ReadOnlyException on a read-only field, so read-only is
            // lifted only while the text is set.
            component.setReadOnly(false);
            ((PickerField)component).setValue(dataStore.getDescription());
            component.setReadOnly(true);
        } else {
            throw new IllegalStateException("Unable to get component for row " + row);
        }
        return row;
    }

    /**
     * Returns the panel's own working list, not a copy, so callers see every later row edit.
     */
    public List<DataStore> getDataStores() {
        return dataStores;
    }


    private Component buildOptionsPanel() {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setWidth(450, Sizeable.Unit.PIXELS);
        layout.setStyleName("border-panel");

        groovySupportBox = new CheckBox();
        groovySupportBox.setImmediate(true);
        groovySupportBox.addValueChangeListener(projectEditor);
        groovySupportBox.setCaption(messages.getMessage("AdvancedProjectPropertiesPanel.groovySupport"));
        layout.addComponent(groovySupportBox);

        debugWidgetSetBox = new CheckBox();
        debugWidgetSetBox.setImmediate(true);
        debugWidgetSetBox.addValueChangeListener(projectEditor);
        debugWidgetSetBox.setCaption(messages.getMessage("AdvancedProjectPropertiesPanel.useDebugWidgetSet"));
        layout.addComponent(debugWidgetSetBox);

        return layout;
    }

    /**
     * Creates a required port field with a PortValidator and adds it to parent. The order of calls
     * therefore fixes where each field sits.
     */
    private TextField createPortField(String caption, ComponentContainer parent) {
        TextField field = new TextField(caption);
        field.setImmediate(true);
        field.setRequired(true);
        field.setRequiredError("Field " + caption + " is required\n");
        field.setWidth(100, Sizeable.Unit.PIXELS);
        field.addValidator(new PortValidator(this,
                messages.getMessage("AdvancedProjectPropertiesPanel.invalidPort")));
        parent.addComponent(field);
        return field;
    }

    private HorizontalLayout buildModulePrefixPanel() {
        String modulePrefixLabel = messages.getMessage("AdvancedProjectPropertiesPanel.modulePrefix");
        HorizontalLayout layout = new HorizontalLayout();

        modulePrefixField = new TextField();
        modulePrefixField.setImmediate(true);
        modulePrefixField.setRequired(true);
        modulePrefixField.setRequiredError("Field " + modulePrefixLabel + " is required\n");
        modulePrefixField.setWidth(120, Sizeable.Unit.PIXELS);
        modulePrefixField.addValueChangeListener(projectEditor);
        // Checks the prefix against Constants.MODULE_PREFIX_PATTERN and reports the
        // inappropriateModulePrefix message.
        modulePrefixField.addValidator(new PatternRejectValidator(this,
                messages.getMessage("AdvancedProjectPropertiesPanel.inappropriateModulePrefix"), Constants.MODULE_PREFIX_PATTERN));
        layout.addComponent(modulePrefixField);
        layout.setComponentAlignment(modulePrefixField, Alignment.MIDDLE_RIGHT);

        return layout;
    }

    /**
     * Builds a header with the module name and a plus button above a two-column grid of the
     * module's dependency rows, without focusing any row. The grid is stored under
     * module.getName(), so a later module with the same name would replace the earlier entry in
     * the map.
     */
    private VerticalLayout buildModulePanel(Module module) {
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setStyleName("dependency-layout");
        verticalLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Label moduleNameLabel = new Label(module.toString());
        layout.addComponent(moduleNameLabel);
        layout.setComponentAlignment(moduleNameLabel, Alignment.MIDDLE_LEFT);
        layout.setExpandRatio(moduleNameLabel, 1);

        GridLayout rowsLayout = new GridLayout(2, 1);
        rowsLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Lets the coordinate column take the width left over by the fixed 120-pixel combo box.
        rowsLayout.setColumnExpandRatio(1, 1f);

        Button addDependencyButton = createAddDependencyButton(rowsLayout);
        layout.addComponent(addDependencyButton);
        layout.setComponentAlignment(addDependencyButton, Alignment.MIDDLE_RIGHT);

        verticalLayout.addComponent(layout);

        int row = 0;
        for (BuildGoal buildGoal : module.getMavenDependencies()) {
            row = addMavenDependencyRow(rowsLayout, row, false, buildGoal);
        }

        verticalLayout.addComponent(rowsLayout);

        dependencyLayouts.put(module.getName(), rowsLayout);
        return verticalLayout;
    }

    private Button createAddDependencyButton(GridLayout layout) {
        Button addButton = new StudioButton();
        addButton.setStyleName("add-dependency-btn");
        addButton.setIcon(FontAwesome.PLUS);
        addButton.addClickListener(new CompileClickListener(this, layout));
        return addButton;
    }

    /**
     * Fills one dependency row at the given row and returns the next index. The grid starts with
     * one row, so the first call uses it as it is, and each later call adds one row.
     */
    private int addMavenDependencyRow(GridLayout layout, int row, boolean focus, BuildGoal buildGoal) {
        if (layout.getRows() < row + 1) {
            layout.setRows(layout.getRows() + 1);
        }

        ComboBox configurationBox = new ComboBox();
        configurationBox.setWidth(120, Sizeable.Unit.PIXELS);
        configurationBox.setImmediate(true);
        configurationBox.setNullSelectionAllowed(false);
        for (String configuration : CONFIGURATIONS) {
            configurationBox.addItem(configuration);
        }
        // A configuration outside CONFIGURATIONS, such as testImplementation, is added first so
        // that setValue can select it; null selection is disabled.
        if (!CONFIGURATIONS.contains(buildGoal.getConfiguration())) {
            configurationBox.addItem(buildGoal.getConfiguration());
        }
        configurationBox.setValue(buildGoal.getConfiguration());
        layout.addComponent(configurationBox, 0, row);
        layout.setComponentAlignment(configurationBox, Alignment.MIDDLE_LEFT);

        PickerField dependencyField = new PickerField();
        dependencyField.addStyleName("group-artifact-version-field");
        dependencyField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        dependencyField.setImmediate(true);
        dependencyField.setValue(buildGoal.getGroupArtifactVersion());
        if (focus) {
            dependencyField.focus();
        }

        // Attaches an edit action and a remove action to the picker; RemoveRowAction receives the
        // grid so it can change that module's rows.
        PickerField.Action edit = new ClearValueAction(this, "openEditor", dependencyField);
        edit.setIcon(FontAwesome.ELLIPSIS_H);
        dependencyField.addAction(edit);

        PickerField.Action remove = new RemoveRowAction(this, "removeDependency", layout,  dependencyField);
        remove.setIcon(FontAwesome.MINUS);
        dependencyField.addAction(remove);

        layout.addComponent(dependencyField, 1, row);
        layout.setComponentAlignment(dependencyField, Alignment.MIDDLE_CENTER);

        return row + 1;
    }

    /**
     * Opens a fixed 400 by 400 dialog containing a text area that starts with the picker's value.
     * The "editorArea" key in params matches the location attribute in the dialog template, which
     * is where the text area is placed. ApplyTextCloseListener receives both the field and the
     * area.
     */
    private void openDependencyEditor(PickerField field) {
        TextArea textArea = new TextArea();
        textArea.setHeight(100, Sizeable.Unit.PERCENTAGE);
        textArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
        textArea.setValue(field.getValue());
        Map<String, Object> params = new HashMap<>();
        params.put("editorArea", textArea);

        OptionDialog dialog = projectEditor.getWindowManager().showOptionDialog(
                messages.getMessage("AdvancedProjectPropertiesPanel.dependencyEditor"),
                "<div location='editorArea' style='height: 100%;'></div>",
                new String[]{messages.getMessage(MessageKeys.OK), messages.getMessage(MessageKeys.CANCEL)},
                params, new ApplyTextCloseListener(this, field, textArea));
        dialog.setWidth(400, Sizeable.Unit.PIXELS);
        dialog.setHeight(400, Sizeable.Unit.PIXELS);
        dialog.getContent().setSizeFull();
        dialog.setResizable(false);
    }

    /**
     * Returns true as soon as one module's stored dependencies differ from what its grid holds
     * now. Set.equals ignores order, so reordering rows alone does not count as a change. A module
     * with no grid is compared against an empty set.
     */
    protected boolean hasDependencyChanges() {
        for (Module module : project.getModules()) {
            Set<BuildGoal> dependencies = collectDependencies(module);
            if (!module.getMavenDependencies().equals(dependencies)) {
               return true;
            }
        }
        return false;
    }

    /**
     * Objects.equals accepts null on either side; a difference in any one of the four ports
     * returns true.
     */
    protected boolean hasPortChanges() {
        return !Objects.equals(tomcatPortField.getValue(), project.getTomcatPort()) ||
                !Objects.equals(shutdownPortField.getValue(), project.getTomcatShutdownPort()) ||
                !Objects.equals(debugPortField.getValue(), project.getTomcatDebugPort()) ||
                !Objects.equals(ajpPortField.getValue(), project.getTomcatAjpPort());
    }

    /**
     * Writes each module's collected dependencies back in grid row order. Each
     * ModuleDependencyItem is then updated, and every changed item is posted on the event bus. At
     * most one ProjectChangeEvent follows, and only when at least one item changed. Rebuilding the
     * entries at the end makes the next apply compare against the state just written.
     */
    protected void applyChanges() {
        for (Module module : project.getModules()) {
            module.setMavenDependencies(new LinkedHashSet<>(collectDependencies(module)));
        }

        boolean repaintRequired = false;
        for (ModuleDependencyItem moduleDependencyItem : moduleEntries) {
            moduleDependencyItem.update();
            if (moduleDependencyItem.isChanged()) {
                projectEditor.eventBus.post(moduleDependencyItem);
                repaintRequired = true;
            }
        }
        if (repaintRequired) {
            projectEditor.eventBus.post(new ProjectChangeEvent());
        }

        refreshModuleEntries();
    }

    /**
     * Walks column 1 of every dependency grid and calls validate() on each cell that is a
     * TextField. The first failure throws Vaadin's InvalidValueException to the caller, and the
     * remaining cells are not checked.
     */
    protected void validatePorts() {
        for (GridLayout gridLayout : dependencyLayouts.values()) {
            for (int i = 0; i < gridLayout.getRows(); i++) {
                Component component = gridLayout.getComponent(1, i);
                if (component instanceof TextField) {
                    ((TextField) component).validate();
                }
            }
        }
    }

    public void refreshModuleEntries() {
        moduleEntries.clear();
        for (Module module : project.getModules()) {
            moduleEntries.add(new ModuleDependencyItem(module, this));
        }
    }

    /**
     * Reads the module's grid row by row. It keeps only rows whose column 0 is a ComboBox and
     * whose column 1 is a PickerField, and whose two values are both non-blank. For example, the
     * row compile and 'g:a:1.0' becomes BuildGoal(compile, g:a:1.0). The LinkedHashSet keeps row
     * order and drops duplicate goals.
     */
    private Set<BuildGoal> collectDependencies(Module module) {
        GridLayout gridLayout = dependencyLayouts.get(module.getName());
        Set<BuildGoal> dependencies = new LinkedHashSet<>();
        if (gridLayout == null) {
            return dependencies;
        }
        for (int i = 0; i < gridLayout.getRows(); i++) {
            Component component = gridLayout.getComponent(0, i);
            if (component instanceof ComboBox ) {
                Component field = gridLayout.getComponent(1, i);
                if (field instanceof PickerField) {
                    String configuration = String.valueOf(((ComboBox) component).getValue());
                    String dependency = ((PickerField) field).getValue();
                    if (StringUtils.isNotBlank(configuration) && StringUtils.isNotBlank(dependency)) {
                        dependencies.add(new BuildGoal(configuration, trimQuotes(dependency)));
                    }
                }
            }
        }
        return dependencies;
    }

    /**
     * A blank value, including null, is returned unchanged. Otherwise the whitespace is trimmed
     * and at most one leading and one trailing quote of either kind is removed, and the two quotes
     * need not match, so 'x" becomes x.
     */
    private String trimQuotes(String value) {
        if(StringUtils.isBlank(value)) {
            return value;
        }

        value = value.trim();
        char fist = value.charAt(0);
        if (fist == '\'' || fist == '"') {
            value = value.substring(1, value.length());
        }
        // A value that was a single quote is empty after the first cut; returning here avoids
        // charAt(-1) below.
        if (value.isEmpty()) {
            return value;
        }

        char last = value.charAt(value.length() - 1);
        if (last == '\'' || last == '"') {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    @Override
    public void focusFirstField() {
        // Falls back to focusing the panel itself when the prefix field is missing or FormHelper
        // reports that it is not editable.
        if (modulePrefixField != null && FormHelper.isEditable((Field) modulePrefixField)) {
            modulePrefixField.focus();
        } else {
            super.focus();
        }
    }

}
