/*
 * Shows a visual designer for an enum source file and sends designer actions back into the Java
 * source. The panel gets an EnumModel built from the file's first class at construction and again
 * whenever EnumModelUpdater reports PSI changes in the file. Edits come back through four
 * callbacks. commit writes the model into the class and regenerates localized messages, changeType
 * opens a type-migration dialog for the EnumClass type argument, and rename and move open the
 * standard refactoring dialogs. getEnum re-reads the PSI on every call, so each action works on
 * the file's current content rather than a cached class.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumModel;
import com.telsaria.studio.backend.model.EnumPsi;
import com.telsaria.studio.backend.msg.EnumResourceBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.util.message.LocalizedMessagesGenerator;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReferenceList;
import com.intellij.psi.PsiReferenceParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.move.moveClassesOrPackages.MoveClassesOrPackagesDialog;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.typeMigration.ui.TypeMigrationDialog;
import com.intellij.ui.EditorComboBox;

import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumDesigner implements FileEditor {
    private final Logger log = Logger.getInstance(EnumDesigner.class);

    private final Project project;
    private final EnumDesignerPanel designerPanel;
    /**
     * Value names as of the last commit in this editor. It starts empty, so the first commit
     * reports every value name as added and none as removed.
     */
    private final Set<String> currentEnumValueNames = new HashSet<>();

    private VirtualFile virtualFile;

    public EnumDesigner(Project project, VirtualFile virtualFile) {
        this.project = project;
        this.virtualFile = virtualFile;
        // The panel's callbacks route model commits, type switches, rename requests and move
        // requests into this editor's private methods.
        this.designerPanel = new EnumDesignerPanel(
                project,
                FileIndexFacade.getInstance(project).getModuleForFile(virtualFile),
                (EnumModel model) -> commit(model),
                (type) -> changeType(type),
                this::rename,
                this::move);

        // The updater is a Disposer child of this editor, so its PSI listener and merge queue are
        // released with the editor. It calls updatePanel after changes to the file.
        Disposer.register(this, new EnumModelUpdater(project, virtualFile, this::updatePanel));
        // Fills the panel at once instead of waiting for the updater's first queued, delayed run.
        updatePanel();
    }

    /**
     * Opens the move-class dialog with the enum's current package and directory preselected. The
     * body is deferred with invokeLater so it runs after the current event. The enum is read again
     * at that point because the file may have changed in between.
     */
    private void move() {
        ApplicationManager.getApplication().invokeLater(() -> {
            EnumPsi psi = getEnum();
            if (psi == null) {
                log.debug("Enum is invalid");
                return;
            }
            PsiClass psiClass = psi.getPsiClass();
            PsiFile containingFile = psiClass.getContainingFile();
            if (containingFile == null) {
                log.debug("No file found");
                return;
            }
            PsiDirectory containingDirectory = containingFile.getContainingDirectory();
            // Waits until the dialog has closed before returning. 1.4.32's TransactionGuard has no
            // submitTransactionAndWait; the dialog runs on the UI thread and is waited for.
            ApplicationManager.getApplication().invokeAndWait(
                    () -> new MoveClassesOrPackagesDialog(project, true,
                            new PsiElement[]{psiClass}, null, () -> {
                    }, psi.getPackageName(), containingDirectory, true, true).show(),
                    ModalityState.defaultModalityState()
            );
        });
    }

    /**
     * Starts the IDE rename for the enum class, deferred and re-read in the same way as move.
     */
    private void rename() {
        ApplicationManager.getApplication().invokeLater(() -> {
            EnumPsi psi = getEnum();
            if (psi == null) {
                log.debug("Enum is invalid");
                return;
            }
            PsiClass psiClass = psi.getPsiClass();
            // 1.4.32's TransactionGuard has no submitTransactionAndWait; the rename runs on the UI
            // thread and is waited for.
            ApplicationManager.getApplication().invokeAndWait(
                    () -> PsiElementRenameHandler.invoke(psiClass, project, psiClass, null),
                    ModalityState.defaultModalityState());
        });
    }

    /**
     * Switches the enum's id type by migrating the type argument of its EnumClass entry in the
     * implements list. For example, Integer builds EnumClass<java.lang.Integer> as the target,
     * finds the implements entry that resolves to EnumClass and hands that entry's type-argument
     * list to the dialog. It returns with at most a debug log when the enum, the base class, the
     * implements list or a matching entry is missing.
     */
    private void changeType(Enum.Type type) {
        EnumPsi psi = getEnum();
        if (psi == null) {
            log.debug("Enum is invalid");
            return;
        }
        JavaPsiFacade facade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        PsiClass psiClass = psi.getPsiClass();
        // Any type other than Integer maps to String.
        PsiClass javaClass = facade.findClass(type == Enum.Type.Integer ?
                "java.lang.Integer" : "java.lang.String", scope);
        assert javaClass != null;
        PsiElementFactory elementFactory = facade.getElementFactory();
        // base interface implemented by the enum
        PsiClass enumClass = facade.findClass("com.telsaria.chile.core.datatypes.impl.EnumClass", scope);
        if (enumClass == null) {
            log.debug("Could not find base EnumClass class");
            return;
        }
        PsiClassType migrationType = elementFactory.createType(enumClass, elementFactory.createType(javaClass));
        PsiReferenceParameterList parameterList = null;
        // find the type parameter list of the EnumClass reference in the implements list
        PsiReferenceList implementsList = psiClass.getImplementsList();
        if (implementsList == null)
            return;
        // Matches by resolved target, so a qualified or an imported reference is found either way.
        // The first match wins.
        for (PsiJavaCodeReferenceElement element : implementsList.getReferenceElements()) {
            if (enumClass.isEquivalentTo(element.resolve())) {
                parameterList = element.getParameterList();
                break;
            }
        }
        if (parameterList == null) {
            log.debug("Enum implementsList is invalid");
            return;
        }
        EnumTypeMigrationDialog dialog = new EnumTypeMigrationDialog(project, parameterList, migrationType);
        // 1.4.32's TransactionGuard has no submitTransactionAndWait; the dialog runs on the UI
        // thread and is waited for.
        ApplicationManager.getApplication().invokeAndWait(dialog::show, ModalityState.defaultModalityState());
        // Queued only after the blocking dialog has closed, so the panel is rebuilt from the
        // migrated source.
        ApplicationManager.getApplication().invokeLater(this::updatePanel);
    }

    /**
     * Rebuilds the panel from the current PSI, or shows an error when the file's first class is no
     * longer recognized as an enum. It is called from the constructor, the updater's queue,
     * changeType and a failed commit.
     */
    private void updatePanel() {
        try {
            final EnumPsi psi = getEnum();
            if (psi == null) {
                designerPanel.showError("Enum code is corrupted");
            } else {
                designerPanel.activate(new EnumModel(psi));
            }
        } catch (IndexNotReadyException e) {
            log.warn("Index not ready exception during EnumDesigner#updatePanel", e);
        }
    }

    /**
     * Writes the model into the enum class inside one undoable write command named Update Enum. It
     * then passes LocalizedMessagesGenerator the value names removed and added since the last
     * commit. Example: with remembered names {A, B} and a model holding {B, C}, generate receives
     * removed {A} and added {C}.
     */
    private void commit(EnumModel model) {
        WriteCommandAction.writeCommandAction(project)
                .withName("Update Enum")
                .run(() -> {
                    final EnumPsi psi = getEnum();
                    if (psi != null) {
                        psi.copyFrom(model);
                        Set<String> newValueNames = model.getValues().stream().
                                map(Enum.Value::getName).collect(Collectors.toSet());
                        try {
                            PsiClass enumClass = getEnum().getPsiClass();
                            LocalizedMessagesGenerator msgGen = new LocalizedMessagesGenerator(project, enumClass);
                            msgGen.generate(currentEnumValueNames.stream().filter(s -> !newValueNames.contains(s)).collect(Collectors.toSet()),
                                    newValueNames.stream().filter(s -> !currentEnumValueNames.contains(s)).collect(Collectors.toSet()));
                        } finally {
                            // This is in finally so the remembered names follow the model even if
                            // message generation throws. Otherwise the next commit would compare
                            // against stale names.
                            currentEnumValueNames.clear();
                            currentEnumValueNames.addAll(newValueNames);
                        }
                    } else {
                        // the enum can no longer be read: refresh the panel and abort the command
                        updatePanel();
                        // The platform treats ProcessCanceledException as a cancellation rather
                        // than an error, so the write command ends quietly after the panel is
                        // refreshed.
                        throw new ProcessCanceledException();
                    }
                });
    }

    /**
     * Looks up the PSI for the file on each call. It returns null when the file is not a class
     * owner, has no classes, or its first class is not an enum according to MetadataUtil.
     */
    @Nullable
    private EnumPsi getEnum() {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (!(psiFile instanceof PsiClassOwner))
            return null;
        PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();
        if (classes.length == 0)
            return null;
        // Only the first top-level class is considered, whereas EnumEditorProvider requires
        // exactly one.
        final PsiClass psiClass = classes[0];
        return MetadataUtil.isEnum(psiClass) ? EnumPsi.getInstance(psiClass) : null;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return designerPanel.getCenterPanel();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return designerPanel.getPreferredFocusedComponent();
    }

    @NotNull
    @Override
    public String getName() {
        return EnumResourceBundle.message("EnumDesignPage.caption");
    }

    @Override
    public void setState(@NotNull FileEditorState state) {

    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isValid() {
        // The editor stays valid as long as the underlying virtual file does.
        return virtualFile.isValid();
    }

    @Override
    public void selectNotify() {

    }

    @Override
    public void deselectNotify() {

    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {

    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {

    }

    @Nullable
    @Override
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    @Nullable
    @Override
    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    /**
     * Nothing is released here directly. The EnumModelUpdater registered as a Disposer child in
     * the constructor is disposed along with this editor.
     */
    @Override
    public void dispose() {

    }

    @Nullable
    @Override
    public <T> T getUserData(@NotNull Key<T> key) {
        // User data is not stored: getUserData always returns null and putUserData discards its
        // value.
        return null;
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {

    }

    /**
     * A type-migration dialog locked to one target type. The type field is prefilled with that
     * type, limited to that single history entry and disabled. getMigrationType returns the given
     * type instead of parsing the field.
     */
    static class EnumTypeMigrationDialog extends TypeMigrationDialog.SingleElement {

        private final PsiClassType newType;

        EnumTypeMigrationDialog(@NotNull Project project, @NotNull PsiElement element, PsiClassType newType) {
            super(project, new PsiElement[]{element});
            this.newType = newType;
            // When the focused component is not an EditorComboBox, the field stays as the base
            // dialog built it. The migration type still comes from newType.
            if (!(getPreferredFocusedComponent() instanceof EditorComboBox)) {
                return;
            }
            EditorComboBox preferredFocusedComponent = (EditorComboBox) getPreferredFocusedComponent();
            preferredFocusedComponent.setText(newType.getPresentableText());
            preferredFocusedComponent.setHistory(new String[]{newType.getPresentableText()});
            preferredFocusedComponent.setEnabled(false);
        }

        @Nullable
        @Override
        public PsiType getMigrationType() {
            return newType;
        }
    }
}
