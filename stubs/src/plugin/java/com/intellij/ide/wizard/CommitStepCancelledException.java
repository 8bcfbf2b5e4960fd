// Stand-in for IntelliJ's com.intellij.ide.wizard.CommitStepCancelledException (not in kotlin-compiler):
// a commit the user cancelled; the wizard stays on the step and shows nothing.
package com.intellij.ide.wizard;

public class CommitStepCancelledException extends CommitStepException {
    public CommitStepCancelledException() {
        super(null);
    }
}
