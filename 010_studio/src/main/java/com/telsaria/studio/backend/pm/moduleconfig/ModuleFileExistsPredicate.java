/*
 * Tells whether a path, used as given, names an existing file in any module of the project;
 * configurators use it to keep only the old app property entries that still point to real files.
 */
package com.telsaria.studio.backend.pm.moduleconfig;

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

    /**
     * Returns true at the first module whose reference path for the input exists. A project with
     * no modules yields false.
     */
    public boolean existsInModules(@Nullable String input) {
        for (Module module : project.getModules()) {
            if (Files.exists(module.getReferencePath(input)))
                return true;
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable String input) {
        return existsInModules(input);
    }
}
