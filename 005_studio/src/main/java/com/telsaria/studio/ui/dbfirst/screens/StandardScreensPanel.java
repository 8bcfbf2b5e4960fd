/*
 * Panel where the user decides whether standard screens are generated for mapped entities, and
 * chooses the module, package and menu to use. The constructor builds the settings form, then the
 * entity table, then runs initSettingsField. activate refills the table from the list given to
 * setEntities and leaves out join-table and embeddable entities. Each row's combo writes the
 * chosen screen type straight into its MappingEntity. commit validates the settings only when the
 * checkbox is ticked, and the getters expose the chosen values.
 */
package com.telsaria.studio.ui.dbfirst.screens;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.validator.JavaPackageNameValidator;
import com.telsaria.studio.ui.common.validator.PackageInsideRootPackageValidator;
import com.telsaria.studio.ui.dbfirst.GenerateModelPanel;
import com.telsaria.studio.ui.screens.ModuleChangeListener;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StandardScreensPanel extends VerticalLayout implements GenerateModelPanel {
    private final Messages msg;
    private final Project project;
    /**
     * Kept as a Component so that enableFields can disable the whole table along with the settings
     * fields.
     */
    private final Component table;
    private final App app;
    private CheckBox createSdScreensCheckBox;
    private ComboBox moduleField;
    /**
     * Public, unlike the other fields, so code holding this panel can reach these two fields
     * directly.
     */
    public TextField packageField;
    public ComboBox menuComboBox;
    /**
     * Rows shown in the table. activate rebuilds them from entities, so this is always a filtered
     * view of that list.
     */
    private BeanItemContainer<MappingEntity> entityBeans = new BeanItemContainer<>(MappingEntity.class);
    /**
     * Starts empty, so calling activate before setEntities shows an empty table.
     */
    private List<MappingEntity> entities = new ArrayList<>();

    public StandardScreensPanel(Messages msg, Project project, App app) {
        this.msg = msg;
        this.project = project;
        this.app = app;

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        Component settingsPanel = createSettingsPanel();
        addComponent(settingsPanel);

        table = createEntitiesTable();
        addComponent(table);
        // Ratio 1 gives the table all leftover height, while the settings form keeps its natural
        // size.
        setExpandRatio(table, 1f);

        // Must come after the table is assigned, because it can call enableFields, which touches
        // the table; running it earlier would dereference a null table.
        initSettingsField();
    }

    private Component createEntitiesTable() {
        Table table = new Table();
        table.setSizeFull();
        table.setImmediate(true);
        table.setSelectable(true);
        table.setContainerDataSource(entityBeans);

        // The intersection cast makes the lambda itself Serializable, matching the rest of the
        // Vaadin component tree.
        table.addGeneratedColumn("table", (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
            MappingEntity mappingEntity = (MappingEntity) itemId;
            return mappingEntity.getClearTable();
        });

        // A new combo is built for every rendered row, so the selection lives only in the
        // MappingEntity, not in the table's container.
        table.addGeneratedColumn("standardScreens", new Table.ColumnGenerator() {
            @Override
            public Object generateCell(Table source, final Object itemId, Object columnId) {
                final MappingEntity mappingEntity = (MappingEntity) itemId;

                ComboBox standardScreensField = new ComboBox();
                standardScreensField.setWidth(100, Sizeable.Unit.PERCENTAGE);
                standardScreensField.setNullSelectionAllowed(false);
                standardScreensField.setTextInputAllowed(false);
                standardScreensField.addItems((Object[]) MappingEntity.StandardScreensType.values());
                // The listener is registered before the initial setValue below. An entity with no
                // type therefore gets BROWSER_AND_EDITOR stored on it as soon as its row is
                // rendered.
                standardScreensField.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        mappingEntity.setStandardScreensType((MappingEntity.StandardScreensType) event.getProperty().getValue());
                    }
                });

                MappingEntity.StandardScreensType standardScreensType = mappingEntity.getStandardScreensType();
                standardScreensField.setValue(standardScreensType != null
                        ? standardScreensType
                        : MappingEntity.StandardScreensType.BROWSER_AND_EDITOR);

                return standardScreensField;
            }
        });

        // "name" is a property of the MappingEntity bean; the other two columns are generated
        // above.
        table.setVisibleColumns("table", "name", "standardScreens");
        table.setColumnHeaders(
                msg.get("SelectTablesForMappingPanel.table"),
                msg.get("MappingPanel.entity"),
                msg.get("StandardScreensPanel.standardScreens")
        );

        return table;
    }

    private void initSettingsField() {
        // Only modules with a screen config were added to the combo, so an empty combo means no
        // module can hold screens.
        boolean modulesExists = !moduleField.getContainerDataSource().getItemIds().isEmpty();
        if (modulesExists) {
            // Going from unticked to ticked fires the checkbox listener, which enables the fields.
            createSdScreensCheckBox.setValue(true);

            // Preference order is Web, then Gui, then Desktop. If the project has none of them,
            // the combo is set to null and the required check in commit will report it.
            Module defaultModule = project.getModuleOrNull(Module.Web.class);
            if (defaultModule == null) {
                defaultModule = project.getModuleOrNull(Module.Gui.class);
            }
            if (defaultModule == null) {
                defaultModule = project.getModuleOrNull(Module.Desktop.class);
            }
            moduleField.setValue(defaultModule);
        } else {
            // The checkbox stays unticked, so isCreateScreens is false and commit succeeds without
            // validating anything.
            createSdScreensCheckBox.setReadOnly(true);
            enableFields(false);
        }
    }

    private Component createSettingsPanel() {
        FormGridLayout container = new FormGridLayout();
        container.setWidth(400, Sizeable.Unit.PIXELS);

        createSdScreensCheckBox = new CheckBox(msg.get("StandardScreensPanel.createStandardScreens"));
        createSdScreensCheckBox.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean value = (boolean) event.getProperty().getValue();
                enableFields(value);
            }
        });
        // The checkbox spans columns 0 to 1 of row 0, so it sits above both the captions and the
        // fields.
        container.addComponent(createSdScreensCheckBox, 0, 0, 1, 0);

        container.newLine();

        String caption = msg.get("StandardScreensPanel.inModule");
        moduleField = new ComboBox(caption);
        moduleField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        moduleField.setRequired(true);
        moduleField.setRequiredError(msg.format("fieldRequiredMsg", caption));

        // Modules without a screen config are never offered.
        for (Module module : project.getModules()) {
            if (module.getScreenConfig() != null) {
                moduleField.addItem(module);
            }
        }
        moduleField.setNullSelectionAllowed(false);
        moduleField.addValueChangeListener(new ModuleChangeListener(this));
        container.addField(moduleField);

        caption = msg.get("StandardScreensPanel.package");
        packageField = new TextField(caption);
        packageField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        packageField.setRequired(true);
        packageField.setRequiredError(msg.format("fieldRequiredMsg", caption));
        packageField.addValidator(new JavaPackageNameValidator());
        // The package must be a valid Java package name and must lie inside the project's root
        // package.
        packageField.addValidator(new PackageInsideRootPackageValidator(project.getRootPackage()));
        container.addField(packageField);

        caption = msg.get("StandardScreensPanel.menu");
        menuComboBox = new ComboBox(caption);
        menuComboBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // The menu may be left empty. Its first list comes from the Gui module, which
        // initMenuSelect redirects to Web, or to Desktop if there is no Web module.
        menuComboBox.setNullSelectionAllowed(true);
        initMenuSelect(project.getModuleOrNull(Module.Gui.class), menuComboBox);
        container.addField(menuComboBox);

        return container;
    }

    /**
     * Toggles the three settings fields and the table together; the checkbox itself is left alone.
     */
    private void enableFields(boolean enabled) {
        moduleField.setEnabled(enabled);
        packageField.setEnabled(enabled);
        menuComboBox.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    /**
     * Builds the root package plus the module name; for example, root "com.example" and module
     * "web" give "com.example.web".
     */
    public String getPackage(Module module) {
        return project.getRootPackage() + "." + module.getName();
    }

    public void initMenuSelect(Module module, ComboBox menuItemField) {
        // The old items are cleared first, so repeated calls replace the list rather than append
        // to it.
        menuItemField.removeAllItems();

        // A null or Gui module is swapped for Web; if there is no Web module, Desktop is used. A
        // module of any other kind is used as given.
        if (module == null || module instanceof Module.Gui) {
            module = project.getModuleOrNull(Module.Web.class);
        }
        if (module == null) {
            module = project.getModuleOrNull(Module.Desktop.class);
        }
        if (module == null) {
            // With no usable module the combo stays empty, so getMenu returns null.
            return;
        }

        List<MenuItem> items = new ArrayList<>();
        findMenus(module.getMenuConfig().getRoot(), items);
        if (!items.isEmpty()) {
            for (MenuItem menuItem : items) {
                menuItemField.addItem(menuItem);
            }
            // The first folder found in depth-first order is preselected.
            menuItemField.setValue(items.get(0));
        }
    }

    /**
     * Walks the tree depth first and collects folders, skipping screen items and separators along
     * with their children. For example, root → [A → [B, screen S], separator] yields [A, B].
     */
    protected void findMenus(MenuItem rootItem, List<MenuItem> items) {
        for (MenuItem menuItem : rootItem.getSubmenus()) {
            if (!(menuItem instanceof MenuScreenItem) && !menuItem.isSeparator()) {
                items.add(menuItem);
                findMenus(menuItem, items);
            }
        }
    }

    public boolean isCreateScreens() {
        // The Object value is cast to boolean, which unboxes it.
        return (boolean) createSdScreensCheckBox.getValue();
    }

    public Module getModule() {
        return (Module) moduleField.getValue();
    }

    public String getPackage() {
        return packageField.getValue();
    }

    public MenuItem getMenu() {
        return (MenuItem) menuComboBox.getValue();
    }

    @Override
    public boolean commit() {
        // When screens are not wanted, the other fields are not checked at all.
        if (!isCreateScreens()) {
            return true;
        }
        try {
            // Fields are checked in order, so only the first failing field's message is shown, and
            // false tells the caller to stay on this panel.
            moduleField.validate();
            packageField.validate();
            menuComboBox.validate();

            return true;
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(e.getMessage());
            return false;
        }
    }

    @Override
    public void activate() {
        // Rebuilt from scratch on every activation, so changes to the entity list made since the
        // last call are picked up.
        entityBeans.removeAllItems();

        for (MappingEntity entity : entities) {
            // Status is a collection. Join tables and embeddables are never shown here and so get
            // no screen type set from this panel.
            if (!entity.getStatus().contains(MappingEntity.Status.JOIN_TABLE) && !entity.isEmbeddable()) {
                entityBeans.addItem(entity);
            }
        }
    }

    public void setEntities(List<MappingEntity> entities) {
        // The caller's list is kept by reference; activate reads it later.
        this.entities = entities;
    }

    public List<MappingEntity> getMappedEntities() {
        return entities;
    }

    public void setFieldsEnabled(Boolean enabled) {
        // A null value is treated as false.
        enableFields(Boolean.TRUE.equals(enabled));
    }
}
