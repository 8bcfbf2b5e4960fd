// Stand-in for IntelliJ's com.intellij.codeInsight.actions.ReformatCodeAction (not in kotlin-compiler): finds the core's PSI files of virtual files.
package com.intellij.codeInsight.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;

public class ReformatCodeAction {
    public static PsiFile[] convertToPsiFiles(VirtualFile[] files, Project project) {
        PsiManager psiManager = PsiManager.getInstance(project);
        List<PsiFile> list = new ArrayList<>();
        for (VirtualFile file : files) {
            PsiFile psiFile = file == null ? null : psiManager.findFile(file);
            if (psiFile != null) {
                list.add(psiFile);
            }
        }
        return list.toArray(PsiFile.EMPTY_ARRAY);
    }
}
