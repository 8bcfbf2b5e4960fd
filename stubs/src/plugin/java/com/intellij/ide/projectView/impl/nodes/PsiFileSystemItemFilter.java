// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.nodes.PsiFileSystemItemFilter (not in kotlin-compiler): the filter a directory node applies to the files and folders it shows.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.psi.PsiFileSystemItem;

public interface PsiFileSystemItemFilter {
    boolean shouldShow(PsiFileSystemItem item);
}
