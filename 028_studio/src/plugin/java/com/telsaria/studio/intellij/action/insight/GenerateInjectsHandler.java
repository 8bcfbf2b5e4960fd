/*
 * Adds injected fields for components chosen by the user to the class at the caret. invoke checks
 * that the document is writable and that the caret is in a class, commits the document, and asks
 * the scanner for injectable objects. A scanner error ends the action with a message; otherwise a
 * chooser collects the selection, and doGenerate runs inside a single named write command.
 * doGenerate builds annotated field prototypes, skipping paths the class already injects, and
 * inserts them. If the caret is in a method body, it first types the first field's name at the
 * caret and lets the platform place the fields in the class.
 */
package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.host.HostFileDocuments;
import com.telsaria.studio.intellij.action.inject.InjectGenerator;
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner;
import com.telsaria.studio.intellij.generator.ui.InjectInfo;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.ui.InjectObjectChooser;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.generation.GenerateMembersUtil;
import com.intellij.codeInsight.generation.GenerationInfo;
import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.codeInsight.generation.PsiGenerationInfo;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.JVMElementFactories;
import com.intellij.psi.JVMElementFactory;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiCompiledFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateInjectsHandler implements InjectGenerator, CodeInsightActionHandler {
    /**
     * Logger used only to report a missing element factory.
     */
    private static final Logger LOG = Logger.getInstance("#com.telsaria.studio.intellij.action.insight.GenerateInjectsHandler");

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        if (!HostFileDocuments.requestWriting(editor.getDocument(), project)) {
            return;
        }

        PsiClass target = OverrideImplementUtil.getContextClass(project, editor, file, false);
        if (target == null || target.isInterface()) {
            return;
        }

        // The scanner reads PSI, so uncommitted typing must be committed first or the new text
        // would be ignored.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

        InjectInfo initInfo = GenerateInjectsScanner.getInstance(project).getInitInfo(target);
        // When the scanner returns an error message, the chooser never opens and nothing is
        // generated.
        if (initInfo.getErrorMessage() != null) {
            Messages.showMessageDialog(initInfo.getErrorMessage(), "Insert Injects", null);
            return;
        }
        List<InjectableObject> objects = initInfo.getFilteredObjects(target);
        InjectObjectChooser jDialog = new InjectObjectChooser(objects, project);
        jDialog.show();
        // Cancelling the chooser leaves the class unchanged.
        if (jDialog.isOK()) {
            List<InjectableObject> selectedElements = jDialog.getSelectedElements();
            boolean protectedFieldSelected = jDialog.isProtectedSelected();

            // One named write command holds every insertion, so undo reverts them together. It is
            // needed because startInWriteAction returns false.
            WriteCommandAction.writeCommandAction(project)
                    .withName("Generate Inject")
                    .run(() -> doGenerate(project, editor, target, selectedElements, protectedFieldSelected, true));
        }
    }

    @Override
    public void doGenerate(Project project, @Nullable Editor editor, PsiClass target, List<InjectableObject> selectedInjects, boolean isProtectedFieldSelected, boolean moveCaretToAfterInsertedElements) {
        try {
            List<? extends GenerationInfo> members = generateMemberPrototypes(project, target, selectedInjects, isProtectedFieldSelected);

            // Without an editor, the class's own text offset serves as the insertion point.
            int offset = editor != null ? editor.getCaretModel().getOffset() : target.getTextOffset();

            boolean currentElementIsInPsiMethod = currentElementIsInPsiMethod(target, offset);

            // Only the first generated field's name is typed at the caret, and only when the caret
            // is in a method body and the caller allows caret movement.
            if (currentElementIsInPsiMethod && editor != null && moveCaretToAfterInsertedElements && !members.isEmpty()) {
                insertInjectedElementVariable(project, members.get(0), editor, offset);
            }

            // Inside a method body, each field is inserted into the class with no anchor, leaving
            // the platform to choose the place. Otherwise each field goes in at the caret offset,
            // one call per member.
            for (GenerationInfo member : members) {
                if (currentElementIsInPsiMethod) {
                    member.insert(target, null, false);
                } else {
                    GenerateMembersUtil.insertMembersAtOffset(target.getContainingFile(), offset, Collections.singletonList(member));
                }
            }
        } catch (IncorrectOperationException e) {
            new ExceptionEvent(this, e, true, false).post(project);
            return;
        }
        // Fields and annotations are built from fully qualified names. Here they are reduced to
        // short names, with imports added where needed.
        JavaCodeStyleManager.getInstance(project).shortenClassReferences(target);
    }


    /**
     * Returns an empty list when the class language has no JVM element factory. A selected object
     * whose path equals the component id of an existing accessible field is skipped; for example,
     * selecting "customersTable" when such a field exists yields no new field.
     */
    private List<? extends GenerationInfo> generateMemberPrototypes(Project project, PsiClass target, List<InjectableObject> selectedInjects, boolean protectedFieldSelected) {
        List<GenerationInfo> fields = new ArrayList<>();
        JVMElementFactory factory = JVMElementFactories.getFactory(target.getLanguage(), project);
        if (factory == null) {
            LOG.debug("Unable to find JVMElementFactory for language {}", target.getLanguage());
            return fields;
        }
        List<String> existedFields = findExistingFields(target);
        for (InjectableObject inject : selectedInjects) {
            if (!existedFields.contains(inject.getPath())) {
                PsiField field = addInitialization(factory, inject.getVariableName(), inject.getPath(), inject.getClassName(), protectedFieldSelected);
                fields.add(new PsiGenerationInfo<>(field));
            }
        }

        return fields;
    }

    private PsiField addInitialization(JVMElementFactory factory, String name, String value, String type, boolean isProtectedFieldSelected) {
        PsiClassType classType = factory.createTypeByFQClassName(type);
        PsiField field = factory.createField(name, classType);
        PsiModifierList modifierList = field.getModifierList();
        if (modifierList != null) {
            if (isProtectedFieldSelected)
                modifierList.setModifierProperty(PsiModifier.PROTECTED, true);

            PsiAnnotation annotation;
            if (name.equals(value)) {
                annotation = factory.createAnnotationFromText("@javax.inject.Inject", modifierList);
            } else {
                String injectionPattern = "@%s(\"%s\")";
                String text = String.format(injectionPattern, "javax.inject.Named", value);
                annotation = factory.createAnnotationFromText(text, modifierList);
            }
            // Adding the annotation before the first child puts it ahead of any modifier such as
            // protected.
            modifierList.addBefore(annotation, modifierList.getFirstChild());
        }
        return field;
    }

    /**
     * getAllFields includes inherited fields. Only fields a subclass can access are counted, and
     * fields whose component id is null are skipped.
     */
    private List<String> findExistingFields(PsiClass target) {
        List<String> existedFields = new ArrayList<>();
        for (PsiField field : target.getAllFields()) {
            if (InjectInfo.isFieldAccessibleFromChildClass(target, field)) {
                String componentPath = ControllerUtil.getComponentId(field);
                if (componentPath != null) {
                    existedFields.add(componentPath);
                }
            }
        }
        return existedFields;
    }

    private boolean currentElementIsInPsiMethod(PsiClass aClass, int offset) {
        PsiFile file = aClass.getContainingFile();
        PsiElement element = file instanceof PsiCompiledFile ?
                ((PsiCompiledFile) file).getDecompiledPsiFile().findElementAt(offset) :
                file.findElementAt(offset);

        // The walk climbs to the file root and succeeds at any enclosing method body. A lambda
        // inside a method therefore counts, but a class initializer block does not, because its
        // code block's parent is not a method.
        while (element != null) {
            if (isCodeBlockFromMethod(element)) {
                return true;
            }
            element = element.getParent();
        }
        return false;
    }

    private boolean isCodeBlockFromMethod(PsiElement element) {
        return (element instanceof PsiCodeBlock && element.getParent() instanceof PsiMethod);
    }

    private void insertInjectedElementVariable(@NotNull Project project, @NotNull GenerationInfo generationInfo, @NotNull Editor editor,
                                               int offset) {
        String varName = getInjectedElementVarName(generationInfo);
        if (varName == null) {
            return;
        }

        PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
        Document document = editor.getDocument();
        // The name is inserted as a zero-length replacement at offset once the document is
        // committed. The caret then moves past it, and the document is committed again so the PSI
        // holds the name before the fields are inserted.
        docManager.performForCommittedDocument(document, ()-> document.replaceString(offset, offset, varName));
        editor.getCaretModel().moveToOffset(offset + varName.length());
        docManager.commitDocument(document);
    }

    @Nullable
    private String getInjectedElementVarName(GenerationInfo generationInfo) {
        // Returns null when the generation info has no member.
        if (generationInfo.getPsiMember() == null) {
            return null;
        }

        String fieldDeclaration = generationInfo.getPsiMember().getText();
        // Takes the text after the last space and drops the final character. For example, "Button
        // okBtn;" gives "okBtn". Text with no space yields null, and nothing is typed.
        int spaceOffset = fieldDeclaration.lastIndexOf(" ");
        if (spaceOffset < 0) {
            return null;
        }

        return fieldDeclaration.substring(spaceOffset + 1, fieldDeclaration.length() - 1);
    }

    /**
     * false keeps the platform from wrapping invoke in a write action, because invoke shows
     * dialogs and opens its own write command.
     */
    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
