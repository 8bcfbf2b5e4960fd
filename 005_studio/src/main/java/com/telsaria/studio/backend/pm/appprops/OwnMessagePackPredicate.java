package com.telsaria.studio.backend.pm.appprops;

import com.google.common.base.Predicate;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Accepts a message pack of cuba.mainMessagePack when the pack is the project's own, that is
 * when its directory stands under the source root of one of the project's modules.
 */
public class OwnMessagePackPredicate implements Predicate<String> {

    private final Project project;

    public OwnMessagePackPredicate(Project project) {
        this.project = project;
    }

    @Override
    public boolean apply(@Nullable String messagePack) {
        if (StringUtils.isBlank(messagePack)) {
            return false;
        }
        for (Module module : project.getModules()) {
            if (Files.isDirectory(LocMessageLoader.getMessagePackDir(module, messagePack, false))) {
                return true;
            }
        }
        return false;
    }
}
