/*
 * Binds one settings text field to its PropertyMetaInfo. It validates the field's current text and
 * writes that text into the owning dialog's shared DbMappingSettings.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;

class Property {
  final SettingsDialog dialog;
  private PropertyMetaInfo metaInfo;
  JTextField textField;

  public Property(SettingsDialog dialog, PropertyMetaInfo metaInfo, JTextField textField) {
    this.dialog = dialog;
    this.metaInfo = metaInfo;
    this.textField = textField;
  }

  @Nullable
  public String validate() {
    return metaInfo.validate(textField.getText());
  }

  public void saveValue() {
    // Writes the raw field text into the dialog's settings object as soon as it is called.
    metaInfo.setValue(dialog.dbMappingSettings, textField.getText());
  }
}
