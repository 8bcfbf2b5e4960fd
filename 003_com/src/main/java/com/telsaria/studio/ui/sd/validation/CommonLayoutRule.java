package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * Checks the "expand" setting that every expanding container (the window layout included) may
 * have: it must name one of the container's own components, and it has an effect only when the
 * container's size in the expanding direction is defined.
 */
class CommonLayoutRule implements ValidationRule {

    @Nonnull
    @Override
    public List<ValidationMessage> check(Component component, String containerId) {
        if (!(component instanceof Container.Expanding)) {
            return Collections.emptyList();
        }
        Container.Expanding container = (Container.Expanding) component;
        String expand = container.getExpand();
        if (StringUtils.isBlank(expand)) {
            return Collections.emptyList();
        }

        List<ValidationMessage> result = new ArrayList<>();
        boolean found = false;
        for (GuiComponent ownComponent : container.getOwnComponents()) {
            if (expand.equals(ownComponent.getComponentId())) {
                found = true;
                break;
            }
        }
        String message = String.format("Container '%s'", containerId);
        if (!found) {
            result.add(ValidationMessage.error(message,
                    "Expanded component '%s' is not a nested component of the container", expand));
        }
        boolean undefinedSize = component instanceof Container.ExpandingHorizontally
                ? component.getWidth() < 0F
                : component.getHeight() < 0F;
        if (undefinedSize) {
            result.add(ValidationMessage.warn(message,
                    "Expanded component '%s' has no effect inside container with undefined size", expand));
        }
        return result;
    }
}
