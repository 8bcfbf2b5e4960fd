/*
 * A closable view that the activation presenter closes after a successful activation.
 */
package com.telsaria.studio.intellij.ui.license.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.ClosableView

interface LicenseView : ClosableView
