/*
 * Renders the one visible table column, turning each row's sample name and description into two
 * HTML-escaped spans inside an HTML label, with the name above the description.
 */
package com.telsaria.studio.ui.pm.sample;

import com.telsaria.studio.common.model.GitSamplesInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

class SampleColumnGenerator implements Table.ColumnGenerator {

    final SampleProjectLayout window;

    SampleColumnGenerator(SampleProjectLayout window) {
        this.window = window;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        GitSamplesInfo.Sample sample = (GitSamplesInfo.Sample) itemId;
        // Both values are escaped before they are joined because the label is in HTML mode, so a
        // name such as a<b shows as text and does not open a tag.
        String result = "<span class='project-name'>" + escapeHtml(sample.getName()) + "</span>" + "<br>" +
                "<span class='project-path'>" + escapeHtml(sample.getDescription()) + "</span>";
        Label label = new Label(result, ContentMode.HTML);
        label.setStyleName("project-descr-lab");
        label.setHeightUndefined();
        return label;
    }

    private static String escapeHtml(String value) {
        // String.valueOf turns a null value into the text "null" rather than failing inside the
        // escaper.
        return Entities.escape(String.valueOf(value), new Document.OutputSettings());
    }
}
