/*
 * Edits an entity's instance name, kept in its name pattern as a format string and a
 * comma-separated attribute list joined by '|', such as "%s %s|name,code". bindEntity fills the
 * list builder with candidate and already chosen attributes and puts the text before the first '|'
 * into the pattern field. While that field holds only space-separated %s markers, each attribute
 * transfer or removal regenerates it. apply requires the pattern and the attributes to be both set
 * or both empty, and a '#' pattern to name a usable method. It then writes the combined string and
 * saves.
 */
package com.telsaria.studio.ui.instancename;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.backend.metadata.EntityPersister;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.AttributeModel;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.datamodel.EntityEditor;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InstanceNamePanel
        extends StudioPanel
        implements EntityEditor
{
    protected App app;

    protected EntityModel entity;
    protected Messages messages;
    protected EntityPersister service;
    protected CodeNavigator navigator;

    protected ListBuilder attributeSelector;
    protected ActionField patternField;

    public InstanceNamePanel(App app, Messages messages, EntityPersister service) {
        this.app = app;
        this.messages = messages;
        this.service = service;
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setHeight("-1px");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

        patternField = new ActionField(messages.getMessage("InstanceNamePanel.namePattern"), navigator);
        patternField.setImmediate(true);
        patternField.setAction(new PatternFieldAction(this));
        patternField.setWidth("200px");
        patternField.addValidator(new PatternValidator(this));
        addComponent(patternField);

        // attributeSelector is null until this call, so the call must come before the selector is
        // added to the panel.
        initAttributeSelector();
        addComponent(attributeSelector);
    }

    public void setNavigator(CodeNavigator navigator) {
        this.patternField.setCodeNavigator(navigator);
    }

    /**
     * Replaces all previous state with that of the given entity. A pattern that then fails
     * validation is reported in a notification but stays in the field.
     */
    @Override
    public void bindEntity(EntityModel entity) {
        this.entity = entity;
        // The TreeSet orders candidates by AttributeModel's natural ordering and drops any
        // attribute that appears both among the additional attributes and among the entity's own.
        Set<AttributeModel> attributes = new TreeSet<>();
        attributeSelector.clearItems();
        patternField.setValue(null);
        for (AttributeModel instanceNamePart : DbMetadataService.getAdditionalAttributes(entity)) {
            attributes.add(instanceNamePart);
        }

        for (AttributeModel attribute : entity.getAttributes()) {
            attributes.add(attribute);
        }
        for (AttributeModel container : attributes) {
            attributeSelector.addAvailableItem(container);
        }
        attributeSelector.setItems(new ArrayList<AttributeModel>(DbMetadataService.getNamePatternAttributes(entity, false)));

        if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
            // split takes a regex, so the pipe is escaped. Only the format part goes to the field:
            // "%s - %s|name,code" gives "%s - %s", and a stored value starting with '|' gives an
            // empty field.
            String[] parts = entity.getNamePattern().split("\\|");
            patternField.setValue(parts[0]);
        }
        try {
            patternField.validate();
            patternField.setComponentError(null);
        }
        catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
        }
    }

    /**
     * Returns false and leaves the entity untouched when validation or a consistency check fails.
     * Otherwise it sets the name pattern and saves through the persister, even when it only clears
     * the pattern to null.
     */
    @Override
    public boolean apply(EntityModel entity) {
        try {
            patternField.validate();
            patternField.setComponentError(null);
        }
        catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
            return false;
        }
        String namePattern = patternField.getValue();
        String namePatternProperties = Joiner.on(',').join(attributeSelector.getItems());
        if (Strings.isNullOrEmpty(namePattern) && Strings.isNullOrEmpty(namePatternProperties)) {
            entity.setNamePattern(null);
        }
        else if (!Strings.isNullOrEmpty(namePattern) && Strings.isNullOrEmpty(namePatternProperties)) {
            app.showTrayNotificationWithDescription("Validation error", messages.getMessage("InstanceNamePanel.emptyNamePatternAttributes"));
            return false;
        }
        else if (Strings.isNullOrEmpty(namePattern) && !Strings.isNullOrEmpty(namePatternProperties)) {
            app.showTrayNotificationWithDescription("Validation error", messages.getMessage("InstanceNamePanel.emptyNamePattern"));
            return false;
        }
        else {
            if (!isValidPattern(entity, namePattern)) {
                app.showTrayNotificationWithDescription("Validation error", messages.getMessage("InstanceNamePanel.incorrectMethod"));
                return false;
            }
            // Both parts are non-empty here, so pattern "%s %s" with items printing as name and
            // code stores "%s %s|name,code".
            entity.setNamePattern(Strings.nullToEmpty(namePattern)+'|'+Strings.nullToEmpty(namePatternProperties));
        }
        service.save(entity, true);
        return true;
    }

    /**
     * A trimmed pattern starting with '#' must name an entity method that takes no parameters and
     * has type "String". Every '#' is stripped first, so "#getCaption" looks up getCaption. Any
     * other pattern passes here and is left to the validator.
     */
    private boolean isValidPattern(EntityModel entity, String namePattern) {
        namePattern = Strings.nullToEmpty(namePattern).trim();
        if (namePattern.length()!=0 && namePattern.charAt(0)=='#') {
            namePattern = namePattern.replace("#", "");
            List<MethodModel> methods = entity.getMethods();
            for (MethodModel m : methods) {
                if (m.getName().equals(namePattern) && m.getParamNames().length==0 && m.getType().equals("String"))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void reset() {
        //nothing to do here
    }

    @Override
    public void focusPattern() {
        if (patternField != null && FormHelper.isEditable(patternField)) {
            patternField.focus();
        }
    }

    public void setButtonEnabled(boolean enabled) {
        if (patternField.getButton() != null) {
            patternField.getButton().setEnabled(enabled);
        }
    }

    private void configureTable(Table table) {
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(true);
        table.setImmediate(true);
        table.setWidth("200px");
        table.setHeight("300px");
    }

    /**
     * The regex accepts an empty value or %s markers separated by single whitespace characters.
     * Only such a value is regenerated, so a hand-written pattern like "%s - %s" survives
     * attribute changes. A null value counts as empty. Example: "%s %s" with three selected items
     * becomes "%s %s %s".
     */
    final void onAttributesChanged() {
        String defaultPattern = "^$|%s(\\s%s)*";
        String pattern = patternField.getValue();
        if (pattern == null) {
            pattern = "";
        }
        if (pattern.matches(defaultPattern)) {
            patternField.setValue(buildPattern(attributeSelector.getItems()));
        }
    }

    /**
     * Produces one %s per item, separated by single spaces, so three items give "%s %s %s". The
     * result always matches the regex in onAttributesChanged, so later attribute changes keep
     * regenerating it.
     */
    private String buildPattern(Collection<?> items) {
        if (items.isEmpty()) {
            return "";
        } else if (items.size() == 1) {
            return "%s";
        } else {
            StringBuilder sb = new StringBuilder("%s");
            for (int i = 1; i < items.size(); i++) {
                sb.append(" %s");
            }
            return sb.toString();
        }
    }

    private void initAttributeSelector() {
        attributeSelector = new AttributeSelect(this,
                messages.getMessage("InstanceNamePanel.availableAttrs"),
                messages.getMessage("InstanceNamePanel.namePatternAttrs"));
        attributeSelector.setExclusive(false);
        attributeSelector.setWidthUndefined();

        attributeSelector.setHeight(400, Sizeable.Unit.PIXELS);
        attributeSelector.setImmediate(true);
    }

    /**
     * The window uses this to preselect attributes when a name pattern can be suggested for a
     * read-only entity.
     */
    public void refreshAttributes() {
        this.attributeSelector.selectAll();
    }
}
