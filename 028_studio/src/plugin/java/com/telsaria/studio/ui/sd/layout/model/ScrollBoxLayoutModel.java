/*
 * Model for vertical and horizontal scroll boxes, which share one XML element name and are told
 * apart by an orientation attribute. fromXml picks the concrete component class from that
 * attribute, and _toXml writes the attribute back only for the horizontal case. Width defaults are
 * applied on read for vertical boxes and copied from the model on write for horizontal ones.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

@ForComponent(classes = {VerticalScrollBox.class, HorizontalScrollBox.class}, name = "scrollBox")
public class ScrollBoxLayoutModel extends ComponentModel {

    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String ORIENTATION = "orientation";
    public static final String WIDTH = "width";

    // Set by setComponentClass or fromXml; getClassName dereferences it, so one of them must run
    // before the class name is asked for.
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
    @NotNull
    protected XmlTag _toXml(XmlTag parentTag) {
        XmlTag xmlTag = super._toXml(parentTag);

        // Only horizontal boxes get an orientation attribute, because fromXml treats a missing one
        // as vertical.
        if (componentClass == HorizontalScrollBox.class) {
            xmlTag.setAttribute(ORIENTATION, HORIZONTAL);

            // check width
            if (StringUtils.isBlank(xmlTag.getAttributeValue(WIDTH))) {
                PropertyValue widthProperty = getProperty(GuiComponentProperties.WIDTH);
                if (widthProperty != null) {
                    xmlTag.setAttribute(WIDTH, widthProperty.getValue().toString());
                }
            }
        }

        return xmlTag;
    }

    @Override
    public void fromXml(XmlTag rootTag, ComponentModelFactory factory, Set<String> tags) {
        super.fromXml(rootTag, factory, tags);

        // Any value other than exactly "horizontal", including a missing attribute, selects the
        // vertical class.
        if (HORIZONTAL.equals(rootTag.getAttributeValue(ORIENTATION))) {
            componentClass = HorizontalScrollBox.class;

        } else {
            componentClass = VerticalScrollBox.class;

            // The SIZE_100 default is applied only on the vertical branch; a horizontal box read
            // without a width gets none.
            if (Strings.emptyToNull(rootTag.getAttributeValue(WIDTH)) == null) {
                GuiComponentProperties.WIDTH.setInModel(this, SizeValue.SIZE_100);
            }
        }
    }


}
