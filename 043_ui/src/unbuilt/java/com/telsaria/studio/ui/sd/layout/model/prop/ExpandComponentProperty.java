/*
 * Manages a layout's expand attribute, the id of the child that takes the spare space. getOptions
 * offers the empty string plus each direct child's non-empty id. setValue stores the id and then
 * adjusts every direct child: the named child gets ratio 1 and a 100% size along the layout's
 * axis, and the others get ratio 0 with percentage sizes reset to undefined. An empty value gives
 * every child ratio 1 and an undefined size. isValid keeps the property off ButtonsPanel.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.Sizes;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ExpandComponentProperty extends ComponentProperty {

    public ExpandComponentProperty() {
        super("expand", Type.REQUIRES_CHILDREN, "", Container.Expanding.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen context) {
        if (!(component instanceof Container.Expanding)) {
            // Other components get null here, not an empty set.
            return null;
        }
        final Set<Object> ids = new LinkedHashSet<>();
        // The empty first entry lets no child be chosen; only direct children from
        // getOwnComponents are listed, not deeper descendants.
        ids.add("");
        UiWrapper.runComponent(component, () -> {
            List<GuiComponent> childComponents = ((Container) component).getOwnComponents();
            for (GuiComponent childComponent : childComponents) {
                if (StringUtils.isNotEmpty(childComponent.getComponentId())) {
                    ids.add(childComponent.getComponentId());
                }
            }
        });
        return ids;
    }

    @Override
    public Object getValue(Component component) {
        // Only ordered layouts that are also Expanding report a value; anything else reads as the
        // empty string.
        if (component instanceof AbstractOrderedLayout && component instanceof Container.Expanding) {
            return ((Container.Expanding) component).getExpand();
        }
        return "";
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof AbstractOrderedLayout && component instanceof Container.Expanding) {
            ((Container.Expanding) component).setExpand((String) value);
            // Children are read after setExpand, and each child falls into one of three cases.
            List<GuiComponent> childComponents = ((Container) component).getOwnComponents();

            for (GuiComponent childComponent : childComponents) {
                // Example in a VerticalLayout with value "table": child "table" gets ratio 1 and,
                // if its height is undefined, height 100%. Child "buttons" goes to ratio 0 and has
                // a percentage height reset to -1px.
                if (value == null || Strings.isNullOrEmpty(value.toString())) {
                    setExpandRatio(component, childComponent, 1);
                    setUndefinedSize(component, childComponent);
                } else if (Objects.equals(childComponent.getComponentId(), value)) {
                    setExpandRatio(component, childComponent, 1);
                    setMaxSize(component, childComponent);
                } else {
                    setExpandRatio(component, childComponent, 0);
                    setUndefinedSize(component, childComponent);
                }
            }
        }
    }

    private void setExpandRatio(Component component, GuiComponent childComponent, float value) {
        // The ratio is written only when the child's current box ratio is 0, so a ratio already
        // set on a child is kept.
        if (childComponent.getBoxExpandRatio() == 0f) {
            ((AbstractOrderedLayout) component).setExpandRatio(childComponent, value);
        }
    }

    private void setMaxSize(Component component, GuiComponent childComponent) {
        // The axis follows the layout type: vertical sets height, horizontal sets width, and any
        // other ordered layout sets both.
        if (component instanceof VerticalLayout) {
            setMaxHeight(childComponent);
        } else if (component instanceof HorizontalLayout) {
            setMaxWidth(childComponent);
        } else {
            setMaxHeight(childComponent);
            setMaxWidth(childComponent);
        }
    }

    private void setMaxWidth(GuiComponent guiComponent) {
        // Only an undefined width becomes 100%; a fixed width is kept.
        if (Sizes.isWidthUndefined(guiComponent)) {
            guiComponent.setWidth("100%");
        }
    }

    private void setMaxHeight(GuiComponent guiComponent) {
        if (Sizes.isHeightUndefined(guiComponent)) {
            guiComponent.setHeight("100%");
        }
    }

    private void setUndefinedSize(Component component, GuiComponent childComponent) {
        if (component instanceof VerticalLayout) {
            setUndefinedHeight(childComponent);
        } else if (component instanceof HorizontalLayout) {
            setUndefinedWidth(childComponent);
        } else {
            setUndefinedHeight(childComponent);
            setUndefinedWidth(childComponent);
        }
    }

    private void setUndefinedWidth(GuiComponent guiComponent) {
        // Only percentage widths are reset to -1px, meaning undefined; pixel widths are kept.
        if (guiComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
            guiComponent.setWidth("-1px");
        }
    }

    private void setUndefinedHeight(GuiComponent guiComponent) {
        if (guiComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
            guiComponent.setHeight("-1px");
        }
    }

    @Override
    public boolean isValid(Class c) {
        // This class-level check excludes ButtonsPanel and its subclasses even though they accept
        // Container.Expanding.
        return super.isValid(c)
                && !ButtonsPanel.class.isAssignableFrom(c);
    }
}
