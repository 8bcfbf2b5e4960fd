// Stand-in for IntelliJ's com.intellij.refactoring.move.MoveCallback (not in kotlin-compiler): told when a move refactoring has completed.
package com.intellij.refactoring.move;

public interface MoveCallback {
    void refactoringCompleted();
}
