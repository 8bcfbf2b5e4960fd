/*
 * Builds the status cell for each mapping row. It shows "?" when there is no status, "OK" when the
 * only status is a, and otherwise an HTML label with one localized line per status, joined by
 * </br>. Without errors, every status after the first is listed. With errors, only ERROR-level
 * statuses are listed, each shown by its stored status message, or by the localized MappingPanel
 * text for its name when that message is blank.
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
    final MappingPanel panel;

    StatusColumnGenerator(MappingPanel mappingPanel) {
        this.panel = mappingPanel;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        MappingEntity mapping = (MappingEntity) itemId;
        List<MappingStatus> status = mapping.getStatus();
        if (status.isEmpty()) {
            return "?";
        } else if (status.size() == 1 && status.get(0).equals(MappingStatus.a)) {
            return "OK";
        } else {
            Set<String> set = new LinkedHashSet<>();
            // The set drops repeated texts and keeps them in first-seen order. Example: statuses
            // [a, X, X] without errors give one line for X, and a single status other than a gives
            // an empty label.
            if (!mapping.hasErrors()) {
                //надо показывать все
                for (MappingStatus st : status.subList(1, status.size())) {
                    set.add(panel.messages.getMessage("MappingPanel." + st.name()));
                }
            } else {
                //показываем только ошибки и берем параметры из ошибки
                for (MappingStatus st : mapping.getStatus()) {
                    if (st.getLevel() == StatusLevel.ERROR) {
                        String param = mapping.getStatusMessage(st);
                        if (StringUtils.isBlank(param)) {
                            param = panel.messages.getMessage("MappingPanel." + st.name());
                        }
                        set.add(param);
                    }
                }
            }
            Label label = new Label();
            label.setContentMode(ContentMode.HTML);
            label.setWidth(100, Sizeable.Unit.PERCENTAGE);
            label.setHeightUndefined();
            label.setValue(Joiner.on("</br>").join(set));
            return label;
        }
    }
}
