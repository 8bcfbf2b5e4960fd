/*
 * A dialog editor for a list of data-source properties. edit() rebuilds the table's generated
 * columns and a fresh ItemContainer, then loads each DsPropertyValue child of the given value as a
 * row keyed by position. Each row keeps its model object in the hidden "_ITEM_" property next to
 * editable name, datatype and class strings. The datatype choices combine DataType names with
 * editor service items, and the class choices map display labels to fully qualified names of
 * project and group entities and enums. On commit, rows are checked and names must be unique, then
 * each row is written back into its model, gathered into a new DsPropertiesValue and set on the
 * owning field before the window closes.
 */
package com.telsaria.studio.ui.sd.properties;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.editor.EditorItem;
import com.telsaria.studio.backend.ed.editor.EditorService;
import com.telsaria.studio.backend.util.ProjectGroupUtils;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumDescriptor;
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
import com.telsaria.studio.ui.container.ItemContainer;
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

    protected EditorService editorService;

    protected Project projectModel;

    /**
     * Field that receives the built value on commit. It is set by edit(), and commit() does
     * nothing while it is null.
     */
    protected Field ownerField;

    public DsPropertiesEditor(App app) {
        super(app, "Properties");
        this.editorService = app.getBean(EditorService.class);
        this.projectModel = app.getBean(Project.class);
    }

    public void edit(DsPropertiesValue value, DsPropertiesField propertyField) {
        this.ownerField = propertyField;

        // The old generators are removed first so that calling edit() again on the same editor
        // re-adds each column id without meeting one already registered.
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("datatype");
        table.removeGeneratedColumn("clazz");

        table.addGeneratedColumn("name", new StringColumnGenerator());
        table.addGeneratedColumn("datatype", new SelectColumnGenerator(getDataTypes(), false));
        table.addGeneratedColumn("clazz", new SelectColumnGenerator(getClassNames(), false));

        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A new container on each call drops rows from any earlier edit. The container properties
        // must exist before fillContainer(), because addRow() reads item properties by these ids.
        container = new ItemContainer();
        table.setContainerDataSource(container);

        // Holds the model object itself and is not among the visible columns, so writeItem() can
        // update the same DsPropertyValue the row came from.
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

        fillContainer(value);
        editorInitialized = true;
    }

    /**
     * A null value leaves an empty table. Children that are not DsPropertyValue get no row, so
     * they are absent from the value built on commit. Example: children [A, X, B] with X of
     * another type give rows 0 (A) and 1 (B).
     */
    private void fillContainer(DsPropertiesValue dataSet) {
        container.removeAllItems();
        if (dataSet == null) {
            return;
        }
        int pos = 0;
        for (ValueModel valueModel : dataSet.getChildren()) {
            if (valueModel instanceof DsPropertyValue) {
                pos = addRow(pos, (DsPropertyValue) valueModel);
            }
        }
    }

    /**
     * The item id is the running position, and the returned pos + 1 is the id for the next row.
     * Null model values become empty strings, and a model value that is not a String fails the
     * cast with ClassCastException.
     */
    private int addRow(int pos, DsPropertyValue value) {
        Item item = container.addItem(pos);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        FormHelper.setPropertyValue(item.getItemProperty("name"), Strings.nullToEmpty((String) value.getPropertyValue("name")));
        FormHelper.setPropertyValue(item.getItemProperty("datatype"), Strings.nullToEmpty((String) value.getPropertyValue("datatype")));
        String clazz = Strings.nullToEmpty((String) value.getPropertyValue("clazz"));
        FormHelper.setPropertyValue(item.getItemProperty("clazz"), clazz);

        ++pos;
        return pos;
    }


    /**
     * DataType names come first in enum order, followed by editor item names. Duplicates are kept.
     */
    private List<String> getDataTypes() {
        List<String> items = new ArrayList<>();
        for (DataType dataType : DataType.values()) {
            items.add(dataType.getName());
        }
        List<EditorItem> entities = editorService.getItems();
        for (EditorItem item : entities) {
            items.add(item.getName());
        }
        return items;
    }


    /**
     * Returns label to FQN in insertion order: project entities, project enums, group entities,
     * then group enums, each sorted. A later put with an equal label replaces the earlier FQN but
     * keeps its place. Enums are included only when useBase is true, while group entities are
     * always included.
     */
    private Map<String, String> getClassNames() {
        boolean useBase = ProjectGroupUtils.isBase(projectModel.getBaseProjectsGroup());
        Map<String, String> clazzes = new LinkedHashMap<>();
        List<Entity> entities = new ArrayList<>(projectModel.getEntities());
        // Sorted by toString() because that string is also the entity's label.
        entities.sort(Comparator.comparing(Entity::toString));
        List<EnumDescriptor> enums;
        List<EnumDescriptor> baseEnums;
        if (useBase) {
            enums = new ArrayList<>(projectModel.getEnums());
            enums.sort(Comparator.comparing(EnumDescriptor::getClassName));
            baseEnums = projectModel.getGroups().stream()
                    .flatMap(it -> it.getEnums().stream())
                    .sorted(Comparator.comparing(EnumDescriptor::getClassName))
                    .collect(Collectors.toList());
        } else {
            enums = new ArrayList<>();
            baseEnums = new ArrayList<>();
        }
        List<Entity> baseEntities = projectModel.getGroups().stream()
                .flatMap(it -> it.getEntities(projectModel).stream())
                .sorted(Comparator.comparing(Entity::toString))
                .collect(Collectors.toList());
        for (Entity entity : entities) {
            clazzes.put(entity.toString(), entity.getFqn());
        }
        // Enums get a toString() label when their class names clash. Base enums use it when their
        // class name is already taken as a label.
        for (EnumDescriptor enumDescriptor : enums) {
            //if two enums with same className we use toString()
            if (enums.stream().filter(enumEntity -> ObjectUtils.equals(enumEntity.getClassName(), enumDescriptor.getClassName()))
                    .anyMatch(objEntity -> objEntity != enumDescriptor)) {
                clazzes.put(enumDescriptor.toString(), enumDescriptor.getFqn());
            } else {
                clazzes.put(enumDescriptor.getClassName(), enumDescriptor.getFqn());
            }
        }
        // Group entities are labelled by toString() too, so one equal to a project entity label
        // overwrites that entry's FQN.
        for (Entity entity : baseEntities) {
            clazzes.put(entity.toString(), entity.getFqn());
        }
        for (EnumDescriptor enumDescriptor : baseEnums) {
            String label = clazzes.containsKey(enumDescriptor.getClassName())
                    ? enumDescriptor.toString() : enumDescriptor.getClassName();
            clazzes.put(label, enumDescriptor.getFqn());
        }
        return clazzes;
    }

    @Override
    public void editProperty(Object propertyId, Field ownerField) {
        // nothing to do
    }

    /**
     * When buildValue() returns null, a warning has already been shown and the window stays open
     * for correction.
     */
    @Override
    protected void commit() {
        if (ownerField == null) {
            return;
        }
        DsPropertiesValue dataSet = buildValue();
        if (dataSet != null) {
            ownerField.setValue(dataSet);
            close();
        }
    }

    /**
     * Works in two passes: every row is validated and checked for a repeated name before any row
     * is written, so no model is changed unless all rows pass. Names are compared exactly, with no
     * trimming or case folding. Example: names "a", "b", "a" trigger the ambiguous-name warning on
     * the third row and return null.
     */
    private DsPropertiesValue buildValue() {
        DsPropertiesValue dataSet = new DsPropertiesValue();
        dataSet.setAncestorModel(ancestorValue);
        List<String> names = new ArrayList<>();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validateItem(item)) {
                return null;
            }
            String name = (String) item.getItemProperty("name").getValue();
            if (names.contains(name)) {
                app.showWarning(msg.getMessage("DsPropertiesEditor.ambiguousPropertyName", new Object[]{name}));
                return null;
            }
            names.add(name);
        }
        for (Object itemId : container.getItemIds()) {
            dataSet.getChildren().add(writeItem(container.getItem(itemId)));
        }
        return dataSet;
    }

    /**
     * Requires a non-blank name and exactly one of datatype or class. Example: datatype "String"
     * with an empty class passes, both empty fails, and both set fails as ambiguous.
     */
    private boolean validateItem(Item item) {
        String name = (String) item.getItemProperty("name").getValue();
        if (StringUtils.isBlank(name)) {
            app.showWarning(msg.getMessage("DsPropertiesEditor.nameRequired"));
            return false;
        }

        String dataType = (String) item.getItemProperty("datatype").getValue();
        String clazz = (String) item.getItemProperty("clazz").getValue();
        if (StringUtils.isBlank(clazz) && StringUtils.isBlank(dataType)) {
            app.showWarning(msg.getMessage("DsPropertiesEditor.datatypeOrClassRequired"));
            return false;
        }
        if (StringUtils.isNotBlank(clazz) && StringUtils.isNotBlank(dataType)) {
            app.showWarning(msg.getMessage("DsPropertiesEditor.ambiguousPropertyType", new Object[]{name}));
            return false;
        }
        return true;
    }

    /**
     * The cell values are written into the row's own model object, which is returned as is. That
     * object is the instance taken from the input value, or the one created in addNewItem().
     */
    @Override
    protected ValueModel writeItem(Item item) {
        DsPropertyValue dsColumn = (DsPropertyValue) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, dsColumn, null);
        writeProperty("clazz", item, dsColumn, null);
        writeProperty("datatype", item, dsColumn, null);
        return dsColumn;
    }

    /**
     * New rows get a fresh DsPropertyValue in "_ITEM_" so writeItem() has a model to write into.
     */
    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        DsPropertyValue model = new DsPropertyValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), model);
        return item;
    }
}
