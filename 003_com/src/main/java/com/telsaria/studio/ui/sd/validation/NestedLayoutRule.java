/*
 * Warns when a container has exactly one own component and both share an expanding direction,
 * vertical or horizontal. Anything that is not a container, a container with zero or several own
 * components, and a pair of mixed directions all yield an empty list, so each call returns at most
 * one message.
 */
package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Warns about a container whose only nested component is a container laid out in the same
 * direction: the inner one adds nothing but another level of nesting.
 */
class NestedLayoutRule implements ValidationRule {

    @Nonnull
    @Override
    public List<ValidationMessage> check(Component component, String containerId) {
        if (!(component instanceof Container)) {
            return Collections.emptyList();
        }
        Collection<GuiComponent> ownComponents = ((Container) component).getOwnComponents();
        // A vertical container holding only a vertical container is warned about; if it also holds
        // a label, nothing is reported.
        if (ownComponents.size() != 1) {
            return Collections.emptyList();
        }
        GuiComponent nested = ownComponents.iterator().next();
        // The nested component need only implement the matching Expanding interface; its
        // direction, not its being a Container, decides.
        boolean sameDirection =
                (component instanceof Container.ExpandingVertically && nested instanceof Container.ExpandingVertically)
                || (component instanceof Container.ExpandingHorizontally && nested instanceof Container.ExpandingHorizontally);
        if (!sameDirection) {
            return Collections.emptyList();
        }
        // Without an id, the nested component's class simple name identifies it in the message.
        String nestedComponentId = nested.getComponentId() != null ?
                nested.getComponentId() : nested.getClass().getSimpleName();
        String message = String.format("Container '%s', nested component '%s'", containerId, nestedComponentId);
        return Collections.singletonList(ValidationMessage.warn(message,
                "Nested container is the only component of a container with the same direction and can be removed"));
    }
}
