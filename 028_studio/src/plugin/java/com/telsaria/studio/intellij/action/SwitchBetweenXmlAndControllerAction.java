/*
 * Provides an action that switches between a screen XML descriptor and its controller class. For
 * XML files, descriptors that `CubaWindows.isUiControllerDescriptor` accepts use the first class
 * from `WindowDescriptorService.findUiControllerClasses`. Other descriptors resolve the root tag's
 * `class` attribute through `JavaPsiFacade`. For class-owning files, each class is passed to
 * `WindowDescriptorService.findDescriptor`, and the first hit wins. `update` sets the menu text to
 * the direction of the jump; `actionPerformed` opens the target or shows a not-found warning.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SwitchBetweenXmlAndControllerAction extends AnAction {

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
        if (project == null) {
            return;
        }

        PsiFile psiFile = PlatformDataKeys.PSI_FILE.getData(e.getDataContext());
        VirtualFile virtualFile = null;

        // Files that are neither XML nor class owners leave the target null and get the not-found
        // warning.
        if(psiFile instanceof XmlFile){
            virtualFile = getVirtualFile((XmlFile) psiFile, project);
        }
        else if(psiFile instanceof PsiClassOwner){
            virtualFile = getVirtualFile((PsiClassOwner)psiFile, project);
        }

        if(virtualFile == null){
            CubaNotificationsManager.showNotification(CubaResourceBundle.message("cuba.actions.fileNotFound"),
                    NotificationType.WARNING, project);

            return;
        }

        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, virtualFile);
        // `true` moves focus to the opened editor, unlike a background preview.
        FileEditorManager.getInstance(project).openTextEditor(descriptor, true);
    }

    @Nullable
    private VirtualFile getVirtualFile(XmlFile file, Project project) {
        if (!CubaWindows.isWindowDescriptor(file)) {
            return null;
        }

        // Several controller classes may match here; only the first in list order is opened.
        if (CubaWindows.isUiControllerDescriptor(file)) {
            List<PsiClass> classes = WindowDescriptorService.getInstance(project).findUiControllerClasses(file);
            return !classes.isEmpty() ? classes.get(0).getContainingFile().getVirtualFile() : null;
        } else {
            XmlTag rootTag = file.getRootTag();
            // The `class` attribute must hold a name that `findClass` can resolve. The search uses
            // `allScope`, so it also covers libraries and can open a class outside the project
            // sources.
            if(rootTag != null && "window".equals(rootTag.getName())){
                String windowClass = rootTag.getAttributeValue("class");
                if(windowClass == null){
                    return null;
                }

                PsiClass pc = JavaPsiFacade.getInstance(project).findClass(windowClass, GlobalSearchScope.allScope(project));
                return pc == null ? null : pc.getContainingFile().getVirtualFile();
            }
        }
        return null;
    }

    @Nullable
    private VirtualFile getVirtualFile(PsiClassOwner file, Project project) {
        // Classes in this fixed components package are never mapped to descriptors, so the search
        // is skipped for them.
        if("com.telsaria.cuba.gui.components".equals(file.getPackageName())){
            return null;
        }

        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);

        // The classes are tried in the order `getClasses` returns. If a file declares two classes
        // and only the second has a descriptor, the second's descriptor is opened.
        for(PsiClass pc : file.getClasses()){
            XmlFile xmlFile = windowDescriptorService.findDescriptor(pc);
            if(xmlFile != null){
                return xmlFile.getContainingFile().getVirtualFile();
            }
        }

        return  null;
    }

    @Override
    public void update(AnActionEvent e) {
        // Returning here leaves the presentation as it was, rather than hiding the action.
        Project project = PlatformDataKeys.PROJECT.getData(e.getDataContext());
        if(project == null){
            return;
        }

        PsiFile psiFile = PlatformDataKeys.PSI_FILE.getData(e.getDataContext());
        boolean enable = false;

        // For XML, the descriptor check alone enables the action, so it can be shown and still end
        // in the not-found warning. Class files, by contrast, run the full descriptor search here,
        // so they are enabled only when a target exists.
        if(psiFile instanceof XmlFile){
            enable = CubaWindows.isWindowDescriptor(psiFile);
            if(enable) {
                e.getPresentation().setText(CubaResourceBundle.message("cuba.actions.goToController"));
            }
        }
        else if(psiFile instanceof PsiClassOwner){
            enable = getVirtualFile((PsiClassOwner)psiFile, project) != null;
            if(enable){
                e.getPresentation().setText(CubaResourceBundle.message("cuba.actions.goToDescriptor"));
            }
        }

        e.getPresentation().setEnabled(enable);
        e.getPresentation().setVisible(enable);
    }
}
