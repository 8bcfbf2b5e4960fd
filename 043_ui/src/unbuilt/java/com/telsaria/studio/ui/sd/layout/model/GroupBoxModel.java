/*
 * Model shared by the vertical and horizontal group box components, which are told apart by an
 * orientation attribute. Reading picks the component class from that attribute and gives the
 * vertical box full width when it has no width. Writing adds orientation=horizontal back for the
 * horizontal class. Casting to another model type drops the orientation entry that the base reader
 * kept as an unknown property.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = {GroupBox.class, HorizontalGroupBox.class}, name = "groupBox")
public class GroupBoxModel extends ComponentModel {

    public static final String HORIZONTAL = "horizontal";
    public static final String ORIENTATION = "orientation";

    // Set by fromXml or setComponentClass. It must be set before getClassName or castTo is called,
    // since both dereference it.
    private Class<? extends Component> componentClass;

    @Override
    public Class<? extends Component> getComponentClass() {
        return componentClass;
    }

    @Override
    public void setComponentClass(Class<? extends Component> componentClass) {
        this.componentClass = componentClass;
    }

    @Override
    public String getClassName() {
        return componentClass.getName();
    }

    @Override
    protected @NotNull XmlTag _toXml(XmlTag parentTag) {
        XmlTag xmlTag = super._toXml(parentTag);

        // The vertical class writes no orientation attribute, so reading treats a missing
        // attribute as vertical.
        if (componentClass == HorizontalGroupBox.class) {
            xmlTag.setAttribute(ORIENTATION, HORIZONTAL);
        }
        return xmlTag;
    }

    @Override
    public void fromXml(XmlTag xmlTag, ComponentModelFactory factory) {
        super.fromXml(xmlTag, factory);

        String orientation = xmlTag.getAttributeValue(ORIENTATION);
        // Any value other than exactly horizontal, including a missing attribute, selects the
        // vertical class.
        if (HORIZONTAL.equals(orientation)) {
            componentClass = HorizontalGroupBox.class;
        } else {
            componentClass = GroupBox.class;
            // Only the vertical box gets the full-width default; a horizontal box with no width is
            // left without one.
            String width = Strings.emptyToNull(xmlTag.getAttributeValue("width"));
            if (width == null) {
                GuiComponentProperties.WIDTH_FULL.setInModel(this, SizeValue.SIZE_100);
            }
        }
    }

    @Override
    public ComponentModel castTo(Class<? extends ComponentModel> componentClass) {
        ComponentModel model = super.castTo(componentClass);
        // The check uses this model's class, while the search below runs over the properties of
        // the new model returned by the cast.
        if (this.componentClass.equals(HorizontalGroupBox.class)) {
            // drop the orientation attribute kept as an unknown property
            ComponentProperty orientation = null;
            for (Map.Entry<ComponentProperty, PropertyValue> entry : model.properties.entrySet()) {
                // Only an unknown property whose whole value equals orientation=horizontal
                // matches, and the search ends at the first match.
                if (entry.getKey() instanceof UnknownComponentProperty
                        && entry.getValue().getValue().equals(String.format("%s=%s", ORIENTATION, HORIZONTAL))) {
                    orientation = entry.getKey();
                    break;
                }
            }
            if (orientation != null) {
                model.properties.remove(orientation);
            }
        }
        return model;
    }
}
