/*
 * Maps a component's width or height between an XML attribute and a SizeValue. Reading passes the
 * attribute through getProcessedAttrValue with DEFAULT_SIZE_VALUE. When that changes the text, the
 * original text is kept as the presentation value, and writing prefers it, so the XML gets back
 * what was typed. Subclasses call checkExpandParent to reject a size that clashes with an expanded
 * sibling in an ordered layout. They call specialCaseToXml to decide, from the value's inheritance
 * state, whether anything is written at all.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SizeNotSupported;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.SizeProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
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

/**
 * Base class for width / height properties.
 */
public abstract class AbstractSizeComponentProperty extends ComponentProperty implements SizeProperty {
    /**
     * Passed as the second argument to getProcessedAttrValue each time a size attribute is read.
     */
    public static final String DEFAULT_SIZE_VALUE = "100px";

    public static final String WIDTH_PRESENTATION_VALUE = "widthPresentationValue";
    public static final String HEIGHT_PRESENTATION_VALUE = "heightPresentationValue";

    public AbstractSizeComponentProperty(String property) {
        // With no default given, the property starts as SizeValue.SIZE_UNDEFINED and applies to
        // any GuiComponent class.
        super(property, Type.OBJECT, SizeValue.SIZE_UNDEFINED, GuiComponent.class);
    }

    public AbstractSizeComponentProperty(String property, Class... componentClasses) {
        super(property, Type.OBJECT, SizeValue.SIZE_UNDEFINED, componentClasses);
    }

    public AbstractSizeComponentProperty(String property, Object defaultValue, Class... componentClasses) {
        super(property, Type.OBJECT, defaultValue, componentClasses);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // A class marked with SizeNotSupported is excluded even when the base class accepts it.
        return super.isValid(componentClass) && !SizeNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public SizeValue fromXml(XmlTag xmlTag) {
        String attrValue = xmlTag.getAttributeValue(getProperty());
        // A missing or empty attribute yields null rather than an undefined SizeValue, so the
        // caller sees no value at all.
        if (!Strings.isNullOrEmpty(attrValue)) {
            String value = getProcessedAttrValue(attrValue, DEFAULT_SIZE_VALUE);
            SizeValue sizeValue = new SizeValue(value);
            // The presentation value is set only when processing altered the text; if the
            // attribute is already in its processed form, nothing extra is stored.
            if (!Objects.equals(attrValue, value)) {
                sizeValue.setPresentationValue(attrValue);
            }
            return sizeValue;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        if (value instanceof SizeValue) {
            SizeValue sizeValue = (SizeValue) value;
            // A non-blank presentation value wins over the computed string, which keeps the user's
            // own notation in the file.
            xmlTag.setAttribute(getProperty(),
                    StringUtils.isNotBlank(sizeValue.getPresentationValue()) ? sizeValue.getPresentationValue() : sizeValue.getStringValue());
        } else if (value instanceof String || value == null) {
            // Strings and null go to the base writer, while any other type falls through both
            // branches and writes nothing.
            super._toXml(xmlTag, value);
        }
    }

    protected void checkExpandParent(HasComponents container, Component ownerComponent, boolean vertical) {
        // Only an ordered layout implementing Container.Expanding can have an expanded child, so
        // any other container needs no check.
        if (!(container instanceof AbstractOrderedLayout && container instanceof Container.Expanding)) {
            return;
        }
        // A height change (vertical) can clash only inside a VerticalLayout, and a width change
        // only inside a HorizontalLayout.
        if (ownerComponent instanceof GuiComponent && ((vertical && container instanceof VerticalLayout) || (!vertical && container instanceof HorizontalLayout))) {
            Object expand = GuiComponentProperties.EXPAND.getValue(container);
            if (expand instanceof String && !StringUtils.isBlank((String) expand)) {
                // The owner may be the expanded child itself. For example, if the container
                // expands "table1" and the owner's id is "button1", a SilentException is thrown.
                if (!Objects.equals(expand, ((GuiComponent) ownerComponent).getComponentId())) {
                    throw new SilentException("Incorrect size. Parent component has expanded child - " + expand);
                }
            }
        }
    }

    /**
     * defaultValue must be non-null because equals is called on it. For a value equal to the
     * default, any state other than MODIFIED keeps it out of the XML.
     */
    protected void specialCaseToXml(XmlTag xmlTag, PropertyValue propertyValue, SizeValue defaultValue) {
        // a default value is written only when modified,
        // any other value is written unless it comes from the parent
        if (defaultValue.equals(propertyValue.getValue())) {
            if (propertyValue.getState() == InheritanceState.MODIFIED) {
                _toXml(xmlTag, propertyValue.getValue());
            }
        } else {
            if (propertyValue.getState() != InheritanceState.PARENT) {
                _toXml(xmlTag, propertyValue.getValue());
            }
        }
    }
}
