/*
 * Modal dialog that lists front generator options and returns the one the user picks.
 * askForPredefinedFrontModuleType fills it with three built-in entries. createCenterPanel shows
 * them with the first preselected, doValidate blocks OK while nothing is selected, and
 * showAndGetGeneratorsInfo returns the selection, or null on cancel.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.backend.msg.PolymerResourceBundle;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBPanel;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class FrontCreationWindow extends DialogWrapper {

    /**
     * Shared entries set up once in the static block; the two Polymer entries use Bower and the
     * React one does not.
     */
    private static final GeneratorsInfo POLYMER2 = new GeneratorsInfo();
    private static final GeneratorsInfo POLYMER2_TS = new GeneratorsInfo();
    private static final GeneratorsInfo REACT_TS = new GeneratorsInfo();

    static {
        POLYMER2.setBower(true);
        POLYMER2.setName("polymer2");

        POLYMER2_TS.setBower(true);
        POLYMER2_TS.setName("polymer2-typescript");

        REACT_TS.setBower(false);
        REACT_TS.setName("react-typescript");
    }

    private List<GeneratorsInfo> generatorsInfos;
    private JList<GeneratorsInfo> generatorsList;
    private DefaultListModel<GeneratorsInfo> generatorsListModel;

    public FrontCreationWindow(Project project, List<GeneratorsInfo> generatorsInfos) {
        super(project);
        // Must be assigned before init(), because init builds the center panel from this list.
        this.generatorsInfos = generatorsInfos;
        setTitle(PolymerResourceBundle.message("FrontCreationWindow.caption.select"));
        init();
    }

    @Nullable
    public static GeneratorsInfo askForPredefinedFrontModuleType(Project project) {
        GeneratorsInfo generatorsInfo = new FrontCreationWindow(project, Arrays.asList(POLYMER2, POLYMER2_TS, REACT_TS))
                .showAndGetGeneratorsInfo();

        return generatorsInfo;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel(new BorderLayout());
        generatorsListModel = new DefaultListModel<>();
        generatorsInfos.forEach(generatorsInfo -> generatorsListModel.addElement(generatorsInfo));
        generatorsList = new JBList(generatorsListModel);
        // On an empty list this index is out of range, so JList selects nothing and doValidate
        // then reports the validation message.
        generatorsList.setSelectedIndex(0);
        panel.add(generatorsList, BorderLayout.CENTER);
        return panel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        if (generatorsList.getSelectedValue() == null) {
            return new ValidationInfo(PolymerResourceBundle.message("FrontCreationWindow.validationMessage"));
        }
        return null;
    }

    @Nullable
    public GeneratorsInfo showAndGetGeneratorsInfo() {
        // The selection is read after the dialog closes; Cancel or closing the window returns
        // null.
        return showAndGet() ? generatorsList.getSelectedValue() : null;
    }
}
