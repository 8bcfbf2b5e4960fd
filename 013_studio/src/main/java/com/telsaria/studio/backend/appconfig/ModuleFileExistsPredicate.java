/*
 * Checks whether a relative path exists under the source root of at least one project module.
 * apply delegates here, so the configurators can use it to filter local config file paths.
 */
package com.telsaria.studio.backend.appconfig;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;

import javax.annotation.Nullable;

public class ModuleFileExistsPredicate implements Predicate<String> {

    private Project project;

    public ModuleFileExistsPredicate(Project project) {
        this.project = project;
    }

    public boolean existsInModules(@Nullable String path) {
        for (Module module : project.getModules()) {
            // Stops at the first module that holds the path; a project with no modules gives
            // false.
            if (Files.exists(module.getSrcPath().resolve(path)))
                return true;
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable String input) {
        return existsInModules(input);
    }
}
