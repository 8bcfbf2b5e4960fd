/*
 * Checks whether a package has a messages.properties bundle in the source root of any project
 * module. It serves as the Guava Predicate that ModuleConfigurator uses to filter message pack
 * names.
 */
package com.telsaria.studio.backend.appconfig;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;

import javax.annotation.Nullable;

public class MessageBundlePredicate implements Predicate<String> {

    private Project project;

    public MessageBundlePredicate(Project project) {
        this.project = project;
    }

    public boolean hasMessageBundle(@Nullable String rootPackage) {
        if (rootPackage == null)
            return false;

        for (Module module : project.getModules()) {
            // Dots become path separators, so "com.acme.web" is looked up as
            // "com/acme/web/messages.properties" in each module in turn; the first hit returns
            // true.
            String contentPath = rootPackage.replace(".", "/") + "/messages.properties";
            if (Files.exists(module.getSrcPath().resolve(contentPath)))
                return true;
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable String input) {
        return hasMessageBundle(input);
    }
}
