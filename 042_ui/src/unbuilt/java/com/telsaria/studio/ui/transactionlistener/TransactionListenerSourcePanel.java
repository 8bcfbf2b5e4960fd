/*
 * Edits a transaction listener's Java source in an Ace code editor. load copies the listener's
 * source into the editor, and save checks the text and, if it parses, writes it back to the
 * listener and hands it to the TextMerger to apply.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.code.parser.JavaSourceParser;
import com.telsaria.studio.backend.transactionlistener.ListenerSourceChecker;
import com.telsaria.studio.backend.transactionlistener.TextMerger;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class TransactionListenerSourcePanel extends Panel implements TransactionListenerPanel {

    protected AceEditor editor;

    private TextMerger service;
    private JavaSourceParser parser;
    private ListenerSourceChecker checker;
    private App app;
    private Messages messages;

    public TransactionListenerSourcePanel(
            TextMerger service,
            JavaSourceParser parser,
            ListenerSourceChecker checker,
            App app,
            Messages messages
    ) {
        this.service = service;
        this.parser = parser;
        this.checker = checker;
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
    public void load(TransactionListener listener) {
        // Leaves the editor untouched when it already holds this source, so reloading the same
        // listener does not replace the text.
        if (!Objects.equals(editor.getValue(), listener.getSource())) {
            editor.setValue(listener.getSource());
        }
    }

    @Override
    public boolean save(TransactionListener listener) {
        // A null editor value becomes empty text, so the checks below always get a string.
        String source = Strings.nullToEmpty((String) editor.getValue());
        // Failing this check only shows a notice, and the save goes on.
        if (!checker.isTransactionListener(source)) {
            app.showMessage(messages.getMessage("TransactionListenersSourcePanel.notListener"));
        }

        // A syntax error is the one check here that stops the save, and the listener then keeps
        // its old source.
        if (!parser.checkSyntax(source, "source")) {
            app.showMessage("Java parse error");
            return false;
        }

        listener.setSource(source);
        service.applySource(listener);
        return true;
    }

    @Override
    public void discard() {

    }

    @Override
    public void focusFirst() {
        // Focuses only an editor the user can reach, then puts the cursor at the first row and
        // column.
        if (editor != null && editor.isVisible() && editor.isEnabled()) {
            editor.focus();
            editor.setCursorRowCol(0, 0);
        }
    }
}
