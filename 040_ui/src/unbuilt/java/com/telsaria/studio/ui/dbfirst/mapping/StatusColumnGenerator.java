/*
 * Builds the status cell for each row: plain '?' or 'OK' in the simple cases, and otherwise an
 * HTML label with one message per status, chosen differently for mappings with and without errors.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.MappingEntity;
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
    final MappingPanel owner;

    StatusColumnGenerator(MappingPanel owner) {
        this.owner = owner;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        MappingEntity entity = (MappingEntity) itemId;
        List<MappingStatus> statuses = entity.getStatus();
        if (statuses.isEmpty()) {
            return "?";
        }
        // Only a list holding OK alone counts as OK; OK together with other entries falls through
        // to the message list.
        if (statuses.size() == 1 && statuses.get(0).equals(MappingStatus.OK)) {
            return "OK";
        }

        // The linked set drops repeated messages and keeps the order in which statuses appear.
        Set<String> msgSet = new LinkedHashSet<>();
        if (!entity.hasError()) {
            // Without errors, the first status entry is skipped and each remaining one gets its
            // localized text; for example, [A, B, C] shows B and C, and a single non-OK entry
            // gives an empty label.
            List<MappingStatus> messages = statuses.subList(1, statuses.size());
            for (MappingStatus status : messages) {
                msgSet.add(owner.messages.getMessage("MappingPanel." + status.name()));
            }
        } else {
            // With errors, only ERROR-level statuses are listed, each using the mapping's own
            // message or, when that is blank, the localized text.
            for (MappingStatus status : entity.getStatus()) {
                if (status.getLevel() != StatusLevel.ERROR) continue;
                String errorMessage = entity.getStatusMessage(status);
                if (StringUtils.isBlank(errorMessage)) {
                    errorMessage = owner.messages.getMessage("MappingPanel." + status.name());
                }
                msgSet.add(errorMessage);
            }
        }

        Label label = new Label();
        label.setContentMode(ContentMode.HTML);
        label.setWidth(100, Sizeable.Unit.PERCENTAGE);
        label.setHeightUndefined();
        label.setValue(Joiner.on("</br>").join(msgSet));
        return label;
    }
}
