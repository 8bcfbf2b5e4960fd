/*
 * Modal dialog that lets the user pick one RdbmsStore from a combo box of store descriptions. It
 * returns the picked store on OK, or null on cancel. The combo box shows the descriptions in the
 * order the stores were given.
 */
package com.telsaria.studio.intellij.ui.modelgeneration;

import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ListCellRendererWrapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jdesktop.swingx.combobox.ListComboBoxModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RdbmsChooserDialog extends CubaDialogWrapper {

    Map<String, RdbmsStore> rdbmsStores;
    RdbmsStore choosenRdbmsStore;

    public RdbmsChooserDialog(@Nullable Project project, Collection<RdbmsStore> rdbmsStores) {
        super(project, false, IdeModalityType.PROJECT);
        // A LinkedHashMap keeps the input order for the combo box. Stores that share a description
        // collapse to the last one given.
        this.rdbmsStores = new LinkedHashMap<>(rdbmsStores.size());
        for (RdbmsStore store : rdbmsStores) {
            this.rdbmsStores.put(store.getDescription(), store);
        }
        setTitle(EntityResourceBundle.message("ChooseDataStore.dialog.title"));
        init();
    }

    /**
     * Returns the store that was selected when OK closed the dialog, or null if the dialog was
     * cancelled.
     */
    public @Nullable RdbmsStore showAndGetRdbmsStore() {
        return showAndGet() ? choosenRdbmsStore : null;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel radioPanel = new JPanel(new BorderLayout());
        ArrayList tableNames = new ArrayList(rdbmsStores.keySet());

        ListComboBoxModel<String> tablesModel = new ListComboBoxModel<String>(tableNames);
        ComboBox<String> tableComboBox = new ComboBox<>(tablesModel);
        ListCellRendererWrapper<String> renderer = new ListCellRendererWrapper<String>() {
            @Override
            public void customize(JList list, String value, int index, boolean selected, boolean hasFocus) {
                setText(value);
            }
        };
        tableComboBox.setRenderer(renderer);
        // The choice follows the selected value of the combo box.
        choosenRdbmsStore = rdbmsStores.get(tableComboBox.getSelectedItem());
        // The listener keeps the choice in step with the combo box. The read on the line above
        // covers OK being pressed without the selection ever changing.
        tableComboBox.addActionListener(e -> choosenRdbmsStore = rdbmsStores.get(tableComboBox.getSelectedItem()));
        radioPanel.add(tableComboBox);
        // Width is fixed at 400 pixels, and the height follows the combo box. Resizing is also
        // turned off.
        radioPanel.setPreferredSize(new Dimension(400, tableComboBox.getPreferredSize().height));
        setResizable(false);
        return radioPanel;
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // Offers only OK and Cancel, so the dialog shows no extra buttons.
        return new Action[]{getOKAction(), getCancelAction()};
    }
}
