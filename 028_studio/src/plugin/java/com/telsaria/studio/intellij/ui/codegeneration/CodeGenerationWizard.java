/*
 * Base wizard dialog that puts an options column to the left of the standard button bar. The
 * column holds a checkbox for generating protected members. The checkbox's last state is loaded
 * from application-wide PropertiesComponent storage when the south panel is built and written back
 * on dispose under the same key, so it carries over between wizard runs. Steps reach the checkbox
 * through setProtectedCheckBoxVisible and isUseProtectedModifiers.
 */
package com.telsaria.studio.intellij.ui.codegeneration;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.wizard.AbstractWizard;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.util.ui.JBUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public abstract class CodeGenerationWizard extends AbstractWizard {
    private JCheckBox protectedCheckbox = new NonFocusableCheckBox(CubaResourceBundle.message("injectDialog.injectAsProtected"));

    /**
     * Every element is added, top to bottom, to the options column in createSouthPanel.
     */
    protected JComponent[] myOptionControls = new JCheckBox[]{protectedCheckbox};

    public CodeGenerationWizard(String title, @Nullable Project project) {
        super(title, project);
    }


    @Override
    public void doNextAction() {
        super.doNextAction();
    }

    @Override
    public void doOKAction() {
        super.doOKAction();
    }


    @Nullable
    protected String getHelpID() {
        return null;
    }



    /**
     * Reports the checkbox state even while it is hidden.
     */
    public boolean isUseProtectedModifiers() {
        return protectedCheckbox.isSelected();
    }

    public void setProtectedCheckBoxVisible(boolean visible) {
        protectedCheckbox.setVisible(visible);
    }

    protected void customizeOptionsPanel() {
        PropertiesComponent component = PropertiesComponent.getInstance();
        // isTrueValue is false for an absent key, so the box starts unchecked the first time.
        protectedCheckbox.setSelected(component.isTrueValue("InjectObjectChooser.createProtectedFields"));
    }

    @Override
    protected JComponent createSouthPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        // Runs before the controls are added, so the checkbox already shows the stored state when
        // the panel is assembled.
        customizeOptionsPanel();
        JPanel panel1 = new JPanel(new VerticalFlowLayout());
        for (JComponent myOptionControl : myOptionControls) {
            panel1.add(myOptionControl);
        }
        // The options column sits in cell 0 with weightx 1, so it takes the spare width and hugs
        // the left edge. The inherited buttons sit in cell 1 with weight 0.
        panel.add(panel1,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, JBUI.insetsRight(5), 0, 0));
        panel.add(super.createSouthPanel(),
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, JBUI.emptyInsets(), 0, 0));

        return panel;
    }

    @Override
    protected void dispose() {
        // The checkbox is saved before super.dispose tears the dialog down. The default of false
        // matches isTrueValue reading an absent key as false.
        PropertiesComponent.getInstance().setValue("InjectObjectChooser.createProtectedFields", protectedCheckbox.isSelected(), false);
        super.dispose();
    }

}
