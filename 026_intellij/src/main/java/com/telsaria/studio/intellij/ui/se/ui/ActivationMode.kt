/*
 * Selects which form showMode displays: the key entry form or the trial request form.
 */
package com.telsaria.studio.intellij.ui.se.ui

enum class ActivationMode {
    KEY,
    TRIAL
}
