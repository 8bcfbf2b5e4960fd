/*
 * Exposes the "expand" attribute of expanding containers. The options are the ids of the
 * container's own children. Setting a value stores the id on the container and then resizes the
 * children: the named child gets expand ratio 1 and a 100% size along the layout's axis, while the
 * others get ratio 0 and lose percentage sizes on that axis. Clearing the value gives every child
 * ratio 1 and an undefined size. Ratios change only for children whose current ratio is 0.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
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
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ExpandComponentProperty extends ComponentProperty {

    public ExpandComponentProperty() {
        // The property has type REQUIRES_CHILDREN and an empty default, so no child is expanded.
        super("expand", Type.REQUIRES_CHILDREN, "", Container.Expanding.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // A non-expanding component gets null here, not an empty set.
        if (!(component instanceof Container.Expanding))
            return null;
        Set<Object> options = new LinkedHashSet<>();
        options.add("");
        // Children are read inside UiWrapper.runComponent. Children without an id are skipped
        // because a value cannot name them, and "" stands for no expansion.
        UiWrapper.runComponent(component, () -> {
            for (GuiComponent ownComponent : ((Container) component).getOwnComponents()) {
                if (StringUtils.isNotEmpty(ownComponent.getComponentId()))
                        options.add(ownComponent.getComponentId());
            }
        });
        return options;
    }

    @Override
    public Object getValue(Component component) {
        // Only ordered layouts that also implement Container.Expanding report a value; any other
        // component reports "".
        return (component instanceof AbstractOrderedLayout &&  component instanceof Container.Expanding) ?
                ((Container.Expanding) component).getExpand() : "";
    }

    @Override
    public void setValue(Component component, Object value) {
        // Any other component is ignored, so nothing is stored and no child changes.
        if (!(component instanceof AbstractOrderedLayout &&  component instanceof Container.Expanding))
            return;
        Container.Expanding containerWithExpand = (Container.Expanding) component;
        containerWithExpand.setExpand((String) value);
        // For example, value "b" with children a, b, c: b gets ratio 1 and a 100% size along the
        // axis, while a and c get ratio 0 and an undefined size. With value "", all three get
        // ratio 1 and an undefined size.
        for (GuiComponent ownComponent : ((Container) component).getOwnComponents()) {
            if (value != null && !Strings.isNullOrEmpty(value.toString())) {
                // ObjectUtils.equals compares the child id with the value and tolerates a child
                // without an id.
                if (ObjectUtils.equals(ownComponent.getComponentId(), value)) {
                    setExpandRatio(component, ownComponent, 1);
                    setMaxSize(component, ownComponent);
                } else {
                    setExpandRatio(component, ownComponent, 0);
                    setUndefinedSize(component, ownComponent);
                }
            } else {
                setExpandRatio(component, ownComponent, 1);
                setUndefinedSize(component, ownComponent);
            }
        }
    }

    private void setExpandRatio(Component component, GuiComponent c, float ratio) {
        // Only a child whose ratio is 0 is changed. A child already at 0.5 stays at 0.5 whether or
        // not it is the expanded one.
        if (c.getBoxExpandRatio() == 0f) {
            ((AbstractOrderedLayout) component).setExpandRatio(c, ratio);
        }
    }

    private void setMaxSize(Component component, GuiComponent c) {
        // A VerticalLayout fills height, a HorizontalLayout fills width, and any other ordered
        // layout fills both.
        if (component instanceof VerticalLayout) {
            setMaxHeight(c);
        } else if (component instanceof HorizontalLayout) {
            setMaxWidth(c);
        } else {
            setMaxHeight(c);
            setMaxWidth(c);
        }
    }

    private void setMaxWidth(GuiComponent c) {
        // Only an undefined width becomes 100%, so an explicit width stays as it is.
        if (Sizes.isWidthUndefined(c))
            c.setWidth("100%");
    }

    private void setMaxHeight(GuiComponent c) {
        // Only an undefined height becomes 100%, so an explicit height stays as it is.
        if (Sizes.isHeightUndefined(c))
            c.setHeight("100%");
    }

    private void setUndefinedSize(Component component, GuiComponent c) {
        if (component instanceof VerticalLayout) {
            setUndefinedHeight(c);
        } else if (component instanceof HorizontalLayout) {
            setUndefinedWidth(c);
        } else {
            setUndefinedHeight(c);
            setUndefinedWidth(c);
        }
    }

    private void setUndefinedWidth(GuiComponent c) {
        // Only a percentage width is reset to -1px, which Vaadin treats as undefined. Fixed pixel
        // widths are kept.
        if (c.getWidthUnits() == Sizeable.Unit.PERCENTAGE)
            c.setWidth("-1px");
    }

    private void setUndefinedHeight(GuiComponent c) {
        // Only a percentage height is reset to -1px, which Vaadin treats as undefined. Fixed pixel
        // heights are kept.
        if (c.getHeightUnits() == Sizeable.Unit.PERCENTAGE)
            c.setHeight("-1px");
    }
}
