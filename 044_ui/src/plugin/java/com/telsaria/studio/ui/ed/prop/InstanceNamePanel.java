/*
 * Lets the user edit an entity's instance name pattern as two parts: a format string in a text
 * field and a choice of attributes in a list builder. activate loads both parts from the entity
 * and its attributes; commit checks them and writes them back joined by '|'. Transferring or
 * removing attributes regenerates the format through changeNamePattern. NamePatternValidator reads
 * the chosen attributes from patternAttrs to check the format.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.ListBuilder;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InstanceNamePanel extends StudioPanel {

    protected EntityModel entity;
    protected ListBuilder patternAttrs;
    protected TextField namePattern;

    public InstanceNamePanel() {
        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("-1px");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");
        namePattern = new TextField(EntityResourceBundle.message("InstanceNamePanel.namePattern"));
        namePattern.setImmediate(true);
        namePattern.setWidth("200px");
        namePattern.addValidator(new NamePatternValidator(this));
        namePattern.setNullRepresentation("");
        addComponent(namePattern);
        createListBuilder();
        addComponent(patternAttrs);
    }

    /**
     * Must run before commit, since it stores the entity and fills the list builder; the text
     * field is cleared first so an earlier entity's format never remains when this entity has
     * none.
     */
    public void activate(EntityModel entity, Collection<EntityAttribute> newAttrs) {
        this.entity = entity;
        // A TreeSet keeps the offered attributes sorted and drops an attribute that is both
        // inherited and new.
        Set<EntityAttribute> allAttributes = new TreeSet<>();

        patternAttrs.removeAllItems();
        namePattern.setValue(null);
        allAttributes.addAll(EntityDesignHelper.getInheritedAttributes(entity));
        allAttributes.addAll(newAttrs);

        for (EntityAttribute attr : allAttributes) {
            patternAttrs.addItem(attr);
        }

        patternAttrs.setValue(new ArrayList<>(EntityDesignHelper.getNamePatternAttributes(entity, newAttrs, false)));
        // stored name pattern has the form "<format>|<attr1>,<attr2>,..."
        if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
            // Only the format part before '|' goes into the text field; for a stored "%s
            // %s|name,code" the field shows "%s %s".
            String[] pattern = entity.getNamePattern().split("\\|");
            if (pattern.length > 0) {
                namePattern.setValue(pattern[0]);
            }
        }

        // A failed check here only shows a notification; the loaded values stay so the user can
        // correct them.
        try {
            namePattern.validate();
            namePattern.setComponentError(null);
        } catch (Validator.InvalidValueException e) {
            CubaNotificationsManager.showNotification("Validation error", e.getMessage());
        }
    }

    /**
     * Returns false and leaves the entity untouched whenever a check fails; method names are
     * looked up on the entity passed here.
     */
    public boolean commit(EntityModel entity) {
        try {
            namePattern.validate();
            namePattern.setComponentError(null);
        } catch (Validator.InvalidValueException e) {
            CubaNotificationsManager.showNotification("Validation error", e.getMessage());
            return false;
        }
        String valueName = (String) namePattern.getValue();
        String namePatternAttrs = Joiner.on(',').join(patternAttrs.getValue());
        // Both parts empty clears the stored pattern, while exactly one empty part is rejected
        // below, since the "format|attrs" form needs both.
        if (Strings.isNullOrEmpty(valueName) && Strings.isNullOrEmpty(namePatternAttrs)) {
            entity.setNamePattern(null);
        }
        else {
            if (!Strings.isNullOrEmpty(valueName) && Strings.isNullOrEmpty(namePatternAttrs)) {
                CubaNotificationsManager.showNotification("Validation error", EntityResourceBundle.message("InstanceNamePanel.emptyNamePatternAttributes"));
                return false;
            }
            if (Strings.isNullOrEmpty(valueName) && !Strings.isNullOrEmpty(namePatternAttrs)) {
                CubaNotificationsManager.showNotification("Validation error", EntityResourceBundle.message("InstanceNamePanel.emptyNamePattern"));
                return false;
            }
            if (!methodCheck(entity, valueName)) {
                CubaNotificationsManager.showNotification("Validation error", EntityResourceBundle.message("InstanceNamePanel.incorrectMethod"));
                return false;
            }
            // A format "%s - %s" with attributes joined as "name,code" is stored as "%s -
            // %s|name,code".
            entity.setNamePattern(Strings.nullToEmpty(valueName) + '|' +
                    Strings.nullToEmpty(namePatternAttrs));
        }
        return true;
    }

    // A pattern starting with '#' names a method; it must exist, take no parameters and return String
    private boolean methodCheck(Entity entity, String value) {
        // A value that is empty or does not start with '#' after trimming passes unchecked.
        String s = Strings.nullToEmpty(value).trim();
        if (s.length() == 0 || s.charAt(0) != '#')
            return true;

        // Every '#' is removed, so "#getCaption" looks for a method named getCaption.
        String methodName = s.replace("#", "");
        for (Method method : entity.getMethods()) {
            if (method.getName().equals(methodName) && method.getParamNames().length == 0
                    && method.getType().equals("String")) {
                return true;
            }
        }
        return false;
    }

    public void openingFocus() {
        if ((namePattern != null) && (FormHelper.isEditable((Field) namePattern))) {
            namePattern.focus();
        }
    }

    // Regenerates the pattern only if it is empty or still in the generated "%s %s ..." form
    final void changeNamePattern() {
        Object value = namePattern.getValue();
        String s = value == null ? "" : value.toString();
        // The regex matches an empty value or "%s", "%s %s" and so on, so a format the user
        // edited, such as "%s - %s", is kept when attributes change.
        if (s.matches("^$|%s(\\s%s)*")) {
            Collection<?> vals = (Collection<?>)patternAttrs.getValue();
            namePattern.setValue(generateDefaultNamePattern(vals));
        }
    }

    /**
     * Builds one "%s" per attribute, separated by spaces: three attributes give "%s %s %s", none
     * gives an empty string.
     */
    private String generateDefaultNamePattern(Collection<?> v) {
        if (v.isEmpty())
            return "";

        if (v.size() == 1)
            return "%s";

        StringBuilder sb = new StringBuilder("%s");
        for (int i = 1; i < v.size(); i++)
            sb.append(" %s");
        return sb.toString();
    }

    private void createListBuilder() {
        patternAttrs = new ListBuilder(EntityResourceBundle.message("InstanceNamePanel.availableAttrs"), EntityResourceBundle.message("InstanceNamePanel.namePatternAttrs")) {
            @Override
            protected void valueChange(ChangeType type) {
                // Regenerates the format when attributes are transferred or removed; other change
                // types leave it alone.
                if ((type == ChangeType.TRANSFER) || (type == ChangeType.REMOVE))
                    changeNamePattern();
            }
        };
        patternAttrs.setSingleMode(false);
        patternAttrs.setWidthUndefined();
        patternAttrs.setHeight(400.0f, Sizeable.Unit.PIXELS);
        patternAttrs.setImmediate(true);
    }

    public void selectNamePatternAttributes() {
        patternAttrs.selectAllSelected();
    }
}
