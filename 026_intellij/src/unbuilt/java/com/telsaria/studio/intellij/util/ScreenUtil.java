/*
 * Looks up the screen whose controller is the given class. The screen search feeds a find-first
 * processor, which stops at the first screen reported; when none is reported, the result is null.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.intellij.psi.PsiClass;
import com.intellij.util.CommonProcessors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenUtil {

    @Nullable
    public static Screen getScreenByController(@NotNull PsiClass controllerClass) {
        CommonProcessors.FindFirstProcessor<Screen> processor = new CommonProcessors.FindFirstProcessor<>();
        ScreenSearch.getInstance(controllerClass.getProject()).processScreenWithController(controllerClass, processor);
        if (processor.isFound()) {
            return processor.getFoundValue();
        }
        return null;
    }
}
