/*
 * Provides a visual editor for an enum class. It finds the enum in the file's PSI, builds an
 * EnumModel from it and shows that model in an EnumDesignerPanel. The panel reports user actions
 * through callbacks given to its constructor. Edits go to commit, which writes the model into the
 * class inside a write command and updates localized messages. Type change, rename and move open
 * IDE refactoring dialogs. The enum is looked up again from the virtual file for every action
 * rather than cached, and an EnumModelUpdater is given updatePanel as its refresh callback.
 */
package com.telsaria.studio.intellij.ui.enumeration;

import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumModel;
import com.telsaria.studio.backend.model.EnumPsi;
import com.telsaria.studio.backend.msg.EnumResourceBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.ReadonlyStatusUtils;
import com.telsaria.studio.intellij.util.message.LocalizedMessagesGenerator;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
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
import com.intellij.psi.PsiJavaFile;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumDesigner extends UserDataHolderBase implements FileEditor {

    private final Logger log = Logger.getInstance(EnumDesigner.class);

    final Project project;
    private final EnumDesignerPanel designerPanel;
    private final VirtualFile virtualFile;

    public EnumDesigner(Project project, VirtualFile virtualFile) {
        this.project = project;
        this.virtualFile = virtualFile;
        EnumPsi psiClass = getEnum();
        // The security checkbox is offered only when a valid enum is found and its navigation
        // element lies in a Java source file. A missing enum or a non-Java source hides it.
        boolean showSecurityCheckbox = psiClass != null &&
                psiClass.getPsiClass().getNavigationElement().getContainingFile() instanceof PsiJavaFile;
        // The casts narrow the callback arguments to EnumModel and Enum.Type before they reach
        // commit and changeType.
        designerPanel = new EnumDesignerPanel(
                project,
                FileIndexFacade.getInstance(project).getModuleForFile(virtualFile),
                m -> commit((EnumModel) m),
                t -> changeType((Enum.Type) t),
                this::rename,
                this::move,
                showSecurityCheckbox);
        // Registering with Disposer ties the updater's lifetime to this editor, so it is disposed
        // together with the editor.
        Disposer.register(this, new EnumModelUpdater(project, virtualFile, this::updatePanel));
        // Fills the panel once at construction. Later refreshes come through the updater callback
        // and after a failed write or a type migration.
        updatePanel();
    }

    private void move() {
        // Deferred with invokeLater so the dialog opens on the event thread later. The enum is
        // re-read at that time because the file may have changed meanwhile.
        ApplicationManager.getApplication().invokeLater(() -> {
            EnumPsi psiClass = getEnum();
            if (psiClass == null) {
                log.warn("Enum is invalid");
                return;
            }
            PsiClass javaClass = psiClass.getPsiClass();
            PsiFile containingFile = javaClass.getContainingFile();
            if (containingFile == null) {
                log.warn("No file found");
                return;
            }
            PsiDirectory containingDirectory = containingFile.getContainingDirectory();
            // The move dialog is shown inside a transaction submitted through TransactionGuard and
            // waited on. The empty callback adds no follow-up action after the move.
            TransactionGuard.getInstance().submitTransactionAndWait(() -> {
                PsiElement[] elements = new PsiElement[]{javaClass};
                MoveClassesOrPackagesDialog dialog = new MoveClassesOrPackagesDialog(project, true, elements, null,
                        () -> {
                        }, psiClass.getPackageName(), containingDirectory, true, true);
                dialog.show();
            });
        });
    }

    private void rename() {
        ApplicationManager.getApplication().invokeLater(() -> {
            EnumPsi psiClass = getEnum();
            if (psiClass == null) {
                log.debug("Enum is invalid");
                return;
            }
            PsiClass javaClass = psiClass.getPsiClass();
            // Starts the IDE rename refactoring with the enum class as the element to rename and
            // no editor.
            TransactionGuard.getInstance().submitTransactionAndWait(
                    () -> PsiElementRenameHandler.invoke(javaClass, project, javaClass, null));
        });
    }

    /**
     * Retypes the enum by migrating the type argument of the EnumClass reference in its implements
     * list. For Integer the target type is EnumClass<Integer>; for String it is EnumClass<String>.
     */
    private void changeType(Enum.Type type) {
        EnumPsi psiClass = getEnum();
        if (psiClass == null) {
            log.debug("Enum is invalid");
            return;
        }
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        PsiClass javaClass = psiClass.getPsiClass();
        // Only Integer maps to java.lang.Integer; any other type value selects java.lang.String.
        PsiClass typeClass = javaPsiFacade.findClass(type == Enum.Type.Integer ? "java.lang.Integer" : "java.lang.String", scope);
        assert typeClass != null;
        PsiElementFactory factory = javaPsiFacade.getElementFactory();
        PsiClass enumClass = javaPsiFacade.findClass("com.telsaria.chile.core.datatypes.impl.EnumClass", scope);
        if (enumClass == null) {
            log.debug("Could not find base EnumClass class");
            return;
        }
        PsiClassType newType = factory.createType(enumClass, factory.createType(typeClass));

        PsiReferenceParameterList paramList = null;
        PsiReferenceList implementsList = javaClass.getImplementsList();
        // A class with no implements list cannot carry the EnumClass reference, so nothing is
        // migrated.
        if (implementsList == null) {
            return;
        }
        // Finds the implements entry that resolves to EnumClass. Its type-argument list becomes
        // the root element of the migration.
        for (PsiJavaCodeReferenceElement referenceElement : implementsList.getReferenceElements()) {
            if (enumClass.isEquivalentTo(referenceElement.resolve())) {
                paramList = referenceElement.getParameterList();
                break;
            }
        }
        if (paramList == null) {
            log.debug("Enum implementsList is invalid");
            return;
        }
        // The migrated model is built from the enum's current state before the dialog opens. It is
        // committed only when the dialog performs the migration.
        EnumModel model = buildMigratedModel(psiClass);
        EnumTypeMigrationDialog dialog = new EnumTypeMigrationDialog(project, paramList, newType, () -> commit(model));
        TransactionGuard.getInstance().submitTransactionAndWait(dialog::show);
        // Refreshes the panel afterwards, whether the dialog was confirmed or cancelled.
        ApplicationManager.getApplication().invokeLater(this::updatePanel);
    }

    /**
     * If type is String, changed type is Integer and vice versa.
     * For String type, Values are re-assigned values (10, 20, 30).
     */
    @NotNull
    private EnumModel buildMigratedModel(EnumPsi psiClass) {
        // Example: a String enum with values A, B and C becomes an Integer enum with A=10, B=20
        // and C=30, since positions are counted from one. An Integer enum keeps its values and
        // only has its type set to String.
        EnumModel model = new EnumModel(psiClass);
        if (model.getType() == Enum.Type.String) {
            List<Enum.Value> oldValues = model.getValues();
            List<Enum.Value> newValues = new ArrayList<>();
            for (int i = 0; i < oldValues.size(); i++) {
                newValues.add(new Enum.Value(oldValues.get(i).getName(), Integer.toString((i + 1) * 10)));
            }
            model.setValues(newValues);
            model.setType(Enum.Type.Integer);
        } else {
            model.setType(Enum.Type.String);
        }
        return model;
    }

    private void updatePanel() {
        // While indexes are not ready, the IndexNotReadyException is logged and the panel is left
        // as it was.
        try {
            EnumPsi psiClass = getEnum();
            if (psiClass == null) {
                // A null enum means the file's first class is no longer a recognizable enum, so an
                // error is shown instead of a model.
                designerPanel.showError("Enum code is corrupted");
            } else {
                EnumModel model = new EnumModel(psiClass);
                designerPanel.activate(model);
            }
        } catch (IndexNotReadyException exception) {
            log.warn("Index not ready exception during EnumDesigner#updatePanel", exception);
        }
    }

    private void commit(EnumModel model) {
        EnumPsi enumPsi = getEnum();
        if (enumPsi == null) return;

        // If the class cannot be made writable, the edit is dropped and the panel is reloaded from
        // the unchanged class, discarding the pending changes shown in the UI.
        if (!ReadonlyStatusUtils.ensureWritable(enumPsi.getPsiClass())) {
            updatePanel();
            return;
        }

        WriteCommandAction.writeCommandAction(project).withName("Update Enum").run(() -> {
            // Old names are collected before copyFrom writes the model into the class, so the two
            // sets compare the values before and after the update.
            Set<String> oldNames = enumPsi.getValues().stream().map(Enum.Value::getName).collect(Collectors.toSet());
            Set<String> newNames = model.getValues().stream().map(Enum.Value::getName).collect(Collectors.toSet());

            enumPsi.copyFrom(model);
            PsiClass javaClass = enumPsi.getPsiClass();

            // Set differences: with old names {A, B} and new names {B, C}, removed is {A} and
            // added is {C}. Both sets are passed to the message generator for the class.
            Collection<String> removed = CollectionUtils.removeAll(oldNames, newNames);
            Collection<String> added = CollectionUtils.removeAll(newNames, oldNames);
            new LocalizedMessagesGenerator(project, javaClass).generate(removed, added);
        });
    }

    /**
     * Resolves the enum afresh from the virtual file on each call. Only the first class of the
     * file is considered. It returns null when the PSI file is not a class owner, holds no
     * classes, or its first class is not an enum.
     */
    @Nullable
    private EnumPsi getEnum() {
        PsiManager manager = PsiManager.getInstance(project);
        PsiFile containingFile = manager.findFile(virtualFile);
        if (!(containingFile instanceof PsiClassOwner)) {
            return null;
        }
        PsiClassOwner javaFile = ((PsiClassOwner) containingFile);
        PsiClass[] classes = javaFile.getClasses();
        if (classes.length == 0) {
            return null;
        }
        PsiClass psiClass = classes[0];
        if (MetadataUtil.isEnum(psiClass)) {
            return EnumPsi.getInstance(psiClass);
        }
        return null;
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return designerPanel.getCenterPanel();
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return designerPanel.getPreferredFocusedComponent();
    }

    @Override
    @NotNull
    public String getName() {
        return EnumResourceBundle.message("EnumDesignPage.caption");
    }

    @Override
    public void setState(@NotNull FileEditorState state) {
    }

    @Override
    public boolean isModified() {
        // Edits are written straight to the PSI by commit, so this editor never reports unsaved
        // state.
        return false;
    }

    @Override
    public boolean isValid() {
        // The editor stays valid exactly as long as its virtual file does.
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

    @Override
    public void dispose() {
    }

    @Nullable
    @Override
    public VirtualFile getFile() {
        return virtualFile;
    }

    /**
     * Single-element type migration dialog whose target type is fixed to the given EnumClass type
     * rather than entered by the user.
     */
    class EnumTypeMigrationDialog extends TypeMigrationDialog.SingleElement {
        private final PsiClassType newType;
        private Runnable onSuccess;

        EnumTypeMigrationDialog(@NotNull Project project, @NotNull PsiElement root, PsiClassType newType, Runnable onSuccess) {
            super(project, new PsiElement[]{root});
            this.newType = newType;
            this.onSuccess = onSuccess;
            // When the focused component is the type combo box, it is filled with the fixed type,
            // keeps that type as its only history entry and is disabled so the target cannot be
            // edited. Otherwise the dialog is left as built.
            if (!(getPreferredFocusedComponent() instanceof EditorComboBox)) return;
            EditorComboBox field = ((EditorComboBox) getPreferredFocusedComponent());
            field.setText(newType.getPresentableText());
            field.setHistory(new String[]{newType.getPresentableText()});
            field.setEnabled(false);
        }

        @Nullable
        @Override
        public PsiType getMigrationType() {
            return newType;
        }

        @Override
        protected void doAction() {
            // Runs the migration and then the model commit as one command, marked global and with
            // undo confirmation requested. Because they share a command, both are undone together.
            CommandProcessor.getInstance().executeCommand(myProject, () -> {
                super.doAction();
                onSuccess.run();
                CommandProcessor.getInstance().markCurrentCommandAsGlobal(project);
            }, "Enum Type Migration", null, UndoConfirmationPolicy.REQUEST_CONFIRMATION, true);
        }
    }
}
