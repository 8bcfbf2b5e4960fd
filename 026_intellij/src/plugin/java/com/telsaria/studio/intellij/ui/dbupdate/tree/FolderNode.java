/*
 * Tree node that groups one data store's script nodes, and the node that
 * AbstractScriptNode.getDatStore looks for when walking up the tree. Its component is a read-only
 * panel showing the store's JDBC URL; it commits nothing and has nothing to release.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tree;

import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FolderNode extends AbstractScriptNode {
    private RdbmsStore dataStore;

    /**
     * The store must not be null: getDatStore, getComponent and the renderer all use it without
     * checks.
     */
    public FolderNode(@NotNull RdbmsStore datStore, Project project, String caption) {
        super(project, caption);
        this.dataStore = datStore;
    }

    @Nullable
    @Override
    public JComponent getComponent() {
        // Builds a new panel on every call: no insets, fill, wrapping after two cells, and
        // hideMode 3 so hidden components take no space.
        JPanel resultPanel = new StudioMigPanel(new LC().insets("0px").fill().hideMode(3).wrapAfter(2),
                new AC().growPrio(200, 1, 3));
        resultPanel.setBorder(JBUI.Borders.emptyLeft(5));

        String dbUrl = dataStore.getDbProperties().getUrl();
        JBTextField dbUrlField = new JBTextField(dbUrl);
        // A non-editable text field still lets the user select and copy the URL.
        dbUrlField.setEditable(false);

        resultPanel.add(new JBLabel("JDBC URL:"));
        resultPanel.add(dbUrlField, new CC().growX().spanX(3));
        return resultPanel;
    }

    @Override
    public CommitResult commit(RdbmsStore mainDataStore) {
        // Nothing to save; DbScriptTree leaves folders out of its store-to-nodes map.
        return null;
    }

    public RdbmsStore getDataStore() {
        return dataStore;
    }

    @Override
    public void dispose() {

    }
}
