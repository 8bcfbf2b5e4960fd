/*
 * Warns, with the message flagged for dialog display, about children sized in positive percent
 * height when the checked container's height is undefined; LayoutChecker runs it on a
 * ReadOnlyContainer whose height comes from the dialog options.
 */
package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class DialogHeightChecker implements ValidationRule {

    @Nonnull
    @Override
    public List<ValidationMessage> check(Component component, String containerId) {
        // With dialog height 'auto' the wrapper's height is -1, so a child at 50% height gives
        // 'relative height 50.0% inside dialog window ...'.
        if (!(component instanceof Container) || component.getHeight() >= 0F) {
            return Collections.emptyList();
        }

        List<ValidationMessage> result = null;

        Container container = (Container) component;
        for (GuiComponent ownComponent : container.getOwnComponents()) {
            // Created on the first child even if that child is not flagged, so a non-empty child
            // list never returns the immutable empty list.
            if (result == null) {
                result = new ArrayList<>();
            }

            if (ownComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE
                    && ownComponent.getHeight() > 0) {

                String nestedComponentId = ownComponent.getComponentId() != null ?
                        ownComponent.getComponentId() : ownComponent.getClass().getSimpleName();

                String message = String.format("Nested component '%s'", nestedComponentId);
                result.add(ValidationMessage.dialogWarn(message,
                        "Nested component has relative height %s%% inside dialog window with undefined height",
                        ownComponent.getHeight()));
            }
        }

        return result != null ? result : Collections.emptyList();
    }
}
