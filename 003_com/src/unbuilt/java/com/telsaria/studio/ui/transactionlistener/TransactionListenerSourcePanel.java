/*
 * Source tab that shows the listener's source in an Ace editor set to Java mode. bindListener puts
 * the source into the editor. applyChanges checks the edited text before writing it back to the
 * listener and handing the listener to sourceService.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.source.EntitySourceStore;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerService;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerSourceAnalyzer;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class TransactionListenerSourcePanel extends Panel implements TransactionListenerPage {

    protected AceEditor editor;

    private TransactionListenerService sourceService;

    private EntitySourceStore parser;

    private TransactionListenerSourceAnalyzer validator;

    private App app;

    private Messages messages;

    public TransactionListenerSourcePanel(TransactionListenerService sourceService, EntitySourceStore parser,
                                                  TransactionListenerSourceAnalyzer validator, App app, Messages messages) {
        this.sourceService = sourceService;
        this.parser = parser;
        this.validator = validator;
        this.app = app;
        this.messages = messages;

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        editor = new CodeEditor();
        editor.setMode(AceMode.java);
        editor.setShowGutter(true);
        editor.setSizeFull();
        layout.addComponent(editor);
    }

    @Override
    public void bindListener(TransactionListener TransactionListener, boolean isNew) {
        // The editor is left as it is when its text already equals the listener's source.
        if (!Objects.equals(editor.getValue(), TransactionListener.getSource())) {
            editor.setValue(TransactionListener.getSource());
        }
    }

    @Override
    public boolean applyChanges(TransactionListener listener) {
        // A null editor value becomes an empty string before the checks.
        String newSource = Strings.nullToEmpty((String) editor.getValue());
        // only a warning: the source is still accepted if it parses
        if (!validator.b(newSource))
            app.b(messages.a("TransactionListenersSourcePanel.notListener"));
        // A parse failure rejects the edit and leaves the listener's source unchanged, so the
        // design page keeps this tab selected.
        if (!parser.c(newSource, "source")) {
            app.b("Java parse error");
            return false;
        }
        // Only text that parsed reaches the listener and sourceService.
        listener.setSource(newSource);
        sourceService.a(listener);
        return true;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void focusField() {
        // Focus is skipped for a hidden or disabled editor; otherwise the cursor moves to the
        // first row and column.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorRowCol(0, 0);
        }
    }

}
