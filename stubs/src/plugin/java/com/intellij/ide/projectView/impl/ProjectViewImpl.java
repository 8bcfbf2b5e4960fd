// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.ProjectViewImpl (not in kotlin-compiler): the project view, which keeps the panes added to it by id and shows the one changed to in its panel; once set up in the Project tool window, each pane is a content of it (named by the pane's title) over that panel.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ProjectViewImpl extends ProjectView {
    private final Project project;
    private final Map<String, AbstractProjectViewPane> panes = new LinkedHashMap<>();
    private final JPanel component = new JPanel(new BorderLayout());
    private String currentViewId;
    private ContentManager contentManager;

    public ProjectViewImpl(Project project) {
        this.project = project;
    }

    public JComponent getComponent() {
        return component;
    }

    /** Sets the view up in the project's Project tool window: its panes become the window's contents. */
    public synchronized void setupImpl(ToolWindow toolWindow) {
        contentManager = toolWindow.getContentManager();
        panes.values().forEach(this::addContent);
    }

    private void addContent(AbstractProjectViewPane pane) {
        contentManager.addContent(ContentFactory.SERVICE.getInstance().createContent(component, pane.getTitle(), false));
    }

    @Override
    public synchronized AbstractProjectViewPane getCurrentProjectViewPane() {
        return currentViewId == null ? null : panes.get(currentViewId);
    }

    @Override
    public synchronized String getCurrentViewId() {
        return currentViewId;
    }

    @Override
    public synchronized Set<String> getPaneIds() {
        return Set.copyOf(panes.keySet());
    }

    @Override
    public synchronized void addProjectPane(AbstractProjectViewPane pane) {
        panes.put(pane.getId(), pane);
        if (contentManager != null) {
            addContent(pane);
        }
        if (currentViewId == null) {
            changeView(pane.getId());
        }
    }

    @Override
    public synchronized void removeProjectPane(AbstractProjectViewPane pane) {
        panes.remove(pane.getId());
        if (contentManager != null) {
            for (Content content : contentManager.getContents()) {
                if (pane.getTitle().equals(content.getDisplayName())) {
                    contentManager.removeContent(content, true);
                }
            }
        }
        if (pane.getId().equals(currentViewId)) {
            currentViewId = null;
            component.removeAll();
        }
    }

    @Override
    public synchronized void changeView(String viewId) {
        AbstractProjectViewPane pane = panes.get(viewId);
        if (pane != null) {
            currentViewId = viewId;
            component.removeAll();
            component.add(pane.createComponent(), BorderLayout.CENTER);
            component.revalidate();
        }
    }

    @Override
    public void refresh() {
        AbstractProjectViewPane pane = getCurrentProjectViewPane();
        if (pane != null) {
            pane.updateFromRoot();
        }
    }
}
