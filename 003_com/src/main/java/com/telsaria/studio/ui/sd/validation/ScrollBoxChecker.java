/*
 * Reports an ERROR for each child of a scroll box sized in positive percent along the box's scroll
 * direction: width for a HorizontalScrollBox, height for a VerticalScrollBox. Unlike
 * ContainerSizeChecker, the box's own size does not matter. A ScrollBoxPanel that is neither kind,
 * or any other component, yields no messages.
 */
package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class ScrollBoxChecker implements ValidationRule {

    @Nonnull
    @Override
    public List<ValidationMessage> check(Component component, String containerId) {
        if (!(component instanceof ScrollBoxPanel)) {
            return Collections.emptyList();
        }

        List<ValidationMessage> result = null;
        ScrollBoxPanel scrollBoxPanel = (ScrollBoxPanel) component;
        // Only one axis is checked per box, so a horizontal box with a child at 100% height is not
        // reported here.
        if (scrollBoxPanel instanceof HorizontalScrollBox) {
            for (GuiComponent ownComponent : scrollBoxPanel.getOwnComponents()) {
                // For example, a child of width 50% gives the detail '... relative width 50.0%',
                // the float printed by %s followed by a literal percent sign from %%. A 0% or
                // pixel width passes.
                if (ownComponent.getWidth() > 0 && ownComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE) {
                    // Unlike in the dialog checkers, the list is created only when a child is
                    // flagged, so a result with no errors is always the immutable empty list.
                    if (result == null) {
                        result = new ArrayList<>();
                    }

                    String nestedComponentId = ownComponent.getComponentId() != null ?
                            ownComponent.getComponentId() : ownComponent.getClass().getSimpleName();

                    // containerId is the scroll box's own qualified id as passed by LayoutChecker.
                    String message = String.format("Scrollbox '%s', nested component '%s'", containerId, nestedComponentId);
                    result.add(ValidationMessage.error(message,
                            "ScrollBox has HORIZONTAL orientation, nested component should not have relative width %s%%",
                            ownComponent.getWidth()));
                }
            }
        } else if (scrollBoxPanel instanceof VerticalScrollBox) {
            for (GuiComponent ownComponent : scrollBoxPanel.getOwnComponents()) {
                if (ownComponent.getHeight() > 0 && ownComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }

                    String nestedComponentId = ownComponent.getComponentId() != null ?
                            ownComponent.getComponentId() : ownComponent.getClass().getSimpleName();

                    String message = String.format("Scrollbox '%s', nested component '%s'", containerId, nestedComponentId);
                    result.add(ValidationMessage.error(message,
                            "ScrollBox has VERTICAL orientation, nested component should not have relative height %s%%",
                            ownComponent.getHeight()));
                }
            }
        }

        return result != null ? result : Collections.emptyList();
    }
}
