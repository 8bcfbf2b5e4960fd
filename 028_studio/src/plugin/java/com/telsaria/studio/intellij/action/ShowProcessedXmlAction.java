/*
 * Provides an action that shows the merged XML of a screen descriptor that extends another one, in
 * a read-only editor tab. `getChildDocument` accepts only window descriptors with a root tag named
 * `window` that carries `extends`. `update` uses the same test, so visibility and behaviour agree.
 * `actionPerformed` has `XmlInheritanceProcessor` build the merged root tag. It wraps that tag's
 * text in a `NotEditableVirtualFile`, formats it with `reformatCode`, and then opens it without
 * taking focus.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.common.NotEditableVirtualFile;
import com.intellij.codeInsight.actions.ReformatCodeAction;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowProcessedXmlAction extends AnAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
        if (project == null) {
            return;
        }

        // A null or non-matching file gives a null document, which is passed to the processor as
        // is.
        PsiFile file = PlatformDataKeys.PSI_FILE.getData(e.getDataContext());

        XmlInheritanceProcessor processor = XmlInheritanceProcessor.getInstance(project);
        XmlDocument doc = getChildDocument(file);
        XmlTag processedRootTag = processor.getInheritedRootTag(doc);
        // When no merged root tag is produced, the user gets a warning notification instead of an
        // empty tab.
        if (processedRootTag == null) {
            CubaNotificationsManager.showNotification(CubaResourceBundle.message("cuba.inspections.assembleBaseScreen.wrong"), NotificationType.WARNING, project);
            return;
        }

        NotEditableVirtualFile virtualFile = createVirtualFile(processedRootTag, file);

        // Null here means the merged text was blank, so there is nothing to show.
        if (virtualFile == null) {
            return;
        }

        // Formatting runs before opening, so the tab shows the formatted text.
        reformatCode(project, virtualFile);

        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile);
        FileEditorManager.getInstance(project).openTextEditor(descriptor, false);
    }

    /**
     * The file is made writable so the formatter can change it. The runnable handed to
     * `ReformatCodeProcessor` sets it back to non-writable once formatting ends. If the
     * `setWritable(true)` step were dropped, the formatter would face a read-only file.
     */
    private void reformatCode(Project project, final NotEditableVirtualFile virtualFile) {
        virtualFile.setWritable(true);

        PsiFile[] psiFiles = ReformatCodeAction.convertToPsiFiles(new VirtualFile[]{virtualFile}, project);

        new ReformatCodeProcessor(project, psiFiles, new Runnable() {
            @Override
            public void run() {
                virtualFile.setWritable(false);
            }
        }, false).run();
    }

    /**
     * The display name adds a suffix to the source file name, for example `user-edit.xml` becomes
     * `user-edit.xml (Processed xml)`. The source's virtual file is passed along with the merged
     * text.
     */
    @Nullable
    private NotEditableVirtualFile createVirtualFile(XmlTag processedRootTag, PsiFile file) {
        String processedXmlStr = processedRootTag.getText();

        if (StringUtils.isBlank(processedXmlStr)) {
            return null;
        }

        return new NotEditableVirtualFile(file.getVirtualFile(), processedXmlStr, file.getName() + " (Processed xml)");
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        PsiFile file = PlatformDataKeys.PSI_FILE.getData(e.getDataContext());

        XmlDocument doc = getChildDocument(file);

        boolean enabled = doc != null;

        e.getPresentation().setEnabled(enabled);
        e.getPresentation().setVisible(enabled);
    }

    /**
     * Returns the document only when all three checks pass: window descriptor, root named
     * `window`, and an `extends` attribute present. Otherwise it returns null.
     */
    @Nullable
    private XmlDocument getChildDocument(@Nullable PsiFile file) {
        if (file != null && CubaWindows.isWindowDescriptor(file)) {
            XmlFile xmlFile = (XmlFile) file;
            XmlTag rootTag = xmlFile.getRootTag();
            return rootTag != null
                    && "window".equals(rootTag.getName())
                    && rootTag.getAttribute("extends") != null
                            ? xmlFile.getDocument()
                            : null;
        }
        return null;
    }
}
