/*
 * Limits what a Java code fragment can see to classes that inherit, directly or further down the
 * hierarchy, from the Field.Validator type; any other declaration scope, including one that is not
 * a class, is reported as not visible.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

public class ValidatorsVisibilityChecker implements JavaCodeFragment.VisibilityChecker {

    @Override
    public Visibility isDeclarationVisible(PsiElement declarationScope, PsiElement place) {
        if (declarationScope instanceof PsiClass
                && MetadataUtil.isDeepInheritor((PsiClass) declarationScope,
                "com.telsaria.cuba.gui.components.Field.Validator", true)) {
            return Visibility.VISIBLE;
        }

        return Visibility.NOT_VISIBLE;
    }
}
