/*
 * Lets the designer pick, by id, which child of an expanding ordered layout takes the spare space.
 * The choice is stored as expand ratios. setValue gives the chosen child ratio 1 and 100% along
 * the layout axis, and gives the others ratio 0 with their percentage sizes cleared. getValue
 * reads the ratios back to infer which child was chosen, and an empty value means all children
 * share space equally.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.SizeUtils;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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
        // Only children with a non-empty id can be named; a non-expanding component gets null
        // instead of a map.
        if (component instanceof Container.Expanding) {
            Map<Object, String> options = new LinkedHashMap<>();
            options.put("", "");
            List<GuiComponent> ownComponents = ((Container) component).getOwnComponents();
            for (GuiComponent ownComponent : ownComponents) {
                if (StringUtils.isNotEmpty(ownComponent.getComponentId())) {
                    options.put(ownComponent.getComponentId(), ownComponent.getComponentId());
                }
            }
            return options;
        }
        return null;
    }

    @Override
    public Object getValue(Component component) {
        // Every later child's ratio is compared with the first child's ratio, which is never
        // updated. The first later child with a larger ratio is returned at once. If none is
        // larger but some are smaller, the first child is the expanded one. If all match, or there
        // are no children, the result is empty. Example: ratios 1,0,0 give the first child, 0,1,0
        // give the second, and 1,1,1 give "".
        if (component instanceof AbstractOrderedLayout
                && component instanceof Container.Expanding) {

            boolean areAllEqual = true;
            GuiComponent child = null;
            float prevSize = -1;
            Iterator<GuiComponent> iterator = ((Container) component).getOwnComponents().iterator();

            if (iterator.hasNext()) {
                child = iterator.next();
                prevSize = ((AbstractOrderedLayout) component).getExpandRatio(child);

                while (iterator.hasNext()) {
                    GuiComponent nextChild = iterator.next();
                    float size = ((AbstractOrderedLayout) component).getExpandRatio(nextChild);

                    if (size > prevSize) {
                        return nextChild.getComponentId();
                    } else if (size < prevSize) {
                        areAllEqual = false;
                    }
                }
            }

            return areAllEqual ? "" : child.getComponentId();
        }
        return "";
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof AbstractOrderedLayout
                && component instanceof Container.Expanding) {

            List<GuiComponent> ownComponents = ((Container) component).getOwnComponents();
            for (GuiComponent item : ownComponents) {
                // An empty value resets every child to ratio 1 so that space is shared, and drops
                // percentage sizes along the axis.
                if (Strings.isNullOrEmpty(value.toString())) {
                    ((AbstractOrderedLayout) component).setExpandRatio(item, 1);
                    setUndefinedSize(component, item);
                } else {
                    // ObjectUtils.equals is null-safe, so children without an id never match a
                    // non-empty value.
                    if (ObjectUtils.equals(item.getComponentId(), value)) {
                        ((AbstractOrderedLayout) component).setExpandRatio(item, 1);
                        setMaxSize(component, item);
                    } else {
                        ((AbstractOrderedLayout) component).setExpandRatio(item, 0);
                        setUndefinedSize(component, item);
                    }
                }
            }
        }
    }

    /**
     * Stretches only along the layout's axis: height in a vertical layout, width in a horizontal
     * one, and both otherwise. SizeUtils decides whether each dimension may be stretched.
     */
    private void setMaxSize(Component component, GuiComponent item) {
        if (component instanceof VerticalLayout) {
            setMaxHeight(item);
        } else if (component instanceof HorizontalLayout) {
            setMaxWidth(item);
        } else {
            setMaxHeight(item);
            setMaxWidth(item);
        }
    }

    private void setMaxWidth(GuiComponent item) {
        if (SizeUtils.isWidthExpandable(item)) {
            item.setWidth("100%");
        }
    }

    private void setMaxHeight(GuiComponent item) {
        if (SizeUtils.isHeightExpandable(item)) {
            item.setHeight("100%");
        }
    }

    /**
     * Mirrors setMaxSize, clearing the same dimensions it would stretch.
     */
    private void setUndefinedSize(Component component, GuiComponent item) {
        if (component instanceof VerticalLayout) {
            setUndefinedHeight(item);
        } else if (component instanceof HorizontalLayout) {
            setUndefinedWidth(item);
        } else {
            setUndefinedHeight(item);
            setUndefinedWidth(item);
        }
    }

    /**
     * Only percentage widths are reset to -1px; sizes in other units are kept as they are.
     */
    private void setUndefinedWidth(GuiComponent item) {
        if (item.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
            item.setWidth("-1px");
        }
    }

    private void setUndefinedHeight(GuiComponent item) {
        if (item.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
            item.setHeight("-1px");
        }
    }
}
