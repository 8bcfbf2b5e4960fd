/*
 * Edits an entity's instance name pattern: a format text field plus a list builder that chooses
 * which attributes feed the format. loadEntity fills the available attributes and puts the format
 * part of the stored value into the field. isEntityValid checks both parts and writes them back as
 * one string through the source updater. The field's validator and navigator and the list builder
 * each hold this panel. List transfers and removals can regenerate a simple pattern through
 * refreshPatternTemplate.
 */
package com.telsaria.studio.ui.ed.instancename;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityMethod;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.explorer.EntityEditorComponent;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class InstanceNamePanel extends StudioPanel implements EntityEditorComponent {

    protected App app;
    protected Entity entity;
    protected Messages messages;
    protected EntitySourceParser updater;
    protected NavigationListener codeNavigator;

    /**
     * The selected items are the pattern's attributes. Their toString values, in iteration order,
     * are joined into the stored pattern.
     */
    protected ListBuilder attributesBuilder;
    protected NavigateTextField namePatternField;

    public InstanceNamePanel(App app, Messages messages, EntitySourceParser updater) {
        this.app = app;
        this.messages = messages;
        this.updater = updater;

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setHeight("-1px");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        namePatternField = new NavigateTextField(messages.getMessage("InstanceNamePanel.namePattern"), codeNavigator);
        namePatternField.setImmediate(true);
        namePatternField.setAction(new PatternNavigator(this));
        namePatternField.setWidth("200px");
        namePatternField.addValidator(new NamePatternValidator(this));
        addComponent(namePatternField);

        createAttributesBuilder();
        addComponent(attributesBuilder);
    }

    public void setNavigator(NavigationListener navigator) {
        namePatternField.setCodeNavigator(navigator);
    }

    @Override
    public void loadEntity(Entity entity) {
        this.entity = entity;
        // The TreeSet sorts attributes by natural order. An own attribute that compares equal to
        // an inherited one is not added a second time.
        Set<Attribute> attributes = new TreeSet<>();
        // Old items and the old pattern are cleared first, so nothing from a previously loaded
        // entity remains.
        attributesBuilder.clearItems();
        namePatternField.setValue(null);

        for (Attribute attribute: EntityDesignHelper.getInheritedAttributes(entity)) {
            attributes.add(attribute);
        }

        for (Attribute attribute: entity.getAttributes()) {
            attributes.add(attribute);
        }

        for (Attribute attribute: attributes) {
            attributesBuilder.addAvailableItem(attribute);
        }

        // The selection comes from the attribute list stored in the pattern, separately from the
        // format text read below.
        attributesBuilder.setSelectedItems(new ArrayList<>(EntityDesignHelper.getNamePatternAttributes(entity, false)));

        // the stored name pattern has the form "<format>|<attribute,attribute,...>"
        if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
            // Only the part before the first '|' goes into the field; for example "%s -
            // %s|name,code" shows "%s - %s".
            String[] parts = entity.getNamePattern().split("\\|");
            if (parts.length > 0) {
                namePatternField.setValue(parts[0]);
            }
        }

        // On load, validation errors are only reported, and the loaded values stay in place.
        try {
            namePatternField.validate();
            namePatternField.setComponentError(null);
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
        }
    }

    /**
     * Besides checking, this writes the pattern into the entity and updates its source, so every
     * call has side effects.
     */
    @Override
    public boolean isEntityValid(Entity entity)
    {
        try {
            namePatternField.validate();
            namePatternField.setComponentError(null);
        } catch (Validator.InvalidValueException e) {
            app.showError("Validation error", e.getMessage());
            return false;
        }

        String namePattern = namePatternField.getValue();

        String attributesString = Joiner.on(',').join(attributesBuilder.getSelectedItems());
        // If both parts are empty, the pattern is cleared. If exactly one is empty, that is an
        // error. If both are present, the format must pass the method check and is stored as
        // format, '|', then the comma-joined attributes; for example "%s %s" with name and code
        // becomes "%s %s|name,code".
        if (Strings.isNullOrEmpty(namePattern) && Strings.isNullOrEmpty(attributesString)) {
            entity.setNamePattern(null);
        }
        else if (!Strings.isNullOrEmpty(namePattern) && Strings.isNullOrEmpty(attributesString)) {
            app.showError("Validation error", messages.getMessage("InstanceNamePanel.emptyNamePatternAttributes"));
            return false;
        }
        else if (Strings.isNullOrEmpty(namePattern) && !Strings.isNullOrEmpty(attributesString)) {
            app.showError("Validation error", messages.getMessage("InstanceNamePanel.emptyNamePattern"));
            return false;
        } else {
            if (!isValidMethodName(entity, namePattern)) {
                app.showError("Validation error", messages.getMessage("InstanceNamePanel.incorrectMethod"));
                return false;
            }
            entity.setNamePattern(Strings.nullToEmpty(namePattern) + '|' + Strings.nullToEmpty(attributesString));
        }
        // Reached only on the clear or store paths; every error path returns before the source is
        // updated.
        updater.updateEntity(entity, true);
        return true;
    }

    // a value starting with '#' must name a parameterless entity method returning String
    private boolean isValidMethodName(Entity entity, String value) {
        String methodName = Strings.nullToEmpty(value).trim();
        // Every '#' is removed, not only the first, so "#getCaption" looks up getCaption. A blank
        // value or one without a leading '#' passes without any lookup.
        if (methodName.length() != 0 && methodName.charAt(0) == '#') {
            methodName = methodName.replace("#", "");
            for (EntityMethod method : entity.getMethods()) {
                if (method.getName().equals(methodName) && method.getParamNames().length == 0 && method.getType().equals("String")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void save() {
        // Focuses the pattern field only when it can be edited; nothing is stored here.
        if (namePatternField != null && FormHelper.isEditable(namePatternField)) {
            namePatternField.focus();
        }
    }

    public void setButtonEnabled(boolean enabled) {
        // The field may have no button, in which case the call has no effect.
        if (namePatternField.getButton() != null) {
            namePatternField.getButton().setEnabled(enabled);
        }
    }

    private void configureTable(Table table) {
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(true);
        table.setImmediate(true);
        // These fixed sizes come after setSizeFull and replace its full size with 200 by 300
        // pixels.
        table.setWidth("200px");
        table.setHeight("300px");
    }

    // regenerates the pattern only while it is empty or still a plain sequence of "%s"
    final void refreshPatternTemplate() {
        NavigateTextField field = namePatternField;
        Object t = field.getValue();
        String pattern = t == null ? "" : t.toString();
        // matches() needs the whole value to fit. "%s %s" is regenerated but "Name: %s" is kept,
        // and with three selected attributes the result is "%s %s %s".
        if (pattern.matches("^$|%s(\\s%s)*")) {
            field.setValue(buildPattern(attributesBuilder.getSelectedItems()));
        }
    }

    /**
     * Builds one "%s" per item, separated by single spaces; an empty collection gives "".
     */
    private String buildPattern(Collection<?> value) {
        if (value.isEmpty()) return "";
        if (value.size() == 1) return "%s";
        StringBuilder sb = new StringBuilder("%s");
        for (int i = 1; i < value.size(); ++i) {
            sb.append(" %s");
        }
        return sb.toString();
    }

    private void createAttributesBuilder() {
        // Passing this panel lets the builder's transfer and remove callback reach back into the
        // panel.
        attributesBuilder = new AttributeListBuilder(this, messages.getMessage("InstanceNamePanel.availableAttrs"),
                messages.getMessage("InstanceNamePanel.namePatternAttrs"));
        attributesBuilder.setSortable(false);
        attributesBuilder.setWidthUndefined();
        attributesBuilder.setHeight(400, Sizeable.Unit.PIXELS);
        attributesBuilder.setImmediate(true);
    }

    public void refreshAttributeList() {
        // Called by the editor window after it has generated a default pattern.
        attributesBuilder.refreshItems();
    }
}
