// Stand-in for IntelliJ's com.intellij.ide.structureView.StructureViewModelBase (not in kotlin-compiler): a structure view model over a file and the root element the code builds.
package com.intellij.ide.structureView;

import com.intellij.psi.PsiFile;

public class StructureViewModelBase implements StructureViewModel {
    private final PsiFile psiFile;
    private final StructureViewTreeElement root;

    public StructureViewModelBase(PsiFile psiFile, StructureViewTreeElement root) {
        this.psiFile = psiFile;
        this.root = root;
    }

    public PsiFile getPsiFile() {
        return psiFile;
    }

    @Override
    public StructureViewTreeElement getRoot() {
        return root;
    }
}
