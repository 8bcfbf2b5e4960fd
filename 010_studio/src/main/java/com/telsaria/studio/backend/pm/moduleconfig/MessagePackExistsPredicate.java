/*
 * Tells whether a message pack, named in dotted form, has a messages.properties file in any module
 * of the project; it filters the pack entries that are kept when app properties are merged.
 */
package com.telsaria.studio.backend.pm.moduleconfig;

import com.google.common.base.Predicate;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;

import javax.annotation.Nullable;

public class MessagePackExistsPredicate implements Predicate<String> {

    private Project project;

    public MessagePackExistsPredicate(Project project) {
        this.project = project;
    }

    public boolean messagesExistInModules(@Nullable String input) {
        if (input == null)
            return false;

        for (Module module : project.getModules()) {
            // Dots become slashes by plain text replacement, so "com.sample.web" is looked up as
            // "com/sample/web/messages.properties". The loop stops at the first module that has
            // it.
            if (Files.exists(module.getReferencePath(input.replace(".","/")+"/messages.properties")))
                return true;
        }
        return false;
    }

    @Override
    public boolean apply(@Nullable String input) {
        return messagesExistInModules(input);
    }
}
