/*
 * A Vaadin panel with a Java-mode code editor for an entity listener's source. loadModel copies
 * the listener's source into the editor, and validateModel checks the edited text, writes it back
 * to the listener and then parses it.
 */
package com.telsaria.studio.ui.listener2;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.source.EntitySourceStore;
import com.telsaria.studio.backend.listener.EntityListenerParser;
import com.telsaria.studio.backend.listener.EntityListenerBean;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.listener.ListenerDesignView;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class EntityListenerSourcePanel extends Panel implements ListenerDesignView {

    protected AceEditor editor;

    private EntityListenerParser listenerParser;
    private EntitySourceStore sourceStore;
    private EntityListenerBean listenerValidator;
    private App app;
    private Messages messages;

    public EntityListenerSourcePanel(EntityListenerParser listenerParser,
                                     EntitySourceStore sourceStore,
                                     EntityListenerBean listenerValidator,
                                     App app,
                                     Messages messages) {
        this.listenerParser = listenerParser;
        this.sourceStore = sourceStore;
        this.listenerValidator = listenerValidator;
        this.app = app;
        this.messages = messages;

        VerticalLayout content = new VerticalLayout();
        content.setHeight("100%");
        setContent(content);

        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.java);
        editor.setShowGutter(true);
        editor.setSizeFull();
        content.addComponent(editor);
    }

    @Override
    public void loadModel(EntityListener listener, boolean reload) {
        // The editor is written only when its text differs, so loading the same source again does
        // not push an identical value.
        if (!Objects.equals(editor.getValue(), listener.getSource()))
            editor.setValue(listener.getSource());
    }

    @Override
    public boolean validateModel(EntityListener listener) {
        // Despite its name, className holds the whole editor text; a null value becomes an empty
        // string before the checks.
        String className = Strings.nullToEmpty(editor.getValue());
        // Failing the listener check only shows a warning and validation continues; only the parse
        // check on the next step can stop it.
        if (!listenerValidator.isEntityListener(className)) {
            app.showWarning(messages.getMessage("EntityListenersSourcePanel.notListener"));
        }
        
        if (!sourceStore.validateSource(className, "source")) {
            app.showWarning("Java parse error");
            // Returning false here leaves the listener's stored source unchanged, because
            // setSource runs only after the parse check has passed.
            return false;
        }
        
        listener.setSource(className);
        // Parsing runs after setSource, so the parser works on the newly accepted source.
        listenerParser.parse(listener);

        return true;
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
        // Focuses the editor and moves its cursor to the first row and column, but only when the
        // editor is visible and enabled.
        if (editor != null && editor.isVisible() && editor.isEnabled()){
            editor.focus();
            editor.setCursorRowCol(0, 0);
        }
    }
}
