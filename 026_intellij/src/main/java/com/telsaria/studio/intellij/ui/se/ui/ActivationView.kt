/*
 * Activation view type that declares no members beyond those of ClosableView.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.ClosableView

interface ActivationView : ClosableView
