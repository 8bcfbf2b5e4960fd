/*
 * Selects which panel the license dialog shows: key entry or trial.
 */
package com.telsaria.studio.intellij.ui.license.ui

enum class ActivationMode {
    KEY,
    TRIAL
}
