/*
 * Builds a dialog that asks the user to pick a non-embeddable entity by its fully qualified name
 * and returns that name as the dialog result. The constructor builds the grid panel and combo box
 * and adds type-to-search on the combo, but leaves the list empty; callers must chain loadData()
 * to fill it. Validation blocks confirmation while nothing is selected, and nameIsAvailable checks
 * a proposed name against the data containers already declared in the given XML file.
 */
package com.telsaria.studio.intellij.action.creation.data;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.util.EntityUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DcCreationDialog extends StudioElementCreationDialog<String> {
  /**
   * The screen file the new data container goes into; nameIsAvailable casts it to XmlFile, so it
   * must be an XML file.
   */
  private final PsiFile containingFile;
  private JPanel centerPanel;
  private JLabel entityLabel;
  private JComboBox<String> entityField;

  public DcCreationDialog(Project project, PsiDirectory directory, PsiFile containingFile) {
    super(project, directory);
    this.containingFile = containingFile;
    // Builds centerPanel and entityField before init() and the lines below, which read both
    // fields.
    setupUI();
    init();
    setTitle(CubaResourceBundle.message("dcCreationDialog.title"));
    // Sets only the preferred width, 480, for the center panel.
    centerPanel.setPreferredSize(new Dimension(480, -1));
    ComboboxSpeedSearch search = new ComboboxSpeedSearch(entityField);
    // When the combo's dropdown closes, the speed-search popup is closed with it.
    entityField.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        super.popupMenuWillBecomeInvisible(e);
        search.hidePopup();
      }
    });
    pack();
  }

  /**
   * Adds each entity's fully qualified name in the set's iteration order and returns this, so it
   * can be chained after the constructor.
   */
  public DcCreationDialog loadData() {
    Set<EntityPsi> entities = EntityUtil.findNotEmbeddableEntities(project);
    for (EntityPsi psi : entities) {
      entityField.addItem(psi.getFqn());
    }
    return this;
  }

  @Override
  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return entityField;
  }

  @Override
  @Nullable
  protected String createResult() {
    // An empty combo or no choice gives null, which doValidateAll reports as an error first.
    if (entityField.getSelectedItem() == null) {
      return null;
    }
    return ((String) entityField.getSelectedItem());
  }

  @Override
  protected boolean nameIsAvailable(@Nullable String newName, @NotNull String elementName) {
    final XmlFile file = (XmlFile) containingFile;
    WindowDescriptorService service = WindowDescriptorService.getInstance(project);
    return service.findDataContainer(file, elementName) == null;
  }

  @Override
  @NotNull
  protected List<ValidationInfo> doValidateAll() {
    // The error is attached to entityField, so it shows beside the combo.
    if (entityField.getSelectedItem() == null) {
      return Collections.singletonList(new ValidationInfo(CubaResourceBundle.message("dcCreationDialog.error"), entityField));
    }
    return Collections.emptyList();
  }

  @Nullable
  protected JComponent createCenterPanel() {
    return centerPanel;
  }

  private void setupUI() {
    final JPanel panel1 = new JPanel();
    centerPanel = panel1;
    // Two rows by two columns: the label and combo share row 0, and a spacer fills row 1.
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel label1 = new JLabel();
    entityLabel = label1;
    this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/CubaBundle").getString("dcCreationDialog.entityLabel"));
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    // The spacer spans both columns and can grow vertically, keeping the first row at the top.
    panel1.add(spacer1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final ComboBox comboBox1 = new ComboBox();
    entityField = comboBox1;
    panel1.add(comboBox1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return centerPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skips the '&' itself; a trailing '&' with nothing after it is dropped.
        i++;
        if (i == text.length()) {
          break;
        }
        // "&&" gives a literal '&' and never a mnemonic; for example, "E&ntity" shows "Entity"
        // with mnemonic 'n' at index 1.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
