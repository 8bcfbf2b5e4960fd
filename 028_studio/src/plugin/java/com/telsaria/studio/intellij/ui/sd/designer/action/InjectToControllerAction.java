/*
 * Designer action that links a selected component's XML tag to a field in the screen controller,
 * through DescriptorComponentInjectHelper. If a field for the tag already exists it navigates to
 * that field; otherwise it asks the helper to inject one. update uses the same helper checks to
 * set visibility and to choose between the navigate and inject captions, so the label matches what
 * actionPerformed will do.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiField;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PsiNavigateUtil;

import org.jetbrains.annotations.NotNull;

public class InjectToControllerAction extends ComponentActionBase {

    public InjectToControllerAction(ComponentHierarchy hierarchy) {
        super(SdResourceBundle.message("InjectToControllerAction.inject.caption"),
                null, AllIcons.ToolbarDecorator.Import, hierarchy);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        XmlTag xmlTag = getXmlTag();
        if (xmlTag == null) {
            return;
        }
        // The cast treats the tag's file as XML; every helper call below takes this file together
        // with the tag.
        XmlFile xmlFile = (XmlFile) xmlTag.getContainingFile();
        PsiField injectedField = DescriptorComponentInjectHelper.getInjectedField(xmlFile, xmlTag);
        if (injectedField != null) {
            PsiNavigateUtil.navigate(injectedField);
        } else if (DescriptorComponentInjectHelper.hasSingleControllerWithInjectionSupported(xmlFile)
                && DescriptorComponentInjectHelper.isKnownComponent(xmlTag)) {
            // Injection runs only when the file has a single controller with injection supported
            // and the tag is a known component; in any other case the action does nothing.
            DescriptorComponentInjectHelper.inject(xmlFile, xmlTag, xmlTag.getProject());
        }
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        XmlTag xmlTag = getXmlTag();
        if (xmlTag == null) {
            e.getPresentation().setVisible(false);
            return;
        }
        XmlFile xmlFile = (XmlFile) xmlTag.getContainingFile();

        // Visibility checks only controller support and the component kind, not whether a field
        // exists, so an injected component in an unsupported file stays hidden.
        e.getPresentation().setVisible(DescriptorComponentInjectHelper.hasSingleControllerWithInjectionSupported(xmlFile)
                && DescriptorComponentInjectHelper.isKnownComponent(xmlTag));
        // The caption reads navigate once the tag is injected, matching the navigation branch of
        // actionPerformed.
        if (DescriptorComponentInjectHelper.isInjected(xmlFile, xmlTag)) {
            e.getPresentation().setText(SdResourceBundle.message("InjectToControllerAction.navigate.caption"));
        } else {
            e.getPresentation().setText(SdResourceBundle.message("InjectToControllerAction.inject.caption"));
        }
    }

}
