/*
 * Builds the status cell of an entity row. It shows "?" when there is no status and plain "OK"
 * when the only status is OK; otherwise it returns an HTML label that lists messages one per line.
 */
package com.telsaria.studio.ui.mapping;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingStatus;
import com.telsaria.studio.common.model.StatusLevel;
import com.vaadin.server.Sizeable.Unit;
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
        Entity entity = (Entity) itemId;
        List<MappingStatus> status = entity.getStatus();
        if (status.isEmpty())
            return "?";
        if (status.size() == 1 && status.get(0).equals(MappingStatus.OK))
            return "OK";

        // LinkedHashSet drops repeated messages while keeping the order in which they were found.
        Set<String> messages = new LinkedHashSet<>();
        // With errors, only ERROR-level statuses are listed, each with the entity's own message
        // or, when that is blank, the localized text keyed "MappingPanel." plus the status name.
        if (entity.hasErrors()) {
            for (MappingStatus s : entity.getStatus()) {
                if (s.getLevel() != StatusLevel.ERROR)
                    continue;
                String msg = entity.getStatusMessage(s);
                if (StringUtils.isBlank(msg))
                    msg = panel.messages.getMessage("MappingPanel." + s.name());
                messages.add(msg);
            }
        } else {
            // Without errors the first status is left out and the rest are shown by localized
            // text; e.g. [OK, X, Y] lists the messages for X and Y only.
            for (MappingStatus s : status.subList(1, status.size())) {
                messages.add(panel.messages.getMessage("MappingPanel." + s.name()));
            }
        }
        Label label = new Label();
        label.setContentMode(ContentMode.HTML);
        label.setWidth(100, Unit.PERCENTAGE);
        label.setHeightUndefined();
        label.setValue(Joiner.on("</br>").join(messages));
        return label;
    }
}
