package com.telsaria.studio.intellij.ui.ptable;

/**
 * Whether a property table item is starred (kept at the top) or can be.
 */
public enum StarState {
    STARRED,
    STAR_ABLE,
    NOT_STAR_ABLE
}
