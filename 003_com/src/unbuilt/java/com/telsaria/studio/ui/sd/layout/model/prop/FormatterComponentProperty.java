/*
 * Binds the "formatter" property of HasFormatter components to a FormatterValue, kept in a
 * "formatter" child element of the layout XML. fromXml builds the value from that child, getValue
 * and setValue move it between the model and the live component, and _toXml writes it back.
 * setValue either installs a whole FormatterValue or treats a plain String as the formatter's
 * "class" attribute.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.HasFormatter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class FormatterComponentProperty extends ComponentProperty {
    public static final String TAG = "formatter";
    public static final String CLASS_ATTR = "class";

    public FormatterComponentProperty(Class<?> clazz) {
        super("formatter", Type.STRING, null, clazz);
    }

    /**
     * Processing formatter
     * Return FormatterValue object or null
     */
    @Override
    public FormatterValue fromXml(Element element) {
        // A null element or a missing "formatter" child both yield null, meaning no formatter is
        // set.
        if (element == null) {
            return null;
        }

        Element child = DomUtil.getChild(element, TAG);
        if (child == null) {
            return null;
        }

        FormatterValue formatterValue = new FormatterValue();
        formatterValue.fromXml(child);
        return formatterValue;
    }

    @Override
    public Object getValue(Component component) {
        Object value = null;
        if (component instanceof HasFormatter) {
            value = ((HasFormatter) component).getFormatter();
        }
        return value;
    }

    @Override
    public void setValue(Component component, Object propertyValue) {
        // The cast throws ClassCastException for components without HasFormatter, whereas getValue
        // returns null for them.
        HasFormatter hasFormatter = (HasFormatter) component;

        FormatterValue formatterValue = hasFormatter.getFormatter();

        // With no formatter yet, a FormatterValue is installed as given and a String is wrapped in
        // a new one under "class". With a formatter already present, only a String changes its
        // class in place, and a FormatterValue argument is ignored. Any other type, null included,
        // changes nothing.
        if (formatterValue == null) {
            if (propertyValue instanceof FormatterValue) {
                hasFormatter.setFormatter((FormatterValue) propertyValue);
            } else if (propertyValue instanceof String) {
                formatterValue = new FormatterValue();
                formatterValue.setPropertyValue(CLASS_ATTR, propertyValue);
                hasFormatter.setFormatter(formatterValue);
            }
        } else {
            if (propertyValue instanceof String) {
                formatterValue.setPropertyValue(CLASS_ATTR, propertyValue);
            }
        }
    }

    @Override
    public void _toXml(Element element, Object propertyValue, App app) {
        if (propertyValue instanceof FormatterValue) {
            // A class that is null, empty or only whitespace writes no formatter element at all.
            // The cast assumes the stored class value is a String.
            if (StringUtils.isNotBlank((String) ((FormatterValue) propertyValue).getPropertyValue(CLASS_ATTR))) {
                ((FormatterValue) propertyValue).toXml(element, app);
            }
        }
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
