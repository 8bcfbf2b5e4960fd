package com.telsaria.studio.backend.pm.appprops;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Accepts a config file name of an app property when the file is the project's own, that is
 * when it stands under the source root of one of the project's modules.
 */
public class OwnFilePredicate implements Predicate<String> {

    private final Project project;

    public OwnFilePredicate(Project project) {
        this.project = project;
    }

    @Override
    public boolean apply(@Nullable String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return false;
        }
        for (Module module : project.getModules()) {
            if (Files.exists(module.getSrcPath().resolve(fileName))) {
                return true;
            }
        }
        return false;
    }
}
