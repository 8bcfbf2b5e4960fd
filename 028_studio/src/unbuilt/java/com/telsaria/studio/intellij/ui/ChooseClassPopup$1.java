package com.telsaria.studio.intellij.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Enter-key action of the class list. It picks the highlighted class.
 */
class ChooseClassPopup$1 extends AbstractAction {
   private static final long serialVersionUID = 3781387722854717864L;
   final ChooseClassPopup outer;

   ChooseClassPopup$1(ChooseClassPopup popup) {
      this.outer = popup;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.outer.selectClass();
   }
}
