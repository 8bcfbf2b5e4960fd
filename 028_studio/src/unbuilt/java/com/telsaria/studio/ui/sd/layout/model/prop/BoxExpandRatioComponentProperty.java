/*
 * Edits a float box.expandRatio on components implementing HasExpandRatio, shown only when their
 * parent is a RatioLayout. Setting a zero ratio lets the parent's expand attribute restore a full
 * ratio.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.HasExpandRatio;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.RatioLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class BoxExpandRatioComponentProperty extends ComponentProperty {
    public BoxExpandRatioComponentProperty() {
        super("box.expandRatio", ComponentProperty.Type.FLOAT, 0.0f, HasExpandRatio.class);
    }

    /**
     * Returns null for components without an expand ratio, so nothing is displayed for them.
     */
    @Override
    public Object getValue(Component component) {
        if (!(component instanceof HasExpandRatio)) {
            return null;
        }
        return ((HasExpandRatio) component).getBoxExpandRatio();
    }

    /**
     * Null or blank input is stored as 0.0. Any other text goes through Float.parseFloat, so
     * non-numeric text throws NumberFormatException before the ratio is changed.
     */
    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof HasExpandRatio) {
            HasExpandRatio expandRatioComponent = (HasExpandRatio) component;
            HasComponents parent = component.getParent();
            float ratio = 0.0f;
            if (value != null && !StringUtils.isBlank(value.toString())) {
                ratio = Float.parseFloat(value.toString());
            }
            expandRatioComponent.setBoxExpandRatio(ratio);
            // Runs after the ratio is stored so that the parent's expand setting can override a
            // zero ratio.
            checkExpandedByParent(expandRatioComponent, parent, ratio);
        }
    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component) && component.getParent() instanceof RatioLayout;
    }

    /**
     * When the ratio is zero but the parent names this component's id in its expand attribute, the
     * parent ordered layout is given ratio 1.0 for it. For example, clearing the field of the
     * expanded child still leaves it taking the spare space.
     */
    private void checkExpandedByParent(HasExpandRatio component, Component parent, float value) {
        if (value == 0
                && component instanceof Identifiable
                && component instanceof Component
                && parent instanceof Container.Expanding
                && parent instanceof AbstractOrderedLayout
                && Objects.equals(((Container.Expanding) parent).getExpand(),
                ((Identifiable) component).getComponentId())) {
            ((AbstractOrderedLayout) parent).setExpandRatio((Component) component, 1.0f);
        }
    }
}
