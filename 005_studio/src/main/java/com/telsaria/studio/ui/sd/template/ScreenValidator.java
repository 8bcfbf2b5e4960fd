/*
 * Checks a screen about to be created against the project and the file system, and collects every
 * problem found instead of stopping at the first. It reports a duplicate id within the same
 * module, an existing descriptor file, an invalid controller class name and an existing controller
 * file. `getExistingFiles` reports which descriptor and controller files of several screens are
 * already on disk.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class ScreenValidator {
    private final Project project;
    private final Messages msg;

    public ScreenValidator(Project project, Messages msg) {
        this.project = project;
        this.msg = msg;
    }

    /**
     * An empty result means the screen passed all checks. The same id in a different module is
     * allowed. Each matching project screen adds its own error, so the id message can appear more
     * than once.
     */
    public Collection<String> getValidationErrors(Screen newScreen) {
        List<String> errors = new ArrayList<>();
        for (Screen projectScreen : project.getScreens()) {
            if (Objects.equals(projectScreen.getId(), newScreen.getId())
                    && Objects.equals(projectScreen.getModule(), newScreen.getModule())) {
                errors.add(msg.format("ScreenValidator.idExist", newScreen.getId()));
            }
        }
        Path referencePath = newScreen.getReferencePath();
        if (Files.exists(referencePath)) {
            errors.add(msg.format("ScreenValidator.descriptorExist", newScreen.getReference()));
        }
        if (!ScreenPropertiesPanel.validateJavaClassName(newScreen.getControllerName())) {
            errors.add(msg.get("ScreenPropertiesPanel.wrongControllerName"));
        }
        Path controllerPath = newScreen.getControllerPath();
        if (Files.exists(controllerPath)) {
            errors.add(msg.format("ScreenValidator.controllerExist", newScreen.getControllerName()));
        }
        return errors;
    }

    /**
     * For each screen, the descriptor path is added before the controller path, and only if the
     * file exists. An empty input gives an empty list.
     */
    public List<Path> getExistingFiles(Collection<Screen> screens) {
        List<Path> existingFiles = new ArrayList<>();
        for (Screen screen : screens) {
            Path referencePath = screen.getReferencePath();
            if (Files.exists(referencePath)) {
                existingFiles.add(referencePath);
            }
            Path controllerPath = screen.getControllerPath();
            if (Files.exists(controllerPath)) {
                existingFiles.add(controllerPath);
            }
        }
        return existingFiles;
    }

}
