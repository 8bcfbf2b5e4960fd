/*
 * Marker view type for the trial UI, adding nothing to ClosableView.
 */
package com.telsaria.studio.intellij.ui.se.ui

import com.telsaria.studio.intellij.appcomponents.install.ui.ClosableView

interface TrialView : ClosableView
