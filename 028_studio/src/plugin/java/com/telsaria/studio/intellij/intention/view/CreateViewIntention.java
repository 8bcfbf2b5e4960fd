/*
 * Offers an editor intention on entity classes for creating a view, then picks a view
 * configuration XML file and opens view creation for the entity. One branch takes the first
 * configuration file found in the project. The other branch asks the user to choose a file through
 * a popup scoped to the file's module. Both branches report a missing file with the same error
 * notification, and they defer the actual creation with invokeLater.
 */
package com.telsaria.studio.intellij.intention.view;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.view.CreateViewAction;
import com.telsaria.studio.intellij.intention.CubaProjectIntention;
import com.telsaria.studio.intellij.ui.ChooseViewFilePopup;
import com.telsaria.studio.intellij.ui.ConfigurationFileListElement;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInsight.intention.PriorityAction.Priority;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class CreateViewIntention extends CubaProjectIntention implements PriorityAction, Iconable {

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
        // Family name and text read the same bundle key, so grouped and single listings match.
        return CubaResourceBundle.message("cuba.createView.text");
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.createView.text");
    }

    @Override
    protected boolean checkIsAvailable(Project project, Editor editor, PsiFile file) {
        PsiClass psiClass = MetadataUtil.getPsiClass(file);
        // The availability rule matches the screen intention: a resolvable class carrying
        // javax.persistence.Entity.
        return psiClass != null && MetadataUtil.hasOneOfAnnotations(psiClass, new String[]{"javax.persistence.Entity"});
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        PsiClass psiClass = MetadataUtil.getPsiClass(file);
        // The class is resolved again at invocation time, and a null result ends without any
        // message.
        if (psiClass == null) {
            return;
        }

        // The entity model is resolved once and captured by whichever deferred lambda below runs.
        EntityPsi entityPsi = EntityPsi.getInstance(psiClass);
        // The two branches pick the configuration file differently. When b() is true, there is no
        // popup. Otherwise the user chooses the file.
        if (AppStudioUtils.b()) {
            // Candidate files are gathered for the whole project, not just the edited file's
            // module.
            List<ConfigurationFileListElement> files = ChooseViewFilePopup.getConfigurationFiles(project);
            // An empty list ends with an error pointing at the cuba.viewsConfig property, and
            // nothing is opened.
            if (files.isEmpty()) {
                CubaNotificationsManager.error("View configuration file not found",
                        "Please check cuba.viewsConfig property in app.properties file", null, project);
                return;
            }
            // With several candidates, list order decides: of three files, index 0 is used and the
            // other two are ignored.
            XmlFile configFile = files.get(0).file;

            // ViewConfig is built inside the lambda, so it runs later on the event thread, and
            // false is passed as the last argument.
            ApplicationManager.getApplication().invokeLater(() ->
                    CreateViewAction.createViewPremium(project, entityPsi,
                            ViewConfig.getInstance(configFile), false));
        } else {
            // findModuleForPsiElement can return null for a file outside any module, and that
            // value is handed to the popup as is.
            Module module = ModuleUtilCore.findModuleForPsiElement(file);

            XmlFile viewFile = ChooseViewFilePopup.showAndGetViewFile(project, module);
            // A null result, whatever its cause, gets the same error notification as an empty file
            // list above.
            if (viewFile != null) {
                // The view editor opens after invoke has returned, on the event thread.
                ApplicationManager.getApplication().invokeLater(() ->
                        CreateViewAction.createAndShowViewEditor(project, entityPsi,
                                ViewConfig.getInstance(viewFile)));
            } else {
                CubaNotificationsManager.error("View configuration file not found",
                        "Please check cuba.viewsConfig property in app.properties file", null, project);
            }
        }
    }

    @NotNull
    @Override
    public Priority getPriority() {
        // HIGH priority ranks this intention above normal-priority ones in the list.
        return Priority.HIGH;
    }
}
