/*
 * Handles the columns of table-like components as a TableColumns object read from a columns
 * sub-tag. Reading goes through the shared getter helper. Writing looks up, by reflection, a
 * setter that takes TableColumns. createHandler builds a columns editor with the screen,
 * component, code navigator and the dataGrid flag, and turns grouping off. GroupTable is refused
 * even when the base check would accept it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import lombok.SneakyThrows;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class TableColumnsComponentProperty extends ObjectComponentProperty {

    /**
     * Only passed on to the editor; reading and writing do not use it.
     */
    private boolean dataGrid;

    public TableColumnsComponentProperty(boolean dataGrid,
                                         Class<?> componentClass) {
        super("columns", null, componentClass);

        this.dataGrid = dataGrid;
    }

    @Override
    public boolean isValid(Class testClass) {
        return super.isValid(testClass) && !testClass.equals(GroupTable.class);
    }

    @Override
    public TableColumns getValue(Component component) {
        return (TableColumns) invokeGetter(this, component);
    }

    @SneakyThrows
    @Override
    public void setValue(Component component, Object value) {
        // getMethod finds only a public method with the setter name and exactly one TableColumns
        // parameter. A missing method or a failure inside invoke is rethrown unchecked through
        // SneakyThrows.
        Method method = component.getClass().getMethod(this.getSetterName(), TableColumns.class);
        method.invoke(component, value);
    }

    @Override
    public TableColumns fromXml(XmlTag xmlTag) {
        // A null tag and a tag without a columns sub-tag both give null.
        if (xmlTag == null) {
            return null;
        }

        XmlTag subTag = xmlTag.findFirstSubTag("columns");
        if (subTag != null) {
            TableColumns tableColumns = new TableColumns();
            tableColumns.fromXml(subTag);
            return tableColumns;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object valueObj) {
        TableColumns value = (TableColumns) valueObj;
        value.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("columns");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator){
        TableColumnsEditor handler = new TableColumnsEditor(screen.getProject());
        handler.setScreen(screen);
        handler.setGrouping(false);
        handler.setDataGrid(dataGrid);
        handler.setComponent(component);
        handler.setCodeNavigator(codeNavigator);
        return handler;
    }

    @Override
    public boolean isSameValues(Object oldValue, Object newValue) {
        // The old value must be a FieldsValue and the new value a ValueModel. Two nulls count as
        // equal. A null old value with a non-null new value counts as different.
        if (oldValue != null) {
            return ((FieldsValue) oldValue).isEqual((ValueModel) newValue);
        }

        return newValue == null;
    }
}
