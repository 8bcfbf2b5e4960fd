package com.telsaria.studio.intellij.ui;

import com.intellij.psi.PsiClass;
import com.intellij.util.containers.Convertor;

/**
 * Speed search matches each list item by its simple class name.
 */
class ChooseClassPopup$ClassNameFunction implements Convertor<Object, String> {
   final ChooseClassPopup outer;

   ChooseClassPopup$ClassNameFunction(ChooseClassPopup popup) {
      this.outer = popup;
   }

   @Override
   public String convert(Object pc) {
      return ((PsiClass)pc).getName();
   }
}
