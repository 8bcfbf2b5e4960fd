/*
 * Designer panel for editing an entity's instance-name pattern: a format-string field plus a list
 * of attributes whose values fill its placeholders. showModel loads the available attributes,
 * fills the selected list from EntityUtils.getNamePatternAttributes, and puts the part of the
 * stored pattern before '|' into the field. accepts validates both parts and rejects a pattern
 * without attributes or attributes without a pattern. It also checks a '#method' pattern against
 * the entity's methods, then writes 'pattern|attributes' back and persists the entity. The
 * validator, the navigator and the attribute list all reach back into this panel's fields.
 */
package com.telsaria.studio.ui.designer.instancename;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.persistence.EntityUtils;
import com.telsaria.studio.backend.persistence.Persister;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityMethod;
import com.telsaria.studio.common.model.PropertyInfo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.designer.DesignerPanel;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class InstanceNamePanel extends StudioPanel implements DesignerPanel {

    protected App app;
    protected Entity model;
    protected Messages messages;
    protected Persister persister;
    protected NavigationListener codeNavigator;

    protected ActionField namePatternField;
    protected ListBuilder attributesList;

    public InstanceNamePanel(App app, Messages messages, Persister persister) {
        this.app = app;
        this.messages = messages;
        this.persister = persister;

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setHeight("-1px");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        namePatternField = new ActionField(messages.getMessage("InstanceNamePanel.namePattern"), codeNavigator);
        namePatternField.setImmediate(true);
        namePatternField.setAction(new PatternNavigator(this));
        namePatternField.setWidth("200px");
        // The validator formats the pattern against the currently selected attributes, so its
        // result changes as the selection changes.
        namePatternField.addValidator(new NamePatternValidator(this));

        addComponent(namePatternField);

        createAttributesList();
        addComponent(attributesList);
    }

    /**
     * Forwards the listener straight to the pattern field.
     */
    public void setCodeNavigator(NavigationListener codeNavigator) {
        namePatternField.setCodeNavigator(codeNavigator);
    }

    @Override
    public void showModel(Entity model) {
        this.model = model;

        // A TreeSet drops duplicates between system and own attributes and sorts them by
        // PropertyInfo's natural ordering.
        Set<PropertyInfo> attributesSet = new TreeSet<>();

        // Clearing first keeps items of the previously shown entity out of the list.
        attributesList.clear();
        namePatternField.setValue(null);

        for (PropertyInfo property : EntityUtils.getSystemAttributes(model)) {
            attributesSet.add(property);
        }
        for (PropertyInfo property : model.getAttributes()) {
            attributesSet.add(property);
        }

        for (PropertyInfo property : attributesSet) {
            attributesList.addItem(property);
        }

        // The selected side is replaced wholesale with the entity's stored name-pattern
        // attributes.
        attributesList.setItems(new ArrayList<Object>(EntityUtils.getNamePatternAttributes(model, false)));

        if (!Strings.isNullOrEmpty(model.getNamePattern())) {
            // Only the format part before the first '|' goes into the field; for example, '%s
            // %s|name,code' shows '%s %s'.
            String[] split = model.getNamePattern().split("\\|");
            namePatternField.setValue(split[0]);
        }

        // Errors are reported as a tray message rather than thrown, so loading a model with a bad
        // stored pattern still completes.
        try {
            namePatternField.validate();
            namePatternField.setComponentError(null);
        } catch (InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
        }
    }

    /**
     * Returns false, after a tray message, for any invalid state; on success it changes the model
     * and persists it.
     */
    @Override
    public boolean accepts(Entity model) {
        try {
            namePatternField.validate();
            namePatternField.setComponentError(null);
        } catch (InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
            return false;
        }

        String pattern = namePatternField.getValue();
        // Selected items are joined by their toString with commas, so name and code become
        // 'name,code'; an empty selection gives the empty string.
        String attributes = Joiner.on(',').join(attributesList.getItems());

        if (Strings.isNullOrEmpty(pattern) && Strings.isNullOrEmpty(attributes)) {
            model.setNamePattern(null);
        } else if (!Strings.isNullOrEmpty(pattern) && Strings.isNullOrEmpty(attributes)) {
            app.showTrayMessageWithDescription("Validation error", messages.getMessage("InstanceNamePanel.emptyNamePatternAttributes"));
            return false;
        } else if (Strings.isNullOrEmpty(pattern) && !Strings.isNullOrEmpty(attributes)) {
            app.showTrayMessageWithDescription("Validation error", messages.getMessage("InstanceNamePanel.emptyNamePattern"));
            return false;
        } else {
            if (!isValidMethod(model, pattern)) {
                app.showTrayMessageWithDescription("Validation error", messages.getMessage("InstanceNamePanel.incorrectMethod"));
                return false;
            } else {
                // Stored as 'format|attributes', for example '%s - %s|name,code', which is the
                // form showModel splits on '|'.
                model.setNamePattern(Strings.nullToEmpty(pattern) + '|' + Strings.nullToEmpty(attributes));
            }
        }

        // Only the cleared and stored branches reach here; every error path has already returned.
        persister.persist(model, true);
        return true;

    }

    /**
     * Plain format strings pass. A trimmed pattern starting with '#' must name an entity method
     * with no parameters that returns String. All '#' characters are removed first, so '#getTitle'
     * looks up getTitle.
     */
    private boolean isValidMethod(Entity model, String pattern) {
        pattern = Strings.nullToEmpty(pattern).trim();
        if (pattern.length() == 0 || pattern.charAt(0) != '#') return true;
        final String methodName = pattern.replace("#", "");
        for (EntityMethod method : model.getMethods()) {
            //only methods with name, without parameters and with return type String are allowed
            if (method.getName().equals(methodName) && method.getParamNames().length == 0 && method.getType().equals("String")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
    }

    @Override
    public void focusEditor() {
        if(namePatternField != null && FormHelper.isEditable(namePatternField))
        namePatternField.focus();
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

    /** Fills the name pattern with one placeholder per selected attribute. */
    final void fillDefaultPattern() {
        ActionField pattern = namePatternField;
        // The regex accepts only an empty value or one made purely of '%s' placeholders separated
        // by single spaces, such as '%s %s'. Such a value is regenerated to fit the current
        // attribute count, while any hand-written text is left alone.
        String value = pattern.getValue();
        // Don't set default pattern if already set any
        if ((value == null ? "" : value.toString()).matches("^$|%s(\\s%s)*"))
            pattern.setValue(buildPattern(attributesList.getItems()));
    }

    /**
     * Builds one '%s' per item, separated by single spaces: three items give '%s %s %s', and none
     * gives the empty string.
     */
    private String buildPattern(final Collection<?> items) {
        if (items.isEmpty()) return "";
        if (items.size() == 1) return "%s";
        StringBuilder result = new StringBuilder("%s");
        for (int i = 1; i < items.size(); ++i)
            result.append(" %s");
        return result.toString();
    }

    private void createAttributesList() {
        // Using PatternAttributesList means transfers and removals notify this panel.
        attributesList = new PatternAttributesList(this, messages.getMessage("InstanceNamePanel.availableAttrs"),
                messages.getMessage("InstanceNamePanel.namePatternAttrs"));
        attributesList.setUniqueItems(false);
        attributesList.setWidthUndefined();
        attributesList.setHeight(400, Unit.PIXELS);
        attributesList.setImmediate(true);
    }
}
