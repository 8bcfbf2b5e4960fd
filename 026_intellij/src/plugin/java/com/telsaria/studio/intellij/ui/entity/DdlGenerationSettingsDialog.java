/*
 * Lets the user edit an entity's DB script generation mode and its lists of unmapped columns and
 * unmapped constraints. The constructor stores the entity and a shared flag, then calls init();
 * createCenterPanel fills the fields from the entity. On OK, doOKAction compares the fields with
 * the entity, writes them back only when they differ, and sets the shared flag so the caller can
 * tell that the entity changed.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Entity.DbScriptGenerationMode;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.modelgeneration.selecttables.TokenList;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.components.JBLabel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;

public class DdlGenerationSettingsDialog extends CubaDialogWrapper {

    private EntityModel entity;

    /**
     * Supplied by the caller and read after the dialog closes; it is set to true here only when OK
     * commits a change, and it is never reset here.
     */
    private AtomicBoolean modified;

    private ComboBox<DbScriptGenerationMode> ddlModeField;
    private TokenList unmappedColumnsList;
    private TokenList unmappedConstraintsList;

    protected DdlGenerationSettingsDialog(@Nullable Project project, EntityModel entity, AtomicBoolean modified) {
        super(project);
        this.entity = entity;
        this.modified = modified;
        isCtrlEnterCommitShortcut = true;
        setTitle(EntityResourceBundle.message("DdlGenerationSettingsDialog.title"));
        // The entity and flag are stored before init() so they are in place when the dialog
        // content is built from them.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new StudioMigLayout());

        panel.add(new JBLabel("DB script generation mode:"));
        ddlModeField = new ComboBox<>();
        // CREATE_ONLY is offered only when Entity.isSupportDdlGeneration(project) is true; every
        // other mode is always listed.
        List<DbScriptGenerationMode> values = StreamEx.of(DbScriptGenerationMode.values())
                .filter(mode -> mode != DbScriptGenerationMode.CREATE_ONLY || Entity.isSupportDdlGeneration(project))
                .toList();
        ddlModeField.setModel(new CollectionComboBoxModel<>(values));
        ddlModeField.setSelectedItem(entity.getDbScriptGenerationMode());
        panel.add(ddlModeField, new CC().width("100%").wrap());

        unmappedColumnsList = new TokenList("Unmapped columns:", entity.getUnmappedColumns());
        panel.add(unmappedColumnsList, new CC().width("100%").span());

        unmappedConstraintsList = new TokenList("Unmapped constraints:", entity.getUnmappedConstraints());
        panel.add(unmappedConstraintsList, new CC().width("100%").span());

        // The constraints list is built either way but is shown only under the same condition that
        // gates CREATE_ONLY.
        unmappedConstraintsList.setVisible(Entity.isSupportDdlGeneration(project));

        return panel;
    }

    public boolean isModified() {
        // Modes are compared by identity, which is enough for enum constants; the lists are
        // compared with isEqualCollection, which ignores order but counts repeats, so [a, b]
        // against [b, a] is unchanged, while [a, a] against [a] counts as a change.
        return entity.getDbScriptGenerationMode() != ddlModeField.getSelectedItem()
                || !CollectionUtils.isEqualCollection(entity.getUnmappedColumns(), unmappedColumnsList.getValues())
                || !CollectionUtils.isEqualCollection(entity.getUnmappedConstraints(), unmappedConstraintsList.getValues());
    }

    @Override
    protected void doOKAction() {
        // Returns without saving or closing while the OK action is disabled.
        if (!getOKAction().isEnabled()) {
            return;
        }
        if (isModified()) {
            entity.setDbScriptGenerationMode((DbScriptGenerationMode) ddlModeField.getSelectedItem());
            // Copying into a LinkedHashSet drops duplicate entries and keeps first-seen order; for
            // example, [x, y, x] is stored as [x, y].
            entity.setUnmappedColumns(new LinkedHashSet<>(unmappedColumnsList.getValues()));
            entity.setUnmappedConstraints(new LinkedHashSet<>(unmappedConstraintsList.getValues()));
            modified.set(true);
        }
        // The dialog closes with OK even when nothing changed; in that case the flag stays as it
        // was.
        close(OK_EXIT_CODE);
    }

}
