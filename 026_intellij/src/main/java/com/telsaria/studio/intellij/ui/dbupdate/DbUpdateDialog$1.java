package com.telsaria.studio.intellij.ui.dbupdate;

/**
 * Declares no fields or methods.
 */
class DbUpdateDialog$1 {
}
