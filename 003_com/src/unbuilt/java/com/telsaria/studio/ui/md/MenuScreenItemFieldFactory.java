/*
 * Creates the fields of the menu screen item form. Whether the project supports the screen
 * attribute (menu5) decides how id and screen are edited. With it, id is a free text field checked
 * for duplicates and screen is a required combo of known screen ids; without it, id itself is that
 * combo. Other properties get combos, buttons that open params or permissions dialogs, or
 * page-built fields. Every result gets a required-error text, empty null display for text fields,
 * immediate mode and full width.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.ui.common.ChooseCallback;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.data.Item;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class MenuScreenItemFieldFactory extends DefaultFieldFactory {

    public static final String FULL_WIDTH = "100%";

    final MenuScreenItemEditor owner;

    MenuScreenItemFieldFactory(MenuScreenItemEditor owner) {
        this.owner = owner;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);
        // Every field starts optional; only the screen/id combo is made required below.
        field.setRequired(false);

        boolean menu5 = BaseProjectVersions.supportsScreenAttribute(owner.project.getBaseProjectsGroup());

        if ("openType".equals(propertyId)) {
            // Choosing an open type toggles the resizable field's visibility through
            // OpenTypeChangeListener.
            field = new ComboBox(owner.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.openType"), Arrays.asList(MenuScreenItem.OpenType.values()));
            field.addValueChangeListener(new OpenTypeChangeListener(this));
        } else if ("resizable".equals(propertyId)) {
            // Resizable is edited as the strings "true"/"false" and shown only when the item's
            // current open type is DIALOG.
            List<String> boolValues = Arrays.asList("true", "false");
            field = new ComboBox(owner.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.resizable"), boolValues);
            field.setVisible(MenuScreenItem.OpenType.DIALOG == item.getItemProperty("openType").getValue());
        } else if ((menu5) && ("id".equals(propertyId))) {
            field = new TextField();
            ((TextField) field).setNullRepresentation("");
            field.setCaption(owner.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.id"));

            field.addValidator(new MenuScreenIdValidator(owner, owner.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.existsId")));
            // Seeded with the item's id, so edits rename the localized key starting from that id.
            field.addValueChangeListener(new ScreenIdChangeListener(owner, owner.menuScreenItem.getId()));
        } else if ((((menu5) && ("screen".equals(propertyId))) || ("id".equals(propertyId)))) {
            final List<String> ids = new ArrayList<>();
            List<String> modulesIds = new ArrayList();

            for (BaseProject baseProject : owner.project.getBaseProjects()) {
                for (Screen screen : baseProject.getScreens()) {
                    modulesIds.add(screen.getId());
                }
            }

            // The project's own screens count only if their module is the editor's module or one
            // named "gui".
            for (Screen screen : owner.project.getScreens()) {
                if ((owner.module.getName().equals(screen.getModule().getName())) ||
                        ("gui".equals(screen.getModule().getName()))) {
                    ids.add(screen.getId());
                }
            }

            // The current value is added so the combo can show it even when it matches no listed
            // screen.
            String value = menu5 ? owner.menuScreenItem.getScreen() : owner.menuScreenItem.getId();
            if (!Strings.isNullOrEmpty(value)) {
                ids.add(value);
            }

            // For example, own screens [b, a], current value c and base screens [z, y] give a, b,
            // c, y, z: project screens sorted first, base screens sorted after.
            Collections.sort(ids);
            Collections.sort(modulesIds);
            ids.addAll(modulesIds);

            field = new ComboBox(owner.messages.getMessage(menu5 ? "MenuScreenItemPropertiesPanel.MenuScreenItem.screen" : "MenuScreenItemPropertiesPanel.MenuScreenItem.id"), ids);
            ((ComboBox) field).setFilteringMode(FilteringMode.CONTAINS);
            // Required with null selection disallowed, so the combo cannot be cleared to empty.
            field.setRequired(true);
            ((ComboBox) field).setNullSelectionAllowed(false);
            ((ComboBox) field).setNullSelectionItemId(null);
            // Seeded with the screen value on menu5 or the id otherwise, matching the property
            // this combo edits.
            field.addValueChangeListener(new ScreenIdChangeListener(owner, value));
            // The duplicate check applies only when this combo edits the id; screen values get
            // none here.
            if (!menu5) {
                field.addValidator(new MenuScreenIdValidator(owner, owner.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.existsId")));
            }
        } else if ("caption".equals(propertyId)) {
            field = new ItemEditField(owner, item, owner.dialogHelper);
        } else if ("stylename".equals(propertyId)) {
            field = (Field) owner.createStyleNameField();
        } else if ("insertAfter".equals(propertyId)) {
            // Insert fields get the form and the updating flag, which is true while the editor's
            // constructor runs.
            field = (Field) owner.createInsertAfterField(owner.form, item, propertyId, owner.updating);
        } else if ("insertBefore".equals(propertyId)) {
            field = (Field) owner.createInsertBeforeField(owner.form, item, propertyId, owner.updating);
        } else if ("params".equals(propertyId)) {
            // Params and permissions are not edited inline; their buttons open dialogs on the
            // item's current lists.
            field = new EditButtonField(owner.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.params"), new ParamsButtonListener(this));
        } else if ("permissions".equals(propertyId)) {
            field = new EditButtonField(owner.messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.permissions"), new PermissionsButtonListener(this));
        } else if ("icon".equals(propertyId)) {
            field = owner.createIconField();
        } else if ((menu5) && ("description".equals(propertyId))) {
            // Description becomes a localizable text field only on menu5; otherwise the default
            // field stays.
            LocalizableTextField textField = new LocalizableTextField(field.getCaption());
            // Opens the message editor on the module with the current text, null treated as empty,
            // and shows its window only when showMessageWithCallback returns true.
            textField.setEditListener((event, s) -> {
                LocMessageEditor messageEditor = owner.app3.getBean(LocMessageEditor.class);
                boolean chosen = messageEditor.showMessageWithCallback(owner.module, Strings.nullToEmpty(s),
                        new ChooseCallback(textField));
                if (chosen) {
                    owner.app3.openWindow(messageEditor);
                }
            });
            field = textField;
        }

        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        if (field instanceof AbstractTextField) {
            ((AbstractTextField) field).setNullRepresentation("");
        }
        // Immediate mode sends value changes to the server right away, so the open-type and id
        // listeners react without a form commit.
        if (field instanceof AbstractComponent) {
            ((AbstractComponent) field).setImmediate(true);
        }
        field.setWidth(FULL_WIDTH);

        return field;
    }
}
