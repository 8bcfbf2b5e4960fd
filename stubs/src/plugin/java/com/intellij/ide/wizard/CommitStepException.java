// Stand-in for IntelliJ's com.intellij.ide.wizard.CommitStepException (not in kotlin-compiler): thrown by
// a step's commit to keep the wizard on that step, with the message to show.
package com.intellij.ide.wizard;

public class CommitStepException extends Exception {
    public CommitStepException(String message) {
        super(message);
    }
}
