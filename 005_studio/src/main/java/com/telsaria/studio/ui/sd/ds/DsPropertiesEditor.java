/*
 * Edits a datasource's property list in a table dialog, where each row holds a name and either a
 * datatype or a class. The editProperties method must run before the dialog is shown: it registers
 * the column generators, creates a fresh container and loads one row per DsPropertyValue child. On
 * commit, every row is validated and duplicate names are rejected before any row is written back
 * into its model. The rebuilt DsPropertiesValue is then handed to the calling DsPropertiesField
 * and the dialog closes. Datatype choices are the basic datatypes plus custom ones, and class
 * choices are project and base-project entities and enums.
 */
package com.telsaria.studio.ui.sd.ds;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypesManager;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractPropertyValueEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertiesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class DsPropertiesEditor extends AbstractPropertyValueEditor {

    protected DatatypesManager datatypesManager;

    protected Project project;
    /**
     * Target of a successful commit, set by editProperties; while it is null, commit does nothing.
     */
    protected Field field;

    public DsPropertiesEditor(App app) {
        super(app, "Properties");
        this.datatypesManager = app.getBean(DatatypesManager.class);
        this.project = app.getBean(Project.class);
    }

    public void editProperties(DsPropertiesValue properties, DsPropertiesField field) {
        this.field = field;

        // Dropping the generators first means a repeated editProperties call replaces them instead
        // of registering a second generator for the same column id.
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("datatype");
        table.removeGeneratedColumn("clazz");

        table.addGeneratedColumn("name", new StringColumnGenerator());
        // The option lists are computed once here, so datatypes or classes added while the dialog
        // is open are not offered until it is reopened.
        table.addGeneratedColumn("datatype", new SelectColumnGenerator(getDatatypes(), false));
        table.addGeneratedColumn("clazz", new SelectColumnGenerator(getClassOptions(), false));
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        // The hidden _ITEM_ column keeps the row's model object, so writeItem updates that same
        // DsPropertyValue rather than building a new one.
        container.addContainerProperty("_ITEM_", DsPropertyValue.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("datatype", String.class, "");
        container.addContainerProperty("clazz", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "name", "datatype", "clazz"});
        table.setColumnHeaders(new String[]{"", "name", "datatype", "class"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 150);
        table.setColumnWidth("datatype", 260);
        table.setColumnWidth("clazz", 260);

        // Rows are loaded before editorInitialized is set, so the flag is only true once the table
        // holds the current properties.
        setValue(properties);

        editorInitialized = true;
    }

    /**
     * Clears the table and refills it from the value's children; a null value leaves it empty.
     * Children that are not DsPropertyValue are skipped without using an id, so children
     * [property, other, property] become rows 0 and 1.
     */
    private void setValue(DsPropertiesValue properties) {
        container.removeAllItems();
        if (properties == null)
            return;

        int nextItemId = 0;
        for (ValueModel model : properties.getChildren()) {
            if (model instanceof DsPropertyValue)
                nextItemId = readProperty(nextItemId, (DsPropertyValue) model);
        }
    }

    /**
     * Null model values are stored as empty strings, matching the container defaults, so validate
     * treats a missing value like a cleared one. Returns the id for the next row.
     */
    private int readProperty(int itemId, DsPropertyValue property) {
        Item item = container.addItem(itemId);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);
        FormHelper.setPropertyValue(item.getItemProperty("name"),
                Strings.nullToEmpty((String) property.getPropertyValue("name")));
        FormHelper.setPropertyValue(item.getItemProperty("datatype"),
                Strings.nullToEmpty((String) property.getPropertyValue("datatype")));
        String fqnValue = Strings.nullToEmpty((String) property.getPropertyValue("clazz"));

        FormHelper.setPropertyValue(item.getItemProperty("clazz"), fqnValue);

        return ++itemId;
    }

    /**
     * Basic datatype names come first, in enum order, followed by custom datatype names.
     */
    private List<String> getDatatypes() {
        List<String> result = new ArrayList<>();
        for (Datatypes.BasicDatatype basicDatatype : Datatypes.BasicDatatype.values()) {
            result.add(basicDatatype.getName());
        }

        for (CustomDatatype customDatatype : datatypesManager.getCustomDatatypes()) {
            result.add(customDatatype.getDatatypeName());
        }
        return result;
    }

    /**
     * Maps each caption to a fully qualified name. The LinkedHashMap keeps insertion order:
     * project entities, project enums, base entities, then base enums, each group sorted. A later
     * put with an existing caption replaces its name but keeps its position. Enums are only
     * offered when the base projects group is on platform 6.7 or later.
     */
    private Map<String, String> getClassOptions() {

        boolean platform_6_7_plus = BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup());

        Map<String, String> result = new LinkedHashMap<>();

        List<Entity> projectEntities = new ArrayList<>(project.getEntities());
        // Sorted by toString because that string is also the entity's caption.
        projectEntities.sort(Comparator.comparing(Entity::toString));

        List<com.telsaria.studio.common.model.Enum> projectEnums;
        List<com.telsaria.studio.common.model.Enum> baseEnums;

        if (platform_6_7_plus) {
            projectEnums = new ArrayList<>(project.getEnums());
            projectEnums.sort(Comparator.comparing(com.telsaria.studio.common.model.Enum::getClassName));

            baseEnums = (List) project.allBaseProjects().stream()
                    .flatMap(baseProject -> baseProject.getEnums().stream())
                    .sorted(Comparator.comparing(com.telsaria.studio.common.model.Enum::getClassName))
                    .collect(Collectors.toList());
        } else {
            projectEnums = new ArrayList<>();
            baseEnums = new ArrayList<>();
        }

        List<Entity> baseEntities = (List) project.allBaseProjects().stream()
                .flatMap(baseProject -> baseProject.getSuitableEntities(project).stream())
                .sorted(Comparator.comparing(Entity::toString)).collect(Collectors.toList());

        for (Entity e : projectEntities) {
            result.put(e.toString(), e.getFqn());
        }

        for (com.telsaria.studio.common.model.Enum anEnum : projectEnums) {
            // Project enums that share a class name are captioned with toString() so they can be
            // told apart. Unique ones show just the class name. Base enums use toString() when
            // their class name is already taken as a caption.
            boolean sameClassNameExists = projectEnums.stream()
                    .filter(e -> ObjectUtils.equals(e.getClassName(), anEnum.getClassName()))
                    .anyMatch(t -> t != anEnum);
            // Example: two project enums with class name Status are both captioned by toString(),
            // while a lone Color enum is captioned "Color".
            String caption = sameClassNameExists ? anEnum.toString() : anEnum.getClassName();
            result.put(caption, anEnum.getFqn());
        }

        // A base entity whose toString matches a project entity's caption overwrites that entry's
        // name in place.
        for (Entity e : baseEntities) {
            result.put(e.toString(), e.getFqn());
        }

        for (com.telsaria.studio.common.model.Enum e : baseEnums) {
            // Example: if a project enum already took the caption "Status", a base enum Status
            // uses toString(). If the project had two Status enums captioned by toString(), the
            // key "Status" is free and the base enum takes it.
            String caption = result.containsKey(e.getClassName()) ? e.toString() : e.getClassName();
            result.put(caption, e.getFqn());
        }

        return result;
    }

    @Override
    public void editProperty(Object value, Field field) {
        //do nothing
    }

    @Override
    protected void commit() {
        // A commit before editProperties has supplied a target field is ignored.
        if (field == null) {
            return;
        }

        DsPropertiesValue value = buildValue();
        // A null value means a notification was already shown; the dialog stays open so the user
        // can correct the rows.
        if (value != null) {
            field.setValue(value);
            close();
        }
    }

    /**
     * Makes two passes: the first validates every row and collects names, and the second writes
     * the rows into their models. Returns null at the first failing row.
     */
    private DsPropertiesValue buildValue() {
        DsPropertiesValue result = new DsPropertiesValue();
        result.setAncestorModel(ancestorValue);

        List<String> existsPropertyNames = new ArrayList<>();

        for (Object itemId : container.getItemIds()) {

            Item item = container.getItem(itemId);

            if (!validate(item)) {
                return null;
            }

            String propertyName = (String) item.getItemProperty("name").getValue();

            // Names are compared with equals, so "id" twice is rejected while "Id" and "id" are
            // both accepted.
            if (existsPropertyNames.contains(propertyName)) {
                app.showWrapNotification(msg.format("DsPropertiesEditor.ambiguousPropertyName",
                        new Object[]{propertyName}));
                return null;
            } else {
                existsPropertyNames.add(propertyName);
            }
        }

        // Rows are written into their models only once every row is valid, so a failed commit
        // leaves the models untouched.
        for (Object itemId : container.getItemIds()) {
            result.getChildren().add(writeItem(container.getItem(itemId)));
        }
        return result;
    }

    /**
     * A row passes only with a non-blank name and exactly one of datatype or class filled in;
     * whitespace-only text counts as blank.
     */
    private boolean validate(Item item) {
        String name = (String) item.getItemProperty("name").getValue();
        if (StringUtils.isBlank(name)) {
            app.showWrapNotification(msg.get("DsPropertiesEditor.nameRequired"));
            return false;
        }

        String datatype = (String) item.getItemProperty("datatype").getValue();
        String classValue = (String) item.getItemProperty("clazz").getValue();

        if (StringUtils.isBlank(classValue) && StringUtils.isBlank(datatype)) {
            app.showWrapNotification(msg.get("DsPropertiesEditor.datatypeOrClassRequired"));
            return false;
        }

        if (StringUtils.isNotBlank(classValue) && StringUtils.isNotBlank(datatype)) {
            app.showWrapNotification(msg.format("DsPropertiesEditor.ambiguousPropertyType", new Object[]{name}));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // Reuses the model held in _ITEM_, which was either loaded by readProperty or created by
        // addNewItem.
        DsPropertyValue value = (DsPropertyValue) item.getItemProperty("_ITEM_").getValue();

        writeProperty("name", item, value, null);
        writeProperty("clazz", item, value, null);
        writeProperty("datatype", item, value, null);

        return value;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        // Giving each new row its own model keeps _ITEM_ non-null for writeItem.
        DsPropertyValue value = new DsPropertyValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }
}
