/*
 * Modal dialog that edits a DbMappingSettings object in place. The PROPERTIES table drives the
 * form: each entry becomes a label and a prefilled text field, wrapped in a Property that is kept
 * in the properties list. Validation walks that list and anchors each error to its field. The OK
 * action writes every field and replaces the excluded-column list before closing. Cancelling
 * leaves the settings untouched, because nothing is written until OK.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.selecttables;

import com.telsaria.studio.backend.model.DbMappingSettings;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.DbFirstResourceBundle.message;

/**
 * Dialog where settings are being edited.
 */
public class SettingsDialog extends CubaDialogWrapper {

  /**
   * Package-private so each Property can write into the same settings object the caller passed in.
   */
  DbMappingSettings dbMappingSettings;
  private TokenList excludedList;
  private List<Property> properties;

  /**
   * Order matters: entry 0 is laid out alone above the column headers, and the rest follow under
   * them. Only entry 0 has a validator.
   */
  private final static PropertyMetaInfo[] PROPERTIES = {
      new PropertyMetaInfo(
          message("SelectTablesForMappingPanel.packageName"),
          DbMappingSettings::getPackageName,
          DbMappingSettings::setPackageName,
          StringUtil::isNotEmpty,
          message("SelectTablesForMappingPanel.packageNameIsRequired")),

      new PropertyMetaInfo(
          message("SettingsDialog.createTsColumn"),
          DbMappingSettings::getCreateTsColumn,
          DbMappingSettings::setCreateTsColumn),
      new PropertyMetaInfo(
          message("SettingsDialog.createdByColumn"),
          DbMappingSettings::getCreatedByColumn,
          DbMappingSettings::setCreatedByColumn),
      new PropertyMetaInfo(
          message("SettingsDialog.deleteTsColumn"),
          DbMappingSettings::getDeleteTsColumn,
          DbMappingSettings::setDeleteTsColumn),
      new PropertyMetaInfo(
          message("SettingsDialog.deletedByColumn"),
          DbMappingSettings::getDeletedByColumn,
          DbMappingSettings::setDeletedByColumn),
      new PropertyMetaInfo(
          message("SettingsDialog.updateTsColumn"),
          DbMappingSettings::getUpdateTsColumn,
          DbMappingSettings::setUpdateTsColumn),
      new PropertyMetaInfo(
          message("SettingsDialog.updatedByColumn"),
          DbMappingSettings::getUpdatedByColumn,
          DbMappingSettings::setUpdatedByColumn),
      new PropertyMetaInfo(
          message("SettingsDialog.uuidColumn"),
          DbMappingSettings::getUuidColumn,
          DbMappingSettings::setUuidColumn),
      new PropertyMetaInfo(
          message("SettingsDialog.versionColumn"),
          DbMappingSettings::getVersionColumn,
          DbMappingSettings::setVersionColumn)
  };


  protected SettingsDialog(@Nullable Project project, DbMappingSettings dbMappingSettings) {
    super(project, true, IdeModalityType.PROJECT);
    this.dbMappingSettings = dbMappingSettings;
    // The list is created before init(), so createCenterPanel has a list to fill.
    this.properties = new ArrayList<>(PROPERTIES.length);
    setTitle(message("SelectTablesForMappingPanel.settings"));
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new StudioMigLayout());

    properties.add(createProperty(panel, PROPERTIES[0]));
    // The wrap constraint ends the MigLayout row, so the heading starts on its own line.
    panel.add(new JBLabel(message("SettingsDialog.systemColumnsMapping"), SwingConstants.LEFT), new CC().wrap());

    panel.add(new JBLabel(message("SettingsDialog.attributes")));
    // These two labels head the name and value columns of the grid that the remaining properties
    // fill.
    panel.add(new JBLabel(message("SettingsDialog.columns")), new CC().wrap());

    // Starts at 1 because entry 0 was already placed above the headers.
    for (int i = 1; i < PROPERTIES.length; i++) {
      properties.add(createProperty(panel, PROPERTIES[i]));
    }

    // Starts from the settings' current excluded columns; its values replace them only on OK.
    excludedList = new TokenList(message("SettingsDialog.excludeMappingColumn"), dbMappingSettings.getExcludeMappingColumns());
    panel.add(excludedList, new CC().width("100%").span());

    // The fixed preferred size sets the dialog's initial size, whatever the contents are.
    panel.setPreferredSize(new Dimension(550, 600));

    return panel;
  }

  @Override
  protected @NotNull List<ValidationInfo> doValidateAll() {
    // Each failing field adds one entry; an empty list means the dialog is valid.
    List<ValidationInfo> errors = new ArrayList<>();

    for (Property property : properties) {
      String errorMessage = property.validate();
      if (errorMessage != null) {
        errors.add(new ValidationInfo(errorMessage, property.textField));
      }
    }

    return errors;
  }

  @Override
  protected void doOKAction() {
    // Nothing is written unless the OK action is enabled.
    if (getOKAction().isEnabled()) {
      for (Property property : properties) {
        property.saveValue();
      }

      // Clearing and refilling changes the settings' own list object in place, so any other holder
      // of that list sees the new values.
      dbMappingSettings.getExcludeMappingColumns().clear();
      for (String string : excludedList.getValues()) {
        dbMappingSettings.getExcludeMappingColumns().add(string);
      }

      // Closes only after every field and the excluded list are saved.
      close(OK_EXIT_CODE);
    }
  }

  private Property createProperty(JPanel panel, PropertyMetaInfo property) {
    panel.add(new JBLabel(property.getName(), SwingConstants.LEFT));
    // The field starts with the value read from the current settings through the property's
    // getter.
    JBTextField textField = new JBTextField(property.getValue(dbMappingSettings));
    panel.add(textField, new CC().width("100%").wrap());

    return new Property(this, property, textField);
  }
}
