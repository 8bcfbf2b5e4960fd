/*
 * Defines the "monthNames" property of Calendar components, held as a MonthNamesValue in a child
 * <monthNames> tag. fromXml and _toXml hand that tag to the value object itself. Editing uses the
 * month-names editor from the project's UiDesignerAdapter, and the component is read and written
 * by reflection.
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
        super("monthNames", null, Calendar.class);
    }

    @Override
    public MonthNamesValue fromXml(XmlTag component) {
        // Returns null when there is no tag or no <monthNames> child, so an absent child reads as
        // no value.
        if (component == null) {
            return null;
        }
        XmlTag subTag = component.findFirstSubTag("monthNames");
        if (subTag == null) {
            return null;
        }
        MonthNamesValue value = new MonthNamesValue();
        // The new value object reads its contents from the child tag itself.
        value.fromXml(subTag);
        return value;
    }

    /**
     * Expects a non-null MonthNamesValue, which writes itself into the component tag.
     */
    @Override
    protected void _toXml(XmlTag component, Object value) {
        ((MonthNamesValue) value).toXml(component);
    }

    @Override
    public List<String> usedXmlTags() {
        // Declares <monthNames> as the child tag this property reads and writes.
        return Collections.singletonList("monthNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        return UiDesignerAdapter.getInstance(screen.getProject())
                .createMonthNamesEditor(component, screen);
    }

    @Override
    public Object getValue(Component component) {
        // Reads the value through the shared invokeGetter helper.
        return invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Looks up a public setter named by getSetterName() that takes a MonthNamesValue.
        // Reflection failures are thrown on to the caller.
        component.getClass().getMethod(getSetterName(), MonthNamesValue.class).invoke(component, value);
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        // Icon path shown for this property in the info bar.
        return "img/canvas/quick-action-m.svg";
    }
}
