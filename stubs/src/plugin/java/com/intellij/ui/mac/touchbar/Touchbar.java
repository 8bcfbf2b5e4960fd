// Stand-in for IntelliJ's com.intellij.ui.mac.touchbar.Touchbar (not in kotlin-compiler): there is no
// touch bar here, so a dialog's buttons stay where the code put them.
package com.intellij.ui.mac.touchbar;

import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComponent;

public class Touchbar {
    public static void setButtonActions(JComponent component, Collection<? extends JButton> buttons,
                                        Collection<? extends JButton> principal, JButton defaultButton) {
    }
}
