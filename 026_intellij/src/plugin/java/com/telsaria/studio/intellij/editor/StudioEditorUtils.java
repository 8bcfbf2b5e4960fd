/*
 * Two static checks for editors: whether premium editors can run for a project, and whether a
 * virtual file is a valid file of that project.
 */
package com.telsaria.studio.intellij.editor;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class StudioEditorUtils {

    public static boolean isStudioPremiumEditorsAvailable(Project _project) {
        // All three conditions must hold, so during indexing (dumb mode) or before the project is
        // parsed this is false, and the last call runs only when the first two pass.
        return !DumbService.isDumb(_project)
                && StudioProject.isCubaProjectParsed(_project)
                && AppStudioUtils.b();
    }

    public static boolean isCubaProjectFile(Project project, VirtualFile file) {
        return file.isValid() && CubaVfsUtil.isProjectFile(project, file);
    }

}
