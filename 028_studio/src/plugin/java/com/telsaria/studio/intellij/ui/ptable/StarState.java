package com.telsaria.studio.intellij.ui.ptable;

/**
 * Whether a property table item is starred (kept at the top) or can be; the items hand it on, and no caller
 * names a state yet.
 */
public enum StarState {
}
