/*
 * Holds a Set of property names as a Vaadin custom field, shown as comma-joined text beside a
 * pencil button. The button builds a modal window with a twin-column selector over the entity's
 * inherited and own persistent attributes, plus any names already in the value. OK writes the
 * chosen names back through setValue, and setInternalValue then refreshes the text. Making the
 * field read-only also disables the button, so the value can then no longer be edited.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;
import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The embedded designer's field of a meta property attribute's related properties, as the web
 * studio's field of that name: read-only text that lists them, and an edit button that opens a
 * window to pick them among the persistent attributes of the entity.
 */
public class RelatedPropertiesField extends CustomField<Set> {

    private final MainUi mainUi;
    private final EntityModel entity;
    /**
     * The attribute being edited; it is left out of the choices by identity, so it cannot relate
     * to itself.
     */
    private final EntityAttribute entityAttribute;

    private final TextField textField = new TextField();
    private final Button editButton = new StudioButton();

    public RelatedPropertiesField(String caption, MainUi mainUi, EntityModel entity, EntityAttribute entityAttribute) {
        this.mainUi = mainUi;
        this.entity = entity;
        this.entityAttribute = entityAttribute;
        setCaption(caption);

        textField.setNullRepresentation("");
        textField.setWidth("100%");
        // Typing is disabled, so the value changes only through the editor and the text stays in
        // step with the value.
        textField.setReadOnly(true);

        editButton.setIcon(FontAwesome.PENCIL);
        editButton.addClickListener(event -> editRelatedProperties());
    }

    @Override
    protected Component initContent() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth("100%");
        layout.addComponent(textField);
        layout.addComponent(editButton);
        layout.setExpandRatio(textField, 1);
        return layout;
    }

    @Override
    public Class<? extends Set> getType() {
        return Set.class;
    }

    @Override
    protected void setInternalValue(Set newValue) {
        // Vaadin refuses setValue on a read-only TextField, so the text field is unlocked only for
        // the update and then locked again.
        super.setInternalValue(newValue);
        textField.setReadOnly(false);
        textField.setValue(convertToString(newValue));
        textField.setReadOnly(true);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        // The text field stays read-only in every state, so only the button needs toggling.
        editButton.setEnabled(!readOnly);
    }

    /**
     * A Set is shown comma-joined, e.g. {a, b} gives "a, b". Any other value, including null,
     * shows as empty.
     */
    private String convertToString(Object value) {
        if (value instanceof Set) {
            return StringUtils.join((Set) value, ", ");
        }
        return "";
    }

    private void editRelatedProperties() {
        // A null value starts the editor with nothing selected.
        List<String> selected = new ArrayList<>();
        if (getValue() != null) {
            for (Object name : getValue()) {
                selected.add(String.valueOf(name));
            }
        }

        // Inherited and own persistent attributes, by name.
        Set<String> available = new TreeSet<>();
        // The helper's result is copied into a new list, so appending the entity's own attributes
        // leaves the helper's collection untouched.
        Collection<EntityAttribute> attributes = new ArrayList<>(EntityDesignHelper.getInheritedAttributes(entity));
        attributes.addAll(entity.getAttributes());
        for (EntityAttribute attribute : attributes) {
            if (attribute.isPersistent() && attribute != entityAttribute) {
                available.add(attribute.getName());
            }
        }
        // Names already in the value are kept as options even if they are no longer persistent
        // attributes, so opening and confirming the editor does not drop them. The TreeSet lists
        // every option alphabetically.
        available.addAll(selected);

        StudioWindow window = new StudioWindow(EntityResourceBundle.message("RelatedPropertiesEditor.caption"));
        window.setModal(true);
        window.setResizable(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        window.setContent(layout);

        TwinColSelect select = new TwinColSelect(null, available);
        select.setWidth("400px");
        select.setRows(12);
        // Preselects the current value so the right column starts with it.
        select.setValue(new LinkedHashSet<>(selected));
        layout.addComponent(select);

        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setSpacing(true);
        Button okButton = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.OK), event -> {
            Set<?> chosen = (Set<?>) select.getValue();
            // Names already selected keep their order; newly chosen ones follow by name.
            Set<String> value = new LinkedHashSet<>();
            // Example: selected [c, a], chosen {a, b, c}, available a, b, c. The first loop adds
            // c, then a; the second adds only b, giving c, a, b.
            for (String name : selected) {
                if (chosen.contains(name)) value.add(name);
            }
            for (String name : available) {
                if (chosen.contains(name)) value.add(name);
            }
            // Because setValue goes through setInternalValue, the displayed text follows the new
            // set.
            setValue(value);
            window.close();
        });
        // Cancel closes the editor and leaves the field's value as it was.
        Button cancelButton = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.CANCEL), event -> window.close());
        buttons.addComponent(okButton);
        buttons.addComponent(cancelButton);
        layout.addComponent(buttons);
        layout.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);

        mainUi.addWindow(window);
    }
}
