/*
 * Stores which child of an expanding ordered layout takes the spare space, as that child's
 * component id, with "" meaning no single child is chosen. getOptions offers an empty choice plus
 * every child that has an id. getValue works the current choice out from the children's expand
 * ratios. setValue writes those ratios and resizes the children along the layout's axis. Sizes
 * change in one of two ways: a child that is chosen has an undefined size filled to 100%, and a
 * child that is not chosen has a percentage size cleared, so fixed sizes are kept in both cases.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.container2.ComponentSizes;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ExpandComponentProperty extends ComponentProperty {

    public ExpandComponentProperty() {
        // Registered with an empty default and applies only to Container.Expanding components.
        super("expand", Type.REQUIRES_CHILDREN, "", Container.Expanding.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component c, Screen screen) {
        // Components that cannot expand get null, not an empty map.
        if (!(c instanceof Container.Expanding)) {
            return null;
        }

        Map<Object, String> options = new LinkedHashMap<>();
        // The blank entry comes first so the choice can be cleared, and LinkedHashMap keeps the
        // children in container order after it; children without an id are left out because the
        // value could not refer to them.
        options.put("", "");
        Container container = (Container) c;
        Collection<GuiComponent> components = container.getOwnComponents();
        for (GuiComponent component : components) {
            if (StringUtils.isNotEmpty(component.getComponentId()))
                options.put(component.getComponentId(), component.getComponentId());
        }
        return options;
    }

    @Override
    public Object getValue(Component component) {
        // Both interfaces are needed: AbstractOrderedLayout supplies expand ratios and Container
        // supplies the children.
        if (!(component instanceof AbstractOrderedLayout) || !(component instanceof Container.Expanding)) {
            return "";
        }

        AbstractOrderedLayout layout = (AbstractOrderedLayout) component;
        GuiComponent first = null;
        boolean allEqual = true;
        Container c = (Container) component;
        // the child with a higher expand ratio than the others is the expanded one
        Iterator<GuiComponent> iterator = c.getOwnComponents().iterator();
        // Each ratio is compared with the first child's ratio. Ratios 0,1,0 return the second id
        // as soon as it is met, ratios 1,0,0 return the first id, and 1,1 return "". With no
        // children allEqual stays true, so first is never dereferenced.
        if (iterator.hasNext()) {
            first = iterator.next();
            float firstExpandRatio = layout.getExpandRatio(first);
            while (iterator.hasNext()) {
                GuiComponent nextComponent = iterator.next();
                float nextExpandRatio = layout.getExpandRatio(nextComponent);
                if (nextExpandRatio > firstExpandRatio) {
                    return nextComponent.getComponentId();
                } else if (nextExpandRatio < firstExpandRatio) {
                    allEqual = false;
                }
            }
        }

        return allEqual ? "" : first.getComponentId();
    }

    @Override
    public void setValue(Component component, Object value) {
        if (!(component instanceof AbstractOrderedLayout) || !(component instanceof Container.Expanding)) {
            return;
        }

        AbstractOrderedLayout layout = (AbstractOrderedLayout) component;
        Container c = (Container) component;
        for (GuiComponent ownComponent : c.getOwnComponents()) {
            // An empty value gives every child ratio 1, sharing space evenly, and clears their
            // percentage sizes on the axis.
            if (Strings.isNullOrEmpty(value.toString())) {
                layout.setExpandRatio(ownComponent, 1);
                setUndefinedSize(component, ownComponent);
            } else if (ObjectUtils.equals(ownComponent.getComponentId(), value)) {
                // Choosing "b" among a, b and c gives ratios 0,1,0, and b is stretched to 100%
                // along the axis if its size there was undefined.
                layout.setExpandRatio(ownComponent, 1);
                setMaxSize(component, ownComponent);
            } else {
                layout.setExpandRatio(ownComponent, 0);
                setUndefinedSize(component, ownComponent);
            }
        }
    }

    /**
     * A vertical layout expands height, a horizontal one expands width, and any other ordered
     * layout expands both.
     */
    private void setMaxSize(Component component, GuiComponent ownComponent) {
        if (component instanceof VerticalLayout) {
            setMaxHeight(ownComponent);
        } else if (component instanceof HorizontalLayout) {
            setMaxWidth(ownComponent);
        } else {
            setMaxHeight(ownComponent);
            setMaxWidth(ownComponent);
        }
    }

    private void setMaxWidth(GuiComponent ownComponent) {
        // Only an undefined width is filled, so a width the user set is left alone.
        if (ComponentSizes.isWidthUndefined(ownComponent)) {
            ownComponent.setWidth("100%");
        }
    }

    private void setMaxHeight(GuiComponent ownComponent) {
        if (ComponentSizes.isHeightUndefined(ownComponent)) {
            ownComponent.setHeight("100%");
        }
    }

    private void setUndefinedSize(Component component, GuiComponent ownComponent) {
        if (component instanceof VerticalLayout) {
            setUndefinedHeight(ownComponent);
        } else if (component instanceof HorizontalLayout) {
            setUndefinedWidth(ownComponent);
        } else {
            setUndefinedHeight(ownComponent);
            setUndefinedWidth(ownComponent);
        }
    }

    private void setUndefinedWidth(GuiComponent ownComponent) {
        // Only percentage widths are reset; "-1px" is a negative size, which Vaadin treats as
        // undefined.
        if (ownComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
            ownComponent.setWidth("-1px");
        }
    }

    private void setUndefinedHeight(GuiComponent ownComponent) {
        // Same rule as setUndefinedWidth, applied to height.
        if (ownComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
            ownComponent.setHeight("-1px");
        }
    }
}
