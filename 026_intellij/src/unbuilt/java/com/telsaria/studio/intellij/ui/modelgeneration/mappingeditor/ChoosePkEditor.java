/*
 * Shows a dialog in which the user ticks the columns that form an entity's primary key. The
 * constructor fills one checkbox group. For an entity that is not a database view, it first adds a
 * synthetic item for creating and filling a key. It then adds one item for each attribute that has
 * no "unmappedColumn" property and pre-ticks the entity's current primary key columns. A read-only
 * text field below the list shows the ticked columns. doValidate checks the choice before the
 * dialog closes, and the caller reads the result through getSelected.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingGenerator;
import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class ChoosePkEditor extends CubaDialogWrapper {
    private JPanel mainPanel;

    /**
     * Holds both the synthetic key item and real attributes; its selection is the dialog's result.
     */
    private CheckBoxGroup attributesField;

    protected ChoosePkEditor(@Nullable Project project, MappingEntity mappingEntity) {
        super(project, false);
        mainPanel = new JPanel(new BorderLayout());

        JBTextField selectedColumnNames = new JBTextField();
        // Disabled so the user cannot edit it; only the change listener below writes its text.
        selectedColumnNames.setEnabled(false);

        attributesField = new CheckBoxGroup();
        if (!mappingEntity.isDbView()) {
            // The flag passed to NewIdEntityAttr is true only when an "ID" column exists and its
            // attribute is not a system attribute.
            EntityAttribute idAttr = mappingEntity.getAttributeByColumnName("ID", true);
            NewIdEntityAttr newIdEntityAttr = new NewIdEntityAttr(idAttr != null && !idAttr.isSystem());

            attributesField.addItem(newIdEntityAttr, DbFirstResourceBundle.message("PkEditor.createFillPk"));
        }

        for (EntityAttribute attribute : mappingEntity.getAttributes()) {
            // Attributes marked with an "unmappedColumn" property get no checkbox; the others are
            // labelled "COLUMN (sqlType)", for example "NAME (varchar(255))".
            String mappedColumn = (String) attribute.getAdditionalProperties().get("unmappedColumn");
            if (StringUtil.isEmpty(mappedColumn)) {
                String sqlType = DbMappingHelper.getSqlType(mappingEntity, attribute);
                attributesField.addItem(attribute, attribute.getColumn() + " (" + sqlType + ")");
            }
        }

        // The text is rebuilt from the whole current selection, not from the changed item, so it
        // stays correct whatever order boxes are toggled in; two ticked columns ID and CODE give
        // "ID, CODE".
        attributesField.addCheckBoxValueChangeListener((attribute, state) -> {
            selectedColumnNames.setText(StreamEx.of(attributesField.getSelected())
                    .map(EntityAttribute::getDdlManipulationColumn)
                    .joining(", "));
        });

        // Pre-selection matches attributes to the entity's primary key list by column name.
        for (EntityAttribute attribute : mappingEntity.getAttributes()) {
            if (mappingEntity.getPrimaryKeys().contains(attribute.getColumn())) {
                attributesField.setSelected(attribute, true);
            }
        }

        JScrollPane checkboxScroll = ScrollPaneFactory.createScrollPane(attributesField.getComponent(),
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Sets the scroll step for wheel and arrow scrolling (50) and for page scrolling (25).
        checkboxScroll.getVerticalScrollBar().setUnitIncrement(50);
        checkboxScroll.getVerticalScrollBar().setBlockIncrement(25);
        mainPanel.add(checkboxScroll, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new StudioMigLayout());

        JBLabel selectedColumnLabel = new JBLabel(DbFirstResourceBundle.message("ChoosePkEditor.selectedColumn"),
                SwingConstants.LEFT);

        bottomPanel.add(selectedColumnLabel);
        // The text field takes the rest of the row's width beside the label.
        bottomPanel.add(selectedColumnNames, new CC().width("100%"));
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        mainPanel.setPreferredSize(new Dimension(400, 300));
        setTitle(DbFirstResourceBundle.message("ChoosePkEditor.caption"));
        // createCenterPanel returns mainPanel, so the panel and title are fully set up before
        // init().
        init();
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        return mainPanel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // An empty selection fails with a "required" message.
        List<EntityAttribute> selectedAttribute = attributesField.getSelected();
        if (selectedAttribute.isEmpty()) {
            return new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", "primary key attribute"));
        }
        // Only a single-column key has its Java type checked; a selection of two or more columns
        // passes. The type's class name must appear in SUITABLE_JAVA_TYPE, and a null type throws
        // from requireNonNull. Returning null means the input is valid.
        if (selectedAttribute.size() == 1) {
            EntityAttribute attribute = selectedAttribute.get(0);
            if (!DbMappingGenerator.SUITABLE_JAVA_TYPE.contains(Objects.requireNonNull(attribute.getType()).getClassName())) {
                return new ValidationInfo(DbFirstResourceBundle.message("ChoosePkEditor.unsupportedPrimaryKeyType"));
            }
        }
        return null;
    }

    /**
     * Reads the live checkbox state, so it returns whatever is ticked when it is called.
     */
    public List<EntityAttribute> getSelected() {
        return attributesField.getSelected();
    }
}
