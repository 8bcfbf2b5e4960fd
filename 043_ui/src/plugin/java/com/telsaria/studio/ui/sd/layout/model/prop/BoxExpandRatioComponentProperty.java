/*
 * Reads and writes a float expand ratio on components that implement HasExpandRatio, and offers
 * the property only when the component's parent is a RatioLayout. Writing parses the value and
 * stores it on the component. When the ratio was cleared on the child that the parent expands, it
 * then puts ratio 1 back in the parent layout.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.Container.Expanding;
import com.telsaria.studio.ui.sd.layout.gui.HasExpandRatio;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.RatioLayout;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class BoxExpandRatioComponentProperty extends ComponentProperty {

    public BoxExpandRatioComponentProperty() {
        super("box.expandRatio", Type.FLOAT, 0f, HasExpandRatio.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof HasExpandRatio) {
            return ((HasExpandRatio) component).getBoxExpandRatio();
        }
        // Components without HasExpandRatio have no value.
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof HasExpandRatio) {
            HasExpandRatio hasExpandRatio = (HasExpandRatio) component;
            HasComponents parent = component.getParent();
            // Null or blank becomes 0, so an empty entry clears the ratio. For example "2.5"
            // becomes 2.5f, and non-numeric text makes Float.parseFloat throw
            // NumberFormatException.
            float expandRatio = value == null || StringUtils.isBlank(value.toString()) ? 0f : Float.parseFloat(value.toString());
            hasExpandRatio.setBoxExpandRatio(expandRatio);
            // Runs after the component's own ratio is set, so the parent's ratio of 1 is applied
            // last.
            checkExpandedByParent(hasExpandRatio, parent, expandRatio);
        }
    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component) && component.getParent() instanceof RatioLayout;
    }

    /**
     * Acts only when every condition holds. The instanceof checks come first so the casts in the
     * id comparison and in the setExpandRatio call cannot fail.
     */
    private void checkExpandedByParent(HasExpandRatio hasExpandRatio, Component parent, float expandRatio) {
        // when the ratio is cleared on the component the parent expands,
        // the parent layout still gets ratio 1 for it so that expand keeps working

        if (expandRatio == 0f
                && hasExpandRatio instanceof Identifiable
                && hasExpandRatio instanceof Component
                && parent instanceof Expanding
                && parent instanceof AbstractOrderedLayout
                && Objects.equals(((Expanding) parent).getExpand(), ((Identifiable) hasExpandRatio).getComponentId())) {
            ((AbstractOrderedLayout) parent).setExpandRatio((Component) hasExpandRatio, 1f);
        }
    }
}
