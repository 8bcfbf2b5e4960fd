/*
 * One model serves both vertical and horizontal scroll boxes by keeping the concrete component
 * class in a field, which setComponentClass or fromXml fills and getClassName reports. Loading
 * picks horizontal only when the orientation attribute is exactly "horizontal"; anything else,
 * including no attribute, gives a vertical box, which also gets width SizeValue.SIZE_100 if none
 * was given. Saving writes orientation only for horizontal boxes and copies the model's width
 * property when the inherited serialization left width blank.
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

@ForComponent(classes = { VerticalScrollBox.class, HorizontalScrollBox.class },
        name = "scrollBox")
public class ScrollBoxLayoutModel extends ComponentModel {

    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";

    public static final String ORIENTATION = "orientation";
    public static final String WIDTH = "width";


    // Null until setComponentClass or fromXml runs, and getClassName dereferences it, so one of
    // them must be called first.
    private Class<?> componentClass;

    @Override
    public void setComponentClass(Class<?> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @Override
    protected Element _toXml(Element parentEl, App app) {
        Element element = super._toXml(parentEl, app);
        // Vertical boxes get no orientation attribute; fromXml reads that absence back as
        // vertical.
        if (componentClass == HorizontalScrollBox.class) {
            element.setAttribute(ORIENTATION, HORIZONTAL);

            // Width is copied only when super._toXml left it blank and the model holds a WIDTH
            // value, so an attribute already written is never overwritten.
            if (StringUtils.isBlank(element.getAttribute(WIDTH))) {
                PropertyValue widthValue = getProperty(GuiComponentProperties.WIDTH);
                if (widthValue != null) {
                    element.setAttribute(WIDTH, widthValue.getValue().toString());
                }
            }
        }
        return element;
    }

    @Override
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        super.fromXml(element, factory, componentIds);

        String orientation = element.getAttribute(ORIENTATION);

        if (HORIZONTAL.equals(orientation)) {
            componentClass = HorizontalScrollBox.class;
        } else {
            componentClass = VerticalScrollBox.class;

            // The width default applies only on the vertical branch, so a horizontal box with no
            // width stays without one.
            String widthStr = Strings.emptyToNull(element.getAttribute(WIDTH));

            if (widthStr == null) {
                GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
            }
        }
    }
}
