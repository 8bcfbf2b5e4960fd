// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ex.AnActionListener (not in
// kotlin-compiler): the application message bus topic told before and after an action is performed
// (ActionManager, toolbar buttons and popup menus publish to it).
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

public interface AnActionListener {
    Topic<AnActionListener> TOPIC = new Topic<>("action changes", AnActionListener.class);

    default void beforeActionPerformed(@NotNull AnAction action, @NotNull DataContext dataContext, AnActionEvent event) {
    }

    default void afterActionPerformed(@NotNull AnAction action, @NotNull DataContext dataContext, @NotNull AnActionEvent event) {
    }
}
