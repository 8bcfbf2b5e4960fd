/*
 * Collects the settings for creating a screen in a modal IntelliJ dialog: a messages prefix, a
 * descriptor file name, an optional controller class name and an optional screen alias. The
 * constructor calls init(), which has DialogWrapper build the Swing form through
 * createCenterPanel. Each checkbox controls whether its text field is editable. The getters read
 * the live components, so they give results only after construction.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CreateWindowPopup extends DialogWrapper implements ActionListener {

    private JCheckBox controllerBox;
    private JCheckBox aliasBox;

    private JTextField controllerField;
    private JTextField aliasField;
    private JTextField prefixField;
    private JTextField descriptorField;

    public CreateWindowPopup(Project project) {
        super(project);
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel dialogPanel = new JPanel();
        // Six rows of two cells each; the checkbox rows pad their second cell with an empty label
        // so the label and field pairs stay aligned.
        dialogPanel.setLayout(new GridLayout(6, 2, 10, 10));

        controllerBox = new JCheckBox("Create controller class");
        controllerBox.setSelected(true);

        aliasBox = new JCheckBox("Add screen to screen-config");
        aliasBox.setSelected(true);

        descriptorField = new JTextField("my-window.xml");
        controllerField = new JTextField("MyWindow");
        aliasField = new JTextField("cuba$MyWindow");
        prefixField = new JTextField("mywindow");

        dialogPanel.add(new JLabel("Messages prefix:"));
        dialogPanel.add(prefixField);

        dialogPanel.add(new JLabel("Descriptor file name:"));
        dialogPanel.add(descriptorField);

        dialogPanel.add(controllerBox);
        dialogPanel.add(new JLabel(""));

        dialogPanel.add(new JLabel("Controller class name:"));
        dialogPanel.add(controllerField);

        dialogPanel.add(aliasBox);
        dialogPanel.add(new JLabel(""));

        dialogPanel.add(new JLabel("Screen alias:"));
        dialogPanel.add(aliasField);

        // Both boxes start selected and both fields start editable, so no initial sync is needed
        // before listening.
        addListeners();

        return dialogPanel;
    }

    private void addListeners() {
        controllerBox.addActionListener(this);
        aliasBox.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Identity comparison tells the two checkboxes apart because they share this one listener.
        if (controllerBox == e.getSource()) {
            // Unticking only makes the field read-only; its text is kept and reappears unchanged
            // if the box is ticked again.
            controllerField.setEditable(controllerBox.isSelected());
        } else if (aliasBox == e.getSource()) {
            aliasField.setEditable(aliasBox.isSelected());
        }
    }

    public String getScreenAlias() {
        // Returns null when the box is unticked, whatever text the field holds; the controller
        // getter below follows the same rule.
        return aliasBox.isSelected() ? aliasField.getText() : null;
    }

    public String getControllerClassname() {
        return controllerBox.isSelected() ? controllerField.getText() : null;
    }

    public String getMessagesPrefix() {
        return prefixField.getText();
    }

    public String getDescriptorName() {
        return descriptorField.getText();
    }
}
