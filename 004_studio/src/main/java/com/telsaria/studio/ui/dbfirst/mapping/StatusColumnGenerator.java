/*
 * Renders the status column of the mapping table from each entity's list of statuses, turning them
 * into a short text or an HTML label of localized messages looked up through the panel's msg. An
 * entity with errors lists only its error-level statuses, preferring the entity's own description
 * and falling back to the message key. Any other entity lists its statuses after the first.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingEntity.Status;
import com.telsaria.studio.common.model.MappingEntity.StatusLevel;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Status column: "?" for no status, "OK" for a lone Status.OK, otherwise an HTML list of
 * messages.
 */
class StatusColumnGenerator implements Table.ColumnGenerator {
        final MappingPanel mappingPanel;

        StatusColumnGenerator(MappingPanel mappingPanel) {
            this.mappingPanel = mappingPanel;
        }

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            MappingEntity table = (MappingEntity) itemId;
            List<Status> tableStatus = table.getStatus();
            if (tableStatus.isEmpty()) {
                return "?";
            } else if (tableStatus.size() == 1 && tableStatus.get(0).equals(Status.OK)) {
                return "OK";
            } else {
                // A LinkedHashSet drops repeated messages while keeping status order, so two
                // statuses that resolve to the same text appear once.
                Set<String> messages = new LinkedHashSet<>();
                if (!table.hasStatusError()) {
                    // Example: statuses [OK, X, Y] yield the messages for X and then Y; the first
                    // entry is always skipped on this path.
                    for (Status tableStatus1 : tableStatus.subList(1, tableStatus.size())) {
                        messages.add(mappingPanel.msg
                                .get("MappingPanel." + tableStatus1.name()));
                    }
                } else {
                    for (Status messageStatus : table.getStatus()) {
                        if (messageStatus.getLevel() == StatusLevel.ERROR) {
                            String msg = table.getStatusDescription(messageStatus);
                            // A blank description, null included, falls back to the message key
                            // MappingPanel.<status name>.
                            if (StringUtils.isBlank(msg)) {
                                msg = mappingPanel.msg
                                        .get("MappingPanel." + messageStatus.name());
                            }

                            messages.add(msg);
                        }
                    }
                }

                Label label = new Label();
                label.setContentMode(ContentMode.HTML);
                label.setWidth(100f, Sizeable.Unit.PERCENTAGE);
                label.setHeightUndefined();
                // Messages are joined with a line-break tag because the label renders its value as
                // HTML.
                label.setValue(Joiner.on("</br>").join(messages));
                return label;
            }
        }
    }
