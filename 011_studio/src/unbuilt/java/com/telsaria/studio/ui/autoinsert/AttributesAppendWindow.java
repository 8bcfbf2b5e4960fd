/*
 * Modal dialog in which the user picks, for each screen element, which of the given attributes to
 * add to it, above a panel naming removed attributes and the screens that used them. Each table
 * row is a ScreenElement, and each further column is an Attribute holding one checkbox per row.
 * Enabled checkboxes get an AttributeCheckListener bound to this window, the row's element and the
 * column's attribute. selectionsByScreen holds one list per element and is read by hasSelections
 * and applyChanges. applyChanges inserts each non-empty selection into its screen, appends it
 * through AttributeService for persistent entities, and opens a ConflictWindow for any reported
 * conflicts.
 */
package com.telsaria.studio.ui.autoinsert;

import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.ViewContent;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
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

public class AttributesAppendWindow extends StudioWindow {
    /**
     * Used in applyChanges to show the ConflictWindow; the constructor also fetches every service
     * from it.
     */
    App app;

    Messages messages;

    private final Project project;
    private final PageNavigator navigator;
    private final ScreenAttributeInserter joinService;

    private List<Attribute> attributes;

    private EntityModel entity;

    /**
     * Keyed by the same ScreenElement objects used as table item ids. ScreenElement does not
     * override equals or hashCode, so keys match by identity only.
     */
    Map<ScreenElement, List<Attribute>> selectionsByScreen = new HashMap<>();
    private List<ScreenElement> screens;
    private Map<Attribute, Set<Screen>> removedAttributes;
    private Table table;

    private AttributeService attributeService;

    /**
     * True by default; when false, refreshIfCurrent does nothing.
     */
    private boolean refreshEnabled = true;

    public AttributesAppendWindow(List<Attribute> attributes,
                                  List<ScreenElement> screens,
                                  Map<Attribute, Set<Screen>> removedAttributes,
                                  EntityModel entity,
                                  App app) {
        this.attributes = attributes;
        this.screens = screens;
        this.removedAttributes = removedAttributes;
        messages = app.getBean(Messages.class);
        attributeService = app.getBean(AttributeService.class);
        joinService = app.getBean(ScreenAttributeInserter.class);
        navigator = app.getBean(PageNavigator.class);
        project = app.getBean(Project.class);
        this.entity = entity;
        this.app = app;
        // Runs last because building the layout reads messages, attributes, screens and
        // removedAttributes, which must already be set.
        buildContent();
    }

    private void buildContent() {
        setWidth("650px");
        setCaption(messages.getMessage("AttributesAppendWindow.caption"));
        setModal(true);
        center();

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setWidth(100, Unit.PERCENTAGE);

        // With no attributes, the table and the select buttons are never built, so table stays
        // null. setAllChecked, reachable only from those buttons, is then never called.
        if (!attributes.isEmpty()) {
            VerticalLayout attributesLayout = buildAttributesLayout();
            attributesLayout.setWidth(100, Unit.PERCENTAGE);
            mainLayout.addComponent(attributesLayout);
            mainLayout.setExpandRatio(attributesLayout, 1);
        }

        if (!removedAttributes.isEmpty()) {
            Panel removedPanel = buildRemovedPanel();
            mainLayout.addComponent(removedPanel);
        }

        Layout buttons = buildButtons();
        mainLayout.addComponent(buttons);
        mainLayout.setComponentAlignment(buttons, Alignment.BOTTOM_LEFT);

        setContent(mainLayout);
    }

    private VerticalLayout buildAttributesLayout() {
        VerticalLayout attributesLayout = new VerticalLayout();
        attributesLayout.setSpacing(true);
        attributesLayout.setWidth(100, Unit.PERCENTAGE);
        // 280 pixels when this section is alone, 180 when the removed-attributes panel shares the
        // window; buildRemovedPanel uses the same pair the other way round.
        int height = removedAttributes.isEmpty() ? 280 : 180;
        attributesLayout.setHeight(height, Unit.PIXELS);

        Label message = new Label(messages.getMessage("AttributesAppendWindow.descriptionMessage"));
        attributesLayout.addComponent(message);
        Layout selectButtons = buildSelectButtons();
        attributesLayout.addComponent(selectButtons);

        // buildTable calls initSelections again, which replaces each list with a new empty one; no
        // checkbox exists yet, so nothing is lost.
        initSelections(screens);

        table = buildTable(screens);
        DebugIdHelper.setDebugId(table, "ATTRIBUTES_APPENDER_TABLE");
        table.setSizeFull();
        attributesLayout.addComponent(table);
        attributesLayout.setExpandRatio(table, 1);
        return attributesLayout;
    }

