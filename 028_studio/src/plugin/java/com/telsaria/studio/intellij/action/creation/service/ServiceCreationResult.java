/*
 * Holds the service interface file and bean file produced by ServiceWriter, both set once in the
 * constructor.
 */
package com.telsaria.studio.intellij.action.creation.service;

import com.intellij.psi.PsiFile;

class ServiceCreationResult {
    final PsiFile interfaceFile;
    final PsiFile beanFile;

    ServiceCreationResult(PsiFile interfaceFile, PsiFile beanFile) {
        this.interfaceFile = interfaceFile;
        this.beanFile = beanFile;
    }
}
