/*
 * Modal dialog in which the user picks the primary key columns of a mapping entity, with one check
 * box per mapped attribute plus a generated UUID key when the entity is not a database view.
 * CheckBoxGroup keeps a two-way map between attributes and their check boxes and passes every box
 * state change to its registered listeners. The constructor uses one such listener to keep a
 * read-only text field listing the selected columns. Checking the generated-key box clears and
 * disables every other box. doValidate requires at least one selection and, for a single one, a
 * supported Java type, and getSelected hands the chosen attributes to the caller.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.telsaria.studio.backend.dbfirst.DbMappingGenerator;
import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper.IdeModalityType;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.components.panels.VerticalLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class ChoosePkEditor extends CubaDialogWrapper {
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private CheckBoxGroup attributesField;

    protected ChoosePkEditor(@Nullable Project project, MappingEntity entity) {
        super(project, false, IdeModalityType.PROJECT);

        JBTextField infoField = new JBTextField();
        // Disabled so it only displays the selected columns; the value change listener registered
        // below is the only code that writes to it.
        infoField.setEnabled(false);

        attributesField = new CheckBoxGroup();

        // Views get no generated-key option, so only their existing columns can form the key.
        if (!entity.isDbView()) {
            EntityAttribute idAttribute = entity.getAttributeByColumnName("ID", true);

            // When the entity already has a non-system attribute on column ID, the generated key
            // is placed on CUBA_ID so the two columns do not collide; otherwise it takes ID
            // itself.
            NewIdEntityAttr newIdAttr = new NewIdEntityAttr(idAttribute != null && !idAttribute.isSystem());

            attributesField.addItem(newIdAttr, DbFirstResourceBundle.message("PkEditor.createFillPk"));
        }

        for (EntityAttribute attribute : entity.getAttributes()) {
            String unmappedColumn = attribute.getAdditionalProperties().get("unmappedColumn");
            // Attributes carrying an unmappedColumn property are left out, so they can never be
            // chosen as key columns.
            if (StringUtil.isEmpty(unmappedColumn)) {
                String sqlType = DbMappingHelper.getSqlType(entity, attribute);
                attributesField.addItem(attribute, attribute.getColumn() + " (" + sqlType + ")");
            }
        }

        // Registered before the primary keys are preselected, so the programmatic selection below
        // also fills the info field. Example: selecting two columns shows their DDL manipulation
        // column names joined with a comma and a space.
        attributesField.addCheckBoxValueChangeListener((attribute, changed) -> {
            infoField.setText(StreamEx.of(attributesField.getSelected())
                    .map(EntityAttribute::getDdlManipulationColumn)
                    .joining(", "));
        });

        for (EntityAttribute item : entity.getAttributes()) {
            // The contains check is needed because setSelected looks the box up in the map and
            // would throw for an attribute that was skipped as unmapped.
            if (entity.getPrimaryKeys().contains(item.getColumn()) && attributesField.getAll().contains(item)) {
                attributesField.setSelected(item, true);
            }
        }

        mainPanel.add(attributesField.getComponent(), BorderLayout.CENTER);

        JPanel selectedColumnPanel = new JPanel(new StudioMigLayout());

        selectedColumnPanel.add(new JBLabel(DbFirstResourceBundle.message("ChoosePkEditor.selectedColumn"), SwingConstants.LEFT));
        selectedColumnPanel.add(infoField, new CC().width("100%"));

        mainPanel.add(selectedColumnPanel, BorderLayout.SOUTH);
        mainPanel.setMinimumSize(new Dimension(400, 200));

        setTitle(DbFirstResourceBundle.message("ChoosePkEditor.caption"));
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return mainPanel;
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {
        List<EntityAttribute> selected = attributesField.getSelected();
        // An empty selection is rejected. Two or more columns form a composite key and skip the
        // type check.
        if (selected.isEmpty()) {
            return new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", "primary key attribute"));
        } else if (selected.size() == 1) {
            // A single key column must have a Java type listed in
            // DbMappingGenerator.SUITABLE_JAVA_TYPE; a null type throws here instead of producing
            // a validation message.
            String className = Objects.requireNonNull(selected.get(0).getType()).getClassName();
            if (!DbMappingGenerator.SUITABLE_JAVA_TYPE.contains(className))
                return new ValidationInfo(DbFirstResourceBundle.message("ChoosePkEditor.unsupportedPrimaryKeyType"));
        }
        return null;
    }

    public List<EntityAttribute> getSelected() {
        return attributesField.getSelected();
    }

    /**
     * Vertical list of check boxes keyed by attribute. The bidirectional map lets the shared item
     * listener find the attribute behind whichever box fired.
     */
    static class CheckBoxGroup {
        private JPanel mainPanel = new JPanel(new VerticalLayout(0));
        private BiMap<EntityAttribute, JBCheckBox> map = HashBiMap.create();
        /**
         * Starts as the shared immutable empty list and is replaced by an ArrayList on the first
         * registration, so listeners must be added through addCheckBoxValueChangeListener.
         */
        private List<BiConsumer<EntityAttribute, Boolean>> valueChangeListeners = Collections.emptyList();
        private ItemListener itemListener;


        CheckBoxGroup() {
            // Fires for user clicks and for programmatic setSelected calls alike, passing the
            // attribute and the box's new state to each listener in turn.
            itemListener = e -> {
                JBCheckBox checkBox = (JBCheckBox) e.getSource();
                EntityAttribute attribute = map.inverse().get(checkBox);
                valueChangeListeners.forEach(l -> l.accept(attribute, checkBox.isSelected()));
            };
        }

        public void addItem(EntityAttribute attribute, String label) {
            JBCheckBox checkBox = new JBCheckBox(label);
            if (attribute instanceof NewIdEntityAttr) {
                // a new generated id excludes all other columns from the key
                checkBox.addItemListener(e -> {
                    // Runs on both checking and unchecking. Other boxes are always cleared, and
                    // they are re-enabled only when the generated key is unchecked. Each box that
                    // was selected fires its own change event as it is cleared.
                    for (Map.Entry<EntityAttribute, JBCheckBox> entry : map.entrySet()) {
                        if (!(entry.getKey() instanceof NewIdEntityAttr)) {
                            entry.getValue().setSelected(false);
                            entry.getValue().setEnabled(!checkBox.isSelected());
                        }
                    }
                });
            }
            checkBox.addItemListener(itemListener);
            // Each attribute gets a fresh box, so the inverse side of the BiMap never receives a
            // duplicate value.
            map.put(attribute, checkBox);
            mainPanel.add(checkBox);
        }

        final void addCheckBoxValueChangeListener(BiConsumer<EntityAttribute, Boolean> listener) {
            if (valueChangeListeners.isEmpty()) {
                valueChangeListeners = new ArrayList<>();
            }
            valueChangeListeners.add(listener);
        }

        public JComponent getComponent() {
            return mainPanel;
        }

        public void setSelected(EntityAttribute attribute, boolean selected) {
            // Throws NullPointerException for an attribute that was never passed to addItem.
            map.get(attribute).setSelected(selected);
        }

        public void setSelected(Collection<EntityAttribute> attributes, boolean selected) {
            for (EntityAttribute attr : attributes) {
                setSelected(attr, selected);
            }
        }

        public List<EntityAttribute> getSelected() {
            // Built fresh on each call from the boxes' current state rather than from any cached
            // selection.
            return StreamEx.of(map.entrySet())
                    .filter(it -> it.getValue().isSelected())
                    .map(Map.Entry::getKey)
                    .toList();
        }

        public List<EntityAttribute> getAll() {
            // Returns a copy, so callers cannot change the group's map through it.
            return new ArrayList<>(map.keySet());
        }

        public boolean isSelected(EntityAttribute attribute) {
            return map.get(attribute).isSelected();
        }
    }

    /**
     * Attribute standing for a key the generator would create. It is named id, typed UUID and
     * mapped as a plain datatype.
     */
    public static class NewIdEntityAttr extends EntityAttributeModel {
        private boolean isIdOverride;

        NewIdEntityAttr(boolean isIdOverride) {
            this.isIdOverride = isIdOverride;

            setName("id");
            setType(BasicDatatype.UUID);
            setMappingType(MappingType.DATATYPE);
            // Example: an entity with a business attribute on column ID gives isIdOverride true
            // and column CUBA_ID; without such an attribute the column is ID.
            setColumn(isIdOverride ? "CUBA_ID" : "ID");
        }

        public boolean isIdOverride() {
            return isIdOverride;
        }
    }
}
