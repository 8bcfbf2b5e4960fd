/*
 * Checks a proposed screen descriptor against the project's screens and the file system and
 * returns localized messages, one per problem; an empty collection means no conflict was found.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.ui.sd.controller.ControllerNameValidator;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ScreenValidator {

    private final Project screenRepository;
    private final Messages messages;

    public ScreenValidator(Project screenRepository,
                           Messages messages) {
        this.screenRepository = screenRepository;
        this.messages = messages;
    }

    public Collection<String> validate(ScreenDescriptor screen) {
        List<String> errorMessages = new ArrayList<>();

        // An id clashes only within the same module. Each matching screen adds its own message, so
        // two matches yield two identical messages.
        for (ScreenDescriptor descriptor : screenRepository.getScreens()) {
            if (Objects.equals(descriptor.getId(), screen.getId()) &&
                    Objects.equals(descriptor.getModule(), screen.getModule())) {
                errorMessages.add(messages.getMessage("ScreenValidator.idExist", screen.getId()));
            }
        }
        // Existing descriptor or controller files on disk are reported even when no project screen
        // refers to them.
        if (Files.exists(screen.getReferencePath())) {
            errorMessages.add(messages.getMessage("ScreenValidator.descriptorExist", screen.getReference()));
        }
        if (!ControllerNameValidator.isValid(screen.getControllerName())) {
            errorMessages.add(messages.getMessage("ScreenPropertiesPanel.wrongControllerName"));
        }
        if (Files.exists(screen.getControllerPath())) {
            errorMessages.add(messages.getMessage("ScreenValidator.controllerExist", screen.getControllerName()));
        }

        return errorMessages;
    }

}
