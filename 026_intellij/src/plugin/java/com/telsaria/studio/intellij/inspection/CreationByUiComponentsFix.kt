package com.telsaria.studio.intellij.inspection

/**
 * A fix that replaces the construction of a UI component by a create call of the UiComponents
 * factory.
 */
interface CreationByUiComponentsFix
