// Stand-in for IntelliJ's com.intellij.ui.content.impl.ContentManagerImpl (not in kotlin-compiler): a tool window's contents, shown as tabs of one panel (the only content fills it).
package com.intellij.ui.content.impl;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ContentManagerImpl implements ContentManager {
    private final List<Content> contents = new ArrayList<>();
    private final JPanel component = new JPanel(new BorderLayout());

    @Override
    public synchronized void addContent(Content content) {
        contents.add(content);
        layOut();
    }

    @Override
    public synchronized boolean removeContent(Content content, boolean dispose) {
        boolean removed = contents.remove(content);
        layOut();
        return removed;
    }

    private void layOut() {
        component.removeAll();
        if (contents.size() == 1) {
            component.add(contents.get(0).getComponent(), BorderLayout.CENTER);
        } else if (!contents.isEmpty()) {
            JTabbedPane tabs = new JTabbedPane();
            for (Content each : contents) {
                tabs.addTab(each.getDisplayName(), each.getComponent());
            }
            component.add(tabs, BorderLayout.CENTER);
        }
        component.revalidate();
    }

    @Override
    public synchronized Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    @Override
    public JComponent getComponent() {
        return component;
    }
}
