/*
 * A captioned panel holding a one-column table of names, with a Remove button beside it. addNames
 * appends rows, and collectNames reads the current rows back in table order. Each removal also
 * records the removed name in a separate list. getNames exposes that list live and clearNames
 * empties it, so callers can tell which names were removed.
 */
package com.telsaria.studio.ui.namelist;

import com.telsaria.studio.ui.settings.StudioSettingsPage;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NameListEditor extends VerticalLayout {

    protected final Table table;

    /**
     * Holds the names removed through the Remove button, in removal order. A name appears twice if
     * two rows holding it are removed.
     */
    protected final List<String> names = new ArrayList<>();

    final StudioSettingsPage owner;

    public NameListEditor(StudioSettingsPage owner, String caption) {
        super();
        this.owner = owner;
        setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        setMargin(true);
        setStyleName("border-panel");
        addComponent(new Label(caption));
        this.table = new Table();
        table.setSelectable(true);
        table.setWidth("100%");
        table.setHeight("190px");

        Button removeBtn = new StudioButton(owner.msg.get(Messages.Common.REMOVE));
        // Ignores clicks when no row is selected. Otherwise it records the row's name before
        // removing the row, since the item cannot be read after removal.
        removeBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Object selectedItemId = table.getValue();
            if (selectedItemId != null) {
                Item item = table.getItem(selectedItemId);
                String name = (String) item.getItemProperty("Name").getValue();
                names.add(name);
                table.removeItem(selectedItemId);
            }
        });

        HorizontalLayout tableLayout = new HorizontalLayout(table, removeBtn);
        tableLayout.setExpandRatio(table, 1.0f);
        tableLayout.setSpacing(true);
        tableLayout.setSizeFull();
        addComponent(tableLayout);

        // addNames, collectNames and the Remove handler all read the Name property, so it must
        // exist before any row is added.
        table.addContainerProperty("Name", String.class, "");
    }

    public List<String> getNames() {
        return names;
    }

    public void clearNames() {
        names.clear();
    }

    /**
     * Inside this method, names is the parameter and not the removed-names field. Each entry
     * becomes a new row with a generated item id, duplicates included.
     */
    public void addNames(Collection<String> names) {
        for (String name : names) {
            Object itemId = table.addItem();
            Item item = table.getItem(itemId);
            FormHelper.setPropertyValue(item.getItemProperty("Name"), name);
        }
    }

    public Collection<String> collectNames() {
        List<String> names = new ArrayList<>();
        for (Object itemId : table.getItemIds()) {
            Item item = table.getItem(itemId);
            names.add((String) item.getItemProperty("Name").getValue());
        }
        return names;
    }
}
