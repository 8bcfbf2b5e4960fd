/*
 * An IntelliJ intention for Java screen controllers that creates a missing XML screen descriptor.
 * searchContext decides whether the caret sits on the name of a new-style screen controller that
 * has no descriptor, and it computes a default file name. Both checkIsAvailable and invoke call
 * it. invoke schedules run for later. run asks for a file name, validated by MyValidator against
 * the controller's directory. It then creates the descriptor in one write command, adds or
 * replaces the class's UiDescriptor annotation and imports the annotation class.
 */
package com.telsaria.studio.intellij.intention.screen;

import com.google.common.base.CaseFormat;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenDescriptorActionHandler;
import com.telsaria.studio.intellij.intention.CubaProjectIntention;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.codeStyle.JavaCodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.ImportHelper;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateScreenDescriptorIntention extends CubaProjectIntention implements PriorityAction, Iconable {

    @NotNull
    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected boolean checkIsAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        IntentionContext context = searchContext(project, editor, file);
        return context != null;
    }

    private IntentionContext searchContext(Project project, Editor editor, PsiFile file) {
        if (!(file instanceof PsiJavaFile))
            return null;

        // Takes the leaf PSI element at the caret offset in the current editor.
        PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
        if (element == null)
            return null;

        // Together with the identifier check below, this offers the intention only on the class's
        // own name. For example, the `class` keyword also has the class as its parent but is a
        // keyword, not an identifier.
        if (!(element.getParent() instanceof PsiClass))
            return null;

        if (!(element instanceof PsiIdentifier))
            return null;

        PsiClass psiClass = (PsiClass) element.getParent();

        if (!CubaWindows.isNewScreenController(psiClass))
            return null;

        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(project);
        // A controller that already resolves to a descriptor is not offered the intention.
        if (descriptorService.findDescriptor(psiClass) != null)
            return null;

        String defaultName = element.getText();

        // A descriptor path already declared on the controller overrides the class name. For
        // example, "screens/user-edit.xml" gives the default "user-edit.xml".
        String descriptorPath = UiControllerUtils.getDescriptorPath(psiClass);
        if (descriptorPath != null) {
            String[] split = descriptorPath.split("/");
            defaultName = split[split.length - 1];
        }

        // The Java file's directory is kept so the validator can detect a name clash there.
        return new IntentionContext(defaultName, file.getContainingDirectory(), psiClass);
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.createScreenDescriptor.text");
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.createScreenDescriptor.text");
    }

    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        final IntentionContext context = searchContext(project, editor, file);
        if (context != null) {
            // Defers the dialog and the write command to a later event-dispatch cycle, outside the
            // intention's own invocation.
            ApplicationManager.getApplication().invokeLater(() -> run(project, context));
        }
    }

    private void run(@NotNull Project project, final IntentionContext context) {
        // A class name such as "UserEdit" becomes "user-edit", and then "user-edit.xml" below. A
        // default that came from a descriptor path is already lower-case and passes through
        // unchanged.
        String defaultName = CaseFormat.UPPER_CAMEL.converterTo(CaseFormat.LOWER_HYPHEN).convert(context.defaultName);
        assert defaultName != null;
        if (!defaultName.endsWith(".xml")) {
            defaultName = defaultName + ".xml";
        }
        // The dialog returns null on cancel, so nothing is created or changed in that case.
        String descriptorName = Messages.showInputDialog(project, "Enter descriptor name:",
                "Create Screen Descriptor", null, defaultName, new MyValidator(context));
        if (descriptorName != null) {
            // All PSI changes run in one named write command, so undo reverts the file creation
            // and the annotation edit together.
            WriteCommandAction.writeCommandAction(project)
                    .withName("Create Screen Descriptor")
                    .run(() -> {
                        CreateScreenDescriptorActionHandler.createScreenDescriptor(context.psiClass, descriptorName);
                        // Any existing UiDescriptor annotation is fetched so it is replaced rather
                        // than duplicated.
                        PsiAnnotation annotation = context.psiClass.getAnnotation("com.telsaria.cuba.gui.screen.UiDescriptor");

                        addImportIfNeeded(project, context);

                        // The annotation text uses the fully qualified name, so it resolves
                        // whether or not the import was added.
                        String annotationText = String.format("@com.telsaria.cuba.gui.screen.UiDescriptor(\"%s\")",
                                descriptorName);
                        PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(project);
                        PsiAnnotation newAnnotation = elementFactory
                                .createAnnotationFromText(annotationText, context.psiClass);

                        if (annotation != null) {
                            annotation.replace(newAnnotation);
                        } else {
                            PsiModifierList modifierList = context.psiClass.getModifierList();
                            if (modifierList != null) {
                                // An anchor of null places the annotation first in the modifier
                                // list, ahead of existing modifiers and annotations.
                                modifierList.addAfter(newAnnotation, null);
                            }
                        }
                    });
        }
    }

    private void addImportIfNeeded(@NotNull Project project, IntentionContext context) {
        PsiFile containingFile = context.psiClass.getContainingFile();
        final JavaCodeStyleSettings settings = JavaCodeStyleSettings.getInstance(containingFile);
        ImportHelper helper = new ImportHelper(settings);

        JavaPsiFacade facade = JavaPsiFacade.getInstance(project);

        // The annotation class is searched in all scopes. If it cannot be found, or the file is
        // not a Java file, no import is added.
        PsiClass annotationClass = facade.findClass("com.telsaria.cuba.gui.screen.UiDescriptor", GlobalSearchScope.allScope(project));

        if (containingFile instanceof PsiJavaFile && annotationClass != null) {
            helper.addImport((PsiJavaFile) containingFile, annotationClass);
        }
    }

    /**
     * Holds what searchContext found: the suggested file name, the directory of the controller's
     * source file and the controller class.
     */
    class IntentionContext {
        final String defaultName;
        final PsiDirectory directory;
        final PsiClass psiClass;

        IntentionContext(String defaultName, PsiDirectory directory, PsiClass psiClass) {
            this.defaultName = defaultName;
            this.directory = directory;
            this.psiClass = psiClass;
        }
    }

    /**
     * Rejects names without the ".xml" extension and names already taken in the controller's
     * directory. For example, "user-edit" fails the extension check. canClose uses the same check,
     * so the dialog cannot be confirmed with an invalid name.
     */
    static class MyValidator implements InputValidatorEx {

        IntentionContext intentionContext;

        MyValidator(IntentionContext intentionContext) {
            this.intentionContext = intentionContext;
        }

        @Nullable
        @Override
        public String getErrorText(String inputString) {
            if (!inputString.endsWith(".xml")) {
                return "Screen descriptor must have '.xml' extension";
            }
            // Only the controller's own directory is checked for an existing file with this name.
            VirtualFile file = intentionContext.directory.getVirtualFile().findChild(inputString);
            if (file != null) {
                return "A file with name '" + inputString + "' already exists";
            }
            return null;
        }

        @Override
        public boolean checkInput(String inputString) {
            return getErrorText(inputString) == null;
        }

        @Override
        public boolean canClose(String inputString) {
            return checkInput(inputString);
        }
    }
}
