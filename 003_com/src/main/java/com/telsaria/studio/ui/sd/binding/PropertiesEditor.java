/*
 * Edits a datasource's list of properties in a table dialog. bindValue builds the name, datatype
 * and class columns, loads each DsPropertyValue child of the given value as one row and marks the
 * editor initialized. Cells hold plain strings, while the hidden "_ITEM_" column keeps the row's
 * own DsPropertyValue. On commit, buildValue checks every row and name uniqueness before writing
 * cells back into those objects, then passes the new DsPropertiesValue to the PropertiesField that
 * opened the editor and closes the window.
 */
package com.telsaria.studio.ui.sd.binding;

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

public class PropertiesEditor extends AbstractPropertyValueEditor {

    /**
     * Supplies the custom datatypes offered in the datatype column.
     */
    protected DatatypesManager datatypeStore;
    /**
     * Source of the entities and enums for the class column and of the base-project platform
     * check.
     */
    protected Project metaModel;
    /**
     * Receives the committed value; while it is null, commit does nothing.
     */
    protected Field propertiesField;

    public PropertiesEditor(App app) {
        super(app, "Properties");
        datatypeStore = app.getBean(DatatypesManager.class);
        metaModel = app.getBean(Project.class);
    }

    /**
     * Any generators left from an earlier bind are removed before the new ones are added, and a
     * new container replaces the old one, so binding again starts from a fresh table.
     */
    public void bindValue(DsPropertiesValue value, PropertiesField datasourceField) {
        this.propertiesField = datasourceField;

        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("datatype");
        table.removeGeneratedColumn("clazz");

        table.addGeneratedColumn("name", new StringColumnGenerator());
        // Both choice lists are computed once per bind, so datatypes or types added later appear
        // only after the editor is bound again.
        table.addGeneratedColumn("datatype", new SelectColumnGenerator(datatypeNames(), false));
        table.addGeneratedColumn("clazz", new SelectColumnGenerator(availableTypes(), false));

        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        // "_ITEM_" is a container property but not a visible column; it carries the
        // DsPropertyValue that writeItem later fills.
        container.addContainerProperty("_ITEM_", DsPropertyValue.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("datatype", String.class, "");
        container.addContainerProperty("clazz", String.class, "");
        table.setVisibleColumns("_ACTIONS_", "name", "datatype", "clazz");
        table.setColumnHeaders("", "name", "datatype", "class");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 150);
        table.setColumnWidth("datatype", 260);
        table.setColumnWidth("clazz", 260);

        // Runs only after the container and its properties exist, because addRow writes into those
        // properties.
        fillContainer(value);

        editorInitialized = true;
    }

    /**
     * A null value leaves an empty table. Only DsPropertyValue children become rows and other
     * children are skipped. Ids are consecutive from 0 in child order, so children [A, other, B]
     * give ids 0 and 1.
     */
    private void fillContainer(DsPropertiesValue value) {
        container.removeAllItems();
        if (value == null)
            return;

        int i = 0;
        for (ValueModel child : value.getChildren()) {
            if (child instanceof DsPropertyValue)
                i = addRow(i, (DsPropertyValue)child);
        }
    }

