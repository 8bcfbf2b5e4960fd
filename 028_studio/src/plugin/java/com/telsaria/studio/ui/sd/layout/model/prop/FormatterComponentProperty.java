/*
 * Holds a component's formatter, read from a formatter child of its tag into a FormatterValue.
 * Because the property is typed STRING, setValue accepts either a whole FormatterValue or just a
 * class name string, which is stored in the class attribute. _toXml writes the value only when
 * that class is not blank.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FormatterComponentProperty extends ComponentProperty {
    public static final String TAG = "formatter";
    public static final String CLASS_ATTR = "class";

    public FormatterComponentProperty(Class<?> compClass) {
        super("formatter", Type.STRING, null, compClass);
    }

    @Override
    public FormatterValue fromXml(XmlTag tag) {
        if (tag == null) {
            return null;
        }
        XmlTag formatterTag = tag.findFirstSubTag(TAG);
        if (formatterTag == null) {
            return null;
        }
        FormatterValue value = new FormatterValue();
        value.fromXml(formatterTag);
        return value;
    }

    @Override
    public Object getValue(Component component) {
        // Components without a formatter report null rather than failing the cast.
        return component instanceof HasFormatter ? ((HasFormatter) component).getFormatter() : null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // setValue casts unconditionally, so it must only be called on a HasFormatter component.
        HasFormatter formatterHolder = (HasFormatter) component;
        FormatterValue formatterValue = formatterHolder.getFormatter();
        // With no formatter yet, a FormatterValue is installed as given, a string becomes a new
        // FormatterValue with that class, and any other value is ignored.
        if (formatterValue == null) {
            if (value instanceof FormatterValue) {
                formatterHolder.setFormatter((FormatterValue) value);
            } else if (value instanceof String) {
                formatterValue = new FormatterValue();
                formatterValue.setPropertyValue(CLASS_ATTR, value);
                formatterHolder.setFormatter(formatterValue);
            }
        } else {
            // With a formatter already set, only a string has effect, changing its class in place;
            // for example class A with value "B" becomes class B on the same object, and a
            // FormatterValue argument is ignored.
            if (value instanceof String) {
                formatterValue.setPropertyValue(CLASS_ATTR, value);
            }
        }
    }

    @Override
    public void _toXml(XmlTag tag, Object value) {
        // Blank or whitespace-only class names write nothing, and nothing already in the tag is
        // deleted here.
        if (value instanceof FormatterValue
                && StringUtils.isNotBlank((String) ((FormatterValue) value).getPropertyValue(CLASS_ATTR))) {
            ((FormatterValue) value).toXml(tag);
        }
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
