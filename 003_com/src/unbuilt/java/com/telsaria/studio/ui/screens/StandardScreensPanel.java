/*
 * Wizard step where the user chooses whether standard screens are generated for mapped entities,
 * and where they go. A checkbox turns the module, package and menu fields and the entity table on
 * or off. The module combo lists modules that have a screen configuration, and each table row has
 * its own screens-type selector. The constructor builds the form, then the table, and calls
 * initDefaults last, because the values set there fire listeners that reach the fields and the
 * table. Callers pass entities with setEntities and then call refresh to fill the table.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.MenuItem2;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.dbfirst.WizardStep;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StandardScreensPanel extends VerticalLayout implements WizardStep {

    private final Messages messages;
    private final Project project;
    private final Component table;
    private final App app;

    /**
     * Backs the table; only refresh fills it, from entities.
     */
    private BeanItemContainer<MappingEntity> entitiesContainer = new BeanItemContainer<>(MappingEntity.class);
    /**
     * Every entity passed in by the caller, including join tables and embeddables that refresh
     * keeps out of the table.
     */
    private List<MappingEntity> entities = new ArrayList<>();

    private CheckBox createScreensCheckBox;
    private ComboBox moduleComboBox;
    /**
     * These two fields are package-private, unlike the other fields, so other classes in this
     * package can read and set them.
     */
    TextField packageField;
    ComboBox menuComboBox;

    public StandardScreensPanel(Messages messages, Project project, App app) {
        this.messages = messages;
        this.project = project;
        this.app = app;

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        addComponent(createSettingsLayout());

        table = createEntitiesTable();
        addComponent(table);
        setExpandRatio(table, 1);

        initDefaults();
    }

    /**
     * The table column shows getClearTable of each entity, the name column comes from the bean
     * container, and standardScreens holds a combo box for each row.
     */
    private Component createEntitiesTable() {
        Table table = new Table();
        table.setSizeFull();
        table.setImmediate(true);
        table.setSelectable(true);

        table.setContainerDataSource(entitiesContainer);

        // The intersection cast makes the lambda serializable, so the generated column can be
        // serialized with the table.
        table.addGeneratedColumn("table", (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
            MappingEntity entity = (MappingEntity) itemId;
            return entity.getClearTable();
        });
        table.addGeneratedColumn("standardScreens", new ScreensTypeCellGenerator(this));

        table.setVisibleColumns("table", "name", "standardScreens");
        table.setColumnHeaders(messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"), messages.getMessage("StandardScreensPanel.standardScreens"));

        return table;
    }

    /**
     * Fallback order for the preset module: web, then GuiDependencyGroup, then desktop. The module
     * stays null when the project has none of them. When no module offers screens, the checkbox is
     * locked and every field and the table are disabled, so screens cannot be requested.
     */
    private void initDefaults() {
        boolean hasUIModules = !moduleComboBox.getContainerDataSource().getItemIds().isEmpty();
        if (hasUIModules) {
            createScreensCheckBox.setValue(true);
            Module module = project.getModule(WebModule.class);
            if (module == null)
                module = project.getModule(GuiDependencyGroup.class);
            if (module == null)
                module = project.getModule(DesktopModule.class);
            moduleComboBox.setValue(module);
        } else {
            createScreensCheckBox.setReadOnly(true);
            setFieldsEnabled(false);
        }
    }

    private Component createSettingsLayout() {
        FormGridLayout layout = new FormGridLayout();
        layout.setWidth(400, Unit.PIXELS);

        createScreensCheckBox = new CheckBox(messages.getMessage("StandardScreensPanel.createStandardScreens"));
        createScreensCheckBox.addValueChangeListener(new CreateScreensListener(this));

        // The checkbox spans both grid columns of the first row.
        layout.addComponent(createScreensCheckBox, 0, 0, 1, 0);
        layout.newLine();

        String caption = messages.getMessage("StandardScreensPanel.inModule");
        moduleComboBox = new ComboBox(caption);
        moduleComboBox.setWidth(100, Unit.PERCENTAGE);
        moduleComboBox.setRequired(true);
        moduleComboBox.setRequiredError(messages.format("fieldRequiredMsg", caption));
        // Only modules with a non-null screen configuration are offered, and initDefaults treats
        // an empty list as having no UI modules.
        for (Module module : project.getModules()) {
            if (module.getScreenConfig() != null)
                moduleComboBox.addItem(module);
        }
        moduleComboBox.setNullSelectionAllowed(false);
        moduleComboBox.addValueChangeListener(new ModuleChangeListener(this));

        layout.addField(moduleComboBox);

        caption = messages.getMessage("StandardScreensPanel.package");
        packageField = new TextField(caption);
        packageField.setWidth(100, Unit.PERCENTAGE);
        packageField.setRequired(true);
        packageField.setRequiredError(messages.format("fieldRequiredMsg", caption));
        // The package must be a valid package name and must fall under the project's root package.
        packageField.addValidator(new PackageNameValidator());
        packageField.addValidator(new RootPackageValidator(project.getRootPackage()));

        layout.addField(packageField);

        caption = messages.getMessage("StandardScreensPanel.menu");
        menuComboBox = new ComboBox(caption);
        menuComboBox.setWidth(100, Unit.PERCENTAGE);
        menuComboBox.setNullSelectionAllowed(true);

        // The menu is first filled from the GuiDependencyGroup module, which fillMenuItems swaps
        // for the web or desktop module.
        fillMenuItems(project.getModule(GuiDependencyGroup.class), menuComboBox);
        layout.addField(menuComboBox);

        return layout;
    }

    /**
     * The checkbox itself is not touched here, so it can still switch the rest back on.
     */
    void setFieldsEnabled(boolean enabled) {
        moduleComboBox.setEnabled(enabled);
        packageField.setEnabled(enabled);
        menuComboBox.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    /**
     * Example: root package a.b and a module named web give a.b.web.
     */
    public String buildPackageName(Module module) {
        return project.getRootPackage() + "." + module.getName();
    }

    /**
     * Clears the combo, picks the module that supplies the menu, collects its menu entries and
     * preselects the first one. A desktop or web module passed in is used as given. With no
     * module, or no entries, the combo stays empty and unset.
     */
    protected void fillMenuItems(Module module, ComboBox comboBox) {
        comboBox.removeAllItems();
        // the menu is taken from the web module, falling back to the desktop module
        if (module == null || module instanceof GuiDependencyGroup) {
            module = project.getModule(WebModule.class);
        }
        if (module == null) {
            module = project.getModule(DesktopModule.class);
        }
        if (module == null)
            return;

        List<MenuItem2> menuItems = new ArrayList<>();
        collectMenuItems(module.getMenuConfig().getRoot(), menuItems);

        if (!menuItems.isEmpty()) {
            for (MenuItem2 menuItem : menuItems) {
                comboBox.addItem(menuItem);
            }
            comboBox.setValue(menuItems.get(0));
        }
    }

    /**
     * Depth-first pre-order walk. Each submenu that is neither a screen item nor a separator is
     * added before its own submenus, and a skipped entry's children are skipped too. Example: a
     * root holding menu A (with menu B and a screen item) and a separator yields [A, B].
     */
    protected void collectMenuItems(MenuItem2 menuItem, List<MenuItem2> menuItems) {
        for (MenuItem2 subMenuItem : menuItem.getSubmenus()) {
            if (!(subMenuItem instanceof MenuScreenItem) && !subMenuItem.isSeparator()) {
                menuItems.add(subMenuItem);
                collectMenuItems(subMenuItem, menuItems);
            }
        }
    }

    public boolean isCreateScreens() {
        return createScreensCheckBox.getValue();
    }

    public Module getSelectedModule() {
        return (Module) moduleComboBox.getValue();
    }

    public String getPackageName() {
        return packageField.getValue();
    }

    public MenuItem2 getSelectedMenu() {
        return (MenuItem2) menuComboBox.getValue();
    }

    /**
     * Passes at once when screens are not wanted. Otherwise the fields are checked in the order
     * module, package, menu, and the first failure's message is shown and the step is rejected.
     */
    @Override
    public boolean validate() {
        if (!isCreateScreens()) {
            return true;
        }
        try {
            moduleComboBox.validate();
            packageField.validate();
            menuComboBox.validate();
        } catch (Validator.InvalidValueException e) {
            app.showError(e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void refresh() {
        // Rebuilds the table from entities and leaves out join tables and embeddables. setEntities
        // alone never updates the table.
        entitiesContainer.removeAllItems();
        for (MappingEntity entity : entities) {
            if (!entity.getStatus().contains(MappingEntity.Status.JOIN_TABLE) && !entity.isEmbeddable())
                entitiesContainer.addItem(entity);
        }
    }

    /**
     * The list reference is stored as given; the table shows it only after the next refresh.
     */
    public void setEntities(List<MappingEntity> entities) {
        this.entities = entities;
    }

    public List<MappingEntity> getEntities() {
        return entities;
    }
}
