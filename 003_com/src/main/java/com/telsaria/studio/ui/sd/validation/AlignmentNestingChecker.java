/*
 * Warns when a container whose width and height are both undefined places a non-Label child
 * anywhere other than top-left, giving one WARN message per such child.
 */
package com.telsaria.studio.ui.sd.validation;

import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class AlignmentNestingChecker implements ValidationRule {

    @Nonnull
    @Override
    public List<ValidationMessage> check(Component component, String containerId) {
        // Only containers that also handle alignment are checked, and only when both sizes are
        // negative (undefined in Vaadin); a container with either size set, even to 0, yields no
        // messages.
        if (!(component instanceof Container) || !(component instanceof Layout.AlignmentHandler)
                || component.getWidth() >= 0F || component.getHeight() >= 0F) {
            return Collections.emptyList();
        }

        List<ValidationMessage> result = null;

        Container container = (Container) component;
        Layout.AlignmentHandler alignmentHandler = (Layout.AlignmentHandler) component;
        for (GuiComponent ownComponent : container.getOwnComponents()) {
            // The list is created on the first child whether or not that child gets a warning, so
            // a container with children but no warnings returns an empty ArrayList, while a
            // childless one returns the immutable empty list.
            if (result == null) {
                result = new ArrayList<>();
            }

            Alignment alignment = alignmentHandler.getComponentAlignment(ownComponent);
            // A null alignment is skipped; TOP_LEFT passes both tests and is skipped, while
            // MIDDLE_CENTER fails isTop and is reported.
            if (alignment != null && (!alignment.isTop() || !alignment.isLeft())) {
                //exclude Label
                if (ownComponent instanceof Label) {
                    continue;
                }

                String alignmentName = ComponentHelper.getAlignmentBitMaskToStringMapping()
                        .get(alignment.getBitMask());
                String nestedComponentId = ownComponent.getComponentId() != null ?
                        ownComponent.getComponentId() : ownComponent.getClass().getSimpleName();

                String message = String.format("Container '%s', nested component '%s'", containerId, nestedComponentId);
                result.add(ValidationMessage.warn(message,
                        "Nested component has align %s inside container with undefined size", alignmentName));
            }
        }

        return result != null ? result : Collections.emptyList();
    }
}
