/*
 * A modal dialog that lets the user choose which newly added entity attributes go into which
 * screen containers, and lists removed attributes with the screens that still use them. Each table
 * row stands for one AttributesContainerInfo and each checkbox column for one new EntityAttribute.
 * Enabled checkboxes get an AttributeCheckListener that holds this window, the row's container and
 * the column's attribute, and checkedAttributes keeps one list per container. The OK and Cancel
 * listeners also receive this window. appendAttributes sends each non-empty list to the screen
 * appender, and for persistent entities to the view appender, then reports attributes the views
 * did not take in a second window whose OK may close the open entity page.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AttributesAppendWindow extends StudioWindow {

    private final Project project;
    private List<EntityAttribute> newAttributes;
    App app;
    Messages msg;

    private Entity entity;
    /**
     * Keyed by container, with one list per entry in possibleContainers. A container with an empty
     * list is skipped by appendAttributes, and isAttributesChecked returns true once any list is
     * non-empty.
     */
    Map<AttributesContainerInfo, List<EntityAttribute>> checkedAttributes = new HashMap<>();
    private List<AttributesContainerInfo> possibleContainers;
    /**
     * Maps each removed attribute to the screens that reference it; it is only rendered as text in
     * the removed-attributes panel.
     */
    private Map<EntityAttribute, Set<Screen>> removedAttributesInfoMap;

    private Table table;
    private ViewAttributeAppender viewAttributeAppender;
    private final ScreenAttributeAppender screenAttributeAppender;
    private final PageContainer pageContainer;
    /**
     * Starts true; when set to false through setCloseEntityPage, closeEntityPage does nothing.
     */
    private boolean isCloseEntityPage = true;

    /**
     * Every field is set before initLayout runs, because the layout builders read msg, project,
     * newAttributes, possibleContainers and removedAttributesInfoMap.
     */
    public AttributesAppendWindow(List<EntityAttribute> newAttributes,
                                  List<AttributesContainerInfo> possibleContainers,
                                  Map<EntityAttribute, Set<Screen>> removedAttributesInfoMap,
                                  Entity entity,
                                  App app) {
        this.newAttributes = newAttributes;
        this.possibleContainers = possibleContainers;
        this.removedAttributesInfoMap = removedAttributesInfoMap;
        msg = app.getBean(Messages.class);
        viewAttributeAppender = app.getBean(ViewAttributeAppender.class);
        screenAttributeAppender = app.getBean(ScreenAttributeAppender.class);
        pageContainer = app.getBean(PageContainer.class);
        project = app.getBean(Project.class);
        this.entity = entity;
        this.app = app;
        initLayout();
    }

    private void initLayout() {
        setWidth("650px");

        setCaption(msg.get("AttributesAppendWindow.caption"));
        setModal(true);
        center();

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        // The new-attributes section appears only when there are new attributes, and the
        // removed-attributes panel only when the map is non-empty; the button row is always added.
        if (!newAttributes.isEmpty()) {
            VerticalLayout newAttributesLayout = createNewAttributesLayout();
            newAttributesLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
            layout.addComponent(newAttributesLayout);
            layout.setExpandRatio(newAttributesLayout, 1);
        }

        if (!removedAttributesInfoMap.isEmpty()) {
            Panel removedAttributesLayout = createRemovedAttributesLayout();
            layout.addComponent(removedAttributesLayout);
        }

        Layout buttonsPanel = createButtonsPanel();
        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_LEFT);

        setContent(layout);
    }

    private VerticalLayout createNewAttributesLayout() {
        VerticalLayout newAttributesLayout = new VerticalLayout();
        newAttributesLayout.setSpacing(true);
        newAttributesLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        // The two sections share the window height: 280 px when this section is the only one, 180
        // px each when both are shown. The same rule appears in createRemovedAttributesLayout.
        int height = removedAttributesInfoMap.isEmpty() ? 280 : 180;
        newAttributesLayout.setHeight(height, Sizeable.Unit.PIXELS);

        newAttributesLayout.addComponent(new Label(msg.get("AttributesAppendWindow.descriptionMessage")));

        newAttributesLayout.addComponent(createActionButtonsPanel());

        // Each call to initCheckedAttributesMap replaces every container's list with a new empty
        // one; createNewAttributesTable makes the same call before it builds the rows.
        initCheckedAttributesMap(possibleContainers);

        table = createNewAttributesTable(possibleContainers);
        DebugIdHelper.setDebugId(table, "ATTRIBUTES_APPENDER_TABLE");
        table.setSizeFull();
        newAttributesLayout.addComponent(table);
        newAttributesLayout.setExpandRatio(table, 1);

        return newAttributesLayout;
    }

    private Panel createRemovedAttributesLayout() {
        Panel panel = new Panel();

        panel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        int height = newAttributes.isEmpty() ? 280 : 180;
        panel.setHeight(height, Sizeable.Unit.PIXELS);

        VerticalLayout layout = new VerticalLayout();

        Label mainMessageLabel = new Label(msg.get("AttributesAppendWindow.removedAttributesMessage"));
        layout.addComponent(mainMessageLabel);

        for (Map.Entry<EntityAttribute, Set<Screen>> entry : removedAttributesInfoMap.entrySet()) {
            EntityAttribute attribute = entry.getKey();
            Set<Screen> screens = entry.getValue();
            StringBuilder sb = new StringBuilder();
            // The label uses HTML mode, so an attribute "name" used by screens A and B renders as
            // " - <b>name</b>: A, B".
            sb.append(" - <b>").append(attribute.getName()).append("</b>").append(": ");
            Iterator<Screen> iterator = screens.iterator();
            while (iterator.hasNext()) {
                Screen screen = iterator.next();
                sb.append(screen.getId());
                // The comma is added only while more screens follow, so the list has no trailing
                // separator.
                if (iterator.hasNext())
                    sb.append(", ");
            }

            Label attrScreensLabel = new Label(sb.toString());
            attrScreensLabel.setContentMode(ContentMode.HTML);
            layout.addComponent(attrScreensLabel);
        }

        panel.setContent(layout);

        return panel;
    }

    private void initCheckedAttributesMap(List<AttributesContainerInfo> possibleContainers) {
        for (AttributesContainerInfo containerInfo : possibleContainers) {
            checkedAttributes.put(containerInfo, new ArrayList<>());
        }
    }

    /**
     * Property ids are "Screen" for the label column and the EntityAttribute objects themselves
     * for the checkbox columns; each row's item id is its AttributesContainerInfo, which
     * setCheckBoxesSelected walks later.
     */
    private Table createNewAttributesTable(List<AttributesContainerInfo> possibleContainers) {
        Table table = new Table();

        table.addContainerProperty("Screen", Label.class, null);
        table.setColumnHeader("Screen", msg.get("AttributesAppendWindow.screen"));

        for (EntityAttribute newAttr : newAttributes) {
            table.addContainerProperty(newAttr, CheckBox.class, null);
            table.setColumnHeader(newAttr, newAttr.getName());
        }

        initCheckedAttributesMap(possibleContainers);

        for (AttributesContainerInfo containerInfo : possibleContainers) {
            List<Object> itemData = new ArrayList<>();

            Screen screen = containerInfo.getScreen();
            String screenId = screen.getId();
            Label screenPresentationContent = new Label();
            screenPresentationContent.setContentMode(ContentMode.HTML);
            // For example, screen "orders" with type "table" and id "ordersTable" gives "orders :
            // table(ordersTable)". The parentheses are left out when the container id is blank.
            String screenPresentation = screenId + " : " + containerInfo.getContainerType();
            if (StringUtils.isNotBlank(containerInfo.getContainerId()))
                screenPresentation += "(" + containerInfo.getContainerId() + ")";
            // Extra grey text is added only when two or more containers share this screen id. On
            // desktop clients it holds the module name, or the screen reference when there is no
            // module, followed by the agent joined with " : " when the screen has one.
            if (containsSameId(possibleContainers, screenId)) {
                String additionalInfo = "";
                if (project.isDesktopClient()) {
                    Module module = screen.getModule();
                    additionalInfo += module == null ? screen.getReference() : module.getName();
                }

                if (screen.getAgent() != null) {

                    if (additionalInfo.isEmpty()) {
                        additionalInfo += screen.getAgent();
                    } else {
                        additionalInfo += " : " + screen.getAgent();
                    }
                }
                if (!additionalInfo.isEmpty())
                    screenPresentation += "<span class='grey-content'> - " + additionalInfo + "</span>";
            }
            screenPresentationContent.setValue(screenPresentation);
            itemData.add(screenPresentationContent);

            for (final EntityAttribute newAttr : newAttributes) {
                CheckBox checkBox = new CheckBox();

                // A container that does not allow many-cardinality attributes gets a disabled
                // checkbox with no listener for such an attribute. Select all and deselect all
                // skip these boxes.
                if (!containerInfo.isAllowedForMany() &&
                        (newAttr.getCardinality() != null && newAttr.getCardinality().isMany())) {
                    checkBox.setEnabled(false);
                } else {
                    checkBox.addValueChangeListener(new AttributeCheckListener(this, containerInfo, newAttr));
                }
                itemData.add(checkBox);
            }
            // Values must follow the property order: first the label, then one checkbox per
            // attribute in newAttributes order.
            table.addItem(itemData.toArray(),
                    containerInfo);
        }
        return table;
    }

    /**
     * The container being rendered counts itself, so the result is true only when at least one
     * other container has the same screen id.
     */
    private boolean containsSameId(List<AttributesContainerInfo> possibleContainers, String screenId) {
        return possibleContainers.stream().filter(containerInfo -> containerInfo.getScreen() != null &&
                Objects.equals(screenId, containerInfo.getScreen().getId())).count() > 1;
    }

    private Layout createButtonsPanel() {
        HorizontalLayout layout = new HorizontalLayout();

        Button okButton = new StudioButton(msg.get(Messages.Common.OK));
        DebugIdHelper.setDebugId(okButton, "ATTRIBUTES_APPENDER_OK_BTN");
        okButton.addClickListener(new OkClickListener(this));
        okButton.setWidthUndefined();
        // Ctrl+Enter is registered on the window through addAction, so it triggers OK anywhere in
        // the dialog. Esc is bound to the cancel button itself.
        addAction(new Button.ClickShortcut(okButton, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");

        Button cancelButton = new StudioButton(msg.get(Messages.Common.CANCEL));
        cancelButton.addClickListener(new CancelClickListener(this));
        cancelButton.setWidthUndefined();
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");

        layout.addComponent(okButton);
        layout.addComponent(cancelButton);

        layout.setSpacing(true);
        return layout;
    }

    public void setCloseEntityPage(boolean closeEntityPage) {
        isCloseEntityPage = closeEntityPage;
    }

    /**
     * Closes the current page only when the flag is set, the page is an EntityDesignPage, and its
     * entity has the same FQN as this window's entity.
     */
    void closeEntityPage() {
        if (!isCloseEntityPage)
            return;

        Page page = pageContainer.getPage();
        if (!(page instanceof EntityDesignPage))
            return;

        Entity openEntity = ((EntityDesignPage) page).getEntity();
        if (openEntity != null && entity.getFqn().equals(openEntity.getFqn())) {
            pageContainer.closePage(true);
        }
    }

    private Layout createActionButtonsPanel() {
        HorizontalLayout layout = new HorizontalLayout();

        Button selectButton = new StudioButton(msg.get("AttributesAppendWindow.selectAll"));
        selectButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                setCheckBoxesSelected(true);
            }
        });
        selectButton.setWidthUndefined();

        Button deselectButton = new StudioButton(msg.get("AttributesAppendWindow.deselectAll"));
        deselectButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                setCheckBoxesSelected(false);
            }
        });
        deselectButton.setWidthUndefined();

        layout.addComponent(selectButton);
        layout.addComponent(deselectButton);
        layout.setSpacing(true);
        return layout;
    }

    /**
     * For each container with checked attributes, the screen appender runs first. The view
     * appender then runs only for persistent entities, with the container's view name, and any
     * attributes it reports as not added are collected per container.
     */
    void appendAttributes() {
        Map<AttributesContainerInfo, Set<EntityAttribute>> notAddedViewAttributes = new HashMap<>();

        for (Map.Entry<AttributesContainerInfo, List<EntityAttribute>> entry : checkedAttributes.entrySet()) {
            AttributesContainerInfo containerInfo = entry.getKey();
            List<EntityAttribute> attributes = entry.getValue();
            if (!attributes.isEmpty()) {
                screenAttributeAppender.appendAttributes(containerInfo, entity, attributes);

                if (!entity.isNonPersistent()) {
                    ViewAttributeAppender.ViewAttributeAppendResult viewAppendResult = viewAttributeAppender.appendAttributes(entity,
                            containerInfo.getViewName(),
                            attributes);
                    if (!viewAppendResult.getNotAddedAttributes().isEmpty()) {
                        notAddedViewAttributes.put(containerInfo, viewAppendResult.getNotAddedAttributes());
                    }
                }
            }
        }

        // The report window opens only if some view rejected attributes; when it does not open,
        // this method itself does not call closeEntityPage.
        if (!notAddedViewAttributes.isEmpty()) {
            NotAddedViewAttributesWindow window = new NotAddedViewAttributesWindow(notAddedViewAttributes);
            window.setModal(true);
            app.showWindow(window);
        }
    }

    /**
     * CheckBox.setValue fires the value change listeners, so every AttributeCheckListener on an
     * enabled box runs as it would for a user click.
     */
    private void setCheckBoxesSelected(boolean selected) {
        for (Object itemId : table.getItemIds()) {
            Item item = table.getItem(itemId);
            for (Object propertyId : item.getItemPropertyIds()) {
                Object value = item.getItemProperty(propertyId).getValue();
                // The instanceof check skips the screen Label column, and the isEnabled check
                // leaves disabled boxes untouched.
                if (value instanceof CheckBox && ((CheckBox) value).isEnabled()) {
                    ((CheckBox) value).setValue(selected);
                }
            }
        }
    }

    boolean isAttributesChecked() {
        for (List<EntityAttribute> attributes : checkedAttributes.values()) {
            if (!attributes.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * An inner, non-static class, so it uses the outer msg and closeEntityPage.
     */
    private class NotAddedViewAttributesWindow extends Window {

        private Map<AttributesContainerInfo, Set<EntityAttribute>> notAddedViewAttributes;

        private NotAddedViewAttributesWindow(Map<AttributesContainerInfo, Set<EntityAttribute>> notAddedViewAttributes) {
            this.notAddedViewAttributes = notAddedViewAttributes;
            initUI();
        }

        private void initUI() {
            setWidth("500px");
            setHeight("430px");
            setCaption(msg.get("NotAddedViewAttributesWindow.caption"));
            center();

            VerticalLayout layout = new VerticalLayout();
            layout.setSizeFull();
            layout.setSpacing(true);
            layout.addComponent(new Label(msg.get("NotAddedViewAttributesWindow.description")));

            Table table = new Table();
            table.addContainerProperty("screen", String.class, null);
            table.addContainerProperty("view", String.class, null);
            table.addContainerProperty("attribute", String.class, null);

            table.setColumnHeader("screen", msg.get("NotAddedViewAttributesWindow.screen"));
            table.setColumnHeader("view", msg.get("NotAddedViewAttributesWindow.view"));
            table.setColumnHeader("attribute", msg.get("NotAddedViewAttributesWindow.attribute"));

            table.setSizeFull();

            for (Map.Entry<AttributesContainerInfo, Set<EntityAttribute>> entry : notAddedViewAttributes.entrySet()) {
                AttributesContainerInfo containerInfo = entry.getKey();
                Set<EntityAttribute> attributes = entry.getValue();

                for (EntityAttribute attribute : attributes) {
                    // The item id pairs the container with the attribute, which gives each row a
                    // distinct id even when one attribute was rejected by several containers.
                    table.addItem(new Object[]{
                            containerInfo.getScreen().getId(),
                            containerInfo.getViewName(),
                            attribute.getName()
                    }, Arrays.asList(containerInfo, attribute));
                }
            }

            layout.addComponent(table);

            Button okButton = new StudioButton(msg.get(Messages.Common.OK));
            okButton.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // The report is closed first, and then the entity page is closed under the
                    // same conditions as closeEntityPage.
                    close();
                    closeEntityPage();
                }
            });
            okButton.setWidth("70px");
            layout.addComponent(okButton);

            layout.setExpandRatio(table, 1f);

            setContent(layout);
        }
    }

    public void setAllChecked(boolean checked) {
        setCheckBoxesSelected(checked);
    }
}
