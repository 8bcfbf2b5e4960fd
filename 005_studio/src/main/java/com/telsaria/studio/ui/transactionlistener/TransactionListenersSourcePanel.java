/*
 * Edits a transaction listener's Java source in a full-size code editor, as one of its design
 * panels. activate loads the listener's source into the editor. commit writes the edited text back
 * only when it parses as Java, and then has the listener parser derive the listener's attributes
 * from that source.
 */
package com.telsaria.studio.ui.transactionlistener;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.transactionlistener.RegisteredTransactionListenersLoader;
import com.telsaria.studio.backend.transactionlistener.TransactionListenerParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class TransactionListenersSourcePanel extends Panel implements TransactionListenerDesignPanel {

    protected AceEditor aceEditor;

    private TransactionListenerParser listenerParser;
    private JavaParser javaParser;
    private RegisteredTransactionListenersLoader registeredTransactionListenersLoader;

    private App app;
    private Messages msg;

    public TransactionListenersSourcePanel(TransactionListenerParser listenerParser,
                                           JavaParser javaParser,
                                           RegisteredTransactionListenersLoader registeredTransactionListenersLoader,
                                           App app, Messages msg) {
        this.listenerParser = listenerParser;
        this.javaParser = javaParser;
        this.registeredTransactionListenersLoader = registeredTransactionListenersLoader;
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
    public void activate(TransactionListener listener, boolean isNew) {
        // The editor is rewritten only when its text differs from the listener's source, so
        // activating with unchanged source leaves the editor alone.
        if (!Objects.equals(aceEditor.getValue(), listener.getSource())) {
            aceEditor.setValue(listener.getSource());
        }
    }

    @Override
    public boolean commit(TransactionListener listener) {
        // A null editor value becomes an empty string, so both checks below get a non-null source.
        String source = Strings.nullToEmpty(aceEditor.getValue());

        // This check only warns: nothing returns here, so a source the loader does not recognise
        // as a listener can still be committed.
        if (!registeredTransactionListenersLoader.isListener(source)) {
            app.showWrapNotification(msg.get("TransactionListenersSourcePanel.notListener"));
        }

        // Returning false here leaves the listener's source and attributes as they were.
        if (!javaParser.isValid(source, "source")) {
            app.showWrapNotification("Java parse error");
            return false;
        }

        listener.setSource(source);
        // sourceToAttributes receives only the listener, so the new source has to be set on it
        // before this call.
        listenerParser.sourceToAttributes(listener);

        return true;
    }

    @Override
    public void deactivate() {
        //nothing to do
    }

    @Override
    public void openingFocus() {
        // Focus goes only to a visible, enabled editor, with the cursor placed at row 0, column 0.
        if (aceEditor != null && aceEditor.isVisible() && aceEditor.isEnabled()) {
            aceEditor.focus();
            aceEditor.setCursorRowCol(0, 0);
        }
    }
}
