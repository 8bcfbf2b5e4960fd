/*
 * An editor intention that injects the descriptor component under the caret into the screen's
 * controller. The availability check runs the base-class conditions first and then asks
 * DescriptorComponentInjectHelper about the controller and the tag. invoke does no work itself: it
 * queues doInvoke on the application's event queue. doInvoke commits the editor document, requests
 * write access, finds the tag again and passes it to the helper.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.host.HostFileDocuments;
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
    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
        // Family name and text are the same bundle message, so both labels always match.
        return getText();
    }

    @Override
    public Icon getIcon(int flags) {
        return AllIcons.ToolbarDecorator.Import;
    }

    @Override
    public @NotNull String getText() {
        return CubaResourceBundle.message("cuba.injectComponentIntoController.text");
    }

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        if (!super.checkIsAvailable(project, editor, file)) {
            return false;
        }

        // && short-circuits on a null tag, so the three helper calls only ever receive a real tag;
        // the component must not already be injected and must be one the helper recognises.
        XmlTag tag = findTag(editor, file);
        return tag != null
                && DescriptorComponentInjectHelper.hasSingleControllerWithInjectionSupported((XmlFile) file)
                && !DescriptorComponentInjectHelper.isInjected((XmlFile) file, tag)
                && DescriptorComponentInjectHelper.isKnownComponent(tag);
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        // Deferring the work means it runs after the intention framework returns, outside the
        // caller's context.
        ApplicationManager.getApplication().invokeLater(() -> doInvoke(project, editor, file));
    }

    private void doInvoke(@NotNull Project project, Editor editor, PsiFile file) {
        // The commit makes the PSI match any pending editor text before the tag is looked up
        // again.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        // If write access to the document is refused, the method leaves the file untouched.
        if (!HostFileDocuments.requestWriting(editor.getDocument(), project))
            return;

        // The tag is looked up again after the commit rather than reused from the availability
        // check.
        XmlTag tag = findTag(editor, file);

        DescriptorComponentInjectHelper.inject((XmlFile) file, tag, project);
    }

    @Override
    protected SupportedLevel getSupportedLevel() {
        return SupportedLevel.LEGACY_PROJECT;
    }

    @Override
    public boolean startInWriteAction() {
        // False keeps the platform from opening a write action around invoke; the write request
        // happens later in doInvoke.
        return false;
    }
}
