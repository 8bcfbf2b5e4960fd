/*
 * Lets a component take RepositoriesListener callbacks; a single abstract method allows lambdas.
 */
package com.telsaria.studio.intellij.ui.pm

fun interface RepositoriesProvider {
    fun addRepositoriesListener(listener: RepositoriesListener)
}