    private Panel buildRemovedPanel() {
        Panel removedPanel = new Panel();
        removedPanel.setWidth(100, Unit.PERCENTAGE);
        removedPanel.setHeight(attributes.isEmpty() ? 280 : 180, Unit.PIXELS);
        VerticalLayout panelLayout = new VerticalLayout();

        Label message = new Label(messages.getMessage("AttributesAppendWindow.removedAttributesMessage"));
        panelLayout.addComponent(message);
        for (Map.Entry<Attribute, Set<Screen>> removedEntry : removedAttributes.entrySet()) {
            Attribute removedAttribute = removedEntry.getKey();
            Set<Screen> attributeScreens = removedEntry.getValue();
            StringBuilder listContent = new StringBuilder();
            // Builds one HTML line per removed attribute; for example, attribute price used in
            // screens a and b shows price in bold followed by ": a, b". The iterator check puts
            // commas only between ids.
            listContent.append(" - <b>").append(removedAttribute.getName()).append("</b>: ");
            for (Iterator<Screen> it = attributeScreens.iterator(); it.hasNext(); ) {
                Screen screen = it.next();
                listContent.append(screen.getId());
                if (it.hasNext()) {
                    listContent.append(", ");
                }
            }
            Label removedItem = new Label(listContent.toString());
            removedItem.setContentMode(ContentMode.HTML);
            panelLayout.addComponent(removedItem);
        }
        removedPanel.setContent(panelLayout);
        return removedPanel;
    }

    private void initSelections(List<ScreenElement> screens) {
        for (ScreenElement screen : screens) {
            selectionsByScreen.put(screen, new ArrayList<>());
        }
    }

    private Table buildTable(List<ScreenElement> screens) {
        Table table = new Table();
        // The first column holds a Label describing the screen; each attribute object is itself
        // the property id of its checkbox column.
        table.addContainerProperty("Screen", Label.class, null);
        table.setColumnHeader("Screen", messages.getMessage("AttributesAppendWindow.screen"));
        for (Attribute attribute : attributes) {
            table.addContainerProperty(attribute, CheckBox.class, null);
            table.setColumnHeader(attribute, attribute.getName());
        }

        initSelections(screens);

        for (ScreenElement screen : screens) {
            List<Object> content = new ArrayList<>();

            Screen fileDescr = screen.getComponent();
            // type here is the screen's id, used both in the label and in containsId.
            String type = fileDescr.getId();
            Label screenTypeLabel = new Label();
            screenTypeLabel.setContentMode(ContentMode.HTML);
            // For example, screen id order-edit, element type table and name ordersTable give
            // "order-edit : table(ordersTable)"; a blank name adds nothing.
            String componentDescription = type + " : " + screen.getType();
            if (StringUtils.isNotBlank(screen.getName()))
                componentDescription += "(" + screen.getName() + ")";
            if (containsId(screens, type)) {
                String subType = "";
                // The grey suffix joins the module name (or the reference when there is no module,
                // desktop-client projects only) and the agent with " : ". For example, module core
                // and agent web give " - core : web". The suffix is omitted when both parts are
                // empty.
                if (project.isDesktopClient()) {
                    Module module = fileDescr.getModule();
                    subType += module == null ? fileDescr.getReference() : module.getName();
                }
                if (fileDescr.getAgent() != null) {
                    if (subType.isEmpty()) {
                        subType += fileDescr.getAgent();
                    } else {
                        subType += " : " + fileDescr.getAgent();
                    }
                }
                if (!subType.isEmpty()) {
                    componentDescription += "<span class='grey-content'> - " + subType + "</span>";
                }
            }
            screenTypeLabel.setValue(componentDescription);
            content.add(screenTypeLabel);
            for (Attribute attribute : attributes) {
                CheckBox check = new CheckBox();
                // many-valued attributes can only be added to selectable elements
                if (screen.isSelectable() || attribute.getCardinality() == null || !attribute.getCardinality().isMany()) {
                    check.addValueChangeListener(new AttributeCheckListener(this, screen, attribute));
                } else {
                    // Disabled checkboxes have no listener and are skipped by setAllChecked, so
                    // they never change a selection.
                    check.setEnabled(false);
                }
                content.add(check);
            }
            // Row values follow column order, the label first and then one checkbox per attribute,
            // and the ScreenElement itself is the row's item id.
            table.addItem(content.toArray(), screen);
        }
        return table;
    }

    /**
     * True when any element has a non-null component whose id equals the given id; Objects.equals
     * lets a null id match a null id.
     */
    private boolean containsId(List<ScreenElement> screens, String type) {
        return screens.stream().anyMatch(screenElement -> screenElement.getComponent() != null
                && Objects.equals(type, screenElement.getComponent().getId()));
    }

