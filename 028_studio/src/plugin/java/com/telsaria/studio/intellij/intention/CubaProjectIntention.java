/*
 * Gates IDE intentions on the kind of project that is open, then hands the final decision to each
 * subclass. isAvailable is final: it maps the level from getSupportedLevel to a project check, and
 * only when that check passes does it call checkIsAvailable. Subclasses can change the level and
 * the local test, but not the order in which they run. Subclasses that keep the default level get
 * the parsed-project check.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class CubaProjectIntention extends BaseIntentionAction implements Iconable {

    public Icon getIcon(int flags) {
        return CubaIcons.Cuba;
    }

    public final boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        boolean isAvailable;
        // ALL reaches the default branch, so no project check runs and checkIsAvailable alone
        // decides.
        switch (getSupportedLevel()){
            case GRADLE_PROJECT:
                isAvailable = StudioProject.isCubaProjectParsed(project);
                break;
            case LEGACY_PROJECT:
                isAvailable = CubaConstants.isCubaProject(project);
                break;
            default:
                isAvailable = true;
        }
        if (isAvailable) {
            // The subclass test never runs when the project check fails, so it may assume a
            // project of the required kind.
            return checkIsAvailable(project, editor, file);
        }
        return false;
    }

    protected SupportedLevel getSupportedLevel() {
        return SupportedLevel.GRADLE_PROJECT;
    }

    protected abstract boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file);

    public enum SupportedLevel {

        /** Intention is available in any project. */
        ALL,

        /** Intention is available only in projects detected as CUBA projects. */
        LEGACY_PROJECT,

        /** Intention is available only in CUBA projects that have been parsed. */
        GRADLE_PROJECT
    }
}
