/*
 * Extends Java class renaming for entity classes. findReferences adds references from message
 * properties found by MessageUtils.searchEntityProperties to the usual class references. The two
 * searches use opposite flag pairs: the first yields EntityNamePropertyReference objects and the
 * second EntityAttributeNamePropertyReference objects. Each reference points from a property to
 * the class and rewrites that property when the class is renamed.
 */
package com.telsaria.studio.intellij.refactoring;

import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenameJavaClassProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameEntityClassProcessor extends RenameJavaClassProcessor {

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return super.canProcessElement(element) && RenameUtils.canProcessElement(element);
  }
  
  @NotNull
  @Override
  public RenameDialog createRenameDialog(@NotNull Project project, @NotNull PsiElement element,
                                         @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
    return RenameUtils.createRenameDialog(project, element, nameSuggestionContext, editor);
  }
  
  @NotNull
  @Override
  public Collection<PsiReference> findReferences(@NotNull PsiElement element) {
    // The base references are copied into a mutable list so the property references can be
    // appended.
    List<PsiReference> result = new ArrayList<>(super.findReferences(element));
    // The cast relies on canProcessElement having passed the base check for classes.
    PsiClass clazz = (PsiClass) element;
    Collection<IProperty> properties = MessageUtils.searchEntityProperties(clazz, true, false);
    Collection<IProperty> entityAttrPropertries = MessageUtils.searchEntityProperties(clazz, false, true);
    for (IProperty property : properties) {
      result.add(new EntityNamePropertyReference(property, clazz));
    }
    for (IProperty property : entityAttrPropertries) {
      result.add(new EntityAttributeNamePropertyReference(property, clazz));
    }
    return result;
  }
  
  static class EntityAttributeNamePropertyReference extends PsiReferenceBase.Immediate<PsiElement> {
    private final IProperty property;
    /**
     * The name is captured at construction, before the rename, because handleElementRename needs
     * the old name to find the text to replace.
     */
    private final String oldClassName;
  
    EntityAttributeNamePropertyReference(IProperty property, PsiClass clazz) {
      // Immediate resolves straight to the class without searching, and the reference sits on the
      // property's own element.
      super(property.getPsiElement(), clazz);
      oldClassName = clazz.getName();
      this.property = property;
    }
  
    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) {
      // The old name in front of the attribute part of the key is replaced, e.g. key "Order.date"
      // with Order renamed to Invoice becomes "Invoice.date".
      String name = property.getName();
      int index = name.indexOf(oldClassName + ".");
      if (index >= 0) {
        property.setName(name.substring(0, index) + newElementName + name.substring(index + oldClassName.length()));
      } else {
        // Without an "Old." prefix, every occurrence is replaced: key OrderLine with Order renamed
        // to Invoice becomes InvoiceLine.
        property.setName(name.replace(oldClassName, newElementName));
      }
      // The reference's element, the property, is returned; the class itself is not changed here.
      return getElement();
    }
  }
  

  static class EntityNamePropertyReference extends PsiReferenceBase.Immediate<PsiElement> {
    private final IProperty property;
    
    EntityNamePropertyReference(IProperty property, PsiClass clazz) {
      super(property.getPsiElement(), clazz);
      this.property = property;
    }
  
    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) {
      // The value changes only when it equals the key: Order=Order becomes Invoice=Invoice, while
      // Order=Purchase order becomes Invoice=Purchase order.
      if (Objects.equals(property.getValue(), property.getName())) {
        property.setValue(newElementName);
      }
      // The whole key is replaced by the new class name, so these properties are keyed by the
      // entity name alone.
      property.setName(newElementName);
      return getElement();
    }
  }

}
