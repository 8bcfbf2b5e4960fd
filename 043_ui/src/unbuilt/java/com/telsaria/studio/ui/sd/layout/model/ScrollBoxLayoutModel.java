/*
 * One model serves both vertical and horizontal scroll boxes and keeps the chosen concrete class
 * in a field. fromXml picks that class from the orientation attribute. _toXml writes the
 * orientation back only for the horizontal case, and also writes a width attribute from the model
 * when the generated tag lacks one. getClassName needs the field to be set first, by
 * setComponentClass or fromXml.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@ForComponent(
    classes = {VerticalScrollBox.class, HorizontalScrollBox.class},
    name = "scrollBox"
)
public class ScrollBoxLayoutModel extends ComponentModel {
    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String ORIENTATION = "orientation";
    public static final String WIDTH = "width";
    // Concrete class for this instance, VerticalScrollBox or HorizontalScrollBox; while it is
    // null, getClassName throws a NullPointerException.
    private Class<? extends Component> componentClass;

    @Override
    public void setComponentClass(Class<? extends Component> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @NotNull
    @Override
    protected XmlTag _toXml(XmlTag parentTag) {
        XmlTag tag = super._toXml(parentTag);
        // Vertical is the default, so the orientation attribute is written only for horizontal
        // boxes.
        if (componentClass == HorizontalScrollBox.class) {
            tag.setAttribute(ORIENTATION, HORIZONTAL);
            // copy width attr to scrollbox tag
            if (StringUtils.isBlank(tag.getAttributeValue(WIDTH))) {
                PropertyValue width = getProperty(GuiComponentProperties.WIDTH);
                if (width != null) {
                    tag.setAttribute(WIDTH, width.getValue().toString());
                }
            }
        }
        return tag;
    }

    @Override
    public void fromXml(XmlTag tag, ComponentModelFactory factory) {
        super.fromXml(tag, factory);
        // Any orientation value other than exactly horizontal, including none, gives a vertical
        // box.
        if (HORIZONTAL.equals(tag.getAttributeValue(ORIENTATION))) {
            componentClass = HorizontalScrollBox.class;
        } else {
            componentClass = VerticalScrollBox.class;
            // ScrollBox tag width attr property fix
            if (Strings.emptyToNull(tag.getAttributeValue("width")) == null) {
                GuiComponentProperties.WIDTH_FULL.setInModel(this, SizeValue.SIZE_100);
            }
        }
    }
}
