/*
 * Renders each sample row's name cell as an HTML label, with the sample's name on one line and its
 * description beneath it, both escaped.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.ui.pm.sample.SampleProjectLayout;
import com.google.common.html.HtmlEscapers;
import com.telsaria.studio.common.model.GitSamplesInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

class SampleNameColumnGenerator implements Table.ColumnGenerator {
  final SampleProjectLayout owner;

  SampleNameColumnGenerator(SampleProjectLayout owner) {
    this.owner = owner;
  }

  @Override
  public Object generateCell(Table source, Object itemId, Object columnId) {
    // The table's item ids are the sample beans themselves, so the id is cast directly rather than
    // looked up in the container.
    GitSamplesInfo.Sample sample = (GitSamplesInfo.Sample) itemId;

    String html = "<span class='project-name'>" +
        escape(sample.getName()) +
        "</span>" +
        "<br>" +
        "<span class='project-path'>" +
        escape(sample.getDescription()) +
        "</span>";

    Label description = new Label(html, ContentMode.HTML);
    description.setStyleName("project-descr-lab");
    description.setHeightUndefined();

    return description;
  }

  private static String escape(String value) {
    // String.valueOf turns a null name or description into the text null, which is then escaped
    // and shown in the cell.
    return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
  }
}
