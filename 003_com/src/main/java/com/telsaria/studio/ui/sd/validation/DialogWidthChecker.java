/*
 * Width counterpart of DialogHeightChecker: for a container of undefined width, in LayoutChecker
 * the dialog wrapper, each child with a positive percentage width gets a WARN message marked for
 * dialog display.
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

public class DialogWidthChecker implements ValidationRule {

    @Nonnull
    @Override
    public List<ValidationMessage> check(Component component, String containerId) {
        // Any width of 0 or more, such as a fixed dialog width, ends the check with no messages.
        if (!(component instanceof Container) || component.getWidth() >= 0F) {
            return Collections.emptyList();
        }

        List<ValidationMessage> result = null;

        Container container = (Container) component;
        for (GuiComponent ownComponent : container.getOwnComponents()) {
            if (result == null) {
                result = new ArrayList<>();
            }

            // Only direct children are checked, not deeper descendants, and the message names only
            // the child and leaves out containerId.
            if (ownComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE
                    && ownComponent.getWidth() > 0) {

                String nestedComponentId = ownComponent.getComponentId() != null ?
                        ownComponent.getComponentId() : ownComponent.getClass().getSimpleName();

                String message = String.format("Nested component '%s'", nestedComponentId);
                result.add(ValidationMessage.dialogWarn(message,
                        "Nested component has relative width %s%% inside dialog window with undefined width",
                        ownComponent.getWidth()));
            }
        }

        return result != null ? result : Collections.emptyList();
    }
}
