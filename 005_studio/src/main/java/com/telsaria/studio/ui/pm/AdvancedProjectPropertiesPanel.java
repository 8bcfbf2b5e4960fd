/*
 * A Vaadin panel for editing a project's advanced settings: module prefix, artifact version, build
 * and dependency options, per-module Maven dependencies, Tomcat ports, data stores and widget set
 * style. The constructor clones the project's data stores and builds every component first. It
 * then fills the fields from the project and hides sections that do not apply to the project's
 * modules or platform version. Checkbox, prefix and style edits set a shared modified flag, while
 * versions, ports and dependencies are compared with the project on demand. Each module's
 * dependencies live in a grid keyed by module name; commitDependencies reads those grids back into
 * the modules and posts the change events prepared by resetModuleChangeEvent.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.events.MavenDependencyChangeEvent;
import com.telsaria.studio.common.events.ModuleChangeEvent;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.projectprops.AddRowListener;
import com.telsaria.studio.ui.projectprops.OpenPickerAction;
import com.telsaria.studio.ui.projectprops.PickerFieldAction;
import com.telsaria.studio.ui.projectprops.PortValidator;
import com.telsaria.studio.ui.projectprops.RemoveDataStoreAction;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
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
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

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
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class AdvancedProjectPropertiesPanel extends Panel implements ProjectPropertiesPanel {

    /**
     * Configuration names offered in every dependency row's combo box; a dependency whose
     * configuration is in neither list gets it added as an extra item.
     */
    public static final List<String> GLOBAL_KNOWN_CONFIGURATIONS =
            Arrays.asList("compile", "provided", "runtime", "testCompile", "testRuntime");
    /**
     * Offered in addition to the global names, but only in rows of the module named "web".
     */
    public static final List<String> WEB_KNOWN_CONFIGURATIONS = Arrays.asList("themes", "webcontent");

    public final Messages msg;
    public final Project project;
    public final App app;
    public final Console console;
    private final EventEngine eventEngine;

    /**
     * Module name to the grid of DependencyLayout rows, filled as each module's section is built;
     * modules without a section have no entry and read back as an empty dependency set.
     */
    protected final Map<String, GridLayout> dependenciesMap = new HashMap<>();
    /**
     * One event per project module, rebuilt by resetModuleChangeEvent; commitDependencies asks
     * each one to collect its changes.
     */
    protected final Set<ModuleChangeEvent> moduleChangeEvents = new HashSet<>();
    /**
     * Working copies of the project's data stores; the list index matches the row of the store's
     * field in the data store grid.
     */
    public final List<DataStore> dataStores = new ArrayList<>();

    protected TextField prefixField;
    protected TextField versionField;
    protected CheckBox snapshotField;
    protected CheckBox includeRestField;
    protected CheckBox mavenLocalField;
    protected TextField tomcatPortField;
    protected TextField shutdownPortField;
    protected TextField ajpPortField;
    protected TextField debugPortField;
    protected VerticalLayout portsLayout;
    protected Label tomcatPortsLab;
    protected CheckBox supportGroovyField;

    private Label includeRestLab;
    private Label dataStoresLab;
    private Component dataStoresLayout;
    private Label widgetSetStyleLab;
    protected OptionGroup widgetSetStyleOptGroup;

    protected final AstGenerator astGenerator;

    /**
     * The intersection cast makes the lambda serializable, as Vaadin listeners held by components
     * must be; the one instance is shared by every field whose edits only need to raise the
     * modified flag.
     */
    private final Property.ValueChangeListener modifiedChangeListener = (Property.ValueChangeListener & Serializable)
            (event -> modified = true);

    /**
     * Set by the shared listener and cleared at the end of initComponents, because the setValue
     * calls there fire the listener too.
     */
    protected boolean modified = false;

    public AdvancedProjectPropertiesPanel(Messages msg, Project project, App app, Console console,
                                          EventEngine eventEngine, AstGenerator astGenerator) {
        this.msg = msg;
        this.project = project;
        this.app = app;
        this.console = console;
        this.eventEngine = eventEngine;
        this.astGenerator = astGenerator;
        // Each store is cloned so edits in this panel act on copies rather than on the project's
        // own objects.
        for (DataStore dataStore : project.getDataStores()) {
            dataStores.add(dataStore.clone());
        }

        setStyleName("light-bg");
        setSizeFull();
        // createComponents must run before initComponents, which dereferences the fields it
        // creates.
        setContent(createComponents());

        initComponents();
    }

    private void initComponents() {
        prefixField.setValue(project.getModulePrefix());
        versionField.setValue(project.getArtifactVersion());
        snapshotField.setValue(project.isArtifactSnapshot());
        tomcatPortField.setValue(project.getTomcatPort());
        shutdownPortField.setValue(project.getTomcatShutdownPort());
        ajpPortField.setValue(project.getTomcatAjpPort());
        debugPortField.setValue(project.getTomcatDebugPort());
        mavenLocalField.setValue(project.isMavenLocal());
        supportGroovyField.setValue(project.isGroovySupport());
        includeRestField.setValue(project.isIncludeRestForWeb());

        // Falls back to OBF when the project has no style, since the option group disallows a null
        // selection.
        widgetSetStyleOptGroup.setValue(project.getWidgetSetStyle() != null ?
                project.getWidgetSetStyle() : WidgetSetStyle.OBF);

        // Tomcat ports only apply to projects with a core module.
        tomcatPortField.setVisible(project.isCore());
        shutdownPortField.setVisible(project.isCore());
        debugPortField.setVisible(project.isCore());
        tomcatPortsLab.setVisible(project.isCore());
        portsLayout.setVisible(project.isCore());

        // The AJP port additionally needs platform 6.0.7 or later.
        ajpPortField.setVisible(project.isCore() &&
                BaseProjectVersions.platform_6_0_7_plus(project.getBaseProjectsGroup()));

        // The include-REST option stays visible only when the platform is at least 6.1 and below
        // 6.3.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()) ||
                !BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup())) {
            includeRestField.setVisible(false);
            includeRestLab.setVisible(false);
        }

        dataStoresLab.setVisible(project.isCore());
        dataStoresLayout.setVisible(project.isCore());

        widgetSetStyleLab.setVisible(project.isWebToolkit());
        widgetSetStyleOptGroup.setVisible(project.isWebToolkit());

        modified = false;
    }

    /**
     * The shared flag covers fields with the modified listener; versions, ports and dependencies
     * carry no such listener, so they are compared with the project directly each time.
     */
    public boolean isModified() {
        return modified
                || isChangeDependencies()
                || isChangeTomcatPorts()
                || isChangeArtifactVersion();
    }

    private ComponentContainer createComponents() {
        // Two columns (label, editor) with room for more rows than are used; hiding empty rows
        // collapses any unused ones.
        GridLayout grid = new GridLayout(2, 17);
        grid.setHideEmptyRowsAndColumns(true);
        grid.setMargin(true);
        grid.setSpacing(true);

        int row = 0;
        Label modulePrefixLab = new Label(msg.get("AdvancedProjectPropertiesPanel.modulePrefix"));
        grid.addComponent(modulePrefixLab, 0, row);
        grid.setComponentAlignment(modulePrefixLab, Alignment.MIDDLE_LEFT);
        grid.addComponent(createModulePrefixComponent(), 1, row++);

        Label artifactLab = new Label(msg.get("AdvancedProjectPropertiesPanel.artifact"));
        Component artifactComponent = createArtifactComponent();
        // The artifact component is always created so versionField and snapshotField exist for
        // initComponents and validate, but it is only placed on platform 6.0 or later.
        if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
            grid.addComponent(artifactLab, 0, row);
            grid.setComponentAlignment(artifactLab, Alignment.MIDDLE_LEFT);
            grid.addComponent(artifactComponent, 1, row++);
        }

        includeRestLab = new Label(msg.get("AdvancedProjectPropertiesPanel.includeRestForWeb"));
        grid.addComponent(includeRestLab, 0, row);
        grid.setComponentAlignment(includeRestLab, Alignment.MIDDLE_LEFT);
        includeRestField = new CheckBox();
        includeRestField.setImmediate(true);
        includeRestField.addValueChangeListener(modifiedChangeListener);
        // Unlike the other editors, this checkbox is placed at the grid's cursor instead of
        // explicit coordinates, and row is advanced separately below.
        grid.addComponent(includeRestField);
        grid.setComponentAlignment(includeRestField, Alignment.MIDDLE_LEFT);
        row++;

        Label buildOptionsLab = new Label(msg.get("AdvancedProjectPropertiesPanel.buildOptions"));
        grid.addComponent(buildOptionsLab, 0, row);
        grid.setComponentAlignment(buildOptionsLab, Alignment.MIDDLE_LEFT);
        Component buildOptionsLayout = createBuildOptionsLayout();
        grid.addComponent(buildOptionsLayout, 1, row++);


        Label mavenDependenciesLab = new Label(msg.get("AdvancedProjectPropertiesPanel.dependencies"));
        grid.addComponent(mavenDependenciesLab, 0, row);
        grid.setComponentAlignment(mavenDependenciesLab, Alignment.MIDDLE_LEFT);

        VerticalLayout depsLayout = new VerticalLayout();
        depsLayout.setMargin(true);
        depsLayout.setSpacing(true);
        depsLayout.setWidth(450, Sizeable.Unit.PIXELS);
        depsLayout.setStyleName("border-panel");

        mavenLocalField = new CheckBox();
        mavenLocalField.setImmediate(true);
        mavenLocalField.addValueChangeListener(modifiedChangeListener);
        mavenLocalField.setCaption(msg.get("AdvancedProjectPropertiesPanel.mavenLocal"));
        depsLayout.addComponent(mavenLocalField);

        depsLayout.addComponent(new Label(msg.get("AdvancedProjectPropertiesPanel.mavenDependencies")));

        // The global module's dependencies are always shown; each other module gets a section only
        // when the project has it, and each call registers its grid in dependenciesMap.
        depsLayout.addComponent(createDependenciesComponent(project.getModule(Module.Global.class)));

        if (project.isCore()) {
            depsLayout.addComponent(createDependenciesComponent(project.getModule(Module.Core.class)));
        }
        if (project.isGui()) {
            depsLayout.addComponent(createDependenciesComponent(project.getModule(Module.Gui.class)));
        }
        if (project.isWebClient()) {
            depsLayout.addComponent(createDependenciesComponent(project.getModule(Module.Web.class)));
        }
        if (project.isWebToolkit()) {
            depsLayout.addComponent(createDependenciesComponent(project.getModule(Module.WebToolkit.class)));
        }
        if (project.isDesktopClient()) {
            depsLayout.addComponent(createDependenciesComponent(project.getModule(Module.Desktop.class)));
        }
        if (project.isPortal()) {
            depsLayout.addComponent(createDependenciesComponent(project.getModule(Module.Portal.class)));
        }

        grid.addComponent(depsLayout, 1, row++);

        tomcatPortsLab = new Label(msg.get("AdvancedProjectPropertiesPanel.tomcatPorts"));
        grid.addComponent(tomcatPortsLab, 0, row);
        grid.setComponentAlignment(tomcatPortsLab, Alignment.MIDDLE_LEFT);

        portsLayout = new VerticalLayout();
        portsLayout.setMargin(true);
        portsLayout.setStyleName("border-panel");

        // Four columns in one row, filled left to right in the order the port fields are created
        // below.
        GridLayout portsWrapLayout = new GridLayout(4, 1);
        portsWrapLayout.setSpacing(true);
        portsLayout.addComponent(portsWrapLayout);

        tomcatPortField = createPortField(msg.get("AdvancedProjectPropertiesPanel.tomcatPort"), portsWrapLayout);
        ajpPortField = createPortField(msg.get("AdvancedProjectPropertiesPanel.ajpPort"), portsWrapLayout);
        shutdownPortField = createPortField(msg.get("AdvancedProjectPropertiesPanel.shutdownPort"), portsWrapLayout);
        debugPortField = createPortField(msg.get("AdvancedProjectPropertiesPanel.debugPort"), portsWrapLayout);

        grid.addComponent(portsLayout, 1, row++);

        dataStoresLab = new Label(msg.get("AdvancedProjectPropertiesPanel.dataStores"));
        grid.addComponent(dataStoresLab, 0, row);
        grid.setComponentAlignment(dataStoresLab, Alignment.MIDDLE_LEFT);
        dataStoresLayout = createDataStoresLayout();
        grid.addComponent(dataStoresLayout, 1, row++);

        widgetSetStyleLab = new Label(msg.get("AdvancedProjectPropertiesPanel.widgetSetStyle"));
        grid.addComponent(widgetSetStyleLab, 0, row);
        grid.setComponentAlignment(widgetSetStyleLab, Alignment.MIDDLE_LEFT);
        // Every WidgetSetStyle value is an option, captioned by its toString; this is the last
        // row, so row is not advanced.
        widgetSetStyleOptGroup = new OptionGroup(null, Arrays.asList(WidgetSetStyle.values()));
        widgetSetStyleOptGroup.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        widgetSetStyleOptGroup.setStyleName("horizontal");
        widgetSetStyleOptGroup.setNullSelectionAllowed(false);
        widgetSetStyleOptGroup.addValueChangeListener(modifiedChangeListener);
        grid.addComponent(widgetSetStyleOptGroup, 1, row);

        // Prepares one change event per module so a later commitDependencies has events to
        // process.
        resetModuleChangeEvent();
        return grid;
    }

    /**
     * Lists the cloned stores with init set, so createDataStoreRow does not append them to the
     * list again; the add button gets the same grid so new rows continue below them.
     */
    private Component createDataStoresLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setWidth(450, Sizeable.UNITS_PIXELS);
        layout.setStyleName("border-panel");

        GridLayout grid = new GridLayout(1, 1);
        grid.setWidth(100, Sizeable.UNITS_PERCENTAGE);

        int row = 0;
        for (DataStore dataStore : dataStores) {
            row = createDataStoreRow(grid, row, dataStore, true);
        }

        Button addBtn = new StudioButton();
        addBtn.setStyleName("add-dependency-btn");
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.addClickListener(new OpenPickerAction(this, app, "6.3.0", grid));
        layout.addComponent(addBtn);
        layout.setComponentAlignment(addBtn, Alignment.MIDDLE_RIGHT);
        layout.addComponent(grid);
        return layout;
    }

    /**
     * Adds a read-only picker row for one data store and returns the next free row. When init is
     * false and row is at or past the list's end, the store is appended: with two stores, row 2
     * appends at index 2, while row 1 leaves the list alone. The grid grows by one row whenever
     * row is beyond its current size.
     */
    public int createDataStoreRow(GridLayout grid, int row, DataStore store, boolean init) {
        if (!init && dataStores.size() <= row) {
            dataStores.add(store);
        }

        if (grid.getRows() <= row) {
            grid.setRows(grid.getRows() + 1);
        }

        PickerField dsField = new PickerField();
        dsField.addStyleName("group-artifact-version-field");
        dsField.setWidth(100, Sizeable.UNITS_PERCENTAGE);
        dsField.setImmediate(true);
        dsField.setValue(store.getDescription());
        dsField.setReadOnly(true);
        dsField.focus();

        // Edit and remove are handled by separate action classes that receive this panel, the grid
        // and the field.
        AbstractPickerField.Action editAction = new PickerFieldAction(this, "edit", grid, dsField);
        editAction.setIcon(FontAwesome.ELLIPSIS_H);

        dsField.addAction(editAction);

        AbstractPickerField.Action removeAction = new RemoveDataStoreAction(this, "remove", grid, dsField);
        removeAction.setIcon(FontAwesome.MINUS);

        dsField.addAction(removeAction);

        grid.addComponent(dsField, 0, row);
        grid.setComponentAlignment(dsField, Alignment.MIDDLE_CENTER);

        return row + 1;
    }

    /**
     * Replaces the store at row and refreshes that row's field; row must be a valid list index or
     * set throws. The field is made writable only for the update, since Vaadin refuses setValue on
     * a read-only field. An IllegalStateException signals that column 0 of the row holds no
     * PickerField.
     */
    public int updateDataStore(GridLayout grid, int row, DataStore store) {
        dataStores.set(row, store);

        Component component = grid.getComponent(0, row);
        if (component instanceof PickerField) {
            component.setReadOnly(false);
            ((PickerField) component).setValue(store.getDescription());
            component.setReadOnly(true);
            return row;
        }
        throw new IllegalStateException("Unable to get component for row " + row);
    }

    /**
     * Returns the live working list, not a copy.
     */
    public List<DataStore> getDataStores() {
        return dataStores;
    }

    private Component createBuildOptionsLayout() {
        VerticalLayout buildLayout = new VerticalLayout();
        buildLayout.setMargin(true);
        buildLayout.setSpacing(true);
        buildLayout.setWidth(450, Sizeable.Unit.PIXELS);
        buildLayout.setStyleName("border-panel");

        supportGroovyField = new CheckBox();
        supportGroovyField.setImmediate(true);
        supportGroovyField.addValueChangeListener(modifiedChangeListener);
        supportGroovyField.setCaption(msg.get("AdvancedProjectPropertiesPanel.groovySupport"));
        buildLayout.addComponent(supportGroovyField);

        return buildLayout;
    }

    /**
     * Creates a required port field checked by PortValidator and appends it to the container in
     * call order. No modified listener is attached; isChangeTomcatPorts compares the values
     * instead.
     */
    private TextField createPortField(String caption, ComponentContainer portsLayout) {
        TextField portField = new TextField(caption);
        portField.setImmediate(true);
        portField.setRequired(true);
        portField.setRequiredError("Field " + caption + " is required\n");
        portField.setWidth(100, Sizeable.Unit.PIXELS);
        portField.addValidator(new PortValidator(this, msg.get("AdvancedProjectPropertiesPanel.invalidPort")));
        portsLayout.addComponent(portField);
        return portField;
    }

    private HorizontalLayout createModulePrefixComponent() {
        String captionPrefixName = msg.get("AdvancedProjectPropertiesPanel.modulePrefix");
        HorizontalLayout modulePrefixLayout = new HorizontalLayout();
        prefixField = new TextField();
        prefixField.setImmediate(true);
        prefixField.setRequired(true);
        prefixField.setRequiredError(msg.format("AdvancedProjectPropertiesPanel.fieldRequiredMessage",
                captionPrefixName));
        prefixField.setWidth(120, Sizeable.Unit.PIXELS);
        prefixField.addValueChangeListener(modifiedChangeListener);
        // The prefix is rejected whenever the module prefix pattern finds a match anywhere in it.
        prefixField.addValidator(new ModulePrefixValidator(
                msg.get("AdvancedProjectPropertiesPanel.inappropriateModulePrefix"), StudioRegex.MODULE_PREFIX_VALIDATOR));
        modulePrefixLayout.addComponent(prefixField);
        modulePrefixLayout.setComponentAlignment(prefixField, Alignment.MIDDLE_RIGHT);

        return modulePrefixLayout;
    }

    /**
     * A three-column row (label, version field, snapshot checkbox) where only the middle column
     * stretches.
     */
    private VerticalLayout createArtifactComponent() {
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.addStyleName("border-panel");
        GridLayout grid = new GridLayout(3, 1);
        grid.setWidth(100, Sizeable.UNITS_PERCENTAGE);
        grid.setSpacing(true);
        grid.setMargin(true);
        grid.setColumnExpandRatio(1, 1.0f);
        verticalLayout.addComponent(grid);

        Label versionLab = new Label(msg.get("AdvancedProjectPropertiesPanel.artifactVersion"));
        versionLab.setSizeUndefined();
        grid.addComponent(versionLab, 0, 0);
        grid.setComponentAlignment(versionLab, Alignment.MIDDLE_LEFT);

        versionField = new TextField();
        versionField.setWidth(100, Sizeable.UNITS_PERCENTAGE);
        versionField.setImmediate(true);
        versionField.setRequired(true);
        versionField.setRequiredError(msg.format("AdvancedProjectPropertiesPanel.fieldRequiredMessage",
                versionLab.getValue()));
        grid.addComponent(versionField, 1, 0);

        snapshotField = new CheckBox(msg.get("AdvancedProjectPropertiesPanel.artifactIsSnapshot"));
        snapshotField.setImmediate(true);
        grid.addComponent(snapshotField, 2, 0);
        grid.setComponentAlignment(snapshotField, Alignment.MIDDLE_LEFT);

        return verticalLayout;
    }

    /**
     * Builds one module's section: a header with the module name and an add button, then a
     * two-column grid with one spanning row per existing dependency. The grid is stored under the
     * module's name, so a second module with the same name would replace the first entry.
     */
    private VerticalLayout createDependenciesComponent(Module module) {
        VerticalLayout verticalLayout = new VerticalLayout();

        verticalLayout.setStyleName("dependency-layout");
        verticalLayout.setWidth(100, Sizeable.UNITS_PERCENTAGE);

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setWidth(100, Sizeable.UNITS_PERCENTAGE);

        Label caption = new Label(module.toString());
        horizontalLayout.addComponent(caption);
        horizontalLayout.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);
        horizontalLayout.setExpandRatio(caption, 1.0f);

        GridLayout grid = new GridLayout(2, 1);
        grid.setWidth(100, Sizeable.UNITS_PERCENTAGE);
        grid.setColumnExpandRatio(1, 1.0f);

        Button addBtn = createAddDependencyBtn(grid, module);

        horizontalLayout.addComponent(addBtn);
        horizontalLayout.setComponentAlignment(addBtn, Alignment.MIDDLE_RIGHT);

        verticalLayout.addComponent(horizontalLayout);

        int row = 0;
        for (MavenDependency mavenDependency : module.getMavenDependencies()) {
            // Initial rows are not focused; only rows added by the user request focus.
            row = createDependencyRow(grid, row, false, mavenDependency, module);
        }

        verticalLayout.addComponent(grid);

        dependenciesMap.put(module.getName(), grid);
        return verticalLayout;
    }

    private Button createAddDependencyBtn(GridLayout grid, Module module) {
        Button addBtn = new StudioButton();
        addBtn.setStyleName("add-dependency-btn");
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.addClickListener(new AddRowListener(this, grid, module));
        return addBtn;
    }

    /**
     * Validates fields in order and stops at the first InvalidValueException, so later fields are
     * not checked once one fails.
     */
    public void validate() throws Validator.InvalidValueException {
        prefixField.validate();
        versionField.validate();
        tomcatPortField.validate();
        shutdownPortField.validate();
        ajpPortField.validate();
        debugPortField.validate();

        validateDependencies();
    }

    /**
     * Grows the grid by one row when row is past its end, then lets the new row span both columns.
     * Returns the next free row, so callers chain calls, e.g. rows 0, 1, 2 for three dependencies.
     */
    public int createDependencyRow(GridLayout grid, int row, boolean focus,
                                    MavenDependency mavenDependency, Module module) {
        if (grid.getRows() < row + 1) {
            grid.setRows(grid.getRows() + 1);
        }

        DependencyLayout dependencyLayout = new DependencyLayout(grid, mavenDependency, module);
        if (focus) {
            dependencyLayout.focus();
        }

        grid.addComponent(dependencyLayout, 0, row, 1, row);
        return row + 1;
    }

    /**
     * A module counts as changed as soon as its stored dependencies differ by equals from the set
     * rebuilt from its grid; the first such module ends the scan.
     */
    protected boolean isChangeDependencies() {
        for (Module module : project.getModules()) {
            if (!module.getMavenDependencies().equals(getMavenDependencies(module))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Objects.equals treats two nulls as equal, so an unset port matches an empty project value of
     * null.
     */
    protected boolean isChangeTomcatPorts() {
        return !Objects.equals(tomcatPortField.getValue(), project.getTomcatPort())
                || !Objects.equals(shutdownPortField.getValue(), project.getTomcatShutdownPort())
                || !Objects.equals(debugPortField.getValue(), project.getTomcatDebugPort())
                || !Objects.equals(ajpPortField.getValue(), project.getTomcatAjpPort());
    }

    protected boolean isChangeArtifactVersion() {
        // The checkbox's Boolean is compared with the project's flag after autoboxing.
        return !Objects.equals(versionField.getValue(), project.getArtifactVersion())
                || !Objects.equals(snapshotField.getValue(), project.isArtifactSnapshot());
    }

    /**
     * Each module first receives a new LinkedHashSet built from its grid; only then does each
     * event collect its changes. Events with changes are posted one by one, followed by a single
     * MavenDependencyChangeEvent if at least one was posted. Fresh events are created at the end
     * so the next commit starts from new ones.
     */
    protected void commitDependencies() {
        for (Module module : project.getModules()) {
            module.setMavenDependencies(new LinkedHashSet<>(getMavenDependencies(module)));
        }

        boolean hasChanges = false;
        for (ModuleChangeEvent changeEvent : moduleChangeEvents) {
            changeEvent.collectChanges();
            if (changeEvent.hasChanges()) {
                eventEngine.post(changeEvent);
                hasChanges = true;
            }
        }

        if (hasChanges) {
            eventEngine.post(new MavenDependencyChangeEvent());
        }

        resetModuleChangeEvent();
    }

    /**
     * Only TextField cells in column 1 of each dependency grid are validated; any other component
     * in that cell is skipped.
     */
    protected void validateDependencies() {
        for (GridLayout grid : dependenciesMap.values()) {
            for (int row = 0; row < grid.getRows(); row++) {
                Component configuration = grid.getComponent(1, row);
                if (configuration instanceof TextField) {
                    ((TextField) configuration).validate();
                }
            }
        }
    }

    /**
     * AdvancedProjectPropertiesPanel should call this after committing data changing
     */
    public void resetModuleChangeEvent() {
        // Discards old events and creates one per current module, so modules added or removed
        // since the last call are reflected.
        moduleChangeEvents.clear();
        for (Module module : project.getModules()) {
            moduleChangeEvents.add(new ModuleChangeEvent(module, this));
        }
    }

    /**
     * Reads each row's column 0; rows holding no DependencyLayout, null dependencies and ones with
     * a blank configuration are skipped. The LinkedHashSet keeps row order and drops duplicates; a
     * module with no grid yields an empty set.
     */
    private Set<MavenDependency> getMavenDependencies(Module module) {
        GridLayout grid = dependenciesMap.get(module.getName());

        Set<MavenDependency> result = new LinkedHashSet<>();

        if (grid == null) return result;

        for (int row = 0; row < grid.getRows(); row++) {
            Component dependencyLayout = grid.getComponent(0, row);
            if (dependencyLayout instanceof DependencyLayout) {
                MavenDependency mavenDependency = ((DependencyLayout) dependencyLayout).getMavenDependency();
                if (mavenDependency != null && StringUtils.isNotBlank(mavenDependency.getConfiguration())) {
                    result.add(mavenDependency);
                }
            }
        }
        return result;
    }

    @Override
    public void openingFocus() {
        // Focuses the prefix field when it exists and is editable, otherwise the panel itself.
        if (prefixField != null && FormHelper.isEditable((Field) prefixField)) {
            prefixField.focus();
        } else {
            focus();
        }
    }

    /**
     * Validates the module prefix against a pattern that describes what must not appear in it.
     */
    private class ModulePrefixValidator extends AbstractStringValidatorExt {
        private Pattern pattern;

        public ModulePrefixValidator(String errorMessage, Pattern pattern) {
            super(errorMessage);
            this.pattern = pattern;
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            // Valid only when the pattern finds no match anywhere in the value.
            return !pattern.matcher(value).find();
        }
    }

    /**
     * One dependency row: a configuration combo box and a read-only group-artifact-version picker.
     * The row's MavenDependency is replaced by a new object on each edit rather than changed in
     * place.
     */
    private class DependencyLayout extends HorizontalLayout {
        private final PickerField gavField;
        private final ComboBox configurationField;
        private MavenDependency mavenDependency;

        public DependencyLayout(GridLayout grid, MavenDependency mavenDependency, Module module) {
            setSpacing(true);
            setWidth("100%");

            configurationField = new ComboBox();
            configurationField.setWidth(120, Sizeable.UNITS_PIXELS);
            configurationField.setImmediate(true);
            configurationField.setNullSelectionAllowed(false);

            for (String knownConfiguration : GLOBAL_KNOWN_CONFIGURATIONS) {
                configurationField.addItem(knownConfiguration);
            }

            if ("web".equals(module.getName())) {
                for (String knownConfiguration : WEB_KNOWN_CONFIGURATIONS) {
                    configurationField.addItem(knownConfiguration);
                }
            }

            // A configuration missing from both lists is added as an item so the combo box, which
            // disallows null, can still select it.
            String mavenDependencyConfiguration = mavenDependency.getConfiguration();
            if (!GLOBAL_KNOWN_CONFIGURATIONS.contains(mavenDependencyConfiguration)
                    && !WEB_KNOWN_CONFIGURATIONS.contains(mavenDependencyConfiguration)) {
                configurationField.addItem(mavenDependencyConfiguration);
            }

            // The value is set before the listener is added, because the listener reads
            // getMavenDependency(), which stays null until the end of this constructor.
            configurationField.setValue(mavenDependencyConfiguration);
            // Builds a new dependency with the chosen configuration and the current one's
            // coordinates and closure block, then installs it through setMavenDependency.
            configurationField.addValueChangeListener((Property.ValueChangeListener & Serializable)
                    event -> {
                        String config = (String) event.getProperty().getValue();
                        MavenDependency copyMavenDependency = new MavenDependency(config,
                                getMavenDependency().getGroupArtifactVersion());
                        copyMavenDependency.setClosureBlock(getMavenDependency().getClosureBlock());
                        setMavenDependency(copyMavenDependency);
                    }
            );
            addComponent(configurationField);

            gavField = new PickerField();
            gavField.addStyleName("group-artifact-version-field");
            gavField.setWidth(100, Sizeable.UNITS_PERCENTAGE);
            gavField.setImmediate(true);
            // Typing is disabled; the coordinates change only through the editor dialog.
            gavField.setEnabledTextField(false);

            AbstractPickerField.Action openEditorAction = new AbstractPickerField.Action("openEditor") {
                @Override
                protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                    showDependencyContentDialog();
                }
            };
            openEditorAction.setIcon(FontAwesome.ELLIPSIS_H);
            gavField.addAction(openEditorAction);

            AbstractPickerField.Action removeAction = new AbstractPickerField.Action("removeDependency") {
                @Override
                protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                    // Finds this row's area in the grid; null means the row is already gone.
                    // removeRow shifts later rows up, so getMavenDependencies stops seeing the
                    // dependency.
                    GridLayout.Area areaRemoveBtn = grid.getComponentArea(DependencyLayout.this);
                    if (areaRemoveBtn == null) return;
                    grid.removeRow(areaRemoveBtn.getRow1());
                }
            };
            removeAction.setIcon(FontAwesome.MINUS);
            gavField.addAction(removeAction);

            // Installs a new MavenDependency built from the passed one, which also fills both
            // fields.
            setMavenDependency(new MavenDependency(mavenDependency));
            addComponent(gavField);
            setExpandRatio(gavField, 1.0f);
        }

        /**
         * Opens an editor seeded with the dependency's string form; when it closes with a non-null
         * committed dependency, that dependency replaces this row's one.
         */
        private void showDependencyContentDialog() {
            DependencyEditor dependencyEditor = new DependencyEditor(app);
            dependencyEditor.setDependency(mavenDependency.toString());
            dependencyEditor.addCloseListener((Window.CloseListener & Serializable) e -> {
                MavenDependency committedMavenDependency = dependencyEditor.getCommittedMavenDependency();
                if (committedMavenDependency != null) {
                    setMavenDependency(committedMavenDependency);
                }
            });
            app.showWindow(dependencyEditor);
        }

        public MavenDependency getMavenDependency() {
            return mavenDependency;
        }

        /**
         * The field is assigned before the combo box is updated: a changed configuration fires the
         * combo listener, which reads getMavenDependency() and re-installs an equal copy.
         */
        public void setMavenDependency(MavenDependency mavenDependency) {
            this.mavenDependency = mavenDependency;
            configurationField.setValue(mavenDependency.getConfiguration());
            gavField.setValue(mavenDependency.getGroupArtifactVersion());
        }

        @Override
        public void focus() {
            // Focus goes to the coordinates picker, used when a user-added row requests focus.
            gavField.focus();
        }
    }
}
