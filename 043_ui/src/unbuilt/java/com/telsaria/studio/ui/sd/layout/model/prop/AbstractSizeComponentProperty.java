/*
 * Base for size properties that read and write a SizeValue as an XML attribute named after the
 * property. Reading parses the processed attribute text and falls back to 100px when parsing
 * fails. Whenever the raw text differs from what was parsed, it keeps the raw text as a
 * presentation value so that writing can emit that text again. Subclasses also get a check that
 * rejects sizing a child against an expanded sibling, and a helper that writes a value only when
 * its inheritance state calls for it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.exceptions.SilentException;
import com.telsaria.studio.ui.sd.layout.gui.Container.Expanding;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SizeNotSupported;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.SizeProperty;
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

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSizeComponentProperty extends ComponentProperty implements SizeProperty {
    public static final String DEFAULT_SIZE_VALUE = "100px";
    public static final String WIDTH_PRESENTATION_VALUE = "widthPresentationValue";
    public static final String HEIGHT_PRESENTATION_VALUE = "heightPresentationValue";

    public AbstractSizeComponentProperty(String property) {
        // This constructor defaults to an undefined size and accepts any GuiComponent.
        super(property, Type.OBJECT, SizeValue.SIZE_UNDEFINED, GuiComponent.class);
    }

    public AbstractSizeComponentProperty(String property, Object defaultValue, Class... acceptedComponents) {
        super(property, Type.OBJECT, defaultValue, acceptedComponents);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // A component class marked SizeNotSupported never gets this property.
        return super.isValid(componentClass)
                && !SizeNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public SizeValue fromXml(XmlTag element) {
        String attrValue = element.getAttributeValue(getProperty());
        // A missing or empty attribute gives null rather than a default size.
        if (!Strings.isNullOrEmpty(attrValue)) {
            String tmp;
            tmp = getProcessedAttrValue(element, attrValue, DEFAULT_SIZE_VALUE);
            SizeValue sizeValue;
            try {
                sizeValue = new SizeValue(tmp);
            } catch (Exception ignored) {
                tmp = DEFAULT_SIZE_VALUE;
                sizeValue = new SizeValue(tmp);
            }

            // Example: if the attribute holds text that fails to parse, tmp becomes 100px, which
            // differs from that text, so the original text becomes the presentation value that
            // _toXml writes back.
            if (!Objects.equals(attrValue, tmp)) {
                sizeValue.setPresentationValue(attrValue);
            }

            return sizeValue;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        if (value instanceof SizeValue) {
            final SizeValue sizeValue = (SizeValue) value;
            element.setAttribute(getProperty(), StringUtils.isNotBlank(sizeValue.getPresentationValue())
                    ? sizeValue.getPresentationValue() : sizeValue.getStringValue());
        } else if (value instanceof String || value == null) {
            super._toXml(element, value);
        }
    }

    protected void checkExpandParent(HasComponents parent, Component component, boolean vertical) {
        if (!(parent instanceof AbstractOrderedLayout) || !(parent instanceof Expanding)
                || !(component instanceof GuiComponent)) {
            return;
        }

        // With vertical true, a VerticalLayout whose expand is table1 throws for a child with any
        // other id and passes for table1, while a HorizontalLayout is not checked.
        if ((vertical && (parent instanceof VerticalLayout))
                || (!vertical && (parent instanceof HorizontalLayout))) {
            final Object expandId = GuiComponentProperties.EXPAND.getValue(parent);
            if (expandId instanceof String && !StringUtils.isBlank((String) expandId)) {
                if (!Objects.equals(expandId, ((GuiComponent) component).getComponentId())) {
                    throw new SilentException("Incorrect size. Parent component has expanded child - " + expandId);
                }
            }
        }
    }

    protected void specialCaseToXml(XmlTag xmlTag, PropertyValue value, SizeValue sizeValue) {
        // A value equal to the given size is written only when its state is MODIFIED, and any
        // other value is written unless its state is PARENT.
        if (sizeValue.equals(value.getValue())) {
            if (value.getState() == InheritanceState.MODIFIED) {
                _toXml(xmlTag, value.getValue());
            }
        } else if (value.getState() != InheritanceState.PARENT) {
            _toXml(xmlTag, value.getValue());
        }
    }
}
