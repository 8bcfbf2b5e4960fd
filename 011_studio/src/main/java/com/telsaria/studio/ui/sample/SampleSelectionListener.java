/*
 * Reacts to a new sample selection by rebuilding the info area beside the table and enabling the
 * open button only for a valid sample. It also suggests a target path under the workspace and
 * shows the path row only while a row is selected.
 */
package com.telsaria.studio.ui.sample;

import com.telsaria.studio.ui.pm.sample.SampleProjectLayout;
import com.telsaria.studio.common.model.GitSamplesInfo;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Paths;

class SampleSelectionListener implements Property.ValueChangeListener {
  final SampleProjectLayout owner;

  SampleSelectionListener(SampleProjectLayout owner) {
    this.owner = owner;
  }

  @Override
  public void valueChange(Property.ValueChangeEvent event) {
    Object itemId = event.getProperty().getValue();

    // The info area holds the table at index 0 and at most one info panel at index 1, so the old
    // panel is removed before a new one is added.
    if (owner.infoContent.getComponentCount() == 2) {
      owner.infoContent.removeComponent(owner.infoContent.getComponent(1));
    }

    owner.okBtn.setEnabled(false);
    if (itemId != null) {
      BeanItem<GitSamplesInfo.Sample> item = owner.repoBeans.getItem(itemId);
      GitSamplesInfo.Sample sample = item.getBean();

      VerticalLayout sampleInfo = owner.createAdditionalInfo(sample);
      owner.infoContent.addComponent(sampleInfo);
      owner.infoContent.setExpandRatio(sampleInfo, 1);

      if (sample.isValid()) {
        owner.okBtn.setEnabled(true);
      } else {
        owner.okBtn.setEnabled(false);
      }

      owner.pathField.setValue(Paths.get(owner.config.getWorkspacePath().toString(),
          sample.getFullName()).toString());
    }
    owner.pathLayout.setVisible(itemId != null);
  }
}
