package com.telsaria.studio.intellij.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Double-click picks the highlighted class. A single click only selects it.
 */
class ChooseClassPopup$2 extends MouseAdapter {
   final ChooseClassPopup outer;

   ChooseClassPopup$2(ChooseClassPopup popup) {
      this.outer = popup;
   }

   @Override
   public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 2) {
         this.outer.selectClass();
      }

   }
}
