/*
 * Maps the "formatter" child element of a component to a FormatterValue, for component classes
 * based on the class given to the constructor. Reading takes the "formatter" child of the
 * component element, and writing outputs the value only when its "class" attribute is set. On the
 * component, the formatter is reached through GuiComponent.HasFormatter, and setValue accepts
 * either a whole FormatterValue or just a class name string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class FormatterComponentProperty extends ComponentProperty {
    public static final String TAG = "formatter";
    public static final String CLASS_ATTR = "class";

    public FormatterComponentProperty(Class<?> validBaseClass) {
        super(TAG, ComponentProperty.Type.STRING, null, validBaseClass);
    }

    /**
     * Returns null when there is no element or no "formatter" child; only that child is parsed.
     */
    @Override
    public FormatterValue fromXml(Element element) {
        if (element == null) {
            return null;
        }

        Element formatterEl = DomUtil.getChild(element, TAG);
        if (formatterEl == null) {
            return null;
        }

        FormatterValue formatterValue = new FormatterValue();
        formatterValue.fromXml(formatterEl);
        return formatterValue;
    }

    /**
     * Components without HasFormatter report null instead of failing.
     */
    @Override
    public Object getValue(Component component) {
        if (component instanceof GuiComponent.HasFormatter) {
            return ((GuiComponent.HasFormatter)component).getFormatter();
        }
        return null;
    }

    /**
     * With no formatter yet, a FormatterValue is installed as is and a string becomes a new
     * FormatterValue with that class; other values, null included, change nothing. With a
     * formatter present, only a string is applied, by updating its class in place: existing class
     * A with value "B" leaves the same object, now with class B.
     */
    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        GuiComponent.HasFormatter hasFormatter = (GuiComponent.HasFormatter)component;
        FormatterValue formatterValue = hasFormatter.getFormatter();
        if (formatterValue == null) {
            if (value instanceof FormatterValue) {
                hasFormatter.setFormatter((FormatterValue)value);
            } else if (value instanceof String) {
                FormatterValue newFormatValue = new FormatterValue();
                newFormatValue.setPropertyValue(CLASS_ATTR, value);
                hasFormatter.setFormatter(newFormatValue);
            }
        } else {
            if (value instanceof String) {
                formatterValue.setPropertyValue(CLASS_ATTR, value);
            }
        }
    }

    /**
     * A FormatterValue with a blank class, or any value of another type, writes nothing.
     */
    @Override
    public void _toXml(Element element, Object value, App app) {
        if (value instanceof FormatterValue) {
            String classValue = (String) ((FormatterValue) value).getPropertyValue(CLASS_ATTR);
            if (StringUtils.isNotBlank(classValue)) {
                ((FormatterValue)value).toXml(element, app);
            }
        }
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
