/*
 * Adds an editor notification bar to writable managed-bean or service source files in a parsed
 * CUBA project, offering buttons that start code generators. createNotificationPanel runs a chain
 * of early-return checks and returns null whenever a check fails, so no bar is shown. Each button
 * is an ActionInfo subclass that keeps the editor and project it was built for and resolves the
 * PSI file again when clicked. The generator runs against the file as it is at click time, not as
 * it was when the bar was created.
 */
package com.telsaria.studio.intellij.ui.component;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.events.BackendEventHandlerGenerator;
import com.telsaria.studio.intellij.action.inject.InjectGenerator;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.EditorNotifications;
import com.intellij.ui.EditorNotificationPanel;

import one.util.streamex.StreamEx;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UFile;
import org.jetbrains.uast.UastContextKt;

@SuppressWarnings("ComponentNotRegistered")
public class ComponentEditorNotificationProvider extends EditorNotifications.Provider<EditorNotificationPanel> implements DumbAware {

    /**
     * Identifies this provider's panel to EditorNotifications; the string is only the key's debug
     * name.
     */
    public static final Key<EditorNotificationPanel> KEY = Key.create("Actions.new.backendListener.text");

    @NotNull
    @Override
    public Key<EditorNotificationPanel> getKey() {
        return KEY;
    }

    @Nullable
    @Override
    public EditorNotificationPanel createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor, @NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        // Until the project model is parsed, the bean and service checks below cannot be answered,
        // so no bar is built.
        if (fileEditor.getFile() == null || studioProject == null || !studioProject.isCubaProjectParsed()) {
            return null;
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(fileEditor.getFile());

        // Either kind qualifies the file, but only managed beans can get the subscribe button
        // further down.
        boolean isEventHandler = FilesFilterUtil.isManagedBean(psiFile)
                || FilesFilterUtil.isService(psiFile);

        // The bar needs at least one supported generator, and a read-only file gets none because
        // both actions write into it.
        if (!isEventHandler || !(BackendEventHandlerGenerator.Companion.isSupported(psiFile) || InjectGenerator.isSupported(psiFile)) || !fileEditor.getFile().isWritable()) {
            return null;
        }
        UFile uFile = UastContextKt.toUElement(psiFile, UFile.class);
        // allMatch is true on an empty stream, so a file with no classes is skipped as well as one
        // holding only interfaces. If UAST cannot convert the file, this check is skipped.
        if (uFile != null && StreamEx.of(uFile.getClasses()).allMatch(UClass::isInterface)) {
            return null;
        }
        CubaEditorNotificationPanel panel = new CubaEditorNotificationPanel();
        // A service that only InjectGenerator supports gets a bar with just the inject button.
        if (BackendEventHandlerGenerator.Companion.isSupported(psiFile) && FilesFilterUtil.isManagedBean(psiFile)) {
            panel.createActionButton(new SubscribeToEventAction(fileEditor, project));
        }
        if (InjectGenerator.isSupported(psiFile)) {
            panel.createActionButton(new InjectAction(fileEditor, project));
        }
        return panel;
    }

    @SuppressWarnings("ComponentNotRegistered")
    public static class InjectAction extends CubaEditorNotificationPanel.ActionInfo {

        public static final String CAPTION = "Inject...";
        public final static Icon ICON = AllIcons.ToolbarDecorator.Import;

        private FileEditor fileEditor;
        private Project project;

        public InjectAction(FileEditor fileEditor, Project project) {
            this.fileEditor = fileEditor;
            this.project = project;
        }

        @Override
        public @NotNull
        Icon getIcon() {
            return ICON;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        public void onClickNotificationBtn(AnActionEvent e) {
            // The file is looked up again at click time because the PSI may have changed since the
            // bar was created. The cast below assumes a text editor.
            if (fileEditor.getFile() != null) {
                PsiFile psiFile = PsiManager.getInstance(project).findFile(fileEditor.getFile());
                if (psiFile != null) {
                    Editor editor = ((TextEditor) fileEditor).getEditor();
                    // The caret is adjusted first, because the inject generator works from the
                    // editor's caret position.
                    StudioPsiUtil.fixCaretPositionInEditor(editor, psiFile);
                    InjectGenerator injectGenerator = InjectGenerator.getInstance(psiFile);
                    injectGenerator.invoke(project, editor, psiFile);
                }
            }
        }
    }

    @SuppressWarnings("ComponentNotRegistered")
    public static class SubscribeToEventAction extends CubaEditorNotificationPanel.ActionInfo {

        /**
         * Resolved once, when the class is initialised, from the entity resource bundle.
         */
        public final static String CAPTION = EntityResourceBundle.message("ComponentEditorNotificationProvider.subscribeToEvent");
        public final static Icon ICON = CubaIcons.EVENT_ICON;

        private FileEditor fileEditor;
        private Project project;

        public SubscribeToEventAction(FileEditor fileEditor, Project project) {
            this.fileEditor = fileEditor;
            this.project = project;
        }

        @Override
        public @NotNull
        Icon getIcon() {
            return ICON;
        }


        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        public void onClickNotificationBtn(AnActionEvent e) {
            if (fileEditor.getFile() == null) {
                return;
            }
            PsiFile psiFile = PsiManager.getInstance(project).findFile(fileEditor.getFile());
            // Only source files that declare classes are handled, and the wizard always targets
            // the first declared class.
            if (!(psiFile instanceof PsiClassOwner) || ((PsiClassOwner) psiFile).getClasses().length == 0) {
                return;
            }
            BackendEventHandlerGenerator generator = BackendEventHandlerGenerator.Companion.getInstance(psiFile);
            // The companion may return null for an unsupported file, and then the click does
            // nothing.
            if (generator != null) {
                generator.showWizardAndGenerate(((TextEditor) fileEditor).getEditor(), ((PsiClassOwner) psiFile).getClasses()[0]);
            }
        }
    }
}
