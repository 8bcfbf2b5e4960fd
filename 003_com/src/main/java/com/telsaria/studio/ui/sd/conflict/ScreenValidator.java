/*
 * Checks a proposed screen against the project model and the file system before the screen is
 * created. validateScreen returns one readable problem text per failed check, and an empty
 * collection means every check passed. The checks are: a project screen with the same id in the
 * same module, an existing descriptor file, a controller name rejected by
 * ScreenPropertiesPanel.validateJavaClassName, and an existing controller file.
 * collectExistingPaths lists the descriptor and controller files of a batch of screens that
 * already exist on disk.
 */
package com.telsaria.studio.ui.sd.conflict;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ScreenValidator {

    private final Project project;
    private final Messages messages;

    public ScreenValidator(Project project, Messages messages) {
        this.project = project;
        this.messages = messages;
    }

    public Collection<String> validateScreen(Screen screen) {
        // This local list shadows the messages field, so the Messages bundle is reached through
        // this.messages below.
        List<String> messages = new ArrayList<>();

        // Every matching project screen adds its own entry, so two project screens with the same
        // id and module give two identical messages.
        for (Screen rootScreen : project.getScreens()) {
            if (Objects.equals(rootScreen.getId(), screen.getId()) && Objects.equals(rootScreen.getModule(), screen.getModule())) {
                messages.add(this.messages.format("ScreenValidator.idExist", screen.getId()));
            }
        }

        if (Files.exists(screen.getReferencePath()))
            messages.add(this.messages.format("ScreenValidator.descriptorExist", screen.getReference()));

        if (!ScreenPropertiesPanel.validateJavaClassName(screen.getControllerName()))
            messages.add(this.messages.getMessage("ScreenPropertiesPanel.wrongControllerName"));

        if (Files.exists(screen.getControllerPath()))
            messages.add(this.messages.format("ScreenValidator.controllerExist", screen.getControllerName()));

        return messages;
    }

    /**
     * For each screen the descriptor path is checked before the controller path, so a screen with
     * both files present contributes two entries in that order.
     */
    public List<Path> collectExistingPaths(Collection<Screen> screens) {
        List<Path> pathsToReplace = new ArrayList<>();

        for (Screen screen : screens) {
            Path path = screen.getReferencePath();
            if (Files.exists(path))
                pathsToReplace.add(path);

            path = screen.getControllerPath();
            if (Files.exists(path))
                pathsToReplace.add(path);
        }

        return pathsToReplace;
    }
}
