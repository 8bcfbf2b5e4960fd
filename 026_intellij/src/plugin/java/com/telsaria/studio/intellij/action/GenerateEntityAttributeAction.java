/*
 * Editor generate action that adds attributes to entity classes through its handler, using the
 * field icon.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.action.insight.GenerateEntityAttributeHandler;
import com.intellij.icons.AllIcons;
import com.intellij.psi.PsiClass;

public class GenerateEntityAttributeAction extends SBaseGenerateAction {

    public GenerateEntityAttributeAction() {
        super(new GenerateEntityAttributeHandler());
        getTemplatePresentation().setIcon(AllIcons.Nodes.Field);
    }

    @Override
    protected boolean isValidForClass(PsiClass pc) {
        // All four conditions must hold, so the action is offered only for writable entity classes
        // that also pass the base check and AppStudioUtils.b().
        return super.isValidForClass(pc)
                && AppStudioUtils.b()
                && MetadataUtil.isEntity(pc)
                && pc.isWritable();
    }
}
