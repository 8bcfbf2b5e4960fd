/*
 * Static lookups over a project's Polymer components: which components import a given component,
 * and which component a source file path belongs to.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;

import java.nio.file.Path;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

public class PolymerComponentUtils {

    /**
     * Collects every other component with an import of the same name, in project list order. The
     * LinkedHashSet keeps that order and holds each importer once. The result is empty when the
     * project has no Polymer model or the component is null.
     */
    public static LinkedHashSet<PolymerComponent> findImportingComponents(Project project, PolymerComponent component) {
        LinkedHashSet<PolymerComponent> importingComponents = new LinkedHashSet<>();
        if (project.getPolymerProject() != null && component != null) {
            for (PolymerComponent compareComponent : project.getPolymerProject().getComponents()) {
                if (component.equals(compareComponent)) {
                    continue;
                }

                for (PolymerComponent importedComponent : compareComponent.getImports()) {
                    if (importedComponent.getName().equals(component.getName())) {
                        importingComponents.add(compareComponent);
                    }
                }
            }
            return importingComponents;
        }
        return importingComponents;
    }

    @Nullable
    public static PolymerComponent findComponentByPath(Project project, Path path) {
        // The path is made relative to the Polymer source directory in portable form and must
        // equal a reference exactly. The first match wins, and null is returned otherwise.
        String reference = FileUtils2.toPortablePath(project.getModule(PolymerClientModule.class).getSrcPath().relativize(path));
        for (PolymerComponent polymerComponent : project.getPolymerProject().getComponents()) {
            if (polymerComponent.getReference().equals(reference)) {
                return polymerComponent;
            }
        }
        return null;
    }

}
