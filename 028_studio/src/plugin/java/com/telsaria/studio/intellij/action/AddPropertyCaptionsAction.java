/*
 * Code insight action that runs AddMissingPropertyCaptionsHandler on the current file. It is
 * offered only for files whose name ends in .properties, inside a project that CubaConstants
 * reports as a Cuba project.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.action.insight.AddMissingPropertyCaptionsHandler;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class AddPropertyCaptionsAction extends CodeInsightAction {
    @NotNull
    @Override
    protected CodeInsightActionHandler getHandler() {
        // A new handler is created on each call, so no handler state carries over between runs.
        return new AddMissingPropertyCaptionsHandler();
    }

    @Override
    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        return file.getName().endsWith(".properties") && CubaConstants.isCubaProject(project);
    }
}
