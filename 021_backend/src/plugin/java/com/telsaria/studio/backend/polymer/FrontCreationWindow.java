/*
 * Shows a modal dialog in which the user picks one front-end generator from a list and may type a
 * custom version in a collapsible advanced section. askForPredefinedFrontModuleType offers three
 * static presets. showAndGetGeneratorsInfo returns the chosen entry only when the dialog is
 * confirmed, after copying the custom version onto it, and returns null when it is cancelled. The
 * list and the text field are created in createCenterPanel, and the validation and result methods
 * read them afterwards.
 */
package com.telsaria.studio.backend.polymer;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.msg.PolymerResourceBundle;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.HideableDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;

public class FrontCreationWindow extends DialogWrapper {

    /**
     * These presets are shared: getSelectedValue sets the custom version on the chosen object
     * itself, so the value stays on the static instance until a later selection overwrites it.
     */
    private static final GeneratorsInfo
            POLYMER2 = new GeneratorsInfo(),
            POLYMER2_TS = new GeneratorsInfo(),
            REACT_TS = new GeneratorsInfo()
    ;

    static {
        POLYMER2.setBower(true);
        POLYMER2.setName("polymer2");
        POLYMER2.setCaption("Polymer 2 (deprecated)");

        POLYMER2_TS.setBower(true);
        POLYMER2_TS.setName("polymer2-typescript");
        POLYMER2_TS.setCaption("Polymer 2 + TypeScript (deprecated)");

        REACT_TS.setBower(false);
        REACT_TS.setName("react-typescript");
        REACT_TS.setCaption("React");
    }

    private List<GeneratorsInfo> generatorsInfos;
    private JList<GeneratorsInfo> generatorsList;
    private DefaultListModel<GeneratorsInfo> generatorsListModel;
    private JTextField customVersionField;

    public FrontCreationWindow(Project project, List<GeneratorsInfo> generatorsInfos) {
        super(project);
        // Assigned before init(), because DialogWrapper.init builds the content by calling
        // createCenterPanel, which reads this list.
        this.generatorsInfos = generatorsInfos;
        setTitle(PolymerResourceBundle.message("FrontCreationWindow.caption.select"));
        init();

        myHelpAction.setEnabled(false);
    }

    @Nullable
    public static GeneratorsInfo askForPredefinedFrontModuleType(Project project) {
        // React is listed first, so it is the entry that createCenterPanel preselects.
        FrontCreationWindow frontCreationWindow = new FrontCreationWindow(project, Arrays.asList(REACT_TS, POLYMER2, POLYMER2_TS));
        return frontCreationWindow.showAndGetGeneratorsInfo();
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // DialogWrapper uses this key to remember the dialog's size and location between openings.
        return "com.telsaria.studio.backend.polymer.FrontCreationWindow";
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel wizardPanel = new JBPanel<>(new BorderLayout());

        generatorsListModel = new DefaultListModel<>();
        generatorsInfos.forEach(generatorsListModel::addElement);
        generatorsList = new JBList<>(generatorsListModel);
        // With an empty list this index is out of range and JList leaves nothing selected, so
        // doValidate then reports the validation message.
        generatorsList.setSelectedIndex(0);

        wizardPanel.add(generatorsList, BorderLayout.CENTER);

        JPanel collapsablePanel = new JBPanel<>(new BorderLayout());

        JBPanel advancedPanel = new JBPanel<>(new GridBagLayout());
        advancedPanel.add(new JBLabel(PolymerResourceBundle.message("FrontCreationWindow.customVersion")));
        customVersionField = new JBTextField(20);
        GridBagConstraints constraints = new GridBagConstraints();
        // The large weight lets the text field take the spare width beside its label, which is
        // added with default constraints.
        constraints.weightx = 10;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = JBUI.insets(0, 5, 0, 0);
        advancedPanel.add(customVersionField, constraints);

        HideableDecorator hideableDecorator = new HideableDecorator(collapsablePanel, PolymerResourceBundle.message("FrontCreationWindow.advanced"), false);
        hideableDecorator.setContentComponent(advancedPanel);
        wizardPanel.add(collapsablePanel, BorderLayout.SOUTH);
        return wizardPanel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        ValidationInfo result = null;
        if (generatorsList.getSelectedValue() == null) {
            result = new ValidationInfo(PolymerResourceBundle.message("FrontCreationWindow.validationMessage"));
        }

        return result;
    }

    @Nullable
    public GeneratorsInfo showAndGetGeneratorsInfo() {
        if (showAndGet()) {
            return getSelectedValue();
        }

        return null;
    }

    private GeneratorsInfo getSelectedValue() {
        final GeneratorsInfo generatorsInfo = generatorsList.getSelectedValue();
        if (generatorsInfo != null) {
            // An empty field becomes null, so no custom version is recorded; text made only of
            // spaces is kept as typed.
            generatorsInfo.setCustomVersion(Strings.emptyToNull(customVersionField.getText()));
        }

        return generatorsInfo;
    }
}
