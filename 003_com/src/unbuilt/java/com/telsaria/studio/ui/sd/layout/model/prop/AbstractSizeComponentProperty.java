/*
 * Base for width and height properties of GUI components. It reads a size attribute into a
 * SizeValue and writes it back, and it keeps the text as written when processing changes it, so
 * the output reproduces the source. Subclasses get a check that rejects a size change when the
 * parent layout already expands a different child, and a writer that skips values left at a given
 * special size unless they were explicitly modified.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.exception.DetailedException;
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
     * Passed as the fallback to getProcessedAttrValue when an attribute is parsed.
     */
    public static final String DEFAULT_SIZE_VALUE = "100px";
    public static final String WIDTH_PRESENTATION_VALUE = "widthPresentationValue";
    public static final String HEIGHT_PRESENTATION_VALUE = "heightPresentationValue";

    public AbstractSizeComponentProperty(String property) {
        // The default value is SizeValue.SIZE_UNDEFINED, and the property applies only to
        // GuiComponent classes.
        super(property, Type.OBJECT, SizeValue.SIZE_UNDEFINED, GuiComponent.class);
    }

    @Override
    public boolean isValid(Class clazz) {
        // Classes marked SizeNotSupported are excluded even when the base check accepts them.
        return super.isValid(clazz) && !SizeNotSupported.class.isAssignableFrom(clazz);
    }

    @Override
    public SizeValue fromXml(Element element) {
        String xmlValue = element.getAttribute(getProperty());
        if (!Strings.isNullOrEmpty(xmlValue)) {
            // The value stored in the SizeValue is the processed one; the raw attribute is kept
            // separately only if it differs.
            String value = getProcessedAttrValue(xmlValue, DEFAULT_SIZE_VALUE);
            SizeValue sizeValue = new SizeValue(value);
            if (!Objects.equals(xmlValue, value))
                sizeValue.setPresentationValue(xmlValue);
            return sizeValue;
        }
        // A missing or empty attribute gives null, not SIZE_UNDEFINED.
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        if (value != null) {
            SizeValue sizeValue = (SizeValue) value;
            // A non-blank presentation value wins, so an attribute read as raw text is written
            // back unchanged; otherwise the normalized string is written.
            element.setAttribute(getProperty(), StringUtils.isNotBlank(sizeValue.getPresentationValue()) ? sizeValue.getPresentationValue() : sizeValue.getStringValue());
        }
    }

    protected void checkExpandParent(HasComponents parent, Component component,
                                     boolean checkVerticalExpand) {
        // Returns without checking unless the parent is an ordered, expanding layout and the
        // component is a GuiComponent. The layout must also match the axis: vertical when
        // checkVerticalExpand is true, horizontal otherwise.
        if (!(parent instanceof AbstractOrderedLayout) || !(parent instanceof Container.Expanding)
                || !(component instanceof GuiComponent) || !(
                        checkVerticalExpand && parent instanceof VerticalLayout
                        || !checkVerticalExpand && parent instanceof HorizontalLayout)) {
            return;
        }

        Object expandId = GuiComponentProperties.EXPAND.getValue(parent);
        // Only a non-blank String id counts as an expanded child, and the size may change only
        // when that child is this component.
        if (expandId instanceof String) {
            if (!StringUtils.isBlank((String) expandId)) {
                if (!Objects.equals(expandId, ((GuiComponent) component).getComponentId())) {
                    throw new DetailedException("Incorrect size. Parent component has expanded child - " + expandId);
                }
            }
        }
    }

    /**
     * When the value equals sizeValue, it is written only if explicitly modified. Any other value
     * is written unless it is inherited from the parent.
     */
    protected void specialCaseToXml(Element element, PropertyValue propertyValue, SizeValue sizeValue, App app) {
        if (sizeValue.equals(propertyValue.getValue())) {
            if (propertyValue.getState() == InheritanceState.MODIFIED) {
                _toXml(element, propertyValue.getValue(), app);
            }
        } else if (propertyValue.getState() != InheritanceState.PARENT) {
            _toXml(element, propertyValue.getValue(), app);
        }
    }
}
