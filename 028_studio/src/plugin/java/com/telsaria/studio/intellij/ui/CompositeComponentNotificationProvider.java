package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

/**
 * The composite component side of the screen controller panel's inject intention: finds the
 * composite component class of a file, as ScreenControllerNotificationProvider finds a
 * controller.
 */
public class CompositeComponentNotificationProvider {

    /**
     * The first class of the file when it inherits CompositeComponent; null for another file, or
     * in an indexing, non-platform or disposed project.
     */
    @Nullable
    public static PsiClass getCompositeClass(Project project, @Nullable PsiFile file) {
        if (DumbService.isDumb(project) || !CubaConstants.isCubaProject(project) || project.isDisposed()) {
            return null;
        }
        if (file == null || !file.isValid() || !file.isWritable()
                || !(file instanceof PsiClassOwner)
                || ((PsiClassOwner) file).getClasses().length == 0) {
            return null;
        }
        PsiClass pc = ((PsiClassOwner) file).getClasses()[0];
        return MetadataUtil.isDeepInheritor(pc, CubaConstants.COMPOSITE_COMPONENT, true) ? pc : null;
    }
}
