/*
 * Builds the modal dialog in which the user picks, per screen component, which entity attributes
 * to append, and then applies those picks. The constructor takes its collaborators from the app
 * and builds a table with one row per ScreenComponent and one check box column per attribute. It
 * also adds a panel listing attributes removed from screens. Check box listeners and the
 * select-all, deselect-all, OK and cancel buttons all act back on this window. applyAttributes
 * passes each component's non-empty selection to the ScreenXmlAppender and, for persistent
 * entities, to the ViewAttributeAppender. It then opens NotAddedAttributesWindow for any
 * attributes reported as unnecessary.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AttributeAppenderWindow extends StudioWindow {

    private List<EntityAttribute> attributes;

    /**
     * Selected attributes keyed by component. ScreenComponent defines no equals or hashCode, so a
     * key matches only the same instance that was put in. The map is filled with empty lists by
     * initSelections and read by applyAttributes and hasSelectedAttributes.
     */
    Map<ScreenComponent, List<EntityAttribute>> selectedAttributes = new HashMap<>();
    private List<ScreenComponent> screens;
    /**
     * Attributes mapped to the screens they were removed from; createRemovedPanel only lists them
     * for the user and nothing here applies them.
     */
    private Map<EntityAttribute, Set<Screen>> removedAttributes;

    App app;
    Messages messages;
    private final Project clientInfo;
    /**
     * Stays null when attributes is empty, because only createAttributesLayout creates it.
     */
    private Table table;

    private ViewAttributeAppender viewAttributeAppender;
    private final ScreenXmlAppender attributeUpdater;

    private final PageContainer navigator;
    private Entity entity;
    /**
     * When false, refreshCurrentEntity does nothing; it defaults to true.
     */
    private boolean refreshOnClose = true;

    public AttributeAppenderWindow(List<EntityAttribute> attributes, List<ScreenComponent> screens,
                                   Map<EntityAttribute, Set<Screen>> removedAttributes, Entity entity, App app) {
        this.attributes = attributes;
        this.screens = screens;
        this.removedAttributes = removedAttributes;

        messages = app.getBean(Messages.class);
        viewAttributeAppender = app.getBean(ViewAttributeAppender.class);
        attributeUpdater = app.getBean(ScreenXmlAppender.class);
        navigator = app.getBean(PageContainer.class);
        clientInfo = app.getBean(Project.class);
        this.entity = entity;
        this.app = app;

        // Runs last, since buildContent reads messages, clientInfo, attributes, screens and
        // removedAttributes set above.
        buildContent();
    }

    private void buildContent() {
        setWidth("650px");

        setCaption(messages.getMessage("AttributesAppendWindow.caption"));

        setModal(true);
        center();

        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        content.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // With no attributes to add, the whole selection section is left out, including the table
        // and the select buttons. Only the removed-attributes panel, if any, and the button bar
        // are shown.
        if (!(attributes.isEmpty())) {
            VerticalLayout attributesCont = createAttributesLayout();
            attributesCont.setWidth(100, Sizeable.Unit.PERCENTAGE);
            content.addComponent(attributesCont);
            content.setExpandRatio(attributesCont, 1);
        }

        if (!removedAttributes.isEmpty())
            content.addComponent(createRemovedPanel());

        Layout buttons = createButtonBar();
        content.addComponent(buttons);
        content.setComponentAlignment(buttons, Alignment.BOTTOM_LEFT);

        setContent(content);
    }

    private VerticalLayout createAttributesLayout() {
        VerticalLayout attributesCont = new VerticalLayout();
        attributesCont.setSpacing(true);
        attributesCont.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Each section gets 280 px when it is alone. When both the attribute section and the
        // removed panel are shown, each gets 180 px, so 360 px in total.
        int heightAttributes = removedAttributes.isEmpty() ? 280 : 180;
        attributesCont.setHeight(heightAttributes, Sizeable.Unit.PIXELS);
        attributesCont.addComponent(new Label(messages.getMessage("AttributesAppendWindow.descriptionMessage")));

        Layout selectButtons = createSelectButtons();
        attributesCont.addComponent(selectButtons);

        initSelections(screens);

        table = createAttributeTable(screens);
        TestIds.setComponentId(table, "ATTRIBUTES_APPENDER_TABLE");
        table.setSizeFull();

        attributesCont.addComponent(table);
        attributesCont.setExpandRatio(table, 1);

        return attributesCont;
    }

    private Panel createRemovedPanel() {
        Panel removedAttributesPanel = new Panel();
        removedAttributesPanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        int removedPanelHeight = attributes.isEmpty() ? 280 : 180;
        removedAttributesPanel.setHeight(removedPanelHeight, Sizeable.Unit.PIXELS);
        VerticalLayout cont = new VerticalLayout();

        cont.addComponent(new Label(messages.getMessage("AttributesAppendWindow.removedAttributesMessage")));

        for (Map.Entry<EntityAttribute, Set<Screen>> removedAttrs : removedAttributes.entrySet()) {
            EntityAttribute attribute = removedAttrs.getKey();
            Set<Screen> screens = removedAttrs.getValue();
            StringBuilder attr = new StringBuilder();
            // Each line starts with the attribute name in a bold tag followed by the screen ids;
            // the label uses HTML content mode so the tag renders.
            attr.append(" - <b>").append(attribute.getName()).append("</b>: ");
            for (Iterator<Screen> iterator = screens.iterator(); iterator.hasNext(); ) {
                Screen screen = iterator.next();
                attr.append(screen.getId());
                // The separator goes only between ids, so two screens give 'OrderEdit,
                // OrderBrowse' with no trailing comma.
                if (iterator.hasNext())
                    attr.append(", ");
            }

            Label attrLabel = new Label(attr.toString());
            attrLabel.setContentMode(ContentMode.HTML);
            cont.addComponent(attrLabel);
        }
        removedAttributesPanel.setContent(cont);
        return removedAttributesPanel;
    }

    /**
     * Puts a new empty list for each component and replaces any list already there, so a later
     * call drops earlier selections. It runs again inside createAttributeTable before any check
     * box exists.
     */
    private void initSelections(List<ScreenComponent> components) {
        for (ScreenComponent component : components) {
            selectedAttributes.put(component, new ArrayList<>());
        }
    }

    private Table createAttributeTable(List<ScreenComponent> components) {
        Table table = new Table();
        // The first column holds the row's screen label. Each further column uses the
        // EntityAttribute itself as its property id and holds one CheckBox per row.
        table.addContainerProperty("Screen", Label.class, null);
        table.setColumnHeader("Screen", messages.getMessage("AttributesAppendWindow.screen"));

        for (EntityAttribute attribute : attributes) {
            table.addContainerProperty(attribute, CheckBox.class, null);
            table.setColumnHeader(attribute, attribute.getName());
        }

        initSelections(components);

        for (ScreenComponent component : components) {
            List<Object> row = new ArrayList<>();
            Screen screen = component.getScreen();
            String id = screen.getId();
            Label screenName = new Label();
            screenName.setContentMode(ContentMode.HTML);

            // Example: screen OrderEdit with a table component of id ordersTable gives 'OrderEdit
            // : table(ordersTable)'; a blank component id adds nothing.
            String screenValue = id + " : " + component.getType();
            if (StringUtils.isNotBlank(component.getId())) {
                screenValue += "(" + component.getId() + ")";
            }

            // Location details are appended only when containsScreen finds a component in the list
            // whose screen has this id.
            boolean containsScreen = containsScreen(components, id);
            if (containsScreen) {
                String location = "";
                // For desktop clients, the location starts with the module name, or with the
                // screen reference when the screen has no module.
                if (clientInfo.isDesktopClient()) {
                    Module module = screen.getModule();
                    location += module == null ? screen.getReference() : module.getName();
                }

                // The agent is joined with ' : ' after any module part, so module core and agent
                // web give 'core : web', shown grey after ' - '.
                if (screen.getAgent() != null) {
                    location = location.isEmpty() ? location + screen.getAgent() :
                            location + " : " + screen.getAgent();
                }

                if (!location.isEmpty()) {
                    screenValue += "<span class='grey-content'> - " + location + "</span>";
                }
            }

            screenName.setValue(screenValue);
            row.add(screenName);
            for (EntityAttribute attribute : attributes) {
                CheckBox checkBox = new CheckBox();
                // to-many attributes can only be added to components that support them
                if (!component.isAllowMany() && attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
                    checkBox.setEnabled(false);
                } else {
                    checkBox.addValueChangeListener(new AttributeCheckListener(this, component, attribute));
                }
                row.add(checkBox);
            }

            // The component instance itself is the row id.
            table.addItem(row.toArray(), component);
        }

        return table;
    }

    /**
     * True when any component's screen is non-null and has the given id; through Objects.equals, a
     * null id matches only a null screen id.
     */
    private boolean containsScreen(List<ScreenComponent> components, String id) {
        return components.stream()
                .anyMatch(screenComponent -> screenComponent.getScreen() != null &&
                        Objects.equals(id, screenComponent.getScreen().getId()));
    }

    private Layout createButtonBar() {
        HorizontalLayout layout = new HorizontalLayout();

        Button okButton = new StudioButton(messages.get(Messages.Common.OK));
        TestIds.setComponentId(okButton, "ATTRIBUTES_APPENDER_OK_BTN");
        okButton.addClickListener(new OkClickListener(this));

        okButton.setWidthUndefined();
        // Ctrl+Enter is registered on the window, so it triggers OK from anywhere in the dialog,
        // while Escape is a click shortcut on the cancel button itself.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");

        Button cancelButton = new StudioButton(messages.get(Messages.Common.CANCEL));
        cancelButton.addClickListener(new CancelClickListener(this));

        cancelButton.setWidthUndefined();
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");

        layout.addComponent(okButton);
        layout.addComponent(cancelButton);
        layout.setSpacing(true);
        return layout;
    }

    public void setRefreshOnClose(boolean refreshOnClose) {
        this.refreshOnClose = refreshOnClose;
    }

    /**
     * Closes the current page only when it is an EntityDesignPage whose entity has the same getFqn
     * value as this window's entity. Any other page, or a design page with no entity, stays open.
     */
    final void refreshCurrentEntity() {
        if (!refreshOnClose) {
            return;
        }

        Page page = navigator.getPage();
        if (page instanceof EntityDesignPage) {
            EntityDesignPage entityDesignPage = (EntityDesignPage) page;
            Entity currentEntity = entityDesignPage.getEntity();
            if (currentEntity != null) {
                if (entity.getFqn().equals(currentEntity.getFqn())) {
                    navigator.closePage(true);
                }
            }
        }
    }

    private Layout createSelectButtons() {
        HorizontalLayout layout = new HorizontalLayout();

        Button selectAll = new StudioButton(messages.getMessage("AttributesAppendWindow.selectAll"));
        selectAll.addClickListener(new SelectAllClickListener(this));
        selectAll.setWidthUndefined();

        Button deselectAll = new StudioButton(messages.getMessage("AttributesAppendWindow.deselectAll"));
        deselectAll.addClickListener(new DeselectAllClickListener(this));
        deselectAll.setWidthUndefined();

        layout.addComponent(selectAll);
        layout.addComponent(deselectAll);
        layout.setSpacing(true);
        return layout;
    }

    final void applyAttributes() {
        // Collects, per component, the attributes the view appender reported as unnecessary.
        // Components are visited in HashMap order, which is not fixed.
        Map<ScreenComponent, Set<EntityAttribute>> notAddedAttributes = new HashMap<>();
        for (Map.Entry<ScreenComponent, List<EntityAttribute>> entry : selectedAttributes.entrySet()) {
            ScreenComponent component = entry.getKey();
            // This local list shadows the selectedAttributes field.
            List<EntityAttribute> selectedAttributes = entry.getValue();

            if (!selectedAttributes.isEmpty()) {

                attributeUpdater.appendAttributes(component, entity, selectedAttributes);

                // Non-persistent entities skip the view step, so they never add entries for the
                // not-added dialog.
                if (!entity.isNonPersistent()) {
                    AttributeSets attributeSets = viewAttributeAppender.appendAttributes(entity, component.getElementName(), selectedAttributes);
                    if (!attributeSets.getUnnecessary().isEmpty()) {
                        notAddedAttributes.put(component, attributeSets.getUnnecessary());
                    }
                }
            }
        }
        // The dialog opens only when at least one component had unnecessary attributes; otherwise
        // the method ends without further UI.
        if(!notAddedAttributes.isEmpty()) {
            NotAddedAttributesWindow notAddedAttributesWindow = new NotAddedAttributesWindow(this, notAddedAttributes);
            notAddedAttributesWindow.setModal(true);

            app.addWindow(notAddedAttributesWindow);
        }
    }

    /**
     * Walks every row and property and sets only enabled check boxes, so disabled to-many boxes
     * stay unticked. setValue fires the listener added in createAttributeTable when the value
     * changes, just as a click would. It needs table, which exists only when attributes was
     * non-empty; that is the same case in which the select buttons are built.
     */
    void setAllChecked(boolean checked) {
        for (Object rowId : table.getItemIds()) {
            Item item = table.getItem(rowId);
            for (Object property : item.getItemPropertyIds()) {
                Property<?> property1 = item.getItemProperty(property);
                Object value = property1.getValue();
                if (value instanceof CheckBox) {
                    if (((CheckBox) value).isEnabled()) {
                        ((CheckBox) value).setValue(checked);
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any component's list is non-empty, and false for an empty map.
     */
    final boolean hasSelectedAttributes() {
        for (List<EntityAttribute> attrs : selectedAttributes.values()) {
            if (!attrs.isEmpty())
                return true;
        }
        return false;
    }
}
