/*
 * Static lookups over the project's polymer components: which components import a given one, which
 * component a source file holds, and the "../" prefix that climbs from a folder back to the source
 * root.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;

import java.nio.file.Path;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for looking up polymer components
 */
public class PolymerComponentUtils {

    /**
     * Imports match by name, so every candidate that names the component is included. The set
     * keeps project order and adds a candidate only once, however often it imports the name.
     */
    public static LinkedHashSet<PolymerComponent> findImportingComponents(Project project, PolymerComponent component) {
        LinkedHashSet<PolymerComponent> components = new LinkedHashSet<>();

        if (project.getPolymerProject() == null || component == null) {
            return components;
        }

        for (PolymerComponent candidate : project.getPolymerProject().getComponents()) {
            if (component.equals(candidate)) continue;

            for (PolymerComponent reference : candidate.getImports()) {
                if (reference.getName().equals(component.getName())) {
                    components.add(candidate);
                }
            }
        }

        return components;
    }

    @Nullable
    public static PolymerComponent findComponentByPath(Project project, Path path) {
        // The file path is made relative to the client source root so it can be compared with each
        // component's reference.
        String reference = FileUtils2.pathToString(
                project.getModule(PolymerClientModule.class)
                        .getSrcPath()
                        .relativize(path)
        );
        for (PolymerComponent component : project.getPolymerProject().getComponents()) {
            if (component.getReference().equals(reference)) {
                return component;
            }
        }
        return null;
    }

    @Nullable
    public static String relativePathPrefix(@Nullable String folder) {
        String relDirShift = null;
        if (StringUtils.isNotEmpty(folder)) {
            // One "../" per path segment, so "view/orders" gives "../../"; a null or empty folder
            // yields null.
            relDirShift = StringUtils.repeat("../", folder.split("/").length);
        }
        return relDirShift;
    }
}
