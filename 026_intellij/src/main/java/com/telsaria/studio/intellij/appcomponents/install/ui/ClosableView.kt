/*
 * Declares a single operation for views that can be closed on request.
 */
package com.telsaria.studio.intellij.appcomponents.install.ui

interface ClosableView {

    fun closeView()
}
