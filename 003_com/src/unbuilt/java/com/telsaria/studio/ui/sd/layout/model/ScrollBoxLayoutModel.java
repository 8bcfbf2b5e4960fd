/*
 * Maps the single scrollBox XML element onto a vertical or horizontal GUI class, keyed by the
 * orientation attribute. fromXml picks the class after the base load, and only vertical boxes get
 * the width default. _toXml writes the horizontal orientation back and fills the width from the
 * model when the base output left it blank. Vertical boxes are saved with no orientation
 * attribute.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

@ForComponent(classes = {VerticalScrollBox.class, HorizontalScrollBox.class}, name = "scrollBox")
public class ScrollBoxLayoutModel extends ComponentModel {

    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String ORIENTATION = "orientation";
    public static final String WIDTH = "width";

    private Class<?> componentClass;

    @Override
    public void setComponentClass(Class<?> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        // Throws if componentClass has not been set by fromXml or setComponentClass.
        return componentClass.getName();
    }

    @Override
    protected Element _toXml(Element parent, App app) {
        Element el = super._toXml(parent, app);
        if (componentClass == HorizontalScrollBox.class) {
            el.setAttribute(ORIENTATION, HORIZONTAL);
            // The width is copied from the WIDTH property's value via toString, and only when the
            // property exists.
            if (StringUtils.isBlank(el.getAttribute(WIDTH))) {
                PropertyValue sizeValue = getProperty(GuiComponentProperties.WIDTH);
                if (sizeValue != null) {
                    el.setAttribute(WIDTH, sizeValue.getValue().toString());
                }
            }
        }
        return el;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> partFileNames) {
        super.fromXml(element, factory, partFileNames);

        if (HORIZONTAL.equals(element.getAttribute(ORIENTATION))) {
            componentClass = HorizontalScrollBox.class;
        } else {
            // Anything other than an exact "horizontal", including a missing attribute or
            // "Horizontal", becomes vertical.
            componentClass = VerticalScrollBox.class;

            if (Strings.emptyToNull(element.getAttribute(WIDTH)) == null)
                GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
        }
    }
}
