/*
 * Decides for each opened file whether it holds an entity class and, if so, builds a panel of
 * buttons above its editor for DB scripts, views, screens, events, lifecycle callbacks and
 * attributes. getEntityPsi filters out files and project states where the entity model cannot be
 * read, and createNotificationPanel then returns null so that no panel is shown. Every action
 * object gets the same EntityPsi and project, and buttons appear in the order they are created.
 * The static helpers are shared with the actions; DbScriptsActionInfo, for one, calls
 * generateDbScripts.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel;

import com.telsaria.studio.backend.ed.attr.ScreenContainersFinder;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.action.cubamenu.GenerateDbScriptsAction;
import com.telsaria.studio.intellij.action.entity.LifecycleCallbackGenerator;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;

import java.util.Collections;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the panel with entity actions above the editor of an entity source file
 */
public class EntityEditorNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel> implements DumbAware {

    /**
     * Identifies this provider's panel to EditorNotifications; getKey must return this same key.
     */
    public static final Key<EditorNotificationPanel> KEY = Key.create("cuba.entity.actions.panel");

    @NotNull
    @Override
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    @Nullable
    @Contract("_, null -> null")
    public static EntityPsi getEntityPsi(@NotNull Project project, @Nullable PsiFile psiFile) {
        // The provider is DumbAware, so it can run while indexes are being built; it returns null
        // then, before the project model is parsed, and after disposal.
        if (DumbService.isDumb(project) || !StudioProject.isCubaProjectParsed(project) || project.isDisposed()) {
            return null;
        }
        // Non-class files, invalid PSI and read-only files get no panel; a null file also fails
        // the instanceof test, which matches the contract.
        if (!(psiFile instanceof PsiClassOwner) || !psiFile.isValid() || !psiFile.isWritable()) {
            return null;
        }

        // The entity lookup reads PSI, so it runs inside a read action.
        PsiClass clazz = ReadAction.compute(() -> MetadataUtil.getEntityClass(psiFile));

        return clazz == null ? null : EntityPsi.getInstance(clazz);
    }

    @Nullable
    @Override
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile virtualFile,
                                                           @NotNull FileEditor fileEditor,
                                                           @NotNull Project project) {
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
        EntityPsi entityPsi = getEntityPsi(project, psiFile);

        if (entityPsi == null)
            return null;

        CubaEditorNotificationPanel panel = new CubaEditorNotificationPanel();

        CubaEditorNotificationPanel.ActionInfo dbScripts = null;
        // Shown only for persistent entities stored in an RDBMS with updatable DDL; see
        // DbScriptsActionInfo.isShow.
        if (DbScriptsActionInfo.isShow(entityPsi)) {
            dbScripts = new DbScriptsActionInfo(entityPsi, project, DdlLoader.getInstance(project));
            panel.createActionButton(dbScripts);
        }

        panel.createActionButton(new ViewAction(entityPsi, project));

        ScreenPopupActionInfo screenAction = new ScreenPopupActionInfo(entityPsi,
                ScreenContainersFinder.getInstance(project), project);
        panel.createActionButton(screenAction);

        CubaEditorNotificationPanel.ActionInfo eventsAction = new EventsAction(entityPsi, project);
        panel.createActionButton(eventsAction);

        CubaEditorNotificationPanel.ActionInfo lifecycleAction = new LifecycleEventActionInfo(entityPsi);
        panel.createActionButton(lifecycleAction);

        CubaEditorNotificationPanel.ActionInfo addAttrAction = new AddAttributeAction(entityPsi, fileEditor, project);
        // The button is always created but stays hidden unless AppStudioUtils.b() is true and the
        // editor is a PSI-aware text editor.
        panel.createActionButton(addAttrAction)
                .setVisible(AppStudioUtils.b() && fileEditor instanceof PsiAwareTextEditorImpl);

        CubaEditorNotificationPanel.ActionInfo addAttrToScreensAction =  new AddAttributeToScreensActionInfo(project, entityPsi);
        // Hidden unless the editor is a PSI-aware text editor.
        panel.createActionButton(addAttrToScreensAction)
                .setVisible(fileEditor instanceof PsiAwareTextEditorImpl);

        return panel;
    }

    public static void generateDbScripts(Project project) {
        // Saves all documents and generates the scripts, passing an empty list.
        GenerateDbScriptsAction.saveAllAndGenerateDbScripts(project, Collections.emptyList());
    }

    @Nullable
    public static PsiMethod findLifecycleCallbackMethod(PsiClass psiClass, String callbackName) {
        // Returns the first method with the annotation whose qualified name is the package from
        // LifecycleCallbackGenerator joined to callbackName by a dot, so package p and name
        // PrePersist give p.PrePersist; null when no method has it.
        return StreamEx.of(psiClass.getMethods())
                .findFirst(m -> AnnotationUtil.findAnnotation(m, LifecycleCallbackGenerator.getAnnPackage(callbackName) + "." + callbackName) != null)
                .orElse(null);
    }

}
