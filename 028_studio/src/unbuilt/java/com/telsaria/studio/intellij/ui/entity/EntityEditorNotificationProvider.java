package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.attr.ScreenContainersFinder;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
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
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies the entity action bar shown above an entity source file. It is DumbAware, so it is also
 * asked during indexing; getEntityPsi then returns null and no panel appears.
 */
public class EntityEditorNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel> implements DumbAware {

    public static final String INIT_TABLE_CAPTION = "Init Table";
    /**
     * Short names of the JPA lifecycle callback annotations. The lifecycle popup lists them in
     * this order.
     */
    public static final List<String> POST_PRE_ANNOTATIONS = Arrays.asList("PostConstruct", "PostLoad", "PostPersist", "PostRemove",
            "PostUpdate", "PrePersist", "PreRemove", "PreUpdate");
    public static final String JAVAX_PERSISTENCE = "javax.persistence";

    @NotNull
    @Override
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    public static final Key<EditorNotificationPanel> KEY = Key.create("cuba.entity.actions.panel");
    static final String GENERATE_DATABASE_SCRIPTS_CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.generateDatabaseScripts");
    public static final String CREATE_VIEW_KEY = "Create view";
    public static final String CREATE_SCREEN_KEY = "Create screen";

    /**
     * Returns the entity only when the project is indexed, is parsed as a CUBA project and is not
     * disposed, and the file is valid, writable and holds classes. In every other case it returns
     * null. The cheap project checks run before any PSI is touched.
     */
    @Nullable
    public static EntityPsi getEntityPsi(Project project, @Nullable PsiFile psiFile) {
        if (DumbService.isDumb(project)) return null;
        if (!StudioProject.isCubaProjectParsed(project)) return null;
        if (project.isDisposed()) return null;
        if (psiFile == null) return null;
        if (!psiFile.isValid() || !psiFile.isWritable()) return null;
        if (!(psiFile instanceof PsiClassOwner)) {
            return null;
        }
        // Looking up the class reads PSI, so it runs inside a read action.
        PsiClass psiClass = ReadAction.compute(
                () -> MetadataUtil.getEntityClass(psiFile));
        if (psiClass == null) {
            return null;
        }
        return EntityPsi.getInstance(psiClass);
    }

    @Nullable
    static PsiMethod findLifecycleCallbackMethod(PsiClass psiClass, String annotationShortName) {
        return StreamEx.of(psiClass.getMethods())
                .findFirst(method -> AnnotationUtil.findAnnotation(method,
                        LifecycleCallbackGenerator.getAnnPackage(annotationShortName) + "." + annotationShortName) != null)
                .orElse(null);
    }

    @Nullable
    @Override
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile virtualFile, @NotNull FileEditor fileEditor,
                                                   @NotNull Project project) {
        // The file may be null here; getEntityPsi turns that into "no panel".
        PsiFile psiFile = ReadAction.compute(()-> PsiManager.getInstance(project).findFile(virtualFile));
        EntityPsi entity = getEntityPsi(project, psiFile);
        if (entity == null) return null;

        CubaEditorNotificationPanel notificationPanel = new CubaEditorNotificationPanel();
        // The DB scripts button appears only for persistent entities that have a table name.
        if (EntityEditorNotificationProvider$DbScriptsActionInfo.isShow(entity)) notificationPanel.createActionButton(new EntityEditorNotificationProvider$DbScriptsActionInfo(entity, project, DdlLoader.getInstance(project)));

        // Non-Java files still get the events popup, but without its create entry, and get no
        // add-attribute button.
        final boolean isJava = psiFile instanceof PsiJavaFile;
        notificationPanel.createActionButton(new EntityEditorNotificationProvider$ViewAction(entity, project));
        notificationPanel.createActionButton(new EntityEditorNotificationProvider$ScreenPopupActionInfo(entity, ScreenContainersFinder.getInstance(project), project));
        notificationPanel.createActionButton(new EntityEditorNotificationProvider$EventsAction(entity, project, isJava));
        notificationPanel.createActionButton(new EntityEditorNotificationProvider$LifecycleEventActionInfo(entity));
        if (isJava) {
            notificationPanel.createActionButton(new EntityEditorNotificationProvider$AddAttributeAction(entity, fileEditor, project))
                    .setVisible(AppStudioUtils.b()
                            && fileEditor instanceof PsiAwareTextEditorImpl);
        }
        return notificationPanel;
    }

    public static void generateDbScripts(Project project) {
        GenerateDbScriptsAction.saveAllAndGenerateDbScripts(project, Collections.emptyMap());
    }

    /**
     * "PostLoad" becomes "postLoad"; null or blank input gives "unknown".
     */
    private static String generateMethodNameByAnnotation(String annotationName) {
        return StringUtils.isBlank(annotationName) ? "unknown" : Character.toLowerCase(annotationName.charAt(0)) + annotationName.substring(1);
    }
}
