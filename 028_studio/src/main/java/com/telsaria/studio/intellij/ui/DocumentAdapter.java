/*
 * Adapts Swing's three document callbacks into one: insertions, removals and attribute changes all
 * forward to textChanged, so a single lambda can serve as a full DocumentListener.
 */
package com.telsaria.studio.intellij.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface DocumentAdapter extends DocumentListener {

    void textChanged(@NotNull DocumentEvent e);

    @Override
    default void insertUpdate(@NotNull DocumentEvent e) {
        textChanged(e);
    }

    @Override
    default void removeUpdate(@NotNull DocumentEvent e) {
        textChanged(e);
    }

    @Override
    default void changedUpdate(@NotNull DocumentEvent e) {
        textChanged(e);
    }
}
