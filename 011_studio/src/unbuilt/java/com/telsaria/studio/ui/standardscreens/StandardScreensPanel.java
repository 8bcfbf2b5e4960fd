/*
 * Gathers the options for generating standard screens: a create checkbox, a target module, a
 * package name and a parent menu. Below the form sits a table of entities with a screen type
 * column for each row. The constructor builds the form, then the table, then the defaults, because
 * the defaults write into form fields and fire their listeners. refresh rebuilds the table from
 * the list given by setEntities, and validate checks the form fields only when screen creation is
 * on. fillMenus and collectMenuItems fill the menu combo box from a module's menu tree.
 */
package com.telsaria.studio.ui.standardscreens;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.DataModuleDependencies;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuLink;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.generatemodel.PageView;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

public class StandardScreensPanel extends VerticalLayout implements PageView {
    private final Messages messages;
    private final Project metadata;
    /**
     * Kept as a field so the constructor can give it the layout's expand ratio.
     */
    final Component table;
    private final App app;

    /**
     * Holds only the rows being shown, while entities keeps the full list so refresh can filter it
     * again.
     */
    private BeanItemContainer<Entity> tableContainer = new BeanItemContainer<>(Entity.class);
    private List<Entity> entities = new ArrayList<>();

    private CheckBox createScreensCheckBox;
    ComboBox moduleComboBox;
    TextField packageNameField;
    ComboBox menuComboBox;

    public StandardScreensPanel(Messages messages, Project projectMetadata, App app) {
        this.messages = messages;
        this.metadata = projectMetadata;
        this.app = app;

        setSizeFull();
        setMargin(true);
        setSpacing(true);
        addComponent(createForm());
        table = createTable();

        addComponent(table);
        setExpandRatio(table, 1);

        // Must run after createForm, which creates the checkbox and the module combo box that this
        // sets.
        initDefaults();
    }

    private Component createTable() {
        Table table = new Table();
        table.setSizeFull();
        table.setImmediate(true);
        table.setSelectable(true);
        table.setContainerDataSource(tableContainer);

        table.addGeneratedColumn("standardScreens",
                new ScreensTypeColumnGenerator(this));

        table.setVisibleColumns("table", "name", "standardScreens");
        table.setColumnHeaders(
                messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"),
                messages.getMessage("StandardScreensPanel.standardScreens"));
        return table;
    }

    private void initDefaults() {
        createScreensCheckBox.setValue(true);
        // Setting the module fires the module combo box's change listener that createForm
        // registered.
        moduleComboBox.setValue(metadata.getByClass(ApplicationMenu.class));
    }

    private Component createForm() {
        FormGridLayout form = new FormGridLayout();
        form.setWidth(400, Sizeable.Unit.PIXELS);

        createScreensCheckBox = new CheckBox(messages.getMessage("StandardScreensPanel.createStandardScreens"));
        createScreensCheckBox.addValueChangeListener(new CreateScreensChangeListener(this));
        form.addComponent(createScreensCheckBox, 0, 0, 1, 0);
        form.newLine();

        String modulePropName = messages.getMessage("StandardScreensPanel.inModule");
        moduleComboBox = new ComboBox(modulePropName);
        moduleComboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        moduleComboBox.setRequired(true);
        moduleComboBox.setRequiredError(messages.getMessage("fieldRequiredMsg", new Object[]{modulePropName}));
        // Modules without a screen config are left out of the choices.
        for (Module module : metadata.getModules()) {
            if (module.getScreenConfig() != null)
                moduleComboBox.addItem(module);
        }
        moduleComboBox.setNullSelectionAllowed(false);
        moduleComboBox.addValueChangeListener(new ModuleChangeListener(this));
        form.addField(moduleComboBox);

        String packagePropName = messages.getMessage("StandardScreensPanel.package");
        packageNameField = new TextField(packagePropName);
        packageNameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        packageNameField.setRequired(true);
        packageNameField.setRequiredError(messages.getMessage("fieldRequiredMsg", new Object[]{packagePropName}));
        packageNameField.addValidator(new com.telsaria.studio.ui.common.validators.PackageNameValidator());
        // The package name must pass both the package name check and the check against the
        // project's root package.
        packageNameField.addValidator(new RootPackageValidator(metadata.getRootPackage()));
        form.addField(packageNameField);

        String menuPropName = messages.getMessage("StandardScreensPanel.menu");
        menuComboBox = new ComboBox(menuPropName);
        menuComboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        menuComboBox.setNullSelectionAllowed(true);
        // Starts from the DataModuleDependencies module, which fillMenus replaces with the
        // ApplicationMenu module.
        fillMenus(metadata.getByClass(DataModuleDependencies.class), menuComboBox);
        form.addField(menuComboBox);

        return form;
    }

    public String getFullPackageName(Module module) {
        // For example, root package com.example and module core give com.example.core.
        return metadata.getRootPackage() + "." + module.getName();
    }

    protected void fillMenus(Module module, ComboBox menuCb) {
        // The box is cleared first, so a module with no menu items leaves it empty instead of
        // showing the previous module's menus.
        menuCb.removeAllItems();

        // this module's menus are taken from the ApplicationMenu module
        if (module instanceof DataModuleDependencies) {
            module = metadata.findByClass(ApplicationMenu.class);
        }

        // Covers a null argument and a missing ApplicationMenu module from findByClass; in both
        // cases the box stays empty.
        if (module == null) return;

        List<MenuItem> items = new ArrayList<>();
        // Items are collected depth-first, parents before children. For a root with submenus A
        // (holding A1), a link L and B, the list is A, A1, B, and A becomes the selection.
        collectMenuItems(module.getMenuConfig().getRoot(), items);
        if (!items.isEmpty()) {
            for (MenuItem item : items) {
                menuCb.addItem(item);
            }
            menuCb.setValue(items.get(0));
        }
    }

    protected void collectMenuItems(MenuItem menuItem, List<MenuItem> items) {
        for (MenuItem item : menuItem.getSubmenus()) {
            // A link or separator is skipped together with everything under it, because recursion
            // only follows accepted items.
            if (!(item instanceof MenuLink) && !item.isSeparator()) {
                items.add(item);
                collectMenuItems(item, items);
            }
        }
    }

    public boolean isCreateScreens() {
        // Unboxing needs a non-null value; initDefaults sets the checkbox to true.
        return (Boolean) createScreensCheckBox.getValue();
    }

    public Module getModule() {
        return (Module) moduleComboBox.getValue();
    }

    public String getPackageName() {
        return (String) packageNameField.getValue();
    }

    public MenuItem getMenuItem() {
        return (MenuItem) menuComboBox.getValue();
    }

    @Override
    public boolean validate() {
        // With screen creation off, none of the form fields are checked.
        if (!isCreateScreens()) {
            return true;
        }
        try {
            // Fields are checked in order, and the first failure stops the rest, so only that
            // field's message is shown.
            moduleComboBox.validate();
            packageNameField.validate();
            menuComboBox.validate();
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotification(e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void refresh() {
        tableContainer.removeAllItems();
        for (Entity entity : entities) {
            // Excluded and embeddable entities get no row, so no screen type is chosen for them.
            if (!entity.getStatus().contains(EntityStatus.EXCLUDED) && !entity.isEmbeddable()) {
                tableContainer.addItem(entity);
            }
        }
    }

    /**
     * Only stores the list; the table changes at the next refresh.
     */
    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
