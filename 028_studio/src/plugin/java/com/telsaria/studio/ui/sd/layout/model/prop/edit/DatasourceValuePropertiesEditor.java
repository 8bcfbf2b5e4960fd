/*
 * Edits a datasource's list of properties in a table window. editProperty opens the window and
 * loads each DatasourceProperty child of the given root into a container row keyed by consecutive
 * integers, and keeps the property object in the hidden _ITEM_ column. The name, datatype and
 * class cells are edited through generated columns. The datatype choices come from the basic and
 * custom datatypes, and the class choices from the entities and enums of this project and its base
 * projects. On commit every row is validated before any is written back, and only a fully valid
 * list goes to the commit listener, after which the window closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class DatasourceValuePropertiesEditor extends AbstractPropertyValueEditor {

    /**
     * Source of the entities, enums and base projects offered as class choices.
     */
    private final StudioProject studioProject;
    protected DatatypeManager datatypeManager;
    /**
     * Set by editProperty; while it is null, commit does nothing and the window stays open.
     */
    private CommitListener commitListener;

    public DatasourceValuePropertiesEditor(Project project) {
        super(project, "Properties");
        datatypeManager = DatatypeManager.getInstance(project);
        studioProject = StudioProject.getInstance(project);
    }

    /**
     * Rebuilds the table for a new root on each call. Generated columns are removed before they
     * are added again, so a column id never gets a second generator. The option lists are read
     * once here, so datatypes or entities added later appear only on the next call. The container
     * is replaced and its properties are declared before setValue fills it.
     */
    private void editPropertyList(DatasourceProperties rootProperty) {
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("datatype");
        table.removeGeneratedColumn("class");
        table.addGeneratedColumn("name", new StringColumnGenerator());
        table.addGeneratedColumn("datatype", new SelectColumnGenerator(getDatatypes(), false));
        table.addGeneratedColumn("class", new SelectColumnGenerator(getClassOptions(), false));
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", DatasourceProperty.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("datatype", String.class, "");
        container.addContainerProperty("class", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "name", "datatype", "class"});
        table.setColumnHeaders("", "name", "datatype", "class");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 150);
        table.setColumnWidth("datatype", 260);
        table.setColumnWidth("class", 260);

        setValue(rootProperty);
        editorInitialized = true;
    }

    /**
     * Clears the old rows first, so a null root leaves an empty table. Children that are not a
     * DatasourceProperty are skipped and use no item id, so the ids stay consecutive: a property,
     * another value model and a property give rows 0 and 1.
     */
    private void setValue(DatasourceProperties rootProperty) {
        container.removeAllItems();
        if (rootProperty == null) {
            return;
        }
        int i = 0;
        for (ValueModel child : rootProperty.getChildren()) {
            if (child instanceof DatasourceProperty) {
                i = readProperty(i, (DatasourceProperty) child);
            }
        }
    }

    /**
     * Adds one row under the given id and returns the next free id. A missing name, datatype or
     * class becomes an empty string, which matches the container defaults.
     */
    private int readProperty(int index, DatasourceProperty property) {
        Item row = container.addItem(index);
        FormHelper.setPropertyValue(row.getItemProperty("_ITEM_"), property);
        FormHelper.setPropertyValue(row.getItemProperty("name"),
                Strings.nullToEmpty((String) property.getPropertyValue("name")));
        FormHelper.setPropertyValue(row.getItemProperty("datatype"),
                Strings.nullToEmpty((String) property.getPropertyValue("datatype")));
        String className = Strings.nullToEmpty((String) property.getPropertyValue("class"));
        FormHelper.setPropertyValue(row.getItemProperty("class"), className);
        index++;
        return index;
    }

    /**
     * Basic datatype names come first, in enum declaration order, and custom datatype names follow
     * in the order the manager returns them; duplicates are kept.
     */
    private List<String> getDatatypes() {
        List<String> result = new ArrayList<>();
        for (BasicDatatype item : BasicDatatype.values()) {
            result.add(item.getName());
        }
        for (CustomDatatype item : datatypeManager.loadAllCustomDatatypes()) {
            result.add(item.getDatatypeName());
        }
        return result;
    }

    /**
     * Maps each display label to a fully qualified name in insertion order: project entities
     * sorted by toString, project enums sorted by class name, then base-project entities and
     * enums. Putting a label that is already present replaces its name but keeps its first
     * position, so a base entity whose toString equals a project entity's points that label at the
     * base class.
     */
    private Map<String, String> getClassOptions() {
        Map<String, String> result = new LinkedHashMap<>();
        List<Entity> entities = new ArrayList<>(studioProject.getEntities());
        entities.sort(Comparator.comparing(Entity::toString));
        List<com.telsaria.studio.backend.model.Enum> enums = new ArrayList<>(studioProject.getEnums());
        enums.sort(Comparator.comparing(com.telsaria.studio.backend.model.Enum::getClassName));
        List<com.telsaria.studio.backend.model.Enum> baseEnums =
                studioProject.allBaseProjects().stream()
                        .flatMap(baseProject -> baseProject.getEnums().stream())
                        .sorted(Comparator.comparing(com.telsaria.studio.backend.model.Enum::getClassName))
                        .collect(Collectors.toList());
        List<Entity> baseEntities =
                studioProject.allBaseProjects().stream()
                        .flatMap(baseProject -> baseProject.getSuitableEntities(studioProject).stream())
                        .sorted(Comparator.comparing(Entity::toString))
                        .collect(Collectors.toList());
        for (Entity entity : entities) {
            result.put(entity.toString(), entity.getFqn());
        }
        // An enum is labelled by its simple class name unless a different enum object in this
        // project has the same class name, in which case toString is used. Two enums both named
        // Status therefore each get their toString label, while a lone Priority gets "Priority".
        for (com.telsaria.studio.backend.model.Enum e : enums) {
            result.put(enums.stream()
                    .filter(item -> ObjectUtils.equals(item.getClassName(), e.getClassName()))
                    .anyMatch(item -> item != e) ?
                    e.toString() : e.getClassName(), e.getFqn());
        }

        for (Entity entity : baseEntities) {
            result.put(entity.toString(), entity.getFqn());
        }
        // Base-project enums always use the simple class name, without the ambiguity check above.
        for (com.telsaria.studio.backend.model.Enum e : baseEnums) {
            result.put(e.getClassName(), e.getFqn());
        }
        return result;
    }

    /**
     * A null from buildValue means a notification was already shown, so the window stays open and
     * the rows can be corrected.
     */
    @Override
    protected void commit() {
        if (commitListener == null) return;
        DatasourceProperties value = buildValue();
        if (value != null) {
            commitListener.commitValue(value);
            close();
        }
    }

    /**
     * Runs two passes over the rows in container order. The first pass validates each row and
     * rejects exact duplicate names, stopping at the first problem. The second pass writes the
     * rows, so a rejected commit leaves every stored DatasourceProperty unchanged. Names are
     * compared case-sensitively, so "code" and "Code" both pass.
     */
    private DatasourceProperties buildValue() {
        DatasourceProperties rootProperty = new DatasourceProperties();
        rootProperty.setAncestorModel(ancestorValue);
        List<String> simpleNames = new ArrayList<>();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item))
                return null;
            String name = (String) item.getItemProperty("name").getValue();
            if (simpleNames.contains(name)) {
                CubaNotificationsManager.showNotification(SdResourceBundle.message("DsPropertiesEditor.ambiguousPropertyName", name));
                return null;
            }
            simpleNames.add(name);
        }
        for (Object itemId : container.getItemIds()) {
            rootProperty.getChildren().add(writeItem(container.getItem(itemId)));
        }
        return rootProperty;
    }

    /**
     * A row needs a non-blank name and exactly one of datatype or class; both blank and both
     * filled are each rejected with their own notification.
     */
    private boolean validate(Item item) {
        String name = (String) item.getItemProperty("name").getValue();
        if (StringUtils.isBlank(name)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("DsPropertiesEditor.nameRequired"));
            return false;
        }

        String datatype = (String) item.getItemProperty("datatype").getValue();
        String className = (String) item.getItemProperty("class").getValue();
        if (StringUtils.isBlank(className) && StringUtils.isBlank(datatype)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("DsPropertiesEditor.datatypeOrClassRequired"));
            return false;
        }
        if (StringUtils.isNotBlank(className) && StringUtils.isNotBlank(datatype)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message(
                    "DsPropertiesEditor.ambiguousPropertyType", name));
            return false;
        }

        return true;
    }

    /**
     * value must be a DatasourceProperties or null, and null gives an empty table. The listener is
     * stored before the window opens because commit reads it.
     */
    @Override
    public void editProperty(Object value, CommitListener commitListener) {
        this.commitListener = commitListener;
        MainUi.getCurrentMainUi().addWindow(this);
        focus();
        editPropertyList((DatasourceProperties) value);
    }

    /**
     * Writes the cells back into the DatasourceProperty held in the row and returns that same
     * instance, so rows loaded from the model update those objects in place.
     */
    @Override
    protected ValueModel writeItem(Item sourceItem) {

        DatasourceProperty targetProperty = (DatasourceProperty) sourceItem.getItemProperty("_ITEM_").getValue();
        writeProperty("name", sourceItem, targetProperty, null);
        writeProperty("class", sourceItem, targetProperty, null);
        writeProperty("datatype", sourceItem, targetProperty, null);
        return targetProperty;
    }

    /**
     * Gives each new row a fresh DatasourceProperty, so writeItem finds an object in _ITEM_ to
     * fill.
     */
    @Override
    protected Item addNewItem() {
        Item row = super.addNewItem();
        DatasourceProperty property = new DatasourceProperty();
        FormHelper.setPropertyValue(row.getItemProperty("_ITEM_"), property);
        return row;
    }

    /**
     * The title becomes the window caption.
     */
    @Override
    public void setTitle(String title) {
        setCaption(title);
    }
}
