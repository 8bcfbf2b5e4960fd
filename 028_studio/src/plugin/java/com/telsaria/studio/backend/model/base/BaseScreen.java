/*
 * A Screen subtype that adds no behaviour of its own: both constructors pass straight to the
 * parent Screen, one building from a parsed screen item and the other from a controller class.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class BaseScreen extends Screen {
    public BaseScreen(@NotNull Project project,
                      @NotNull ScreenItem screenItem,
                      @Nullable String screenId) {
        super(project, screenItem, screenId);
    }

    /**
     * Here the controller class is required and the screen item may be null, which is the reverse
     * of the first constructor.
     */
    public BaseScreen(@NotNull Project project,
                      @NotNull PsiClass uiControllerPointer,
                      @Nullable ScreenItem screenItem,
                      @Nullable String screenId) {
        super(project, uiControllerPointer, screenItem, screenId);
    }
}
