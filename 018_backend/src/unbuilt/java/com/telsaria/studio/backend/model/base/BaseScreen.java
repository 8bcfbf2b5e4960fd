/*
 * Screen subtype for screens from a base project, built from a screen item or from a controller
 * class with an optional item; it only forwards to the Screen constructors.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.intellij.psi.PsiClass;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class BaseScreen extends Screen {
    public BaseScreen(@NotNull ScreenItem screenItem, @Nullable String studioId) {
        super(screenItem, studioId);
    }

    public BaseScreen(@NotNull PsiClass uiControllerPointer, @Nullable ScreenItem screenItem, @Nullable String studioId) {
        super(uiControllerPointer, screenItem, studioId);
    }
}
