/*
 * Offers a Generate action backed by GenerateEntityAttributeHandler, only for writable entity
 * classes and only when AppStudioUtils.b() returns true. The checks run left to right and stop at
 * the first false.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.action.insight.GenerateEntityAttributeHandler;
import com.intellij.codeInsight.generation.actions.BaseGenerateAction;
import com.intellij.psi.PsiClass;

public class GenerateEntityAttributeAction extends BaseGenerateAction {

    public GenerateEntityAttributeAction() {
        super(new GenerateEntityAttributeHandler());
    }

    @Override
    protected boolean isValidForClass(PsiClass psiClass) {
        return super.isValidForClass(psiClass)
                && AppStudioUtils.b()
                && MetadataUtil.isEntity(psiClass)
                && psiClass.isWritable();
    }
}
