/*
 * Shows an entity listener's Java source in a full-size Java-mode code editor and writes edited
 * source back to the listener. activate loads the listener's source into the editor, and
 * openingFocus puts the cursor at the top. commit checks the text with the listener loader and the
 * Java parser before storing it on the listener. It then has the listener parser refresh the
 * listener's attributes from that source.
 */
package com.telsaria.studio.ui.listener.source;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.listener.EntityListenerParser;
import com.telsaria.studio.backend.listener.RegisteredEntityListenersLoader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.listener.EntityListenerDesignPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class EntityListenersSourcePanel extends Panel implements EntityListenerDesignPanel {

    protected AceEditor aceEditor;

    private EntityListenerParser listenerParser;

    private JavaParser javaParser;

    private RegisteredEntityListenersLoader registeredEntityListenersLoader;

    private App app;

    private Messages msg;

    /**
     * Only stores the collaborators and builds the layout: a full-height vertical layout holding
     * the editor, which fills the panel and shows a line-number gutter.
     */
    public EntityListenersSourcePanel(EntityListenerParser listenerParser,
                                      JavaParser javaParser,
                                      RegisteredEntityListenersLoader registeredEntityListenersLoader,
                                      App app, Messages msg) {
        this.listenerParser = listenerParser;
        this.javaParser = javaParser;
        this.registeredEntityListenersLoader = registeredEntityListenersLoader;
        this.app = app;
        this.msg = msg;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        aceEditor = new CodeEditor();
        aceEditor.setMode(AceMode.java);
        aceEditor.setShowGutter(true);
        aceEditor.setSizeFull();
        content.addComponent(aceEditor);
    }

    @Override
    public void activate(EntityListener listener, boolean isNew) {
        // The editor is reset only when its text differs from the listener's source, so reopening
        // the same listener leaves the current editor content untouched.
        if (!Objects.equals(aceEditor.getValue(), listener.getSource()))
            aceEditor.setValue(listener.getSource());
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void openingFocus() {
        // Focusing is skipped when the editor is missing, hidden or disabled.
        if (aceEditor != null
                && aceEditor.isVisible() && aceEditor.isEnabled()) {
            aceEditor.focus();
            aceEditor.setCursorRowCol(0, 0);
        }
    }

    @Override
    public boolean commit(EntityListener listener) {
        // A null editor value is treated as an empty string, so both checks below always get a
        // non-null source.
        String javaSource = Strings.nullToEmpty(aceEditor.getValue());
        // Failing the listener check only shows a notification and does not stop the commit; only
        // a Java parse failure returns false.
        if (!registeredEntityListenersLoader.isListener(javaSource)) {
            app.showWrapNotification(msg.get("EntityListenersSourcePanel.notListener"));
        }
        if (!javaParser.isValid(javaSource, "source")) {
            app.showWrapNotification("Java parse error");
            return false;
        }

        // The source must be stored before sourceToAttributes runs, because the parser reads it
        // from the listener to rebuild the attributes.
        listener.setSource(javaSource);
        listenerParser.sourceToAttributes(listener);
        return true;
    }
}
