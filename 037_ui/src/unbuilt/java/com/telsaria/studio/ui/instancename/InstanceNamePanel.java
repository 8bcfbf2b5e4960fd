/*
 * Edits an entity's instance-name setting, stored as "pattern|attr1,attr2": a format pattern in a
 * code field plus an ordered choice of attributes in a dual list. setEntity fills the list with
 * inherited and own properties, selects the current name attributes and shows the pattern part.
 * applyChanges validates both halves, joins them back and passes the entity to the updater.
 * PatternValidator reads the selected attributes to check the pattern, and refreshPattern rewrites
 * a pattern made only of placeholders so that it matches the number of selected attributes.
 */
package com.telsaria.studio.ui.instancename;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.EntityUpdater;
import com.telsaria.studio.common.model.EntityMethod;
import com.telsaria.studio.common.model.EntityProperty;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.CodeField;
import com.telsaria.studio.ui.common.DualListSelect;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.attribute.EntityPanel;
import com.telsaria.studio.ui.CodeNavigator;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InstanceNamePanel extends StudioPanel implements EntityPanel {

    protected Entity entity;

    protected CodeField patternField;
    protected DualListSelect attributeList;

    protected CodeNavigator codeNavigator;
    protected App app;
    protected Messages messages;
    protected EntityUpdater patternService;

    public InstanceNamePanel(App app, Messages messages, EntityUpdater patternService) {
        this.app = app;
        this.messages = messages;
        this.patternService = patternService;

        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        content.setHeight("-1px");
        setContent(content);
        setSizeFull();
        setStyleName("light-bg");

        // codeNavigator has not been assigned yet, so null is passed here and the navigator is
        // supplied later through bindCodeNavigator.
        patternField = new CodeField(messages.getMessage("InstanceNamePanel.namePattern"), codeNavigator);
        patternField.setImmediate(true);
        patternField.setAction(new PatternNavigator(this));
        patternField.setWidth("200px");
        patternField.addValidator(new PatternValidator(this));
        addComponent(patternField);

        createAttributeList();
        addComponent(attributeList);
    }

    public void bindCodeNavigator(CodeNavigator codeNavigator) {
        this.patternField.setCodeNavigator(codeNavigator);
    }

    @Override
    public void setEntity(Entity entity) {
        this.entity = entity;

        // The TreeSet orders properties by their natural ordering and keeps the first of any that
        // compare equal, so an inherited property wins over an own property that compares equal to
        // it.
        Set<EntityProperty> sortedProperties = new TreeSet<EntityProperty>();

        attributeList.clearItems();
        patternField.setValue(null);

        for (EntityProperty property : (Collection<EntityProperty>) (Collection) EntityUtils.getInheritedAttributes(entity)) {
            sortedProperties.add(property);
        }
        for (EntityProperty property : (List<EntityProperty>) (List) entity.getAttributes()) {
            sortedProperties.add(property);
        }

        for (EntityProperty property : sortedProperties) {
            attributeList.addItem(property);
        }

        List attrSelected = new ArrayList();
        attrSelected.addAll(EntityUtils.getNamePatternAttributes(entity, false));

        attributeList.setSelectedItems(attrSelected);

        if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
            String np = entity.getNamePattern();
            String[] split = np.split("\\|");
            // Only the text before the first '|' goes into the field; for "%s - %s|name,code" the
            // field shows "%s - %s".
            patternField.setValue(split[0]);
        }

        try {
            // Validating right away flags a stored pattern that no longer fits the selected
            // attributes.
            patternField.validate();
            patternField.setComponentError(null);
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
        }
    }

    private void styleTable(Table table) {
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(true);
        table.setImmediate(true);
        table.setWidth("200px");
        table.setHeight("300px");
    }


    @Override
    public boolean applyChanges(Entity entity) {
        try {
            patternField.validate();
            patternField.setComponentError(null);
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }

        String pattern = (String) patternField.getValue();
        // Items are joined by their toString with commas, and an empty selection gives "", which
        // the emptiness checks below rely on.
        String attributeList = Joiner.on(',').join(this.attributeList.getSelectedItems());

        // If both halves are empty, the setting is cleared. If exactly one is empty, or a '#'
        // method reference does not resolve, a message is shown and false is returned before any
        // update.
        if (Strings.isNullOrEmpty(pattern) && Strings.isNullOrEmpty(attributeList)) {
            entity.setNamePattern(null);
        } else {
            if (!Strings.isNullOrEmpty(pattern) && Strings.isNullOrEmpty(attributeList)) {
                app.showError("Validation error", messages.getMessage("InstanceNamePanel.emptyNamePatternAttributes"));
                return false;
            }

            if (Strings.isNullOrEmpty(pattern) && !Strings.isNullOrEmpty(attributeList)) {
                app.showError("Validation error", messages.getMessage("InstanceNamePanel.emptyNamePattern"));
                return false;
            }

            if (!isPatternValid(entity, pattern)) {
                app.showError("Validation error", messages.getMessage("InstanceNamePanel.incorrectMethod"));
                return false;
            }

            // The pattern "%s - %s" with attributes printing as name and code is stored as "%s -
            // %s|name,code".
            String instanceName = Strings.nullToEmpty(pattern) + "|" + Strings.nullToEmpty(attributeList);

            entity.setNamePattern(instanceName);
        }

        // Reached only when the setting was cleared or fully accepted.
        patternService.update(entity, true);

        return true;
    }

    /**
     * A blank pattern passes. One starting with '#' passes only if the entity declares a method of
     * that name with no parameters and type "String". Any other pattern passes here because format
     * checks are left to the validator. replace strips every '#', so "#get#Name" looks up
     * "getName".
     */
    private boolean isPatternValid(Entity entity, String pattern) {
        String p = Strings.nullToEmpty(pattern).trim();
        if (p.length() == 0)
            return true;

        if (p.charAt(0) == '#') {
            String methodName = p.replace("#", "");
            for (EntityMethod m : (List<EntityMethod>) (List) entity.getMethods()) {
                if (m.getName().equals(methodName)) {
                    if (m.getParamNames().length == 0 && m.getType().equals("String"))
                        return true;
                }
            }
            return false;
        }

        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void activate() {
        if (patternField != null && FormHelper.isEditable(patternField)) {
            patternField.focus();
        }
    }

    public void setButtonEnabled(boolean enabled) {
        if (patternField.getButton() != null) {
            patternField.getButton().setEnabled(enabled);
        }
    }


    /**
     * Regenerates the pattern only when the field is empty or holds nothing but "%s" placeholders
     * separated by single spaces, so a hand-written pattern is kept; "%s %s" with three selected
     * attributes becomes "%s %s %s".
     */
    final void refreshPattern() {
        final CodeField f = patternField;
        String curPattern = f.getValue();
        curPattern = curPattern == null ? "" : curPattern.toString();

        if (curPattern.matches("^$|%s(\\s%s)*")) {
            Collection<?> props = attributeList.getSelectedItems();
            String pattern = buildPattern(props);
            f.setValue(pattern);
        }
    }

    /**
     * Returns one "%s" per property, joined by spaces: none gives "" and three give "%s %s %s".
     */
    private String buildPattern(Collection<?> properties) {
        if (properties.isEmpty())
            return "";

        if (properties.size() == 1)
            return "%s";

        final StringBuilder sb = new StringBuilder("%s");
        for (int i = 1; i < properties.size(); i++)
            sb.append(" %s");

        return sb.toString();
    }

    private void createAttributeList() {
        attributeList = new AttributePicker(this,
                messages.getMessage("InstanceNamePanel.availableAttrs"),
                messages.getMessage("InstanceNamePanel.namePatternAttrs")
        );
        // Sorting is turned off; setEntity already adds the items in TreeSet order.
        attributeList.setSortingEnabled(false);
        attributeList.setWidthUndefined();
        attributeList.setHeight(400f, Sizeable.Unit.PIXELS);
        attributeList.setImmediate(true);
    }

}
