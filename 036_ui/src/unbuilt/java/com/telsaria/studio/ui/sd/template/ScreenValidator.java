/*
 * Checks a candidate screen against the project and the file system, collecting one message per
 * problem rather than stopping at the first. An empty result means the screen can be created;
 * callers show the messages as a conflict list.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.sd.properties.ScreenPropertiesPanel;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ScreenValidator {

    private final Project screenRegistry;
    private final Messages messages;

    public ScreenValidator(Project screenRegistry, Messages messages) {
        this.screenRegistry = screenRegistry;
        this.messages = messages;
    }

    /**
     * An id clashes only with a registered screen in the same module, with one message for each
     * such screen. An existing descriptor file, an existing controller file and a controller name
     * that fails the qualified-name check each add one more.
     */
    public Collection<String> validateScreen(Screen screen) {
        List<String> conflictMessages = new ArrayList<>();

        for (Screen registeredScreen : screenRegistry.getScreens()) {
            if (Objects.equals(registeredScreen.getId(), screen.getId())
                    && Objects.equals(registeredScreen.getModule(), screen.getModule())) {
                conflictMessages.add(messages.formatMessage("ScreenValidator.idExist", screen.getId()));
            }
        }

        if (Files.exists(screen.getReferencePath())) {
            conflictMessages.add(messages.formatMessage("ScreenValidator.descriptorExist", screen.getReference()));
        }

        if (!ScreenPropertiesPanel.isValidQualifiedName(screen.getControllerName())) {
            conflictMessages.add(messages.getMessage("ScreenPropertiesPanel.wrongControllerName"));
        }

        if (Files.exists(screen.getControllerPath())) {
            conflictMessages.add(messages.formatMessage("ScreenValidator.controllerExist", screen.getControllerName()));
        }

        return conflictMessages;
    }

}
