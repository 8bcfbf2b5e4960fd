/*
 * Supplies a dialog in which the user picks which persistent attributes of an entity are related
 * properties of one of its attributes. The constructor stores its arguments and calls init(),
 * which fills the selected list from the attribute's current related properties and the available
 * list from the remaining persistent attributes. It then lets the dialog framework build its
 * content. Each time the panel's selection is saved, the chosen names are copied into the shared
 * value set. On OK that set is handed to the CommitListener.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.entity.AttributesSelectionPanel;
import com.intellij.openapi.project.Project;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.JBList;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class RelatedPropertiesEditor extends CubaDialogWrapper {

    private AttributesSelectionPanel relatedProperties;
    private Entity entity;
    private EntityAttribute entityAttribute;
    private CommitListener commitListener;
    /**
     * Only saveSelection fills this set, and doOKAction passes it to the listener; LinkedHashSet
     * keeps the order of the selected list and drops repeated names.
     */
    Set<String> value = new LinkedHashSet<>();

    public RelatedPropertiesEditor(Project project,
                                   Entity entity,
                                   EntityAttribute entityAttribute,
                                   CommitListener commitListener) {
        super(project);

        this.entity = entity;
        this.entityAttribute = entityAttribute;
        this.commitListener = commitListener;

        setTitle(EntityResourceBundle.message("RelatedPropertiesEditor.caption"));
        // Called after the fields are assigned, because init() reads entity and entityAttribute.
        init();
    }

    @Override
    protected void init() {
        relatedProperties = new AttributesSelectionPanel() {
            @Override
            protected void saveSelection(JBList<String> list) {
                // Clears and refills rather than adding, so the set mirrors exactly the current
                // selected list, including the empty case.
                value.clear();
                value.addAll(getFromList(list));
            }
        };
        relatedProperties.setPreferredSize(new Dimension(400, 320));

        CollectionListModel<String> availableAttributesModel = relatedProperties.getAvailableAttributesModel();
        CollectionListModel<String> selectedAttributesModel = relatedProperties.getSelectedAttributesModel();

        // This local list of names shadows the panel field for the rest of init(); the filter
        // below uses it to keep names that are already selected out of the available list.
        List<String> relatedProperties = new ArrayList<>(entityAttribute.getMetaPropertyRelatedProperties());
        selectedAttributesModel.add(relatedProperties);

        // The TreeSet orders the attributes by EntityAttribute's own ordering and merges inherited
        // and own attributes that compare equal.
        Set<EntityAttribute> availableProperties = new TreeSet<>();
        availableProperties.addAll(EntityDesignHelper.getInheritedAttributes(entity));
        availableProperties.addAll(entity.getAttributes());
        availableProperties.removeIf((attribute) -> !attribute.isPersistent());

        availableAttributesModel.add(availableProperties.stream()
                .map(EntityAttribute::getName)
                .filter(name -> !relatedProperties.contains(name))
                .collect(Collectors.toList()));

        // Must come last, since the dialog framework builds the content through
        // createCenterPanel(), which returns the panel assigned above.
        super.init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return relatedProperties;
    }

    @Override
    protected void doOKAction() {
        // The listener runs before the dialog closes and receives whatever saveSelection last
        // stored.
        commitListener.commit(value);
        super.doOKAction();
    }

    public interface CommitListener {
        void commit(Set<String> relatedProperties);
    }
}
