/*
 * Subscribes project-level listeners to the IDE's message buses. The constructor subscribes a
 * listener to the application-wide lifecycle topic through a connection parented to the project,
 * so it is dropped when the project is disposed. projectOpened then creates the DB mapping manager
 * and subscribes the action, view-editor and inverse-attribute listeners. Each listener holds this
 * component only to reach its project.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.msg.CreatedInverseEntityAttrListener;
import com.telsaria.studio.backend.view.ViewEditorListener;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;

public class GlobalProjectComponent implements ProjectComponent {

    /**
     * Package-private so the listener classes in this package can read the project through their
     * back-reference.
     */
    final Project project;
    private final MyAnActionListener myAnActionListener;
    private ViewEditorListener myViewEditorListener;

    public GlobalProjectComponent(Project project) {
        this.project = project;
        myAnActionListener = new MyAnActionListener(this);
        myViewEditorListener = new MyViewEditorListener(this);

        // connect(project) makes the project the connection's parent disposable, so this
        // application-wide subscription ends when the project closes.
        ApplicationManager
                .getApplication()
                .getMessageBus()
                .connect(project)
                .subscribe(AppLifecycleListener.TOPIC, new ProjectClosingListener(this, project));
    }

    @Override
    public void projectOpened() {
        DbMappingManager.getInstance(project); // called for its side effect of creating the manager

        MessageBus messageBus = project.getMessageBus();
        // Each connection is parented to the project, so both subscriptions end with it.
        messageBus.connect(project).subscribe(AnActionListener.TOPIC, myAnActionListener);
        messageBus.connect(project).subscribe(ViewEditorListener.VIEW_EDITOR_LISTENER, myViewEditorListener);

        CreatedInverseEntityAttrListener.subscribe(project, new MyCreatedInverseEntityAttrListener(this));
    }
}
