/*
 * Adds a bar of buttons above editors that show screen controller source files. For each opened
 * file the IDE calls createNotificationPanel. It first keeps only files that getControllerClass
 * accepts, then builds a CubaEditorNotificationPanel. Buttons are added in a fixed order: entity,
 * descriptor, screen items, inject, subscribe, install delegate. The entity, screen items,
 * subscribe and install delegate buttons appear only when their conditions hold. The nested
 * ActionInfo classes hold the editor and file they were built for and run a code generator on
 * click. Because the provider is DumbAware it can be called during indexing, and
 * getControllerClass returns null in that mode.
 */
package com.telsaria.studio.intellij.ui.sd;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.events.EventHandlerGenerator;
import com.telsaria.studio.intellij.action.install.GenerateInstallHandler;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.util.ScreenUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.intellij.ui.SizedIcon;
import com.intellij.util.PsiNavigateUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenControllerNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel> implements DumbAware {
    public static final String NAVIGATE_TO_ENTITY_ACTION_ID = "navigateToEntityAction";

    /**
     * This key identifies the panel, so the notifications framework can find and replace this
     * provider's panel in each editor.
     */
    private static final Key<EditorNotificationPanel> KEY = Key.create("cuba.screen.controller.actions.panel");

    @NotNull
    @Override
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    /**
     * Returns a class only when the project is ready and the file's first class is a screen
     * controller. For example, a valid, writable Java file whose classes are [A, B] yields A only
     * if A is a screen controller; B is never checked.
     */
    @Nullable
    @Contract("_,null -> null")
    public static PsiClass getControllerClass(Project project, @Nullable PsiFile psiFile) {
        // During indexing (dumb mode) the index-based checks that follow cannot run, so the method
        // returns null early, as it does for non-CUBA and disposed projects.
        if (DumbService.isDumb(project) || !CubaConstants.isCubaProject(project) || project.isDisposed()) {
            return null;
        }

        // The conditions short-circuit, so the cast and getClasses are reached only for a
        // non-null, valid, writable class owner.
        if (psiFile == null || !psiFile.isValid() || !psiFile.isWritable()
                || !(psiFile instanceof PsiClassOwner)
                || (((PsiClassOwner)psiFile).getClasses().length == 0)) {
            return null;
        }

        PsiClass javaClass = ((PsiClassOwner) psiFile).getClasses()[0];

        return !CubaWindows.isScreenController(javaClass) ? null : javaClass;
    }

    @Nullable
    @Override
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor, @NotNull Project project) {
        // findFile may return null; getControllerClass turns a null file into null, and no panel
        // is shown.
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);

        PsiClass screenScreenBeanClass = getControllerClass(project, psiFile);
        if (screenScreenBeanClass == null) {
            return null;
        }

        // Only text editors get the panel, because every generator button needs the underlying
        // Editor.
        if (!(fileEditor instanceof TextEditor)) {
            return null;
        }

        Editor editor = ((TextEditor) fileEditor).getEditor();
        CubaEditorNotificationPanel actionsToolbar = new CubaEditorNotificationPanel();

        PsiClass genericEntityClass = CubaWindows.getGenericEntityClass(screenScreenBeanClass);
        // The entity button appears only for controllers with a generic entity class, and its
        // caption is that class's simple name.
        if (genericEntityClass != null) {
            actionsToolbar.createActionButton(new CubaEditorNotificationPanel.ActionInfo(
                    CubaIcons.Tree.DataModel, genericEntityClass.getName()) {
                @Override
                public void onClickNotificationBtn(AnActionEvent e) {
                    PsiNavigateUtil.navigate(genericEntityClass);
                }
            });
        }

        // The descriptor button is added for every accepted controller, with no condition.
        actionsToolbar.createActionButton(new DescriptorActionInfo(screenScreenBeanClass,
                editor, psiFile, WindowDescriptorService.getInstance(project)));

        Screen screen = getScreen(screenScreenBeanClass);
        // Main and login screens, and controllers with no registered screen, get no screen items
        // button.
        if (screen != null && !screen.isMain() && !screen.isLogin()) {
            actionsToolbar.createActionButton(new ScreenItemsActionInfo(screenScreenBeanClass, screen, project));
        }

        actionsToolbar.createActionButton(new InjectActionInfo(editor, psiFile));

        // Subscribe and install delegate are offered only for controllers that CubaWindows
        // classifies as new-style.
        if (CubaWindows.isNewScreenController(screenScreenBeanClass)) {
            actionsToolbar.createActionButton(new SubscribeActionInfo(editor, psiFile));
            actionsToolbar.createActionButton(new InstallDelegateActionInfo(editor, psiFile));
        }
        return actionsToolbar;
    }

    @Nullable
    private Screen getScreen(@NotNull PsiClass pc){
        return ScreenUtil.getScreenByController(pc);
    }

    /**
     * A button that opens the event handler generator at the caret of the captured editor.
     */
    public static class SubscribeActionInfo extends CubaEditorNotificationPanel.ActionInfo {
        public static final String CAPTION = SdResourceBundle.message("ScreenControllerNotificationProvider.subscribe");
        public static final Icon ICON = CubaIcons.EVENT_ICON;

        private Editor editor;
        private PsiFile psiFile;

        public SubscribeActionInfo(Editor editor, PsiFile psiFile) {
            this.editor = editor;
            this.psiFile = psiFile;
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @NotNull
        @Override
        public String getCaption() {
            // Reads the same message key as CAPTION but looks it up again on each call.
            return SdResourceBundle.message("ScreenControllerNotificationProvider.subscribe");
        }

        @Override
        public void onClickNotificationBtn(AnActionEvent e) {
            EventHandlerGenerator eventHandlerGenerator = EventHandlerGenerator.getInstance(psiFile);
            // If no event handler generator exists for the file, the click is ignored and the
            // caret is left untouched.
            if (eventHandlerGenerator == null) {
                return;
            }
            StudioPsiUtil.fixCaretPositionInEditor(editor, psiFile);
            eventHandlerGenerator.invoke(psiFile.getProject(), editor, psiFile);
        }
    }

    /**
     * A button that runs the install handler generator on the captured editor and file.
     */
    public static class InstallDelegateActionInfo extends CubaEditorNotificationPanel.ActionInfo {
        public static final String CAPTION = SdResourceBundle.message("ScreenControllerNotificationProvider.installDelegate");
        /**
         * The overridden-method icon is scaled to 16 by 16 so it matches the size of the other
         * buttons' icons.
         */
        public static final Icon ICON = new SizedIcon(AllIcons.General.OverridenMethod, 16, 16);

        private Editor editor;
        private PsiFile psiFile;

        public InstallDelegateActionInfo(Editor editor, PsiFile psiFile) {
            this.editor = editor;
            this.psiFile = psiFile;
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        public void onClickNotificationBtn(AnActionEvent e) {
            GenerateInstallHandler generateInstallDelegateHandler = GenerateInstallHandler.getInstance(psiFile);
            // The assert expects every file that reaches this button to have a handler, and it is
            // checked only when JVM assertions are enabled.
            assert generateInstallDelegateHandler != null;
            StudioPsiUtil.fixCaretPositionInEditor(editor, psiFile);
            generateInstallDelegateHandler.invoke(psiFile.getProject(), editor, psiFile);
        }
    }
}
