/*
 * Handles renames of XML tags in files that CubaWindows.isWindowDescriptor accepts, and carries
 * the new name over to controller fields linked to the tag's id. canProcessElement selects the
 * tags. prepareRenaming follows each reference from the tag's id value and, for a field in a class
 * that CubaWindows.isScreenController accepts, adds either the field or a wrapper around its
 * javax.inject.Named annotation to the rename map. The dialog accepts only Java identifiers.
 * NamedAnnotationFakeElement writes the new name into the annotation's value when the rename is
 * applied.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameDescriptorComponentProcessor extends RenamePsiElementProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof XmlTag &&
           CubaWindows.isWindowDescriptor(element.getContainingFile());
  }

  @Override
  public void prepareRenaming(@NotNull PsiElement element, @NotNull String newName,
                              @NotNull Map<PsiElement, String> allRenames) {
    // The base processor's entries are added first; the steps below only add more targets to the
    // same map.
    super.prepareRenaming(element, newName, allRenames);
    XmlAttribute idAttribute = ((XmlTag) element).getAttribute("id");
    // A tag without an id, or with an id that has no value, is renamed alone.
    if (idAttribute == null) return;
    XmlAttributeValue valueElement = idAttribute.getValueElement();
    if (valueElement == null) return;
    PsiReference[] references = valueElement.getReferences();
    // Every reference that resolves to a field of a screen controller gets its own entry, so one
    // id can rename several fields.
    for (PsiReference reference : references) {
      PsiElement resolved = reference.resolve();
      if (resolved instanceof PsiField) {
        PsiClass containingClass = ((PsiField) resolved).getContainingClass();
        if (CubaWindows.isScreenController(containingClass)) {
          PsiAnnotation annotation = ((PsiField) resolved).getAnnotation("javax.inject.Named");
          // With @Named present, the field name stays and only the annotation value follows the
          // id: for example, renaming id okBtn to saveBtn on @Named("okBtn") Button button gives
          // @Named("saveBtn") Button button.
          if (annotation != null) {
            allRenames.put(new NamedAnnotationFakeElement(annotation), newName);
          } else {
            allRenames.put(resolved, newName);
          }
        }
      }
    }
  }

  @NotNull
  @Override
  public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element,
                                         @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
    final PsiNameHelper helper = PsiNameHelper.getInstance(project);
    return new RenameDialog(project, element, nameSuggestionContext, editor) {
      @Override
      protected boolean areButtonsValid() {
        // The new name can become a field name, so a name such as my-button keeps the OK button
        // disabled even if the base checks pass.
        return super.areButtonsValid() && helper.isIdentifier(getNewName());
      }
    };
  }

  static class NamedAnnotationFakeElement extends FakePsiElement {
    /**
     * A smart pointer lets the annotation be found again after earlier rename steps change the
     * PSI; getElement returns null once it can no longer be restored.
     */
    private final SmartPsiElementPointer<PsiAnnotation> myAnnotation;

    public NamedAnnotationFakeElement(PsiAnnotation annotation) {
      myAnnotation = SmartPointerManager.createPointer(annotation);
    }

    @Override
    public PsiElement setName(@NotNull String name) {
      PsiAnnotation annotation = myAnnotation.getElement();
      if (annotation != null) {
        // todo In case ) \ -> trim and escape? ;)
        annotation.setDeclaredAttributeValue("value", JavaPsiFacade.getElementFactory(getProject())
                .createExpressionFromText("\"" + name + "\"", annotation));

      }
      // The result is null when the annotation was lost, and nothing is written in that case.
      return annotation;
    }

    @Override
    public PsiElement getParent() {
      // Parenting the wrapper to the annotation anchors it at that annotation's place in the tree.
      return myAnnotation.getElement();
    }
  }
}
