/*
 * Handles the "columns" property of a GridLayout, whose value is a GridColumnsValue read from and
 * written to a "columns" child element. Reading goes through the inherited invokeGetter, while
 * writing calls the layout's setColumnsValue directly. isSameValues compares the model and GUI
 * values through isEqual rather than by reference. createHandler supplies no handler object.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class GridLayoutColumnsComponentProperty extends ObjectComponentProperty {

    public GridLayoutColumnsComponentProperty() {
        super("columns", null, GridLayout.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               CodeNavigator codeNavigator) {
        // Returning null means this property supplies no editor object of its own.
        return null;
    }

    @Override
    public String getGetterName() {
        return "getColumnsValue";
    }

    @Override
    public GridColumnsValue getValue(Component component) {
        // Delegates to the inherited invokeGetter, passing this property, and casts the result to
        // GridColumnsValue.
        return (GridColumnsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        ((GridLayout)component).setColumnsValue((GridColumnsValue) value);
    }

    @Override
    public GridColumnsValue fromXml(Element owner) {
        if (owner == null)
            return null;
        // A missing "columns" child yields null, not an empty value.
        Element columnsElement = DomUtil.getChild(owner, "columns");
        if (columnsElement != null) {
            GridColumnsValue columnsValue = new GridColumnsValue();
            columnsValue.fromXml(columnsElement);
            return columnsValue;
        }
        return null;
    }

    /**
     * Writing is left entirely to GridColumnsValue.toXml, given the owner element and the app.
     */
    @Override
    protected void _toXml(Element owner, Object value, App app) {
        ((GridColumnsValue)value).toXml(owner, app);
    }

    @Override
    public String getSetterName() {
        return "setColumnsValue";
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("columns");
    }

    @Override
    public boolean isSameValues(Object valueFromModel, Object valueFromGui) {
        // When the model value is set, its isEqual against the GUI value decides. When it is null,
        // the two match only if the GUI value is null too, so null against a present value counts
        // as a difference.
        if (valueFromModel != null)
            return ((FieldsValue) valueFromModel).isEqual((ValueModel) valueFromGui);
        return valueFromGui == null;
    }
}
