/*
 * Defines the "expand" property of expanding containers. The choices are the ids of the
 * container's own children. Setting a value stores the chosen id and rebalances every child of an
 * ordered layout: the chosen child gets expand ratio 1 and full size along the layout's axis, and
 * the others get ratio 0 and an undefined size. An empty value gives every child ratio 1 and
 * undefined size. Ratios are written only where a child's current ratio is 0, and sizes are
 * changed only where they are undefined (for 100%) or given in percent (for -1px).
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.util.Sizes;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ExpandComponentProperty extends ComponentProperty {
    public ExpandComponentProperty() {
        // REQUIRES_CHILDREN with default "" ties this property to containers that have child
        // components.
        super("expand", Type.REQUIRES_CHILDREN, "", Container.Expanding.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // Returns null rather than an empty map for components that cannot expand.
        if (!(component instanceof Container.Expanding)) {
            return null;
        }

        Map<Object, String> options = new LinkedHashMap<>();
        // "" means no expanded child; children without an id are left out because the property
        // value refers to a child by id.
        options.put("", "");
        for (GuiComponent guiComponent : ((Container) component).getOwnComponents()) {
            if (StringUtils.isNotEmpty(guiComponent.getComponentId())) {
                options.put(guiComponent.getComponentId(), guiComponent.getComponentId());
            }
        }
        return options;
    }

    @Override
    public Object getValue(Component component) {
        // Only a component that is both an AbstractOrderedLayout and Container.Expanding reports
        // its expand id; anything else reads as "".
        if (component instanceof AbstractOrderedLayout && component instanceof Container.Expanding) {
            return ((Container.Expanding) component).getExpand();
        }
        return "";
    }

    @Override
    public void setValue(Component component, Object value) {
        // The value must be a non-null String, because of the cast and the value.toString() call
        // below.
        if (component instanceof AbstractOrderedLayout && component instanceof Container.Expanding) {
            ((Container.Expanding) component).setExpand((String) value);

            for (GuiComponent guiComponent : ((Container) component).getOwnComponents()) {
                // Each child goes through one of three cases. For children a, b and c in a
                // VerticalLayout with value "b": b gets ratio 1 and height 100% if its height was
                // undefined, while a and c get ratio 0 and have any percentage height reset. With
                // value "", all three get ratio 1 and have percentage heights reset.
                if (Strings.isNullOrEmpty(value.toString())) {
                    // set all components equal ratio
                    setExpandRatio(component, guiComponent, 1.0f);
                    setUndefinedSize(component, guiComponent);
                } else if (ObjectUtils.equals(guiComponent.getComponentId(), value)) {
                    // use expand for component
                    setExpandRatio(component, guiComponent, 1.0f);
                    setMaxSize(component, guiComponent);
                } else {
                    setExpandRatio(component, guiComponent, 0.0f);
                    setUndefinedSize(component, guiComponent);
                }
            }
        }
    }

    private void setExpandRatio(Component component, GuiComponent guiComponent, float expand) {
        // A child whose ratio is already non-zero keeps it, so this only fills in ratios that are
        // still 0.
        if (guiComponent.getBoxExpandRatio() == 0.0f) {
            ((AbstractOrderedLayout) component).setExpandRatio(guiComponent, expand);
        }
    }

    private void setMaxSize(Component component, GuiComponent guiComponent) {
        // A VerticalLayout changes only heights and a HorizontalLayout only widths; any other
        // ordered layout changes both.
        if (component instanceof VerticalLayout) {
            setMaxHeight(guiComponent);
        } else if (component instanceof HorizontalLayout) {
            setMaxWidth(guiComponent);
        } else {
            setMaxHeight(guiComponent);
            setMaxWidth(guiComponent);
        }
    }

    private void setMaxWidth(GuiComponent guiComponent) {
        // Only an undefined width becomes 100%; an explicit width is kept.
        if (Sizes.isWidthUndefined(guiComponent)) {
            guiComponent.setWidth("100%");
        }
    }

    private void setMaxHeight(GuiComponent guiComponent) {
        if (Sizes.isHeightUndefined(guiComponent)) {
            guiComponent.setHeight("100%");
        }
    }

    private void setUndefinedSize(Component component, GuiComponent guiComponent) {
        if (component instanceof VerticalLayout) {
            setUndefinedHeight(guiComponent);
        } else if (component instanceof HorizontalLayout) {
            setUndefinedWidth(guiComponent);
        } else {
            setUndefinedHeight(guiComponent);
            setUndefinedWidth(guiComponent);
        }
    }

    private void setUndefinedWidth(GuiComponent guiComponent) {
        // Only percentage widths are reset; "-1px" is Vaadin's undefined size, and fixed pixel
        // widths are kept.
        if (guiComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
            guiComponent.setWidth("-1px");
        }
    }

    private void setUndefinedHeight(GuiComponent guiComponent) {
        if (guiComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
            guiComponent.setHeight("-1px");
        }
    }
}