    /**
     * Null cell values are stored as "" to match the container defaults and the blank checks in
     * validateItem. Returns the next free item id.
     */
    private int addRow(int i, DsPropertyValue prop) {
        Item item = container.addItem(i);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), prop);
        FormHelper.setPropertyValue(item.getItemProperty("name"), Strings.nullToEmpty((String)prop.getPropertyValue("name")));
        FormHelper.setPropertyValue(item.getItemProperty("datatype"), Strings.nullToEmpty((String)prop.getPropertyValue("datatype")));
        String clazz = Strings.nullToEmpty((String)prop.getPropertyValue("clazz"));
        FormHelper.setPropertyValue(item.getItemProperty("clazz"), clazz);
        i++;
        return i;
    }

    /**
     * Basic datatypes come first in enum order, then custom ones; duplicate names are kept.
     */
    private List<String> datatypeNames() {
        List<String> datatypeNames = new ArrayList<>();
        for (Datatypes.BasicDatatype basicDatatype : Datatypes.BasicDatatype.values()) {
            datatypeNames.add(basicDatatype.getName());
        }
        for (CustomDatatype customDatatype : datatypeStore.getCustomDatatypes()) {
            datatypeNames.add(customDatatype.getDatatypeName());
        }
        return datatypeNames;
    }

    /**
     * Maps display name to fully qualified name. The LinkedHashMap keeps insertion order: project
     * entities, project enums, base entities, base enums. A later put with an existing key
     * replaces the value but keeps the first position. Enums are added only when the platform
     * check passes; base-project entities are added either way.
     */
    private Map<String, String> availableTypes() {
        boolean parentSupported = BaseProjectVersions.platform_6_7_plus(metaModel.getBaseProjectsGroup());

        Map<String, String> result = new LinkedHashMap();
        List<Entity> modelEntities = new ArrayList<>(metaModel.getEntities());
        modelEntities.sort(Comparator.comparing(Entity::toString));
        List<com.telsaria.studio.common.model.Enum> modelEnums;
        List<com.telsaria.studio.common.model.Enum> parentEnums;
        if (parentSupported) {
            modelEnums = new ArrayList<>(metaModel.getEnums());
            modelEnums.sort(Comparator.comparing(com.telsaria.studio.common.model.Enum::getClassName));
            parentEnums = (List) metaModel.allBaseProjects().stream()
                    .flatMap(it -> it.getEnums().stream())
                    .sorted(Comparator.comparing(com.telsaria.studio.common.model.Enum::getClassName)).collect(Collectors.toList());
        } else {
            modelEnums = new ArrayList<>();
            parentEnums = new ArrayList<>();
        }
        List<Entity> parentEntities = (List) metaModel.allBaseProjects().stream()
                .flatMap(it -> it.getSuitableEntities(metaModel).stream())
                .sorted(Comparator.comparing(Entity::toString)).collect(Collectors.toList());

        // entities of current project
        for (Entity entity : modelEntities) {
            result.put(entity.toString(), entity.getFqn());
        }

        // enums of current project; the full name is shown when several enums share a class name
        for (com.telsaria.studio.common.model.Enum model : modelEnums) {
            // The stream includes model itself, so anyMatch(it != model) asks whether another enum
            // shares the class name: two enums named Status both show toString(), while a single
            // one shows Status.
            String displayName = modelEnums.stream()
                    .filter(it -> ObjectUtils.equals(it.getClassName(), model.getClassName()))
                    .anyMatch(it -> it != model) ? model.toString() : model.getClassName();
            result.put(displayName, model.getFqn());
        }

        // entities of base projects
        for (Entity entity : parentEntities) {
            // A base entity whose toString() equals a project entity's replaces that entry's fully
            // qualified name.
            result.put(entity.toString(), entity.getFqn());
        }

        // enums of base projects
        for (com.telsaria.studio.common.model.Enum parentEnum : parentEnums) {
            // Base-project enums use the bare class name, or toString() when that name is
            // already taken.
            String displayName = result.containsKey(parentEnum.getClassName())
                    ? parentEnum.toString() : parentEnum.getClassName();
            // If toString() is also taken, this put overwrites the earlier entry.
            result.put(displayName, parentEnum.getFqn());
        }

        return result;
    }

    @Override
    public void editProperty(Object o, Field field) {
    }

    @Override
    protected void commit() {
        // Without a bound field there is nowhere to send the result.
        if (propertiesField == null) return;

        DsPropertiesValue dsPropertiesValue = buildValue();
        // A null result means a notification was already shown; the window stays open so the rows
        // can be corrected.
        if (dsPropertiesValue != null) {
            propertiesField.setValue(dsPropertiesValue);
            close();
        }
    }

    private DsPropertiesValue buildValue() {
        DsPropertiesValue result = new DsPropertiesValue();
        // Ancestor model is taken over from the editor's state.
        result.setAncestorModel(ancestorValue);

        // Names are compared with equals, so "a" and "A" count as distinct, but a second "a" stops
        // the commit.
        List<String> namesList = new ArrayList<>();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            // checks that all required fields are filled and correct
            if (!validateItem(item)) {
                return null;
            }
            String name = (String) item.getItemProperty("name").getValue();
            // property names must be unique
            if (namesList.contains(name)) {
                app.showWrapNotification(msg.format("DsPropertiesEditor.ambiguousPropertyName", new Object[]{name}));
                return null;
            }
            namesList.add(name);
        }
        // Rows are written only once all of them passed, since writing mutates each row's
        // DsPropertyValue and reuses that same object as the child.
        for (Object itemId : container.getItemIds()) {
            ValueModel child = writeItem(container.getItem(itemId));
            result.getChildren().add(child);
        }
        return result;
    }

    /**
     * A row passes only when the name is not blank and exactly one of datatype and class is set.
     * For example, datatype "string" with an empty class passes, and both set fails.
     */
    private boolean validateItem(Item item) {
        String nameValue = (String) item.getItemProperty("name").getValue();
        // check if name is not set
        if (StringUtils.isBlank(nameValue)) {
            app.showWrapNotification(msg.get("DsPropertiesEditor.nameRequired"));
            return false;
        }
        String datatypeValue = (String) item.getItemProperty("datatype").getValue();
        String classValue = (String) item.getItemProperty("clazz").getValue();
        // check if either datatype or class is not set
        if (StringUtils.isBlank(classValue) && StringUtils.isBlank(datatypeValue)) {
            app.showWrapNotification(msg.get("DsPropertiesEditor.datatypeOrClassRequired"));
            return false;
        }
        // check if both class and datatype are set
        if (StringUtils.isNotBlank(classValue) && StringUtils.isNotBlank(datatypeValue)) {
            app.showWrapNotification(msg.format("DsPropertiesEditor.ambiguousPropertyType", new Object[]{nameValue}));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // Returns this same object after filling it, so the result's children are the rows' own
        // objects.
        DsPropertyValue prop = (DsPropertyValue) item.getItemProperty("_ITEM_").getValue();

        writeProperty("name", item, prop, null);
        writeProperty("clazz", item, prop, null);
        writeProperty("datatype", item, prop, null);

        return prop;
    }

    @Override
    protected Item addNewItem() {
        // New rows get a fresh DsPropertyValue so writeItem always has an object to fill.
        Item item = super.addNewItem();
        DsPropertyValue prop = new DsPropertyValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), prop);
        return item;
    }
}
