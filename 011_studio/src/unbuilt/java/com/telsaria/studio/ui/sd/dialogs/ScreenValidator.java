/*
 * Checks a new screen before generation, collecting readable error messages instead of throwing.
 * `validateScreen` checks one screen: its id against the project's screens in the same module, its
 * controller name, and whether its descriptor or controller file is already on disk.
 * `getExistingPaths` lists the files among several screens that already exist.
 */
package com.telsaria.studio.ui.sd.dialogs;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.validation.ControllerNameValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ScreenValidator {

    /**
     * The project whose screens are searched for id clashes.
     */
    private final Project screens;
    private final Messages messages;

    public ScreenValidator(Project screens, Messages messages) {
        this.screens = screens;
        this.messages = messages;
    }

    public Collection<String> validateScreen(Screen screen) {
        // An empty result means the screen passed every check.
        List<String> errors = new ArrayList<>();

        // Check for duplicated screen id
        for (Screen existingScreen : screens.getScreens()) {
            // A clash needs the same id and the same module. One error is added for each matching
            // existing screen, so several matches give repeated messages.
            if (Objects.equals(existingScreen.getId(), screen.getId())
                    && Objects.equals(existingScreen.getModule(), screen.getModule())) {
                errors.add(messages.format("ScreenValidator.idExist", screen.getId()));
            }
        }
        if (Files.exists(screen.getReferencePath())) {
            errors.add(messages.format("ScreenValidator.descriptorExist", screen.getReference()));
        }
        // The name rule lives in `ControllerNameValidator`; a rejected name adds a fixed message
        // without the name.
        if (!ControllerNameValidator.isValidControllerName(screen.getControllerName())) {
            errors.add(messages.getMessage("ScreenPropertiesPanel.wrongControllerName"));
        }
        if (Files.exists(screen.getControllerPath())) {
            errors.add(messages.format("ScreenValidator.controllerExist", screen.getControllerName()));
        }
        return errors;
    }

    /**
     * Returns existing descriptor and controller paths in screen order, descriptor before
     * controller; an empty input gives an empty list.
     */
    public List<Path> getExistingPaths(Collection<Screen> newScreens) {
        List<Path> pathList = new ArrayList<>();

        for (Screen screen: newScreens) {
            Path descriptor = screen.getReferencePath();
            if (Files.exists(descriptor))
                pathList.add(descriptor);

            Path controller = screen.getControllerPath();
            if (Files.exists(controller))
                pathList.add(controller);
        }

        return pathList;
    }
}
