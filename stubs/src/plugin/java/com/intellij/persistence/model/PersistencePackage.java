// Stand-in for the IDE's JPA plug-in's com.intellij.persistence.model.PersistencePackage (not in
// kotlin-compiler): a persistence unit as the JPA model sees it, with the PSI manager of its project.
package com.intellij.persistence.model;

import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public interface PersistencePackage {
    @NotNull
    PsiManager getPsiManager();
}
