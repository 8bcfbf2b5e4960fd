/*
 * Binds the monthNames property of Calendar components to a monthNames child element of the layout
 * XML, where it is held as a MonthNamesValue. fromXml reads the first such child into a new value,
 * and _toXml hands the value to its own serializer. The designer edits the property through an
 * editor that UiDesignerAdapter creates for the screen. Reading and writing the component go
 * through reflection, using the property's getter and setter names.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MonthNamesComponentProperty extends InfoBarObjectComponentProperty {

    public MonthNamesComponentProperty() {
        // The second argument is null, so this constructor supplies no default value.
        super("monthNames", null, Calendar.class);
    }

    @Override
    public MonthNamesValue fromXml(XmlTag tag) {
        if (tag == null)
            return null;

        XmlTag monthNamesTag = tag.findFirstSubTag("monthNames");
        // When no monthNames child exists, the method falls through and returns null rather than
        // an empty MonthNamesValue.
        if (monthNamesTag != null) {
            MonthNamesValue monthNames = new MonthNamesValue();
            monthNames.fromXml(monthNamesTag);
            return monthNames;
        }

        return null;
    }

    /**
     * The cast assumes the value is a MonthNamesValue; any other type throws ClassCastException.
     */
    @Override
    protected void _toXml(XmlTag tag, Object value) {
        ((MonthNamesValue)value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("monthNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createMonthNamesEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        return invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The setter is looked up with an exact MonthNamesValue parameter type, so a component
        // class without that exact signature throws NoSuchMethodException.
        component.getClass().getMethod(getSetterName(), MonthNamesValue.class).invoke(component, value);
    }

    @Override
    public @NotNull String getInfoBarIcon() {
        return "img/canvas/quick-action-m.svg";
    }
}
