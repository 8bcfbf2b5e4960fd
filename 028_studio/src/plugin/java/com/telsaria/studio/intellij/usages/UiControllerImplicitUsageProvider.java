/*
 * Tells the IDE's unused-declaration check that a screen controller class counts as used if it has
 * both the Route and UiController annotations, has the screen id main or login, or is referenced
 * according to the controller searcher.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.util.CubaScopeUtils;
import com.telsaria.studio.intellij.reference.UiControllerSearcher;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.ReferencesSearch.SearchParameters;

public class UiControllerImplicitUsageProvider implements ImplicitUsageProvider {

    private UiControllerSearcher uiControllerSearcher = new UiControllerSearcher();

    @Override
    public boolean isImplicitUsage(PsiElement element) {
        if (element instanceof PsiClass && CubaWindows.isScreenController(element)) {
            PsiClass controller = (PsiClass) element;

            if (controller.hasAnnotation("com.telsaria.cuba.gui.Route") && controller.hasAnnotation("com.telsaria.cuba.gui.screen.UiController"))
                return true;

            String screenId = UiControllerUtils.getId(controller);

            if("main".equals(screenId) || "login".equals(screenId)) {
                return true;
            }

            SearchParameters parameters = new SearchParameters(element, CubaScopeUtils.getOptimalSearchScope(element), true);
            // A one-element array lets the lambda set the flag, because a local captured by a
            // lambda must be effectively final.
            Boolean[] found = {false};

            uiControllerSearcher.execute(parameters,
                    r -> {
                        found[0] = true;
                        // Returning false stops the search at the first reference, since one hit
                        // is enough.
                        return false;
                    }
            );

            return found[0];
        }

        return false;
    }

    /**
     * Only whole-class usage is reported, so reads and writes are never implicit.
     */
    @Override
    public boolean isImplicitRead(PsiElement element) {
        return false;
    }

    @Override
    public boolean isImplicitWrite(PsiElement element) {
        return false;
    }
}
