package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.CodeNavigator$Context;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.util.PsiNavigateUtil;

/**
 * Navigation is deferred with invokeLater, so the screen is read when it runs and reflects the
 * latest activation. Nothing happens when there is no single controller or no method is found or
 * created.
 */
class ScreenLayoutDesigner$CodeNavigatorDecorator implements CodeNavigator {
    final ScreenLayoutDesigner designer;

    ScreenLayoutDesigner$CodeNavigatorDecorator(ScreenLayoutDesigner designer) {
        this.designer = designer;
    }

    @Override
    public void navigate(CodeNavigator$Context context) {
        ApplicationManager.getApplication().invokeLater(() -> {
            PsiClass controllerClass = this.designer.screen.getSingleController();
            if (controllerClass != null) {
                PsiElement element = this.designer.createNavigateMethod(controllerClass, context);
                if (element != null) {
                    PsiNavigateUtil.navigate(element);
                }

            }
        });
    }
}
