// Stand-in for IntelliJ's com.intellij.ui.components.JBList (IDE platform, not in kotlin-compiler):
// a plain Swing JList over a list model.
package com.intellij.ui.components;

import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
    public JBList(ListModel<E> dataModel) {
        super(dataModel);
    }
}
