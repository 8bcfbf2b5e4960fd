/*
 * Narrows Java safe delete for fields of screen controllers whose injectable type is an action, a
 * component or a component field. The standard Java usage search runs as usual, but its hits are
 * filtered before they reach the caller's list.
 */
package com.telsaria.studio.intellij.safedelete.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.util.ControllerUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.xml.XmlElement;
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InjectedUiComponentSafeDeleteProcessor extends JavaSafeDeleteProcessor {

  @Override
  public boolean handlesElement(PsiElement element) {
    // Both later checks cast to PsiField, so anything else is rejected before them.
    if (!(element instanceof PsiField)) {
      return false;
    }
    if (!CubaWindows.isScreenController(((PsiField) element).getContainingClass())) {
      return false;
    }
    // Any other injectable type, including null, falls through to false, leaving the field to
    // other processors.
    InjectableObject.Type type = ControllerUtil.getInjectableType((PsiField) element);
    return type == InjectableObject.Type.ACTION
        || type == InjectableObject.Type.COMPONENT
        || type == InjectableObject.Type.COMPONENT_FIELD;
  }

  @Nullable
  @Override
  public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete, @NotNull List<UsageInfo> usages) {
    // Super fills a local list instead of usages, so each hit can be checked before it is copied.
    // The non-code search info from super is returned unchanged.
    ArrayList<UsageInfo> infos = new ArrayList<>();
    NonCodeUsageSearchInfo result = super.findUsages(element, allElementsToDelete, infos);
    // usages inside screen descriptors are not reported
    usages.addAll(ContainerUtil.filter(infos, i -> {
      PsiElement usageElement = i.getElement();
      return !(usageElement instanceof XmlElement)
          || !CubaWindows.isWindowDescriptor(usageElement);
    }));

    return result;
  }
}
