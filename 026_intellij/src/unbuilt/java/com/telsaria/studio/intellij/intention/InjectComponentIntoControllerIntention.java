/*
 * Offers an intention in a screen XML descriptor that injects the component under the caret into
 * its controller. On top of the base class checks, availability needs: a tag at the caret in a
 * window descriptor, not already injected, suitable for injection, not a fieldGroup field, and a
 * file with a single controller that supports injection. invoke defers the work with invokeLater.
 * doInvoke then commits the document, asks to write it, finds the tag again and passes it to
 * DescriptorComponentInjectHelper.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class InjectComponentIntoControllerIntention extends DescriptorComponentIntentionBase {

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        // The family name is the same text shown for the action.
        return getText();
    }

    @Override
    public Icon getIcon(int flags) {
        return AllIcons.ToolbarDecorator.Import;
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.injectComponentIntoController.text");
    }

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        if (!super.checkIsAvailable(project, editor, file))
            return false;
        // The base class checks run first; only after they pass is the tag at the caret looked up.
        XmlTag tag = CubaXmlUtil.findTag(editor, file);

        return tag != null && CubaWindows.isWindowDescriptor(tag)
                && !DescriptorComponentInjectHelper.isInjected(((XmlFile) file), tag)
                && DescriptorComponentInjectHelper.isSuitableTagForInject(tag)
                && !isFieldFromFieldGroup(tag)
                && DescriptorComponentInjectHelper.hasSingleControllerWithInjectionSupported((XmlFile) file);
    }

    /**
     * True for a `field` tag directly under `fieldGroup`, or under a `column` whose parent is
     * `fieldGroup`. For example, fieldGroup > column > field gives true, while column > field with
     * no fieldGroup above gives false.
     */
    private static boolean isFieldFromFieldGroup(XmlTag tag) {
        String name = tag.getName();
        XmlTag parentTag = tag.getParentTag();
        if ("field".equals(name) && parentTag != null) {
            String parentName = parentTag.getName();
            if ("fieldGroup".equals(parentName)) {
                return true;
            } else {
                XmlTag grandParentTag = parentTag.getParentTag();
                return "column".equals(parentName) && grandParentTag != null && "fieldGroup".equals(grandParentTag.getName());
            }
        }

        return false;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        // The work runs later on the event thread, after the intention call has returned. This is
        // why doInvoke finds the tag again instead of receiving it.
        ApplicationManager.getApplication().invokeLater(() -> doInvoke(project, editor, file));
    }

    private void doInvoke(@NotNull Project project, Editor editor, PsiFile file) {
        // Committing first makes the PSI match the editor text before the tag is looked up.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        // If the document cannot be written, nothing is injected.
        if (!FileDocumentManager.getInstance().requestWriting(editor.getDocument(), project)) {
            return;
        }
        // The tag comes from the caret position at the time doInvoke runs, not at the time the
        // intention was chosen.
        XmlTag tag = CubaXmlUtil.findTag(editor, file);
        DescriptorComponentInjectHelper.inject(((XmlFile) file), tag);
    }

    @Override
    protected SupportedLevel getSupportedLevel() {
        return SupportedLevel.LEGACY_PROJECT;
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
