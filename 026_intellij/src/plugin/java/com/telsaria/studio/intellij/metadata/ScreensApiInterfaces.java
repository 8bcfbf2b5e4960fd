/*
 * Supplies the names of screen API interfaces that can be injected, based on the project's
 * platform version. Projects before 7.0 get none.
 */
package com.telsaria.studio.intellij.metadata;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class ScreensApiInterfaces {

    /**
     * Arrays.asList gives a fixed-size list, so get copies it into an ArrayList before adding to
     * it.
     */
    private static final Collection<String> INTERFACES =
            Arrays.asList(
                    "com.telsaria.cuba.gui.model.DataContext",
                    "com.telsaria.cuba.gui.screen.MessageBundle",
                    "com.telsaria.cuba.gui.Notifications",
                    "com.telsaria.cuba.gui.Dialogs",
                    "com.telsaria.cuba.gui.Screens",
                    "com.telsaria.cuba.gui.Fragments",
                    "com.telsaria.cuba.gui.UiComponents",
                    "com.telsaria.cuba.gui.ScreenBuilders",
                    "com.telsaria.cuba.gui.model.DataComponents",
                    "com.telsaria.cuba.gui.components.Actions",
                    "com.telsaria.cuba.gui.UrlRouting",
                    "com.telsaria.cuba.gui.icons.Icons",
                    "com.telsaria.cuba.gui.components.UiComponentsGenerator",
                    "com.telsaria.cuba.gui.screen.ScreenValidation"
            );

    public static Collection<String> get(Project project) {
        if (PlatformVersion.platform_7_0_plus(project)) {
            Collection<String> interfaces = new ArrayList<>(INTERFACES);
            // Because the check is >= 0, version 7.1.5 itself qualifies. For example, 7.1.4 yields
            // the 14 listed names, while 7.1.5 yields 15 with WebBrowserTools.
            if (PlatformVersion.compare(PlatformVersion.getVersion(project), "7.1.5") >= 0) {
                interfaces.add("com.telsaria.cuba.gui.WebBrowserTools");
            }
            return interfaces;
        }

        return Collections.emptyList();
    }
}
