package com.telsaria.studio.backend.model.datastore

import com.intellij.psi.PsiFile

/**
 * Property value with the files it depends on
 */
data class PropertyWithDependencies(
        val property: String?,
        val dependencies: List<PsiFile>
)
