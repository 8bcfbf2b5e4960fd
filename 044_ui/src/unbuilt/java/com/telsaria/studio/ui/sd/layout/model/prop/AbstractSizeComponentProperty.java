/*
 * Common base for width and height properties, whose values are SizeValue objects with undefined
 * size as default. When processing changes the raw attribute text on reading, that text is kept as
 * a presentation value, and writing prefers it, so the value round-trips unchanged. Components
 * marked SizeNotSupported never get these properties. Subclasses use checkExpandParent to reject
 * sizes that clash with a parent's expanded child, and specialCaseToXml to write sizes that have
 * one special value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container.Expanding;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SizeNotSupported;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractSizeComponentProperty extends ComponentProperty {
    /**
     * Fallback passed to getProcessedAttrValue while parsing the attribute.
     */
    public static final String DEFAULT_SIZE_VALUE = "100px";
    public static final String WIDTH_PRESENTATION_VALUE = "widthPresentationValue";
    public static final String HEIGHT_PRESENTATION_VALUE = "heightPresentationValue";

    public AbstractSizeComponentProperty(String property) {
        super(property, Type.OBJECT, SizeValue.SIZE_UNDEFINED, GuiComponent.class);
    }

    public AbstractSizeComponentProperty(String property, Class... validComponents) {
        super(property, Type.OBJECT, SizeValue.SIZE_UNDEFINED, validComponents);
    }

    @Override
    public boolean isValid(Class componentType) {
        return super.isValid(componentType) && !SizeNotSupported.class.isAssignableFrom(componentType);
    }

    @Override
    public SizeValue fromXml(XmlTag parent) {
        // An absent or empty attribute yields null rather than an undefined size.
        String attr = parent.getAttributeValue(getProperty());
        if (!Strings.isNullOrEmpty(attr)) {
            String processedAttrValue = getProcessedAttrValue(attr, DEFAULT_SIZE_VALUE);
            SizeValue sizeValue = new SizeValue(processedAttrValue);
            // If processing changed the text, the original attribute is kept as the presentation
            // value so _toXml writes it back instead of the processed size.
            if (!Objects.equals(attr, processedAttrValue)) {
                sizeValue.setPresentationValue(attr);
            }
            return sizeValue;
        } else {
            return null;
        }
    }

    @Override
    protected void _toXml(XmlTag swToXml, Object propertyValue) {
        if (propertyValue instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) propertyValue;
            swToXml.setAttribute(getProperty(), StringUtils.isNotBlank(sizeValue.getPresentationValue()) ?
                    sizeValue.getPresentationValue() : sizeValue.getStringValue());
        } else if (propertyValue instanceof String || propertyValue == null) {
            super._toXml(swToXml, propertyValue);
        }
    }

    protected void checkExpandParent(HasComponents container, Component vComponent, boolean isVertical) {
        // Applies only to an ordered, expanding layout whose orientation matches the checked
        // dimension: vertical layouts when isVertical is true, horizontal ones when false.
        if (container instanceof AbstractOrderedLayout && container instanceof Expanding && vComponent instanceof GuiComponent
                && ((isVertical && container instanceof VerticalLayout) || (!isVertical && container instanceof HorizontalLayout))) {
            Object expandProp = GuiComponentProperties.EXPAND.getValue(container);
            if (expandProp instanceof String && !StringUtils.isBlank((String) expandProp)) {
                // Example: in a vertical layout with expand set to "grid", sizing the component
                // "grid" passes, while sizing any other child throws.
                if (!Objects.equals(expandProp, ((GuiComponent) vComponent).getComponentId())) {
                    throw new SilentException("Incorrect size. Parent component has expanded child - " + expandProp);
                }
            }
        }
    }

    protected void specialCaseToXml(XmlTag parent, PropertyValue propertyValue, SizeValue root) {
        if (root.equals(propertyValue.getValue())) {
            // a value equal to the special one is written only when explicitly modified
            if (propertyValue.getState() == InheritanceState.MODIFIED) {
                this._toXml(parent, propertyValue.getValue());
            }
        } else if (propertyValue.getState() != InheritanceState.PARENT) {
            this._toXml(parent, propertyValue.getValue());
        }
    }
}
