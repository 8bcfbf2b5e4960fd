/*
 * Broadcasts commit and browser-recreate requests to every listener subscribed to a project's
 * message bus topic. subscribe ties each connection to a Disposable, so it ends when that is
 * disposed. The two static broadcasters fetch the topic's sync publisher, which calls every
 * subscriber in turn.
 */
package com.telsaria.studio.backend;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.messages.Topic;

public interface VaadinFileEditor {

    Topic<VaadinFileEditor> TOPIC = Topic.create("Commit editors with vaadin interface", VaadinFileEditor.class);

    static void subscribe(Project project, VaadinFileEditor listener, Disposable disposable) {
        project.getMessageBus().connect(disposable).subscribe(VaadinFileEditor.TOPIC, listener);
    }

    static void commitAll(Project project) {
        Runnable writeActionRunnable = () -> {
            VaadinFileEditor fileEditor = project.getMessageBus().syncPublisher(VaadinFileEditor.TOPIC);
            fileEditor.commit();
        };
        // Commits run inside a write command action so subscribers may modify documents;
        // recreateBrowserAll has no such wrapper.
        WriteCommandAction.runWriteCommandAction(project, "Commit Studio editors", null, writeActionRunnable, new PsiFile[0]);
    }

    static void recreateBrowserAll(Project project) {
        VaadinFileEditor fileEditor = project.getMessageBus().syncPublisher(VaadinFileEditor.TOPIC);
        fileEditor.recreateBrowser();
    }

    void commit();

    void recreateBrowser();
}
