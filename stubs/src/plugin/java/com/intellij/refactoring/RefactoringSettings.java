// Stand-in for IntelliJ's com.intellij.refactoring.RefactoringSettings (not in kotlin-compiler): the refactoring options shared by the plug-in's safe-delete delegates.
package com.intellij.refactoring;

public class RefactoringSettings {
    private static final RefactoringSettings INSTANCE = new RefactoringSettings();

    public boolean SAFE_DELETE_SEARCH_IN_COMMENTS = true;
    public boolean SAFE_DELETE_SEARCH_IN_NON_JAVA = true;

    public static RefactoringSettings getInstance() {
        return INSTANCE;
    }
}
