/*
 * Designer action that moves the editor from the selected component to the XML tag behind it,
 * which it gets through getXmlTag from ComponentActionBase.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PsiNavigateUtil;

import org.jetbrains.annotations.NotNull;

public class GoToXmlAction extends ComponentActionBase {

    public GoToXmlAction(ComponentHierarchy hierarchy) {
        super(SdResourceBundle.message("GoToXmlAction.caption"),
                null, AllIcons.Nodes.Tag, hierarchy);

    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        XmlTag xmlTag = getXmlTag();
        // The tag is looked up again instead of relying on update, because update and
        // actionPerformed each fetch it on their own.
        if (xmlTag != null) {
            PsiNavigateUtil.navigate(xmlTag);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        XmlTag xmlTag = getXmlTag();

        // Visibility depends only on whether a tag is found, so a component without one hides the
        // entry rather than disabling it.
        e.getPresentation().setVisible(xmlTag != null);
    }


}
