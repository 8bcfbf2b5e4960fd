/*
 * Renders a table row's status cell. It shows "?" when the row has no status and plain "OK" when
 * OK is its only status. Otherwise it returns an HTML label of status texts joined by break tags,
 * one text per line.
 */
package com.telsaria.studio.ui.mapping.column;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.MappingStatus;
import com.telsaria.studio.common.model.StatusLevel;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

class StatusColumnGenerator implements Table.ColumnGenerator {
    final MappingPanel panel;

    StatusColumnGenerator(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        DbTable t = (DbTable) itemId;
        List<MappingStatus> status = t.getStatus();
        if (status.isEmpty()) {
            return "?";
        }
        if (status.size() == 1 && status.get(0).equals(MappingStatus.OK)) {
            return "OK";
        }
        // LinkedHashSet keeps first-seen order and drops repeated texts, so two statuses with the
        // same message appear only once.
        Set<String> statuses = new LinkedHashSet<>();
        if (!t.hasErrors()) {
            // Without errors the first status is skipped and the rest are shown by their
            // MappingPanel.<name> messages; for example, statuses [OK, LINK] show only the
            // MappingPanel.LINK text.
            for (MappingStatus mappingStatus : status.subList(1, status.size())) {
                statuses.add(panel.messages.getMessage("MappingPanel." + mappingStatus.name()));
            }
        } else {
            // With errors only ERROR-level statuses are listed. Each uses the table's own status
            // message, or the MappingPanel.<name> message when that is blank.
            for (MappingStatus s : t.getStatus()) {
                if (s.getLevel() == StatusLevel.ERROR) {
                    String message = t.getStatusMessage(s);
                    if (StringUtils.isBlank(message)) {
                        message = panel.messages.getMessage("MappingPanel." + s.name());
                    }
                    statuses.add(message);
                }
            }
        }
        Label l = new Label();
        // HTML mode makes the joined break tags render as line breaks.
        l.setContentMode(ContentMode.HTML);
        l.setWidth(100, Sizeable.Unit.PERCENTAGE);
        l.setHeightUndefined();
        l.setValue(Joiner.on("</br>").join(statuses));
        return l;
    }
}
