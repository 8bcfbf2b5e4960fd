// Stand-in for IntelliJ's com.intellij.vcsUtil.VcsFileUtil (IDE platform, not in kotlin-compiler):
// written from the callers, which offer new files for addition to the project's version control.
// The host has no version control, so there is nothing to add them to.
package com.intellij.vcsUtil;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public class VcsFileUtil {

    public static void addFilesToVcsWithConfirmation(Project project, List<VirtualFile> files) {
    }
}
