/*
 * Pairs a property string with the PSI files it depends on.
 */
package com.telsaria.studio.backend.model.datastore

import com.intellij.psi.PsiFile

data class PropertyWithDependencies(
    val property: String,
    val dependencies: List<PsiFile>
)
