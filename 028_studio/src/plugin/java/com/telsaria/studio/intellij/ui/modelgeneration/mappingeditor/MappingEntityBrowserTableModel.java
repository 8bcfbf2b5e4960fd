/*
 * Supplies the rows of a table listing mapping entities, with three text columns (table, entity
 * name and a status summary) and a row color that reflects the entity's status level. The column
 * list is built once through the inherited init call in the constructor. The status column text
 * comes from getEntityStatus, which turns the entity's status list into localized messages joined
 * by "</br>", while getRowColor picks red for errors, an amber tone for warnings and black
 * otherwise.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.model.MappingEntity.Status;
import com.telsaria.studio.backend.model.MappingEntity.StatusLevel;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MappingEntityBrowserTableModel extends CubaAbstractTableModel<MappingEntity> {

    /**
     * Looked up once when the class loads and reused for every row whose only status is OK.
     */
    private static final String OK_STATUS = DbFirstResourceBundle.message("MappingPanel.statusValue.OK");
    /**
     * The same color is given for both the light and the dark theme, so warning rows look the same
     * in either.
     */
    private static final JBColor WARN_COLOR = new JBColor(new Color(239, 169, 74), new Color(239, 169, 74));

    public MappingEntityBrowserTableModel() {
        super();
        init();
    }

    @Override
    protected List<ColumnMetaInfo<MappingEntity, ?>> createColumnMetaInfo() {
        return ImmutableList.<ColumnMetaInfo<MappingEntity, ?>>builder()
                .add(new ColumnMetaInfo<>(DbFirstResourceBundle.message("SelectTablesForMappingPanel.table"), Entity::getClearTable, String.class))
                .add(new ColumnMetaInfo<>(DbFirstResourceBundle.message("MappingPanel.entity"), EntityModel::getName, String.class))
                .add(new ColumnMetaInfo<>(DbFirstResourceBundle.message("MappingPanel.status"), MappingEntityBrowserTableModel::getEntityStatus, String.class))
                .build();
    }

    /**
     * Error is checked before warning, so an entity with both kinds of status is painted red.
     */
    @Override
    public @NotNull Color getRowColor(@NotNull MappingEntity mappingEntity) {
        if (mappingEntity.hasStatusError()) {
            return CubaColor.RED;
        } else if (mappingEntity.hasStatusWarn()) {
            return WARN_COLOR;
        }

        return JBColor.BLACK;
    }

    /**
     * Builds the status cell text: an empty list gives the UNKNOWN message, a list holding only OK
     * gives the OK message, and any other list gives one message per status, deduplicated and
     * joined with "</br>".
     */
    private static String getEntityStatus(MappingEntity entity) {
        List<Status> status = entity.getStatus();

        if (status.isEmpty()) {
            return DbFirstResourceBundle.message("MappingPanel.statusValue.UNKNOWN");
        }

        if (status.size() == 1 && status.get(0).equals(Status.OK)) {
            return OK_STATUS;
        }

        // A LinkedHashSet drops repeated messages but keeps the order they were first added; for
        // example, two ERROR statuses with the same description produce a single line.
        Set<String> descriptionSet = new LinkedHashSet<>();

        // Without errors, the first status in the list is skipped and the rest are shown under
        // "MappingPanel.statusValue." keys; a single non-OK status with no error therefore yields
        // an empty string.
        if (!entity.hasStatusError()) {
            for (Status statusItem : status.subList(1, status.size())) {
                descriptionSet.add(DbFirstResourceBundle.message("MappingPanel.statusValue." + statusItem.name()));
            }
        } else {
            // With errors, only ERROR-level statuses are shown, and warnings are dropped from the
            // text.
            for (Status statusItem : status) {
                if (statusItem.getLevel() == StatusLevel.ERROR) {
                    final String statusDescription = entity.getStatusDescription(statusItem);
                    String str;
                    // The entity's own description wins; only when it is blank is a message key
                    // used, and that key is "MappingPanel." plus the status name, without the
                    // "statusValue." part.
                    if (StringUtils.isBlank(statusDescription)) {
                        if (statusItem == Status.CHOOSE_PK) {
                            // CHOOSE_PK is the only status whose message takes an argument, naming
                            // either a DB view or a table.
                            String tableType = entity.isDbView() ? "DB view" : "table";
                            str = DbFirstResourceBundle.message("MappingPanel.statusValue.CHOOSE_PK", tableType);
                        } else
                            str = DbFirstResourceBundle.message("MappingPanel." + statusItem.name());
                    } else {
                        str = statusDescription;
                    }
                    descriptionSet.add(str);
                }
            }
        }

        return String.join("</br>", descriptionSet);
    }
}
