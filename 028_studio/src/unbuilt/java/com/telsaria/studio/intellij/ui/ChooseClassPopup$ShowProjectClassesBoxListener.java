package com.telsaria.studio.intellij.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Refills the class list whenever the project-classes checkbox is toggled.
 */
class ChooseClassPopup$ShowProjectClassesBoxListener implements ActionListener {
   final ChooseClassPopup outer;

   ChooseClassPopup$ShowProjectClassesBoxListener(ChooseClassPopup popup) {
      this.outer = popup;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.outer.fillList();
   }
}
