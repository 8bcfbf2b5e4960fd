/*
 * A modal dialog that lists the given generator descriptions and preselects the first one. It
 * blocks OK while nothing is selected, and returns the chosen item, or null when the dialog is
 * cancelled. The list and its model are built in createCenterPanel, which init() triggers from the
 * constructor.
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
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class FrontCreationWindow extends DialogWrapper {
    private List<GeneratorsInfo> generatorsInfos;
    private JList<GeneratorsInfo> generatorsList;
    private DefaultListModel<GeneratorsInfo> generatorsListModel;

    protected FrontCreationWindow(@Nullable Project project, List<GeneratorsInfo> generatorsInfos) {
        super(project);
        this.generatorsInfos = generatorsInfos;
        setTitle(PolymerResourceBundle.message("FrontCreationWindow.caption.select"));
        // init() builds the center panel, which reads generatorsInfos, so the field must be
        // assigned before this call.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JBPanel(new BorderLayout());
        generatorsListModel = new DefaultListModel<>();
        // Items are added in the order of the given list, which fixes what index 0 selects below.
        generatorsInfos.forEach(info -> generatorsListModel.addElement(info));
        generatorsList = new JBList<>(generatorsListModel);
        // With an empty list this selects nothing, because JList ignores an index outside the
        // model's size, and doValidate then keeps OK from completing.
        generatorsList.setSelectedIndex(0);
        panel.add(generatorsList, BorderLayout.CENTER);
        return panel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Returning a ValidationInfo blocks the OK action and shows the message; returning null
        // allows it.
        if (generatorsList.getSelectedValue() == null) {
            return new ValidationInfo(PolymerResourceBundle.message("FrontCreationWindow.validationMessage"));
        }
        return null;
    }

    @Nullable
    public GeneratorsInfo showAndGetGeneratorsInfo() {
        // showAndGet is true only when OK was pressed, so a cancelled dialog yields null even if
        // an item was selected.
        return showAndGet() ? generatorsList.getSelectedValue(): null;

    }
}
