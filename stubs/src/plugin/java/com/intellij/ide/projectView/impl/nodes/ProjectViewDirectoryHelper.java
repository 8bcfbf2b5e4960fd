// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.nodes.ProjectViewDirectoryHelper (not in kotlin-compiler): the project view's questions about a directory, answered from its PSI.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

public class ProjectViewDirectoryHelper {
    private ProjectViewDirectoryHelper() {
    }

    public static ProjectViewDirectoryHelper getInstance(Project project) {
        return new ProjectViewDirectoryHelper();
    }

    /** A directory that holds no file and only one directory, which the view shows folded into its parent. */
    public boolean isEmptyMiddleDirectory(PsiDirectory directory, boolean strictlyEmpty) {
        return directory.getFiles().length == 0 && directory.getSubdirectories().length == 1;
    }
}
