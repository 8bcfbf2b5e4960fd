/*
 * Shows the attributes that the view appender reported as unnecessary, with one table row per
 * component and attribute. The columns hold the screen id, the component's element name and the
 * attribute name. The owning AttributeAppenderWindow supplies the messages and receives the
 * refresh call when OK is clicked; the caller sets this window modal.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

class NotAddedAttributesWindow extends Window{

    /**
     * The owning appender window: its messages bean labels this dialog, and NotAddedOkListener
     * calls its refreshCurrentEntity.
     */
    final AttributeAppenderWindow window;
    private Map<ScreenComponent, Set<EntityAttribute>> notAddedAttributes;

    NotAddedAttributesWindow(AttributeAppenderWindow attributeAppenderWindow,
                             Map<ScreenComponent, Set<EntityAttribute>> notAddedAttributes) {
        super();
        this.window = attributeAppenderWindow;
        this.notAddedAttributes = notAddedAttributes;
        buildContent();
    }

    private void buildContent() {
        setWidth("500px");
        setHeight("430px");

        setCaption(window.messages.getMessage("NotAddedViewAttributesWindow.caption"));
        center();

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();
        mainLayout.setSpacing(true);

        Label description = new Label(window.messages.getMessage("NotAddedViewAttributesWindow.description"));
        mainLayout.addComponent(description);

        Table table = new Table();
        // The view column shows the component's element name, the same value applyAttributes
        // passed to the view appender.
        table.addContainerProperty("screen", String.class, null);
        table.addContainerProperty("view", String.class, null);
        table.addContainerProperty("attribute", String.class, null);

        table.setColumnHeader("screen", window.messages.getMessage("NotAddedViewAttributesWindow.screen"));
        table.setColumnHeader("view", window.messages.getMessage("NotAddedViewAttributesWindow.view"));
        table.setColumnHeader("attribute", window.messages.getMessage("NotAddedViewAttributesWindow.attribute"));
        table.setSizeFull();

        // A component mapped to an empty set adds no rows.
        for (Map.Entry<ScreenComponent, Set<EntityAttribute>> entry : notAddedAttributes.entrySet()) {
            ScreenComponent screenComponent = entry.getKey();
            Set<EntityAttribute> attributes = entry.getValue();
            for (EntityAttribute attribute : attributes) {
                List<String> properties = Arrays.asList(
                        screenComponent.getScreen().getId(),
                        screenComponent.getElementName(),
                        attribute.getName()
                );
                // The row id is the component/attribute pair.
                Object itemId = Arrays.asList(screenComponent, attribute);
                // List equality compares elements, so two rows clash only for the same component
                // instance and an equal attribute, which one set cannot hold twice.
                table.addItem(properties.toArray(), itemId);
            }
        }

        mainLayout.addComponent(table);

        Button okButton = new StudioButton(window.messages.get(Messages.Common.OK));
        okButton.addClickListener(new NotAddedOkListener(this));
        okButton.setWidth("70px");
        mainLayout.addComponent(okButton);
        // The table takes the height left after the description label and the OK button.
        mainLayout.setExpandRatio(table, 1);

        setContent(mainLayout);
    }
}
