/*
 * Abstract fix that puts a subclass-supplied list of annotations on a field and then adds a getter
 * and setter if they are missing. The field is held through a smart pointer so it can be found
 * again after PSI edits. getContextNN re-reads it and throws if it is gone. invoke adds each
 * annotation by fully qualified name and copies attributes onto it from a parsed template. It then
 * inserts the accessors after the class's last field and finally shortens qualified references on
 * the field. It works both as an inspection quick fix and as an editor intention, and it sorts by
 * its text.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.inspection.fix.entity.AnnotationInfo;
import com.intellij.codeInsight.generation.GenerateMembersUtil;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.util.PropertyUtil;
import com.intellij.util.ArrayUtil;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AddJpaAnnotationsFix<Context extends PsiField> extends LocalQuickFixOnPsiElement implements IntentionAction, Iconable, Comparable<Object> {

    /**
     * Keeps the field reachable across PSI changes; read it only through getContextNN.
     */
    private final SmartPsiElementPointer<Context> contextPointer;

    public AddJpaAnnotationsFix(@NotNull Context context) {
        super(context);
        contextPointer = SmartPointerManager.createPointer(context);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable PsiElement startElement, @Nullable PsiElement endElement) {
        PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(project);

        // The field must have a modifier list; otherwise requireNonNull throws before anything is
        // changed.
        PsiModifierList modifierList = Objects.requireNonNull(getContextNN().getModifierList());

        AnnotationInfo[] annotationsInfo = generateAnnotationsInfo();
        // Iterated in reverse because each addAnnotation call puts the new annotation ahead of the
        // earlier ones, so the final order matches generateAnnotationsInfo.
        // Lists.reverse for ArrayUtil.reverseArray, which kotlin-compiler's ArrayUtil lacks
        for (AnnotationInfo info : Lists.reverse(Arrays.asList(annotationsInfo))) {
            // The template is parsed only to read its attributes. The annotation actually inserted
            // is created from the bare name below, so its values are copied one by one.
            PsiAnnotation annotation = elementFactory.createAnnotationFromText(info.toString(), getContextNN());

            PsiAnnotation addedAnnotation = modifierList.addAnnotation(info.getAnnotationFqn());
            PsiAnnotationParameterList parameterList = annotation.getParameterList();
            PsiNameValuePair[] parameterListAttributes = parameterList.getAttributes();
            for (PsiNameValuePair attr : parameterListAttributes) {
                addedAnnotation.setDeclaredAttributeValue(attr.getName(), attr.getValue());
            }
        }

        // Precondition: the field's direct parent is a class. That class's field array then holds
        // at least this field, so the last-index lookup cannot underflow.
        PsiClass psiClass = (PsiClass) getContextNN().getParent();
        PsiField[] fields = psiClass.getFields();
        PsiField lastField = fields[fields.length - 1];

        List<PsiMethod> methods = generateMethods(psiClass);

        // Each method goes directly after the last field, so later ones land above earlier ones.
        // With both accessors missing, the setter ends up above the getter.
        for (PsiMethod method : methods) {
            psiClass.addAfter(method, lastField);
        }

        JavaCodeStyleManager javaCodeStyleManager = JavaCodeStyleManager.getInstance(project);

        // Turns the fully qualified annotation names on the field into short names plus imports.
        javaCodeStyleManager.shortenClassReferences(getContextNN());
    }

    @Override
    public void invoke(@NotNull Project project,
                       Editor editor, PsiFile file) {

        // The editor entry passes no start or end elements; the body works only from the stored
        // field.
        invoke(project, file, null, null);
    }

    @Override
    public boolean startInWriteAction() {
        // invoke changes PSI, so the platform must start it inside a write action.
        return true;
    }

    @Override
    public boolean isAvailable(@NotNull Project project,
                               Editor editor, PsiFile file) {
        // Delegates to the no-argument availability check inherited from
        // LocalQuickFixOnPsiElement.
        return isAvailable();
    }

    @Override
    public Icon getIcon(int flags) {
        return CubaIcons.Cuba;
    }

    @Override
    public int compareTo(@NotNull Object other) {
        if (!(other instanceof AddJpaAnnotationsFix)) {
            return -1;
        }
        // Among fixes of this kind, the order is alphabetical by displayed text.
        return Comparing.compare(getText(), ((IntentionAction) other).getText());
    }

    @NotNull
    protected Context getContextNN() {
        return Objects.requireNonNull(contextPointer.getElement());
    }

    /**
     * Returns annotations in the order they should appear on the field. Each toString must be
     * parseable annotation text, and getAnnotationFqn gives the name to add.
     */
    protected abstract AnnotationInfo[] generateAnnotationsInfo();

    /**
     * Only accessors PropertyUtil cannot find are generated. For example, a field that already has
     * a getter yields just a setter prototype.
     */
    private List<PsiMethod> generateMethods(PsiClass psiClass) {
        List<PsiMethod> methods = new ArrayList<>(2);

        PsiMethod getterForField = PropertyUtil.findGetterForField(getContextNN());
        if (getterForField == null) {
            methods.add(GenerateMembersUtil.generateGetterPrototype(getContextNN()));
        }
        PsiMethod setterForField = PropertyUtil.findSetterForField(getContextNN());
        if (setterForField == null) {
            methods.add(GenerateMembersUtil.generateSetterPrototype(getContextNN(), psiClass));
        }

        return methods;
    }
}
