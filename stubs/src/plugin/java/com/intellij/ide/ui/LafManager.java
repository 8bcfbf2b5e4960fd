// Stand-in for IntelliJ's com.intellij.ide.ui.LafManager (not in kotlin-compiler): tells its listeners
// when Swing's look and feel changes (UIManager's "lookAndFeel" property).
package com.intellij.ide.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

public class LafManager {
    private static final LafManager INSTANCE = new LafManager();

    private final List<LafManagerListener> listeners = new CopyOnWriteArrayList<>();

    private LafManager() {
        UIManager.addPropertyChangeListener(e -> {
            if ("lookAndFeel".equals(e.getPropertyName())) {
                for (LafManagerListener listener : listeners) {
                    listener.lookAndFeelChanged(this);
                }
            }
        });
    }

    @NotNull
    public static LafManager getInstance() {
        return INSTANCE;
    }

    public void addLafManagerListener(@NotNull LafManagerListener listener) {
        listeners.add(listener);
    }
}
