/*
 * Builds the merged ("processed") XML of a screen descriptor that extends another and opens it in
 * a read-only editor. getChildDocument decides for both update and actionPerformed whether the
 * current file qualifies. actionPerformed hands that document to XmlInheritanceProcessor and shows
 * a warning notification when no inherited root tag comes back. Otherwise it copies the tag text
 * into a TempXmlVirtualFile, reformats it and opens it without taking focus.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.TempXmlVirtualFile;
import com.telsaria.studio.backend.util.XmlInheritanceProcessor;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInsight.actions.ReformatCodeAction;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowProcessedXmlAction extends AnAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
        if (project == null) {
            return;
        }
        PsiFile file = PlatformDataKeys.PSI_FILE.getData(e.getDataContext());
        // Uses the same qualification check as update, so the document reaching the processor is a
        // window descriptor with an extends attribute.
        XmlTag xmlTag = XmlInheritanceProcessor.getInstance(project).getInheritedRootTag(getChildDocument(file));
        if (xmlTag == null) {
            CubaNotificationsManager.showNotification(
                    CubaResourceBundle.message("cuba.inspections.assembleBaseScreen.wrong"),
                    NotificationType.WARNING, project);
            return;
        }
        TempXmlVirtualFile processedFile = createVirtualFile(xmlTag, file);
        // Blank tag text produces no file, and the action ends without a notification.
        if (processedFile == null) return;
        reformatCode(project, processedFile);
        OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, processedFile);
        // The false argument opens the editor without moving focus to it.
        FileEditorManager.getInstance(project).openTextEditor(openFileDescriptor, false);
    }

    private void reformatCode(Project project, TempXmlVirtualFile virtualFile) {
        // The temporary file is writable only while it is reformatted. The processor's completion
        // callback makes it read-only again, so the user can view the result but not edit it.
        virtualFile.setWritable(true);
        PsiFile[] psiFileArray = ReformatCodeAction.convertToPsiFiles(new VirtualFile[]{virtualFile}, project);
        new ReformatCodeProcessor(project, psiFileArray, () -> virtualFile.setWritable(false), false).run();
    }

    @Nullable
    private TempXmlVirtualFile createVirtualFile(XmlTag xmlTag, PsiFile file) {
        String text = xmlTag.getText();
        if (StringUtils.isBlank(text)) return null;
        // For a source named order-edit.xml, the editor tab is titled "order-edit.xml (Processed
        // xml)".
        return new TempXmlVirtualFile(file.getName() + " (Processed xml)", text, false);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        PsiFile file = PlatformDataKeys.PSI_FILE.getData(e.getDataContext());

        // update and actionPerformed both go through getChildDocument, so the action appears only
        // in files it can process.
        boolean enabled = getChildDocument(file) != null;

        e.getPresentation().setEnabled(enabled);
        e.getPresentation().setVisible(enabled);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }

    @Nullable
    private XmlDocument getChildDocument(@Nullable PsiFile file) {
        if (file == null || !CubaWindows.isWindowDescriptor(file)) return null;
        XmlFile xmlFile = (XmlFile) file;
        XmlTag xmlTag = xmlFile.getRootTag();
        // "Probably" because only the root tag's name and the presence of extends are checked. The
        // root must be named exactly "window", so a descriptor with any other root name never
        // qualifies, even if it has extends.
        boolean probablyInherited = xmlTag != null && "window".equals(xmlTag.getName())
                && xmlTag.getAttribute("extends") != null;
        return probablyInherited ? xmlFile.getDocument() : null;
    }
}
