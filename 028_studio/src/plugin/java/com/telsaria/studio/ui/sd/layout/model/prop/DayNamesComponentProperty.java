/*
 * Edits the day names of a Calendar as a single DayNamesValue. The value is parsed from a nested
 * dayNames element and written back by the value's own toXml. The editor comes from the project's
 * UiDesignerAdapter. Reads go through invokeGetter, and writes call the component's setter
 * reflectively.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayNamesValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DayNamesComponentProperty extends InfoBarObjectComponentProperty {
    public DayNamesComponentProperty() {
        super("dayNames", null, Calendar.class);
    }

    @Override
    public DayNamesValue fromXml(XmlTag tag) {
        if (tag == null)
            return null;
        XmlTag dayNamesTag = tag.findFirstSubTag("dayNames");
        if (dayNamesTag == null)
            return null;
        DayNamesValue value = new DayNamesValue();
        // The value parses the dayNames child element, not the tag that was passed in.
        value.fromXml(dayNamesTag);
        return value;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        ((DayNamesValue) value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("dayNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createDayNamesEditor(screen);
    }

    @Override
    public Object getValue(Component component) {
        return invokeGetter(this, component);
    }

    @Override
    public void setValue(Component object, Object value) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The setter is looked up with exactly a DayNamesValue parameter. A component without such
        // a method throws NoSuchMethodException, which propagates to the caller.
        object.getClass().getMethod(getSetterName(), DayNamesValue.class).invoke(object, value);
    }

    @Override
    public @NotNull String getInfoBarIcon() {
        return "img/canvas/quick-action-d.svg";
    }
}
