/*
 * Reports an ERROR for each child sized in positive percent along an axis where the enclosing
 * container's own size is undefined. Width and height are checked in two separate passes over the
 * same children, so one child can yield two messages. The containerId argument is used only in the
 * message text.
 */
package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class ContainerSizeChecker implements ValidationRule {

    @Nonnull
    @Override
    public List<ValidationMessage> check(Component component, String containerId) {
        if (!(component instanceof Container)) {
            return Collections.emptyList();
        }

        List<ValidationMessage> result = null;
        Container container = (Container) component;
        // A negative width means undefined; a HorizontalScrollBox is skipped here even then, and
        // relative widths inside it are judged by ScrollBoxChecker's horizontal branch.
        if (component.getWidth() < 0F && !(component instanceof HorizontalScrollBox)) {
            for (GuiComponent ownComponent : container.getOwnComponents()) {
                // Only a positive percentage counts, so a 0% or pixel width is accepted. For
                // example, a child at 100% inside a container of width -1 gives the detail
                // 'relative width 100.0% ...', because %s prints the float and %% prints a literal
                // percent sign.
                if (ownComponent.getWidthUnits() == Sizeable.Unit.PERCENTAGE
                        && ownComponent.getWidth() > 0) {

                    if (result == null) {
                        result = new ArrayList<>();
                    }

                    String nestedComponentId = ownComponent.getComponentId() != null ?
                            ownComponent.getComponentId() : ownComponent.getClass().getSimpleName();

                    String message = String.format("Container '%s', nested component '%s'", containerId, nestedComponentId);
                    result.add(ValidationMessage.error(message,
                            "Nested component has relative width %s%% inside container with undefined width",
                            ownComponent.getWidth()));
                }
            }
        }

        // Same test for height, with VerticalScrollBox exempt in place of HorizontalScrollBox.
        if (component.getHeight() < 0F && !(component instanceof VerticalScrollBox)) {
            for (GuiComponent ownComponent : container.getOwnComponents()) {
                if (ownComponent.getHeightUnits() == Sizeable.Unit.PERCENTAGE
                        && ownComponent.getHeight() > 0) {

                    if (result == null) {
                        result = new ArrayList<>();
                    }

                    String nestedComponentId = ownComponent.getComponentId() != null ?
                            ownComponent.getComponentId() : ownComponent.getClass().getSimpleName();

                    String message = String.format("Container '%s', nested component '%s'", containerId, nestedComponentId);
                    result.add(ValidationMessage.error(message,
                            "Nested component has relative height %s%% inside container with undefined height",
                            ownComponent.getHeight()));
                }
            }
        }

        // Either a list holding only errors or the immutable empty list is returned.
        return result != null ? result : Collections.emptyList();
    }
}
