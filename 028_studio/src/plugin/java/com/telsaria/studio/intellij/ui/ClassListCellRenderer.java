/*
 * Draws each class entry as a class icon, its simple name in the list's plain foreground color, a
 * space, and then its metamodel name in gray.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.util.EntityUtil;
import com.intellij.psi.PsiClass;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JList;

public class ClassListCellRenderer extends ColoredListCellRenderer {
   private final Icon ICON;

   public ClassListCellRenderer() {
      this.ICON = PlatformIcons.CLASS_ICON;
   }

   protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
      PsiClass aClass = (PsiClass)value;
      Color color = UIUtil.getListForeground();
      this.setIcon(this.ICON);
      String name = aClass.getName();
      // A null simple name is shown as an empty string; style 0 is plain text.
      this.append(name != null ? name : "", new SimpleTextAttributes(0, color));
      this.append(" ", SimpleTextAttributes.REGULAR_ATTRIBUTES);
      String metaModel = EntityUtil.getMetaModel(aClass);
      // A class with no metamodel gets an empty gray segment, leaving the name and trailing space.
      this.append(metaModel != null ? metaModel : "", SimpleTextAttributes.GRAYED_ATTRIBUTES);
   }
}
