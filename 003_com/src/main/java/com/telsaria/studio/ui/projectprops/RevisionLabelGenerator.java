/*
 * Renders each revision row as an HTML label, with the revision's formatted timestamp above its
 * escaped label text, for use as a generated table column.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.Revision;
import com.telsaria.studio.ui.pm.LocalHistoryWindow;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

public class RevisionLabelGenerator implements Table.ColumnGenerator {

    final LocalHistoryWindow window;

    public RevisionLabelGenerator(LocalHistoryWindow window) {
        this.window = window;
    }

    @Override
    public Object generateCell(Table table, Object itemId, Object columnId) {
        Revision revision = (Revision) itemId;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // getDate() holds seconds, and multiplying by the long 1000L forces long arithmetic, so 60
        // becomes 60000 ms.
        Date date = new Date(revision.getDate() * 1000L);
        String formattedDate = sdf.format(date);
        // Only the label is escaped, because it is free text rendered in HTML mode; the formatted
        // date holds only digits and separators.
        String labelRaw = "<span class='story-date'>" + formattedDate + "</span><br>" +
                "<span class='story-label'>" + StringEscapeUtils.escapeHtml(revision.getLabel()) + "</span>";
        Label label = new Label(labelRaw, ContentMode.HTML);
        label.setStyleName("story-point-label");
        label.setHeightUndefined();

        return label;
    }
}
