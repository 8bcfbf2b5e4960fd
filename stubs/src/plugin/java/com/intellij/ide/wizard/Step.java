// Stand-in for IntelliJ's com.intellij.ide.wizard.Step (not in kotlin-compiler): one page of a wizard.
package com.intellij.ide.wizard;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface Step {
    /** Called each time the step is shown. */
    void _init();

    /** Called when the wizard leaves the step; throwing keeps the wizard on it. */
    void _commit(boolean finishChosen) throws CommitStepException;

    Icon getIcon();

    JComponent getComponent();

    JComponent getPreferredFocusedComponent();
}
