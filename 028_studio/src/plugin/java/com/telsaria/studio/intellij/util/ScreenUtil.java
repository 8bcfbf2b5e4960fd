/*
 * Looks up the screen registered for a controller class through the project's screen index. The
 * find-first processor stops at the first match, so only the first screen reported is returned, or
 * null when there is none.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.intellij.psi.PsiClass;
import com.intellij.util.CommonProcessors;

public class ScreenUtil {

    public static Screen getScreenByController(PsiClass controller) {
        CommonProcessors.FindFirstProcessor<Screen> screenProcessor = new CommonProcessors.FindFirstProcessor<>();
        ScreenSearch.getInstance(controller.getProject()).processScreenWithController(controller, screenProcessor);
        return screenProcessor.isFound() ? screenProcessor.getFoundValue() : null;
    }
}
