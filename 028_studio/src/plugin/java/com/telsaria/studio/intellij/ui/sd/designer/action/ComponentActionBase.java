/*
 * Base for designer actions that act on the component hierarchy's selection; it gives subclasses
 * the hierarchy and the designer's component-to-model mapper. getXmlTag resolves a single selected
 * component to the XML tag stored in its model.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public abstract class ComponentActionBase extends AnAction {

    protected ComponentHierarchy hierarchy;
    protected ComponentModelMapper mapper;

    public ComponentActionBase(@Nullable String text, @Nullable String description, @Nullable Icon icon,
                               ComponentHierarchy hierarchy) {
        super(text, description, icon);
        this.hierarchy = hierarchy;
        // The hierarchy and its designer must be non-null here, because the mapper is read at
        // construction.
        mapper = hierarchy.getDesigner().getComponentModelMapper();
    }

    @Nullable
    protected XmlTag getXmlTag() {
        Collection<Component> components = hierarchy.getSelectedComponents();
        // An empty selection or one with several components gives null; a tag is looked up only
        // when exactly one component is selected.
        if (components.size() != 1) {
            return null;
        }
        Component component = components.iterator().next();
        ComponentModel model = UiWrapper.computeComponent(component, () -> mapper.getModel(component));
        if (model != null) {
            PropertyValue propertyValue = model.getProperty(GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY);
            if (propertyValue != null) {
                // The property's value is cast to XmlTag. A missing model or a model without the
                // property returns null.
                return (XmlTag) propertyValue.getValue();
            }
        }
        return null;
    }
}
