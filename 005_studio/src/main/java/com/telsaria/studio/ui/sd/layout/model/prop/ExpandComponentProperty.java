/*
 * Maps a layout's "expand" property onto Vaadin expand ratios of its own children. Options list
 * the children's ids. getValue infers the expanded child from the ratios. setValue gives the
 * chosen child ratio 1 and stretches it to 100% along the layout axis, while the others get ratio
 * 0 and lose percentage sizes. A blank value gives every child ratio 1 with percentage sizes
 * cleared.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.Sizes;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ExpandComponentProperty extends ComponentProperty {

    public ExpandComponentProperty() {
        super("expand", Type.REQUIRES_CHILDREN, "", Container.Expanding.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // Returns null, not an empty map, for components that cannot expand.
        if (!(component instanceof Container.Expanding)) {
            return null;
        }
        Map<Object, String> result = new LinkedHashMap<>();
        result.put("", "");
        for (GuiComponent child : ((Container) component).getOwnComponents()) {
            // Children without an id are left out, since the value names a child by its id.
            if (StringUtils.isNotEmpty(child.getComponentId())) {
                result.put(child.getComponentId(), child.getComponentId());
            }
        }
        return result;
    }

    @Override
    public Object getValue(Component component) {
        // Both checks are needed: expand ratios come from AbstractOrderedLayout and the child list
        // from Container.
        if ((component instanceof AbstractOrderedLayout) && (component instanceof Container.Expanding)) {
            GuiComponent firstChild = null;
            boolean allEqual = true;
            Iterator<GuiComponent> it = ((Container) component).getOwnComponents().iterator();
            if (it.hasNext()) {
                firstChild = it.next();
                float firstExpandRatio = ((AbstractOrderedLayout) component).getExpandRatio(firstChild);
                while (it.hasNext()) {
                    GuiComponent child = it.next();
                    float expandRatio = ((AbstractOrderedLayout) component).getExpandRatio(child);
                    // The first child whose ratio exceeds the first child's wins at once. Ratios
                    // [0,1,0] return the second child's id, [1,0,0] return the first child's id,
                    // and [1,1,1] or no children at all return "".
                    if (expandRatio > firstExpandRatio) {
                        return child.getComponentId();
                    }
                    if (expandRatio < firstExpandRatio) {
                        allEqual = false;
                    }
                }
            }
            // firstChild is null only when there are no children, and then allEqual is still true,
            // so it is never dereferenced.
            return allEqual ? "" : firstChild.getComponentId();
        }
        return "";
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        if ((component instanceof AbstractOrderedLayout) && (component instanceof Container.Expanding)) {
            for (GuiComponent child : ((Container) component).getOwnComponents()) {
                // A blank value gives every child ratio 1. Otherwise the child whose id equals the
                // value gets ratio 1 and the rest get 0.
                if (Strings.isNullOrEmpty(value.toString())) {
                    ((AbstractOrderedLayout) component).setExpandRatio(child, 1f);
                    setUndefinedSize(component, child);
                } else if (ObjectUtils.equals(child.getComponentId(), value)) {
                    ((AbstractOrderedLayout) component).setExpandRatio(child, 1f);
                    setMaxSize(component, child);
                } else {
                    ((AbstractOrderedLayout) component).setExpandRatio(child, 0f);
                    setUndefinedSize(component, child);
                }
            }
        }
    }

    /**
     * Picks the stretched dimension by layout axis: height for vertical, width for horizontal, and
     * both for other layouts.
     */
    private void setMaxSize(Component component, GuiComponent child) {
        if (component instanceof VerticalLayout) {
            setMaxHeight(child);
        } else if (component instanceof HorizontalLayout) {
            setMaxWidth(child);
        } else {
            setMaxHeight(child);
            setMaxWidth(child);
        }
    }

    private void setMaxWidth(GuiComponent child) {
        // Only an undefined width is filled, so an explicit width the user set is kept.
        if (Sizes.isWidthUndefined(child)) {
            child.setWidth("100%");
        }
    }

    private void setMaxHeight(GuiComponent child) {
        // Only an undefined height is filled, so an explicit height is kept.
        if (Sizes.isHeightUndefined(child)) {
            child.setHeight("100%");
        }
    }

    /**
     * Uses the same axis choice as setMaxSize, clearing only the dimension the layout expands
     * along.
     */
    private void setUndefinedSize(Component component, GuiComponent child) {
        if (component instanceof VerticalLayout) {
            setUndefinedHeight(child);
        } else if (component instanceof HorizontalLayout) {
            setUndefinedWidth(child);
        } else {
            setUndefinedHeight(child);
            setUndefinedWidth(child);
        }
    }

    private void setUndefinedWidth(GuiComponent child) {
        // Only percentage widths are reset, since a fixed pixel width does not depend on
        // expansion; -1 is Vaadin's undefined size.
        if (child.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
            child.setWidth("-1px");
        }
    }

    private void setUndefinedHeight(GuiComponent child) {
        // Only percentage heights are reset to undefined; fixed heights stay.
        if (child.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
            child.setHeight("-1px");
        }
    }
}
