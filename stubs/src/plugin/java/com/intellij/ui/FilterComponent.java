// Stand-in for IntelliJ's com.intellij.ui.FilterComponent (not in kotlin-compiler): a search field whose
// text is the filter; each change of it runs the code's filter().
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

public abstract class FilterComponent extends JPanel {
    private final SearchTextField filter;

    public FilterComponent(String propertyName, int historySize) {
        super(new BorderLayout());
        filter = new SearchTextField(true, propertyName);
        filter.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                filter();
            }
        });
        add(filter, BorderLayout.CENTER);
    }

    public String getFilter() {
        return filter.getText();
    }

    public void setFilter(String text) {
        filter.setText(text);
    }

    public void reset() {
        filter.reset();
    }

    public abstract void filter();
}
