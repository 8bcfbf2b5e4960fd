/*
 * Base for size properties whose values are SizeValue objects, read from and written to one XML
 * attribute named after the property. fromXml normalises the attribute text through
 * getProcessedAttrValue with 100px as the fallback. When that changes the text, it keeps the raw
 * text as the presentation value so that _toXml writes it back unchanged. Subclasses use
 * checkExpandParent to reject a size that conflicts with an expanding ordered layout, and
 * specialCaseToXml to decide whether a value equal to a given default is written at all.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.SizeNotSupported;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public abstract class AbstractSizeComponentProperty extends ComponentProperty {

    /**
     * Fallback size passed to getProcessedAttrValue when the raw attribute text is normalised.
     */
    public static final String DEFAULT_SIZE_VALUE = "100px";

    public static final String WIDTH_PRESENTATION_VALUE = "widthPresentationValue";
    public static final String HEIGHT_PRESENTATION_VALUE = "heightPresentationValue";

    public AbstractSizeComponentProperty(String property) {
        // Values are objects and default to SizeValue.SIZE_UNDEFINED; the property applies only to
        // GuiComponent classes.
        super(property, Type.OBJECT, SizeValue.SIZE_UNDEFINED, GuiComponent.class);
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Classes marked SizeNotSupported never get this property, even when the base check
        // passes.
        return super.isValid(componentClass) && !SizeNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public SizeValue fromXml(Element element) {
        // The DOM returns an empty string for an absent attribute, so a missing attribute and an
        // empty one both return null below.
        String attrValue = element.getAttribute(getProperty());
        if (!Strings.isNullOrEmpty(attrValue)) {
            String processedAttrValue = getProcessedAttrValue(attrValue, DEFAULT_SIZE_VALUE);
            SizeValue sizeValue = new SizeValue(processedAttrValue);
            // If processing turns the raw text into a different string, the SizeValue holds the
            // processed form and keeps the raw text as its presentation value; identical text
            // leaves the presentation value unset.
            if (!Objects.equals(attrValue, processedAttrValue)) {
                sizeValue.setPresentationValue(attrValue);
            }
            return sizeValue;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        if (value != null) {
            SizeValue sizeValue = (SizeValue) value;
            // Presentation text wins over the computed string whenever it is not blank, so a value
            // read by fromXml is written back with its original spelling.
            element.setAttribute(getProperty(),
                    StringUtils.isNotBlank(sizeValue.getPresentationValue()) ? sizeValue.getPresentationValue()
                            : sizeValue.getStringValue());
        }
    }

    /**
     * Throws SilentException when the parent is an expanding ordered layout on the same axis
     * (vertical for isVerticalExpand, horizontal otherwise) and has a different child expanded;
     * the message names that child. Any other parent, or a child that is not a GuiComponent,
     * returns without checks.
     */
    protected void checkExpandParent(HasComponents parent, Component component, boolean isVerticalExpand) {
        if (!(parent instanceof AbstractOrderedLayout
                && parent instanceof Container.Expanding
                && component instanceof GuiComponent
                && ((isVerticalExpand && parent instanceof VerticalLayout) ||
                (!isVerticalExpand && parent instanceof HorizontalLayout)))) {
            return;
        }

        Object expandId = GuiComponentProperties.EXPAND.getValue(parent);

        // A null, non-string or blank expand id means no child is expanded, so any size passes;
        // otherwise only the expanded component itself passes.
        if (expandId instanceof String && !StringUtils.isBlank((String) expandId)) {
            String componentId = ((GuiComponent) component).getComponentId();
            if (!Objects.equals(expandId, componentId)) {
                throw new SilentException("Incorrect size. Parent component has expanded child - " + expandId);
            }
        }
    }

    /**
     * A value equal to defaultValue is written only when its state is MODIFIED; any other value is
     * written unless its state is PARENT.
     */
    protected void specialCaseToXml(Element element, PropertyValue value, SizeValue defaultValue, App app) {
        if (defaultValue.equals(value.getValue())) {
            if (value.getState() == InheritanceState.MODIFIED) {
                _toXml(element, value.getValue(), app);
            }
        } else if (value.getState() != InheritanceState.PARENT) {
            _toXml(element, value.getValue(), app);
        }
    }
}
