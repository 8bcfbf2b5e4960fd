/*
 * Builds the status column of the mapping table as plain text or as an HTML label listing
 * localized status messages for each entity.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.StatusLevel;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

class StatusCellGenerator implements Table.ColumnGenerator {

    final MappingPanel panel;

    StatusCellGenerator(MappingPanel panel) {
        this.panel = panel;
    }

    @Override
    public Object generateCell(Table table, Object o, Object o1) {
        final Entity target = (Entity) o;
        List<EntityStatus> status = target.getStatus();
        // An empty status list shows "?", and a list holding only OK shows plain "OK" with no
        // label.
        if (status.isEmpty()) {
            return "?";
        }
        if (status.size() == 1 && status.get(0).equals(EntityStatus.OK)) {
            return "OK";
        }
        // A LinkedHashSet keeps messages in first-seen order and drops repeats, so two statuses
        // with the same message text appear once.
        Set<String> statusMessages = new LinkedHashSet<>();
        if (!target.hasErrors()) {
            // Without errors, every status other than OK becomes a message.
            for (EntityStatus entityStatus : status) {
                if (!entityStatus.equals(EntityStatus.OK)) {
                    statusMessages.add(panel.messages.get("MappingPanel." + entityStatus.name()));
                }
            }
        } else {
            // When errors are present, only ERROR-level statuses are listed; each uses the
            // entity's own message, falling back to the localized text when that message is blank.
            for (EntityStatus entityStatus : target.getStatus()) {
                if (entityStatus.getLevel() == StatusLevel.ERROR) {
                    String statusMessage = target.getStatusMessage(entityStatus);
                    if (StringUtils.isBlank(statusMessage)) {
                        statusMessage = panel.messages.get("MappingPanel." + entityStatus.name());
                    }
                    statusMessages.add(statusMessage);
                }
            }
        }
        final Label label = new Label();
        label.setContentMode(ContentMode.HTML);
        label.setWidth(100, Sizeable.Unit.PERCENTAGE);
        label.setHeightUndefined();

        // The messages are joined with HTML line-break tags, which the label renders because its
        // content mode is HTML.
        label.setValue(Joiner.on("</br>").join(statusMessages));
        return label;
    }
}
