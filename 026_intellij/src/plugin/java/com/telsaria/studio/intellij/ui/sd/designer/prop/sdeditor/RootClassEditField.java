/*
 * A text field with an inline-edit button that finds the screen's controller class and starts the
 * IDE rename refactoring on it. The lookup prefers the screen's single controller. Otherwise the
 * field's text is treated as a fully qualified class name, turned into a path, and used to find a
 * Java file, whose first class is taken. Before the rename starts, the class's file is selected in
 * the text editor. The whole sequence is deferred to the event thread, and the rename blocks until
 * it finishes.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.refactoring.rename.PsiElementRenameHandler;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class RootClassEditField extends TextFieldWithBrowseButton {

    final SdRootClassEditor owner;

    RootClassEditField(SdRootClassEditor editor) {
        super(null, editor.project);
        this.owner = editor;
        // Lets the button take keyboard focus, so it can be reached without the mouse.
        getButton().setFocusable(true);

        getButton().addActionListener(e -> editController());
    }

    private void editController() {
        // The lookup, editor switch and rename run in a later event-thread pass, not inside the
        // button's action listener.
        ApplicationManager.getApplication().invokeLater(() -> {
            PsiClass controllerClass = null;
            PsiClass singleController = owner.getProperty().getScreen().getSingleController();
            if (singleController != null) {
                controllerClass = singleController;
            } else {
                String className = RootClassEditField.this.getText();
                // Example: the text com.example.MyController becomes com/example/MyController for
                // the file search.
                PsiJavaFile foundJavaFile = (PsiJavaFile) SearchHelper.getInstance(owner.project)
                        .findFile(className.replace('.', '/'), PsiJavaFile.class, true);
                if (foundJavaFile != null) {
                    controllerClass = foundJavaFile.getClasses()[0];
                }
            }
            // Neither the screen nor the typed name gave a class, so nothing is opened or renamed.
            if (controllerClass == null) {
                return;
            }

            PsiClass finalControllerClass = controllerClass;
            PsiFile containingFile = finalControllerClass.getContainingFile();
            // A class without a containing file has nothing to open in an editor, so an error is
            // reported and the rename is skipped.
            if (containingFile == null) {
                CubaNotificationsManager.errorReport("Containing file is null for: "
                        + finalControllerClass.getQualifiedName(), (Throwable) null, owner.project);
                return;
            }
            VirtualFile virtualFile = containingFile.getVirtualFile();
            FileEditorManager editorManager = FileEditorManager.getInstance(owner.project);
            // Selects the standard text editor for the controller's file before the rename dialog
            // appears.
            editorManager.setSelectedEditor(virtualFile, "text-editor");
            // Runs the rename and blocks until it finishes (kotlin-compiler's TransactionGuard has no
            // submitTransactionAndWait: invokeAndWait runs it the same way).
            ApplicationManager.getApplication().invokeAndWait(() ->
                    PsiElementRenameHandler.invoke(finalControllerClass, owner.project, finalControllerClass, null),
                    ModalityState.defaultModalityState());
        });
    }

    /**
     * Both icon overrides replace the default browse icon with the inline-edit pair.
     */
    @NotNull
    @Override
    protected Icon getHoveredIcon() {
        return AllIcons.General.Inline_edit_hovered;
    }

    @NotNull
    @Override
    protected Icon getDefaultIcon() {
        return AllIcons.General.Inline_edit;
    }
}
