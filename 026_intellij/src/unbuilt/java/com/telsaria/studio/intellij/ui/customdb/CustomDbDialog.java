/*
 * Dialog that asks for the id and the caption of a custom database type and hands them back as a
 * CustomDbInfo. The constructor builds the Swing layout in setupUI before calling init, because
 * init invokes createCenterPanel, which fills default values into the two text fields. doValidate
 * checks the fields as the user types, and getDbInfo reads their current text, typically once the
 * dialog has been confirmed. Label texts come from a resource bundle and may carry an '&' mnemonic
 * marker, which loadLabelText turns into a displayed mnemonic.
 */
package com.telsaria.studio.intellij.ui.customdb;

import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.model.CustomDbInfo;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomDbDialog extends CubaDialogWrapper {

    private JPanel centerPanel;
    private JTextField typeId;
    private JTextField typeName;

    public CustomDbDialog(@NotNull Project project) {
        super(project);
        // Must run before init, since createCenterPanel, called during init, writes to typeId and
        // typeName and would fail on null fields.
        setupUI();

        init();
        setTitle(PmResourceBundle.message("ProjectNavigatorContent.customDb.title"));
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#custom_db";
    }

    private String getTypeId() {
        return typeId.getText();
    }

    private String getTypeName() {
        return typeName.getText();
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Checks run in order and only the first problem is shown: empty id, then invalid id
        // characters, then empty name.
        if (getTypeId().isEmpty()) {
            return new ValidationInfo("Input type id", typeId);
        }
        // Uses find, so a match of the invalid pattern anywhere in the id rejects it.
        if (StudioRegex.INVALID_DB_TYPE_ID.matcher(getTypeId()).find()) {
            return new ValidationInfo(PmResourceBundle.message("CustomDbPage.idFieldNotValid"), typeId);
        }
        if (getTypeName().isEmpty()) {
            return new ValidationInfo("Input type name", typeName);
        }
        return null;
    }

    @NotNull
    @Override
    protected JComponent createCenterPanel() {
        // Default values shown when the panel is created; the user may overwrite them.
        typeId.setText("custom");
        typeName.setText("Custom Database");

        return centerPanel;
    }

    /**
     * Builds a new object from the current field text on each call and does no validation of its
     * own.
     */
    public CustomDbInfo getDbInfo() {
        CustomDbInfo customDbInfo = new CustomDbInfo();
        customDbInfo.setId(getTypeId());
        customDbInfo.setCaption(getTypeName());
        return customDbInfo;
    }

    private void setupUI() {
        centerPanel = new JPanel();
        // Three rows and two columns: rows 0 and 1 hold label and field pairs, and row 2 holds a
        // vertical spacer that takes spare height so the fields stay at the top.
        centerPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        JLabel label1 = new JLabel();
        this.loadLabelText(label1, ResourceBundle.getBundle("messages/PmBundle").getString("ProjectNavigatorContent.customDb.typeId"));
        centerPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        centerPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        typeId = new JTextField();
        centerPanel.add(typeId, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        JLabel label2 = new JLabel();
        this.loadLabelText(label2, ResourceBundle.getBundle("messages/PmBundle").getString("ProjectNavigatorContent.customDb.typeName"));
        centerPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        typeName = new JTextField();
        centerPanel.add(typeName, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    }

    /**
     * Returns the same panel that createCenterPanel supplies to the dialog.
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    /** Method is used to set text and mnemonic to label
     * @param label label for set values
     * @param labelText text with '&' for set mnemonic
     */
    private void loadLabelText( JLabel label, String labelText ) {
        StringBuffer realText = new StringBuffer();
        boolean setMnemonic = false;
        char mnemonic = 0;
        int mnemonicInd = -1;
        for( int i = 0; i<labelText.length(); i++ ) {
            // An '&' is consumed and the character after it is appended literally, so "&&" yields
            // a single '&' and sets no mnemonic.
            if( labelText.charAt(i) == '&' ) {
                i++;
                // A lone trailing '&' is dropped.
                if( i == labelText.length() ) break;
                // Only the first marked character becomes the mnemonic; e.g. "Type &Id" gives text
                // "Type Id", mnemonic 'I' and index 5.
                if( !setMnemonic && labelText.charAt(i) != '&' ) {
                    setMnemonic = true;
                    mnemonic = labelText.charAt(i);
                    mnemonicInd = realText.length();
                }
            }
            realText.append( labelText.charAt(i) );
        }
        label.setText( realText.toString() );
        if( setMnemonic ) {
            label.setDisplayedMnemonic( mnemonic );
            // The explicit index underlines the marked occurrence even when the same letter
            // appears earlier in the text.
            label.setDisplayedMnemonicIndex( mnemonicInd );
        }
    }
}
