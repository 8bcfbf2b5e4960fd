/*
 * Static lookups over the Polymer project's component list. They find which components import a
 * given one, map a file path under the client source root to its loaded component, and turn a
 * directory into a prefix that climbs back out of it. No state is kept, so each call reads the
 * project's current component list.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerComponent;

import java.nio.file.Path;
import java.util.LinkedHashSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class PolymerDesignHelper {

    /**
     * Matching is by component name, not identity, and the searched component itself is skipped.
     * The set drops duplicates and keeps first-seen order, so a component that imports the target
     * twice appears once. Returns an empty set when the project has no Polymer project or the
     * target is null.
     */
    public static LinkedHashSet<PolymerComponent> getUsages(Project project, PolymerComponent compToFind){
        LinkedHashSet<PolymerComponent> result=new LinkedHashSet<>();
        if(project.getPolymerProject()==null || compToFind==null)
            return result;

        for (PolymerComponent component : project.getPolymerProject().getComponents()) {
            if(compToFind.equals(component))
                continue;

            for (PolymerComponent importedComponent : component.getImports()) {
                if(importedComponent.getName().equals(compToFind.getName())){
                    result.add(component);
                }
            }
        }
        return result;
    }

    @Nullable
    public static PolymerComponent findComponent(Project project, Path path){
        // The path is turned into a Unix-style reference relative to the client source root and
        // compared with each component's stored reference; null when nothing matches. Assumes the
        // project has a Polymer client module and a Polymer project.
        Path srcPath = project.getModule(Module.PolymerClient.class).getSrcPath();
        String reference = StudioFiles.toUnix(srcPath.relativize(path));
        for (PolymerComponent component : project.getPolymerProject().getComponents()) {
            if(component.getReference().equals(reference)){
                return component;
            }
        }
        return null;
    }

    @Nullable
    public static String getRelDirShift(@Nullable String dir){
        String relDirShift=null;
        if(StringUtils.isNotEmpty(dir)){
            // Depth is the number of path segments, so "views/admin" gives 2 and the result
            // "../../". A null or empty dir yields null, not an empty string.
            int depth = dir.split("/").length;
            relDirShift = StringUtils.repeat("../", depth);
        }
        return relDirShift;
    }

}
