// Stand-in for the IDE's JPA plug-in's com.intellij.jpa.ql.QlFile (not in kotlin-compiler): a JPQL
// file in the PSI and its query; the host has no JPQL language, so no such file is ever made.
package com.intellij.jpa.ql;

import com.intellij.jpa.ql.psi.QlQueryExpression;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

public interface QlFile extends PsiFile {
    @Nullable
    QlQueryExpression getQuery();
}
