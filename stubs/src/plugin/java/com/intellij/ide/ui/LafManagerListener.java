// Stand-in for IntelliJ's com.intellij.ide.ui.LafManagerListener (not in kotlin-compiler): told when the Swing look and feel changes.
package com.intellij.ide.ui;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public interface LafManagerListener extends EventListener {
    void lookAndFeelChanged(@NotNull LafManager source);
}
