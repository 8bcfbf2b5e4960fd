/*
 * Abstract base for the dialog that edits how one table column maps onto an entity attribute. The
 * constructor builds a vertical form of three labelled fields, prefilled from the given attribute:
 * the column name, a business-or-system choice and the attribute name. It exposes these fields as
 * protected members for subclasses. Pressing OK runs the subclass's doCustomOkAction and then
 * closes the dialog.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper.IdeModalityType;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.components.panels.VerticalLayout;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.combobox.ListComboBoxModel;
import org.jetbrains.annotations.Nullable;

public abstract class ColumnMappingEditorDialog extends CubaDialogWrapper {

    /**
     * Resolved once when the class loads. These two strings are the only entries of the map-to
     * combo box.
     */
    protected static final String BUSINESS_ATTR = DbFirstResourceBundle.message("TableMappingEditor.businessAttr");
    protected static final String SYSTEM_ATTR = DbFirstResourceBundle.message("TableMappingEditor.systemAttribute");

    protected JPanel mainPanel;
    protected JBLabel columnNameLabel;
    protected JBTextField columnNameText;
    protected ComboBox<String> mapToComboBox;
    protected JBTextField attributeText;
    protected JPanel attributePanel;

    protected Project project;
    protected MappingEntity entity;
    protected EntityAttribute attribute;
    /**
     * Attribute name as it was when the dialog opened, kept because attributeText can be edited
     * afterwards.
     */
    protected String initName;
    protected Map<String, EntityAttribute> availableSystemAttributes;
    protected DbMappingManager dbMappingManager;

    protected ColumnMappingEditorDialog(@Nullable Project project, MappingEntity entity, EntityAttribute attribute) {
        super(project, false, IdeModalityType.PROJECT);
        this.project = project;
        this.entity = entity;
        this.attribute = attribute;

        mainPanel = new JPanel(new VerticalLayout(10));
        mainPanel.setMinimumSize(new Dimension(400, 150));

        /* FIELDS INITIALIZATION */
        initName = attribute.getName();
        // A null project is rejected here with NullPointerException, because the mapping manager
        // is resolved per project.
        dbMappingManager = DbMappingManager.getInstance(Objects.requireNonNull(project));

        // Created with empty text and kept as a field so a subclass can set the caption later.
        // That is why the JBLabel overload of addLabelToComponent exists.
        columnNameLabel = new JBLabel("", SwingConstants.LEFT);
        columnNameText = new JBTextField(attribute.getColumn());
        mainPanel.add(addLabelToComponent(columnNameLabel, columnNameText));

        // Business comes first in the list, followed by system.
        mapToComboBox = new ComboBox<>(new ListComboBoxModel<>(Arrays.asList(BUSINESS_ATTR, SYSTEM_ATTR)));
        mainPanel.add(addLabelToComponent(
                DbFirstResourceBundle.message("TableMappingEditor.mapTo"), mapToComboBox));

        attributeText = new JBTextField(attribute.getName());
        attributePanel = addLabelToComponent(
                DbFirstResourceBundle.message("ColumnMappingEditor.attr"), attributeText);
        mainPanel.add(attributePanel);

        setTitle(DbFirstResourceBundle.message("ColumnMappingEditor.caption"));
        init();
    }

    @Override
    protected void doOKAction() {
        // Acts only while the OK action is enabled. The subclass hook runs before close, so it can
        // still read the form fields.
        if (getOKAction().isEnabled()) {
            doCustomOkAction();
            close(OK_EXIT_CODE);
        }
    }

    protected JPanel addLabelToComponent(String label, JComponent component) {
        JPanel layout = new JPanel(new VerticalLayout(0));
        layout.add(new JBLabel(label, SwingConstants.LEFT));
        layout.add(component);
        return layout;
    }

    /**
     * Takes an existing label, so the caller keeps a reference it can update; the String overload
     * creates a new label instead.
     */
    protected JPanel addLabelToComponent(JBLabel label, JComponent component) {
        JPanel layout = new JPanel(new VerticalLayout(0));
        layout.add(label);
        layout.add(component);
        return layout;
    }

    /**
     * Applies the edited values. doOKAction calls it just before the dialog closes with
     * OK_EXIT_CODE.
     */
    protected abstract void doCustomOkAction();
}
