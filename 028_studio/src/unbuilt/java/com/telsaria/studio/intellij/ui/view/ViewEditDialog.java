/*
 * Shows a dialog that edits one View, or creates a new one, through a view properties editor
 * loaded into an embedded browser. The constructor stores its arguments before calling init(),
 * because the editor's load callback reads them. OK writes the editor's values into the same View
 * object, which getView() then returns.
 */
package com.telsaria.studio.intellij.ui.view;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.intellij.ui.browser.WebBrowser;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public class ViewEditDialog extends DialogWrapper {
    private JPanel centerPanel = new JPanel();
    private WebBrowser browser;
    private Project project;

    private View view;
    private boolean isNew;
    private boolean overPageMode;

    private ViewPropertiesPanel propertiesPanel;
    private JLabel errorText;

    public ViewEditDialog(@NotNull Project project, View view, boolean isNew, boolean overPageMode) {
        super(project);

        this.project = project;
        this.view = view;
        this.isNew = isNew;
        this.overPageMode = overPageMode;

        init();

        setTitle(isNew ? "New View" : "Edit View");
    }

    @Override
    protected void init() {
        super.init();

        // The browser can trigger the OK path itself through doOKAction.
        browser = new WebBrowser.DialogWrapperBrowser(project, this::doOKAction);
        browser.setPreferredSize(new Dimension(800, 600));

        errorText = new JLabel();
        // super.init() has already replaced centerPanel through createCenterPanel, so these
        // BorderLayout constraints apply to that new panel.
        centerPanel.add(browser, BorderLayout.CENTER);
        centerPanel.add(errorText, BorderLayout.SOUTH);

        // propertiesPanel stays null until the editor finishes loading. The second argument is
        // true only for a new view outside over-page mode; for example, isNew=true with
        // overPageMode=true gives false.
        browser.loadEditor(project, EditorType.VIEW_PROPERTIES, panel -> {
            this.propertiesPanel = (ViewPropertiesPanel) panel;
            propertiesPanel.activate(view, isNew && !overPageMode);
        });
    }

    @Override
    protected void doOKAction() {
        // The dialog closes only when the editor has loaded and commit accepts the values.
        // Otherwise it stays open.
        if (propertiesPanel != null && propertiesPanel.commit(view)) {
            super.doOKAction();
        }
    }

    public View getView() {
        return view;
    }

    @Override
    public void doCancelAction() {
        super.doCancelAction();
    }

    @Nullable
    protected JComponent createCenterPanel() {
        centerPanel = new JPanel(new BorderLayout());

        return centerPanel;
    }

    @Override
    public void dispose() {
        super.dispose();

        // browser is null if init() never reached its creation.
        if (browser != null) {
            browser.dispose();
        }
    }
}
