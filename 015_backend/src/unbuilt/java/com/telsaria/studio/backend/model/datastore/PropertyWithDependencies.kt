/*
 * Pairs a resolved property value with the PSI files it came from.
 */
package com.telsaria.studio.backend.model.datastore

import com.intellij.psi.PsiFile

data class PropertyWithDependencies(
        val property: String?,
        val dependencies: List<PsiFile>
)
