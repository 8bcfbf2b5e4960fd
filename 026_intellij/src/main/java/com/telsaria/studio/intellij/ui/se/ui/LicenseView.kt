/*
 * Marks a closable view that a ViewHost can hold as its license view.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.ClosableView

interface LicenseView : ClosableView