    private Layout buildButtons() {
        HorizontalLayout buttons = new HorizontalLayout();
        Button okButton = new StudioButton(messages.getMessage(MessageKeys.OK));
        DebugIdHelper.setDebugId(okButton, "ATTRIBUTES_APPENDER_OK_BTN");
        okButton.addClickListener(new OkButtonListener(this));

        okButton.setWidthUndefined();
        // The Ctrl+Enter shortcut is registered on the window through addAction, so it is handled
        // for the whole window rather than only the button.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");

        Button cancelButton = new StudioButton(messages.getMessage(MessageKeys.CANCEL));
        cancelButton.addClickListener((Button.ClickListener) event -> {
            close();
        });
        cancelButton.setWidthUndefined();
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");

        buttons.addComponent(okButton);
        buttons.addComponent(cancelButton);
        buttons.setSpacing(true);

        return buttons;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    /**
     * Acts only when refresh is enabled and the current page is an EntityDesignPage whose original
     * entity has the same FQN as this window's entity. In that case it closes that page through
     * the navigator, passing true.
     */
    final void refreshIfCurrent() {
        if (!refreshEnabled) {
            return;
        }
        ViewContent currentPage = navigator.getCurrentPage();
        if (!(currentPage instanceof EntityDesignPage)) {
            return;
        }
        EntityModel openedEntity = ((EntityDesignPage) currentPage).getOriginalEntity();
        if (openedEntity != null && entity.getFqn().equals(openedEntity.getFqn()))
            navigator.closePage(true);
    }

    private Layout buildSelectButtons() {
        HorizontalLayout buttons = new HorizontalLayout();
        Button selectAllButton = new StudioButton(messages.getMessage("AttributesAppendWindow.selectAll"));
        selectAllButton.addClickListener((Button.ClickListener) event -> {
            setAllChecked(true);
        });
        selectAllButton.setWidthUndefined();

        Button deselectAllButton = new StudioButton(messages.getMessage("AttributesAppendWindow.deselectAll"));
        deselectAllButton.addClickListener((Button.ClickListener) event -> {
            setAllChecked(false);
        });
        deselectAllButton.setWidthUndefined();

        buttons.addComponent(selectAllButton);
        buttons.addComponent(deselectAllButton);
        buttons.setSpacing(true);
        return buttons;
    }

    /**
     * HashMap iteration has no fixed order, so screens are processed in arbitrary order; elements
     * with no selected attributes are skipped entirely.
     */
    final void applyChanges() {
        Map<ScreenElement, Set<String>> failedConflicts = new HashMap<>();
        for (Map.Entry<ScreenElement, List<Attribute>> entry : selectionsByScreen.entrySet()) {
            ScreenElement screen = entry.getKey();
            List<Attribute> selectedAttributes = entry.getValue();
            if (!selectedAttributes.isEmpty()) {
                joinService.insertAttributes(screen, entity, selectedAttributes);

                // Non-persistent entities only get the screen insertion. Persistent ones also have
                // the attributes appended for the element's entity name, and any conflicts are
                // collected per element.
                if (!DbMetadataService.isNonPersistent(entity)) {
                    InsertResult result = attributeService.appendAttributes(entity, screen.getEntityName(), selectedAttributes);
                    if (!result.getConflicts().isEmpty()) {
                        failedConflicts.put(screen, result.getConflicts());
                    }
                }
            }
        }

        if (!failedConflicts.isEmpty()) {
            // One modal ConflictWindow lists the conflicts of all elements at once and appears
            // only if at least one was reported.
            ConflictWindow conflictWindow = new ConflictWindow(this, failedConflicts);
            conflictWindow.setModal(true);
            app.showWindow(conflictWindow);
        }
    }

    /**
     * Visits every cell of every row, and the instanceof check skips the Label column. setValue on
     * an enabled checkbox fires its value-change listener just as a click would, so it reaches the
     * AttributeCheckListener attached in buildTable.
     */
    private void setAllChecked(boolean value) {
        for (Object itemId : table.getItemIds()) {
            Item item = table.getItem(itemId);
            for (Object propertyId : item.getItemPropertyIds()) {
                Property<?> property = item.getItemProperty(propertyId);
                Object propertyValue = property.getValue();
                if (propertyValue instanceof CheckBox && ((CheckBox) propertyValue).isEnabled()) {
                    ((CheckBox) propertyValue).setValue(value);
                }
            }
        }
    }

    /**
     * Returns false when the map is empty or every list is empty.
     */
    final boolean hasSelections() {
        for (List<Attribute> selectedAttributes : selectionsByScreen.values()) {
            if (!selectedAttributes.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
