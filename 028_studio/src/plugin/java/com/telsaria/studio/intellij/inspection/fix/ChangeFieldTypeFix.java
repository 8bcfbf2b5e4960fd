/*
 * Quick fix that replaces a field's declared type with a new class, optionally with type
 * arguments, then shortens qualified names in the field. The new type is built from the
 * constructor values before the write action, and only the replacement runs inside it. The display
 * name shows the short class name.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeFieldTypeFix implements LocalQuickFix {

    /**
     * The fix edits this stored field, not the problem descriptor's element.
     */
    final PsiField field;
    private final String newClassShortName;
    private final String newTypeName;
    @Nullable
    private final String[] newTypeArguments;

    public ChangeFieldTypeFix(PsiField field, String newClassShortName, String newTypeName, @Nullable String[] newTypeArguments) {
        this.field = field;
        this.newClassShortName = newClassShortName;
        this.newTypeName = newTypeName;
        this.newTypeArguments = newTypeArguments;
    }

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.inspections.screenControllerInjects.changeClass", newClassShortName);
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor problemDescriptor) {
        // Building the type here keeps the write action limited to the actual replacement.
        final PsiTypeElement element = createTypeElement(createType(project), project);
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                PsiTypeElement typeElement = field.getTypeElement();
                // A field without a type element is left unchanged.
                if (typeElement != null) {
                    typeElement.replace(element);
                    // Converts the qualified type name into a short name plus an import.
                    JavaCodeStyleManager.getInstance(project).shortenClassReferences(field);
                }
            }
        });
    }

    private PsiTypeElement createTypeElement(PsiType type, Project project) {
        return JavaPsiFacade.getInstance(project).
                getElementFactory().createTypeElement(type);
    }

    @Nullable
    private PsiType createType(Project project) {
        PsiElementFactory elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
        PsiType type;
        // Example: an empty array with "java.util.List" goes through createTypeByFQClassName.
        // ["String","Integer"] with "java.util.Map" parses "java.util.Map<String,Integer>" in the
        // field's context, so short argument names resolve there.
        if (newTypeArguments != null && newTypeArguments.length == 0)
            type = elementFactory.createTypeByFQClassName(newTypeName);
        else
            type = elementFactory.createTypeFromText(formatTypeString(), field);
        return type;
    }

    private String formatTypeString() {
        StringBuilder sb = new StringBuilder(newTypeName);
        if (newTypeArguments != null && newTypeArguments.length > 0) {
            sb.append('<');
            // Arguments are joined with commas and no spaces; each one must be valid type text.
            sb.append(StringUtils.join(newTypeArguments, ','));
            sb.append('>');
        }
        return sb.toString();
    }
}
