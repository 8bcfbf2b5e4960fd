/*
 * Panel for editing a project's advanced settings: module prefix, artifact version, REST for web,
 * Groovy, Maven dependencies per module, Tomcat ports, data stores and widget set style. The
 * constructor copies the project's data stores, builds every widget once in buildMainLayout, then
 * fills them from the project in refreshFields, which also hides rows that don't apply to the
 * project type. Edits stay in the widgets until saveChanges reads the dependency grids back into
 * the modules and posts change events through the EventEngine. Change detection combines a flag
 * set by value listeners with direct comparisons of ports, artifact settings and dependency grids
 * against the project.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ProjectChangedEvent2;
import com.telsaria.studio.common.events.ModuleChangeEvent;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.Dependency;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalDependencyGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.WebToolkitDependencyGroup;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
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

public class AdvancedProjectPropertiesPanel extends Panel implements SelectableTab {

    public static final List<String> SCOPES = Arrays.asList("compile", "provided", "runtime", "testCompile", "testRuntime");
    public static final List<String> WEB_RESOURCE_FOLDERS = Arrays.asList("themes", "webcontent");

    protected final Messages messages;
    protected final Project project;
    final App app;
    final ConfigurationStore studioContext;
    private final EventEngine backendService;
    /**
     * Dependency grid for each module, keyed by module name. buildModulePanel fills it, and
     * collectDependencies and validateDependencyFields read it. Two modules with the same name
     * would share one key, and the later grid would replace the earlier one.
     */
    protected final Map<String, GridLayout> dependencyLayouts = new HashMap<>();
    /**
     * One ModuleChangeEvent per project module. reloadModules rebuilds them when the layout is
     * built and after each save; saveChanges posts only those that report a change.
     */
    protected final Set<ModuleChangeEvent> moduleChangeEvents = new HashSet<>();
    /**
     * Working copies of the project's data stores, kept in the row order of the data store grid so
     * that row i shows element i; updateDataStoreRow replaces elements here, not in the project.
     */
    protected final List<DataStore> dataStores = new ArrayList<>();
    /**
     * Editor fields are created in buildMainLayout and its helpers, so they are null until the
     * constructor has called it.
     */
    protected TextField modulePrefixField;
    protected TextField artifactVersionField;
    protected CheckBox artifactSnapshotCheckBox;
    protected CheckBox includeRestForWebCheckBox;
    protected CheckBox mavenLocalCheckBox;
    protected TextField tomcatPortField;
    protected TextField tomcatShutdownPortField;
    protected TextField tomcatAjpPortField;
    protected TextField tomcatDebugPortField;
    protected VerticalLayout tomcatPortsPanel;
    protected Label tomcatPortsLabel;
    protected CheckBox groovySupportCheckBox;

    /**
     * Kept as fields so that refreshFields can hide these labels and panels together with their
     * editors.
     */
    private Label includeRestLabel;
    private Label dataStoresLabel;
    private Component dataStoresPanel;
    private Label widgetSetStyleLabel;
    protected OptionGroup widgetSetStyleGroup;

    protected final AstGenerator projectAst;

    /**
     * Set by valueChangeListener and reset at the end of refreshFields, so values loaded from the
     * project don't count as user edits.
     */
    protected boolean modified = false;

    /**
     * Only sets the flag. It is attached to the module prefix, REST, Maven local, Groovy and
     * widget set style fields; ports and artifact settings are compared with the project instead.
     */
    private final Property.ValueChangeListener valueChangeListener =  event -> {
        modified = true;
    };

    public AdvancedProjectPropertiesPanel(Messages messages,
                                          Project project,
                                          App app,
                                          ConfigurationStore studioContext,
                                          EventEngine backendService,
                                          AstGenerator projectAst) {
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.studioContext = studioContext;
        this.backendService = backendService;
        this.projectAst = projectAst;

        // Each data store is copied, so the panel works on its own instances rather than the
        // project's.
        for (DataStore dataStore : project.getDataStores()) {
            dataStores.add(dataStore.copy());
        }

        setStyleName("light-bg");
        setSizeFull();
        
        // The layout must exist before refreshFields runs, because refreshFields sets values on
        // the fields created here.
        setContent(buildMainLayout());

        refreshFields();
    }

    private void refreshFields() {
        // Loads every editor from the project. These setValue calls fire valueChangeListener,
        // which is why modified is reset at the end of the method.
        modulePrefixField.setValue(project.getModulePrefix());
        artifactVersionField.setValue(project.getArtifactVersion());
        artifactSnapshotCheckBox.setValue(project.isArtifactSnapshot());

        tomcatPortField.setValue(project.getTomcatPort());
        tomcatShutdownPortField.setValue(project.getTomcatShutdownPort());
        tomcatAjpPortField.setValue(project.getTomcatAjpPort());
        tomcatDebugPortField.setValue(project.getTomcatDebugPort());

        mavenLocalCheckBox.setValue(project.isMavenLocal());
        groovySupportCheckBox.setValue(project.isGroovySupport());
        includeRestForWebCheckBox.setValue(project.isIncludeRestForWeb());

        // Falls back to OBF when the project has no style, because the option group doesn't allow
        // a null selection.
        widgetSetStyleGroup.setValue(project.getWidgetSetStyle() != null ? project.getWidgetSetStyle() : WidgetSetStyle.OBF);

        // Port fields and data stores apply only to core projects; the AJP field also needs a base
        // project group that supports an AJP port.
        tomcatPortField.setVisible(project.isCore());
        tomcatShutdownPortField.setVisible(project.isCore());
        tomcatDebugPortField.setVisible(project.isCore());
        tomcatPortsLabel.setVisible(project.isCore());
        tomcatPortsPanel.setVisible(project.isCore());
        tomcatAjpPortField.setVisible(project.isCore() && BaseProjectVersions.isAjpPortSupported(project.getBaseProjectsGroup()));

        // The REST checkbox and its label are hidden when the base group has REST built in or
        // can't add REST for web.
        if (BaseProjectVersions.hasBuiltInRest(project.getBaseProjectsGroup()) || !BaseProjectVersions.supportsRestForWeb(project.getBaseProjectsGroup())) {
            includeRestForWebCheckBox.setVisible(false);
            includeRestLabel.setVisible(false);
        }

        dataStoresLabel.setVisible(project.isCore());
        dataStoresPanel.setVisible(project.isCore());

        // The widget set style row applies only to web toolkit projects.
        widgetSetStyleLabel.setVisible(project.isWebToolkit());
        widgetSetStyleGroup.setVisible(project.isWebToolkit());

        modified = false;
    }

    /**
     * True if any listened field changed since refreshFields, or if dependencies, ports or
     * artifact settings differ from the project; the last three are recomputed from the widgets on
     * every call.
     */
    public boolean isModified() {
        return modified
                || hasDependencyChanges() || hasPortChanges() || hasArtifactChanges();
    }

    private ComponentContainer buildMainLayout() {
        // Two columns (label, editor) and up to 17 rows. Rows that are never filled, or whose
        // components refreshFields hides, collapse because empty rows and columns are hidden.
        GridLayout gridLayout = new GridLayout(2, 17);
        gridLayout.setHideEmptyRowsAndColumns(true);
        gridLayout.setMargin(true);
        gridLayout.setSpacing(true);

        // row is the next free grid row; each section increments it after placing its label and
        // editor.
        int row = 0;
        Label modulePrefixLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.modulePrefix"));
        gridLayout.addComponent(modulePrefixLabel, 0, row);
        gridLayout.setComponentAlignment(modulePrefixLabel, Alignment.MIDDLE_LEFT);

        gridLayout.addComponent(buildModulePrefixRow(), 1, row);
        row++;

        Label artifactVersionLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.artifact"));
        // The artifact panel is always built, so artifactVersionField and artifactSnapshotCheckBox
        // exist for refreshFields and validateFields even when the panel isn't added to the grid.
        VerticalLayout artifactVersionPanel = buildArtifactVersionPanel();

        if (BaseProjectVersions.supportsArtifactSettings(project.getBaseProjectsGroup())) {
            gridLayout.addComponent(artifactVersionLabel, 0, row);
            gridLayout.setComponentAlignment(artifactVersionLabel, Alignment.MIDDLE_LEFT);
            gridLayout.addComponent(artifactVersionPanel, 1, row);
            row++;
        }

        includeRestLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.includeRestForWeb"));
        gridLayout.addComponent(includeRestLabel, 0, row);
        gridLayout.setComponentAlignment(includeRestLabel, Alignment.MIDDLE_LEFT);
        includeRestForWebCheckBox = new CheckBox();
        includeRestForWebCheckBox.setImmediate(true);
        includeRestForWebCheckBox.addValueChangeListener(valueChangeListener);
        gridLayout.addComponent(includeRestForWebCheckBox);
        gridLayout.setComponentAlignment(includeRestForWebCheckBox, Alignment.MIDDLE_LEFT);
        row++;

        Label buildOptionsLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.buildOptions"));
        gridLayout.addComponent(buildOptionsLabel, 0, row);
        gridLayout.setComponentAlignment(buildOptionsLabel, Alignment.MIDDLE_LEFT);
        gridLayout.addComponent(buildGroovySupportPanel(), 1, row);
        row++;

        Label dependenciesLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.dependencies"));
        gridLayout.addComponent(dependenciesLabel, 0, row);
        gridLayout.setComponentAlignment(dependenciesLabel, Alignment.MIDDLE_LEFT);

        VerticalLayout dependenciesComponent = new VerticalLayout();
        dependenciesComponent.setMargin(true);
        dependenciesComponent.setSpacing(true);
        dependenciesComponent.setWidth(450, Unit.PIXELS);
        dependenciesComponent.setStyleName("border-panel");

        mavenLocalCheckBox = new CheckBox();
        mavenLocalCheckBox.setImmediate(true);
        mavenLocalCheckBox.addValueChangeListener(valueChangeListener);
        mavenLocalCheckBox.setCaption(messages.getMessage("AdvancedProjectPropertiesPanel.mavenLocal"));
        dependenciesComponent.addComponent(mavenLocalCheckBox);

        // The common dependency group is always listed, and each other group only for the matching
        // project type, so dependencyLayouts holds grids for those modules alone.
        dependenciesComponent.addComponent(new Label(messages.getMessage("AdvancedProjectPropertiesPanel.mavenDependencies")));

        dependenciesComponent.addComponent(buildModulePanel(project.getModule(CommonDependencyGroup.class)));
        if (project.isCore()) {
            dependenciesComponent.addComponent(buildModulePanel(project.getModule(BeanAnnotation.class)));
        }
        if (project.isGui()) {
            dependenciesComponent.addComponent(buildModulePanel(project.getModule(GuiDependencyGroup.class)));
        }
        if (project.isWebClient()) {
            dependenciesComponent.addComponent(buildModulePanel(project.getModule(WebModule.class)));
        }
        if (project.isWebToolkit()) {
            dependenciesComponent.addComponent(buildModulePanel(project.getModule(WebToolkitDependencyGroup.class)));
        }
        if (project.isDesktopClient()) {
            dependenciesComponent.addComponent(buildModulePanel(project.getModule(DesktopModule.class)));
        }
        if (project.isPortal()) {
            dependenciesComponent.addComponent(buildModulePanel(project.getModule(PortalDependencyGroup.class)));
        }

        gridLayout.addComponent(dependenciesComponent, 1, row);
        row++;

        // The ports section is always added here; refreshFields later decides its visibility from
        // the project type.
        tomcatPortsLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPorts"));
        gridLayout.addComponent(tomcatPortsLabel, 0, row);
        gridLayout.setComponentAlignment(tomcatPortsLabel, Alignment.MIDDLE_LEFT);

        tomcatPortsPanel = new VerticalLayout();
        tomcatPortsPanel.setMargin(true);
        tomcatPortsPanel.setStyleName("border-panel");

        // Four columns in one row. createPortField appends the fields in the order Tomcat, AJP,
        // shutdown, debug, filling the cells left to right.
        GridLayout tomcatPortsLayout = new GridLayout(4, 1);
        tomcatPortsLayout.setSpacing(true);
        tomcatPortsPanel.addComponent(tomcatPortsLayout);

        tomcatPortField = createPortField(
                messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPort"), tomcatPortsLayout);

        tomcatAjpPortField = createPortField(
                messages.getMessage("AdvancedProjectPropertiesPanel.ajpPort"), tomcatPortsLayout);

        tomcatShutdownPortField = createPortField(
                messages.getMessage("AdvancedProjectPropertiesPanel.shutdownPort"), tomcatPortsLayout);

        tomcatDebugPortField = createPortField(
                messages.getMessage("AdvancedProjectPropertiesPanel.debugPort"), tomcatPortsLayout);

        gridLayout.addComponent(tomcatPortsPanel, 1, row);
        row++;

        dataStoresLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.dataStores"));
        gridLayout.addComponent(dataStoresLabel, 0, row);
        gridLayout.setComponentAlignment(dataStoresLabel, Alignment.MIDDLE_LEFT);
        // Built from the copies in dataStores, so the grid rows line up with that list's indexes.
        dataStoresPanel = buildDataStoresPanel();
        gridLayout.addComponent(dataStoresPanel,1,row);
        row++;

        widgetSetStyleLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.widgetSetStyle"));
        gridLayout.addComponent(widgetSetStyleLabel, 0, row);
        gridLayout.setComponentAlignment(widgetSetStyleLabel, Alignment.MIDDLE_LEFT);
        // Every WidgetSetStyle value is offered, with its toString as the caption; because null
        // selection is off, a style stays selected once refreshFields sets one.
        widgetSetStyleGroup = new OptionGroup(null, Arrays.asList(WidgetSetStyle.values()));
        widgetSetStyleGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        widgetSetStyleGroup.setStyleName("horizontal");
        widgetSetStyleGroup.setNullSelectionAllowed(false);
        widgetSetStyleGroup.addValueChangeListener(valueChangeListener);
        gridLayout.addComponent(widgetSetStyleGroup, 1, row);

        // Builds the per-module change events once all dependency grids are in place; saveChanges
        // rebuilds them the same way after each save.
        reloadModules();

        return gridLayout;
    }

    /**
     * Shows one read-only picker row per copied data store in a single-column grid that grows as
     * rows are added; the plus button passes that grid, this panel and the app to
     * OpenPickerAction.
     */
    private Component buildDataStoresPanel() {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setWidth(450, Unit.PIXELS);
        layout.setStyleName("border-panel");

        GridLayout dsLayout = new GridLayout(1, 1);
        dsLayout.setWidth(100, Unit.PERCENTAGE);

        int row = 0;
        for (DataStore dataStore : dataStores) {
            // initial is true, so addDataStoreRow only draws the row and doesn't append the store
            // to dataStores a second time.
            row = addDataStoreRow(dsLayout, row, dataStore, true);
        }

        Button addBtn = new StudioButton();
        addBtn.setStyleName("add-dependency-btn");
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.addClickListener(new OpenPickerAction(this, app, "6.3.0", dsLayout));
        layout.addComponent(addBtn);
        layout.setComponentAlignment(addBtn, Alignment.MIDDLE_RIGHT);

        layout.addComponent(dsLayout);
        return layout;
    }

    /**
     * Draws one data store as a read-only picker at the given row and returns row + 1 for the next
     * one. On a non-initial call, the store is appended to dataStores only when the list has no
     * element at that row yet: with three stores listed, row 2 adds nothing and row 3 appends. The
     * grid gains one row whenever row reaches its row count.
     */
    int addDataStoreRow(GridLayout dataStoreLayout, int row, DataStore dataStore, boolean initial) {
        if (!initial && dataStores.size() <= row) {
            dataStores.add(dataStore);
        }

        if (dataStoreLayout.getRows() <= row) {
            dataStoreLayout.setRows(dataStoreLayout.getRows() + 1);
        }

        PickerField pickerField = new PickerField();
        pickerField.addStyleName("group-artifact-version-field");
        pickerField.setWidth(100, Unit.PERCENTAGE);
        pickerField.setImmediate(true);
        // The value is set before the field turns read-only, because a read-only field rejects
        // setValue.
        pickerField.setValue(dataStore.getDescription());
        pickerField.setReadOnly(true);
        pickerField.focus();

        AbstractPickerField.Action editAction = new PickerFieldAction(this, "edit", dataStoreLayout, pickerField);
        editAction.setIcon(FontAwesome.ELLIPSIS_H);
        pickerField.addAction(editAction);

        AbstractPickerField.Action removeAction = new RemoveDataStoreAction(this, "remove", dataStoreLayout, pickerField);
        removeAction.setIcon(FontAwesome.MINUS);
        pickerField.addAction(removeAction);

        // The picker fills the single column at the given row, centred.
        dataStoreLayout.addComponent(pickerField, 0, row);
        dataStoreLayout.setComponentAlignment(pickerField, Alignment.MIDDLE_CENTER);

        row++;
        return row;
    }

    /**
     * Replaces the store at row in dataStores, rewrites that row's picker text and returns the
     * same row. The row must already exist in the list, or set throws IndexOutOfBoundsException. A
     * cell that isn't a PickerField, including an empty one, raises IllegalStateException after
     * the list has already been updated.
     */
    int updateDataStoreRow(GridLayout dsLayout, int row, DataStore dataStore) {
        dataStores.set(row, dataStore);

        Component component = dsLayout.getComponent(0, row);
        if (component instanceof PickerField) {
            // The picker is read-only for users, so it is unlocked just for the setValue call and
            // then locked again.
            component.setReadOnly(false);
            ((PickerField) component).setValue(dataStore.getDescription());
            component.setReadOnly(true);
        } else {
            throw new IllegalStateException("Unable to get component for row " + row);
        }

        return row;
    }

    /**
     * Returns the panel's own list, not a copy, so callers see and can change the working data
     * stores.
     */
    public List<DataStore> getDataStores() {
        return dataStores;
    }

    private Component buildGroovySupportPanel() {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setWidth(450, Unit.PIXELS);
        layout.setStyleName("border-panel");

        groovySupportCheckBox = new CheckBox();
        groovySupportCheckBox.setImmediate(true);
        groovySupportCheckBox.addValueChangeListener(valueChangeListener);
        groovySupportCheckBox.setCaption(messages.getMessage("AdvancedProjectPropertiesPanel.groovySupport"));
        layout.addComponent(groovySupportCheckBox);
        return layout;
    }

    /**
     * Builds a required port text field with the given caption, validated by PortValidator with
     * the invalid-port message, and appends it to the container.
     */
    private TextField createPortField(String access, ComponentContainer componentContainer) {
        TextField field = new TextField(access);
        field.setImmediate(true);
        field.setRequired(true);
        field.setRequiredError("Field " + access + "is required\n");
        field.setWidth(100, Unit.PIXELS);

        field.addValidator(new PortValidator(this, messages.getMessage("AdvancedProjectPropertiesPanel.invalidPort")));

        componentContainer.addComponent(field);

        return field;
    }

    private HorizontalLayout buildModulePrefixRow() {
        String modulePrefixFieldName = messages.getMessage("AdvancedProjectPropertiesPanel.modulePrefix");
        HorizontalLayout panel = new HorizontalLayout();

        modulePrefixField = new TextField();
        modulePrefixField.setImmediate(true);
        modulePrefixField.setRequired(true);
        modulePrefixField.setRequiredError(messages.getMessage("AdvancedProjectPropertiesPanel.fieldRequiredMessage", modulePrefixFieldName));
        modulePrefixField.setWidth(120, Unit.PIXELS);
        modulePrefixField.addValueChangeListener(valueChangeListener);
        // The prefix is required and checked with ForbiddenPatternValidator against
        // MODULE_PREFIX_VALIDATOR; every change also sets the modified flag.
        modulePrefixField.addValidator(
                new ForbiddenPatternValidator(this, messages.getMessage("AdvancedProjectPropertiesPanel.inappropriateModulePrefix"), StudioRegex.MODULE_PREFIX_VALIDATOR));
        panel.addComponent(modulePrefixField);
        panel.setComponentAlignment(modulePrefixField, Alignment.MIDDLE_RIGHT);

        return panel;
    }

    /**
     * These fields get no value listener; hasArtifactChanges compares them with the project
     * instead. Column 1 expands, so the version field takes the spare width.
     */
    private VerticalLayout buildArtifactVersionPanel() {
        VerticalLayout wrapper = new VerticalLayout();
        wrapper.addStyleName("border-panel");

        GridLayout layout = new GridLayout(3, 1);
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setColumnExpandRatio(1, 1.0f);
        wrapper.addComponent(layout);

        Label artifactVersionLabel = new Label(messages.getMessage("AdvancedProjectPropertiesPanel.artifactVersion"));
        artifactVersionLabel.setSizeUndefined();
        layout.addComponent(artifactVersionLabel, 0, 0);
        layout.setComponentAlignment(artifactVersionLabel, Alignment.MIDDLE_LEFT);

        artifactVersionField = new TextField();
        artifactVersionField.setWidth(100, Unit.PERCENTAGE);
        artifactVersionField.setImmediate(true);
        artifactVersionField.setRequired(true);
        artifactVersionField.setRequiredError(messages.getMessage("AdvancedProjectPropertiesPanel.fieldRequiredMessage", artifactVersionLabel.getValue()));
        layout.addComponent(artifactVersionField, 1, 0);

        artifactSnapshotCheckBox = new CheckBox(messages.getMessage("AdvancedProjectPropertiesPanel.artifactIsSnapshot"));
        artifactSnapshotCheckBox.setImmediate(true);
        layout.addComponent(artifactSnapshotCheckBox, 2, 0);
        layout.setComponentAlignment(artifactSnapshotCheckBox, Alignment.MIDDLE_LEFT);

        return wrapper;
    }

    /**
     * Builds a module header with its name label and an add button, above a two-column grid with
     * one DependencyLayout row per Maven dependency. The grid starts with one row and grows in
     * addDependencyRow, and it is registered under the module name.
     */
    private VerticalLayout buildModulePanel(Module module) {
        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setStyleName("dependency-layout");
        wrapper.setWidth(100, Unit.PERCENTAGE);

        HorizontalLayout header = new HorizontalLayout();
        header.setWidth(100, Unit.PERCENTAGE);

        Label logoLabel = new Label(module.toString());
        header.addComponent(logoLabel);
        header.setComponentAlignment(logoLabel, Alignment.MIDDLE_LEFT);
        header.setExpandRatio(logoLabel, 1.0f);

        GridLayout layout = new GridLayout(2, 1);
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setColumnExpandRatio(1, 1.0f);

        // The add button gets the same grid, so rows it adds are later found by
        // collectDependencies and validateDependencyFields.
        Button addDependencyButton = createAddDependencyButton(layout, module);
        header.addComponent(addDependencyButton);
        header.setComponentAlignment(addDependencyButton, Alignment.MIDDLE_RIGHT);

        wrapper.addComponent(header);

        int row = 0;
        for (Dependency dependency : module.getMavenDependencies()) {
            row = addDependencyRow(layout, row, false, dependency, module);
        }

        wrapper.addComponent(layout);

        dependencyLayouts.put(module.getName(), layout);

        return wrapper;
    }

    private Button createAddDependencyButton(GridLayout layout, Module module) {
        Button button = new StudioButton();
        button.setStyleName("add-dependency-btn");
        button.setIcon(FontAwesome.PLUS);

        button.addClickListener(new AddRowListener(this, layout, module));

        return button;
    }

    /**
     * Each validate call throws on an invalid value, so once one field fails, the fields after it
     * aren't checked.
     */
    public void validateFields() {
        modulePrefixField.validate();

        artifactVersionField.validate();

        tomcatPortField.validate();
        tomcatShutdownPortField.validate();
        tomcatAjpPortField.validate();
        tomcatDebugPortField.validate();
        validateDependencyFields();
    }

    /**
     * Places a DependencyLayout spanning both grid columns at row, grows the grid by one row when
     * row is past the end, and returns row + 1. For example, a new one-row grid takes row 0
     * without growing; row 1 then fails the check 1 < 2, so the grid grows to two rows.
     */
    int addDependencyRow(GridLayout layout, int row, boolean focus, Dependency dependency, Module module) {
        if (layout.getRows() < row + 1) {
            layout.setRows(layout.getRows() + 1);
        }

        DependencyLayout dependencyLayout = new DependencyLayout(this, layout, dependency, module);
        if (focus) {
            dependencyLayout.focus();
        }
        layout.addComponent(dependencyLayout, 0, row, 1, row);
        row++;
        return row;
    }

    /**
     * Compares each module's stored dependencies with those now shown in its grid and returns true
     * at the first mismatch.
     */
    protected boolean hasDependencyChanges() {
        for (Module module : project.getModules()) {
            if (!module.getMavenDependencies().equals(collectDependencies(module))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each port field's text is compared with the project's value, whether the field is visible or
     * not.
     */
    protected boolean hasPortChanges() {
        return !Objects.equals(tomcatPortField.getValue(), project.getTomcatPort())
                || !Objects.equals(tomcatShutdownPortField.getValue(), project.getTomcatShutdownPort())
                || !Objects.equals(tomcatDebugPortField.getValue(), project.getTomcatDebugPort())
                || !Objects.equals(tomcatAjpPortField.getValue(), project.getTomcatAjpPort());
    }

    /**
     * The snapshot checkbox's Boolean is compared with the project's boolean, which is boxed for
     * Objects.equals.
     */
    protected boolean hasArtifactChanges() {
        return !Objects.equals(artifactVersionField.getValue(), project.getArtifactVersion()) ||
                !Objects.equals(artifactSnapshotCheckBox.getValue(), project.isArtifactSnapshot());
    }

    /**
     * Writes each module's grid contents back, then lets every ModuleChangeEvent update and posts
     * the ones that report a change. A single ProjectChangedEvent2 follows only if at least one
     * module event was posted, and reloadModules then prepares fresh events for the next save.
     */
    protected void saveChanges() {
        for (Module module : project.getModules()) {
            // A new LinkedHashSet per module keeps the grid's row order and gives the module its
            // own set, separate from the one collectDependencies built.
            module.setMavenDependencies(new LinkedHashSet<>(collectDependencies(module)));
        }

        // save records whether any module event was posted, so the project-level event is sent at
        // most once per call.
        boolean save = false;
        for (ModuleChangeEvent moduleChangeEvent : moduleChangeEvents) {
            moduleChangeEvent.update();
            if (moduleChangeEvent.isChanged()) {
                backendService.post(moduleChangeEvent);
                save = true;
            }
        }
        if (save) {
            backendService.post(new ProjectChangedEvent2());
        }

        reloadModules();
    }

    /**
     * Looks for TextFields inside the dependency rows of each dependency grid.
     */
    protected void validateDependencyFields() {
        // Only column 0 of each row is read, because dependency rows start there and span both
        // columns; an empty cell yields null, which validateTextFields skips.
        for (GridLayout layout : dependencyLayouts.values()) {
            for (int i = 0; i < layout.getRows(); i++) {
                validateTextFields(layout.getComponent(0, i));
            }
        }
    }

    /**
     * Recurses through nested containers and validates every TextField it finds, throwing on the
     * first invalid one.
     */
    private void validateTextFields(Component component) {
        if (component instanceof TextField) {
            ((TextField) component).validate();
        } else if (component instanceof HasComponents) {
            for (Component child : (HasComponents) component) {
                validateTextFields(child);
            }
        }
    }

    /**
     * Old events are cleared first, so the set holds only events for the current modules.
     */
    public void reloadModules() {
        moduleChangeEvents.clear();
        for (Module module : project.getModules()) {
            moduleChangeEvents.add(new ModuleChangeEvent(module, this));
        }
    }

    /**
     * Reads the dependencies now shown in a module's grid, in row order. Cells that aren't
     * DependencyLayouts, null dependencies and dependencies with a blank configuration are
     * skipped, and duplicates collapse by Dependency's equality.
     */
    private Set<Dependency> collectDependencies(Module module) {
        GridLayout layout = dependencyLayouts.get(module.getName());
        Set<Dependency> dependencies = new LinkedHashSet<>();

        // A module without a registered grid yields an empty set.
        if (layout == null)
            return dependencies;

        for (int i=0; i<layout.getRows(); i++) {
            Component component = layout.getComponent(0, i);
            if (component instanceof DependencyLayout) {
                Dependency dependency = ((DependencyLayout) component).getDependency();
                if (dependency != null && StringUtils.isNotBlank(dependency.getConfiguration())) {
                    dependencies.add(dependency);
                }
            }
        }

        return dependencies;
    }

    @Override
    public void onTabSelected() {
        // modulePrefixField is null only before buildMainLayout has run; otherwise the prefix gets
        // focus when FormHelper reports it editable, and the panel itself gets focus when it
        // doesn't.
        if (modulePrefixField != null && FormHelper.isEditable((Field) modulePrefixField)) {
            modulePrefixField.focus();
        } else {
            focus();
        }
    }
}
