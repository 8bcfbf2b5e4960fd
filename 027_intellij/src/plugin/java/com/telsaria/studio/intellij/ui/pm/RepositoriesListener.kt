/*
 * Receives the current selection of repositories, or an exception raised while validating them.
 */
package com.telsaria.studio.intellij.ui.pm

import com.telsaria.studio.backend.model.Repository

interface RepositoriesListener {
    fun onRepositoriesSelectionUpdate(selectedRepositories: Collection<Repository>)
    fun onRepositoriesValidationException(exception: Exception)
}
