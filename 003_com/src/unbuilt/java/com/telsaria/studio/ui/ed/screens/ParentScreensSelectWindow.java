/*
 * Lets the user set up screens for an entity that extends another entity, either by copying the
 * parent entity's screens or by switching to template-based screen creation. The constructor turns
 * each parent screen into a new screen for this entity, then builds a modal window with a radio
 * choice, a checkbox table of those screens and OK/Cancel buttons. Each checkbox listener keeps
 * selectedScreens in step with the table, and that set is what OK later adds to the project. On OK
 * the window adds the checked screens and posts change events on the event bus, or closes and
 * opens the template page.
 */
package com.telsaria.studio.ui.ed.screens;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.sd.ScreenControllerResolver;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.backend.sd.template.TemplateFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NotificationEvent2;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.ScreenChangedEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.sd.conflict.ScreenCreationWindow;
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
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ParentScreensSelectWindow extends StudioWindow {

    private static final String CREATE_BY_TEMPLATE = "Create screen by template";
    private static final String EXTEND_BASE_SCREENS = "Extend base screens";

    /**
     * Screens built for this entity from the given parent screens, in the order the caller
     * supplied them; they become the table rows.
     */
    private Set<Screen> parentScreens = new LinkedHashSet<>();
    private Messages messages;
    private Project project;
    private Entity entity;
    private App app;
    /**
     * Screens whose checkbox is currently ticked, maintained only by onScreenToggled.
     */
    private Set<Screen> selectedScreens = new HashSet<>();
    private PageNavigator templateOpener;
    private ScreenCreationWindow screenTemplate;
    private ScreenFactory screenFactory;
    private EventBus eventBus;

    private OptionGroup optionGroup;
    private Table screensTable;


    public ParentScreensSelectWindow(Set<Screen> parentScreens,
                                     Project project, Entity entity, App app,
                                     ScreenCreationWindow screenTemplate) {
        // Services must be fetched before buildLayout, since building the layout reads messages
        // and the factory.
        this.messages = app.getService(Messages.class);
        this.project = project;
        this.entity = entity;
        this.app = app;
        this.templateOpener = app.getService(PageNavigator.class);
        this.screenTemplate = screenTemplate;
        this.screenFactory = app.getService(ScreenFactory.class);
        this.eventBus = app.getService(EventBus.class);

        // Each parent screen is recreated against a template built from the project and the child
        // entity, so the rows describe new screens rather than the parent's own.
        parentScreens.forEach(screen -> this.parentScreens.add(screenFactory.createScreen(screen,
                TemplateFactory.create(project, entity), null)));
        buildLayout();
    }

    private void buildLayout() {
        setWidth("800px");
        setHeightUndefined();
        setResizable(false);
        setCaption(messages.getMessage("ParentScreensSelectWindow.caption"));
        setModal(true);
        center();

        VerticalLayout root = new VerticalLayout();
        root.setSpacing(true);
        root.setWidth(100, Sizeable.Unit.PERCENTAGE);
        root.setHeightUndefined();

        Label description = new Label(messages.formatMessage("ParentScreensSelectWindow.descriptionMessage", entity.getParentClassName(), entity.getClassName()));
        description.setContentMode(ContentMode.HTML);
        root.addComponent(description);

        VerticalLayout screenPanel = createScreensPanel();

        // The two String constants are both the options and the values, which is why confirm and
        // onOptionChanged can compare them by reference.
        optionGroup = new OptionGroup(null, Arrays.asList(EXTEND_BASE_SCREENS, CREATE_BY_TEMPLATE));
        optionGroup.setValue(EXTEND_BASE_SCREENS);
        optionGroup.setNullSelectionAllowed(false);
        optionGroup.addStyleName("horizontal");
        // The screen panel is passed in so that switching to template mode can hide it.
        optionGroup.addValueChangeListener((Serializable & Property.ValueChangeListener) event
                -> onOptionChanged(screenPanel, event));
        root.addComponent(optionGroup);
        root.addComponent(screenPanel);

        Layout buttonsPanel = createActionButtonsPanel();
        root.addComponent(buttonsPanel);
        root.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_LEFT);

        setContent(root);
    }

    private VerticalLayout createScreensPanel() {
        VerticalLayout panel = new VerticalLayout();
        panel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        panel.setHeightUndefined();
        panel.setSpacing(true);
        Label label = new Label(messages.getMessage("ParentScreensSelectWindow.extScreensLabel"));
        panel.addComponent(label);

        Layout buttonsPanel = createSelectButtonsPanel();
        panel.addComponent(buttonsPanel);

        screensTable = createScreensTable();
        panel.addComponent(screensTable);
        // Lets the table take the panel's spare space.
        panel.setExpandRatio(screensTable, 1);

        return panel;
    }

    private Table createScreensTable() {
        // Ids of screens already in the project, used to disable rows that would collide.
        Set<String> existingScreens = project.getScreens()
                .stream()
                .map(Screen::getId)
                .collect(Collectors.toSet());

        // Relative paths of descriptor and controller files already on disk for any of the rows,
        // computed once for the whole table.
        List<String> existingPaths = findExistingFiles(parentScreens);
        Table table = new Table();
        table.setWidth(100, Sizeable.Unit.PERCENTAGE);
        table.setHeight("250px");

        table.addContainerProperty("screenId", String.class, null);
        table.setColumnHeader("screenId", messages.getMessage("ParentScreensSelectWindow.screenId"));
        table.addContainerProperty("selected", CheckBox.class, null);
        table.setColumnHeader("selected", messages.getMessage("ParentScreensSelectWindow.selected"));
        table.addContainerProperty("comment", String.class, null);
        table.setColumnHeader("comment", messages.getMessage("ParentScreensSelectWindow.comment"));

        for (Screen screen : parentScreens) {
            List<Object> row = new ArrayList<>();
            String id = screen.getId();
            row.add(id);
            CheckBox checkBox = new CheckBox();
            checkBox.addValueChangeListener((Serializable & Property.ValueChangeListener) e
                    -> onScreenToggled(screen, e));
            row.add(checkBox);

            String comment = "";

            String controllerPath = getControllerPath(screen);

            // Each row is keyed by its screen id, and its comment column starts empty and is
            // filled only when something already exists.
            if (existingScreens.contains(id)) {
                // a screen with this id already exists in the project, so it cannot be selected
                comment += messages.getMessage("ParentScreensSelectWindow.idExists");
                checkBox.setEnabled(false);
            } else {
                // report descriptor and controller files that already exist on disk
                List<String> existing = new ArrayList<>(existingPaths);
                // Keeps only this screen's own descriptor and controller paths from the shared
                // list, e.g. if only "com/x/foo-edit.xml" exists the comment names "foo-edit.xml".
                existing.retainAll(Arrays.asList(screen.getReference(), controllerPath));
                String existingFilesStr = null;

                // Only one or two matches produce a comment; any other count leaves
                // existingFilesStr null and the comment empty.
                if (existing.size() == 1) {
                    existingFilesStr = StringUtils.substringAfterLast(existing.get(0), "/");
                } else if (existing.size() == 2) {
                    existingFilesStr = StringUtils.substringAfterLast(existing.get(0), "/") + ", " +
                            StringUtils.substringAfterLast(existing.get(1), "/");
                }
                if (existingFilesStr != null) {
                    comment += messages.formatMessage("ParentScreensSelectWindow.refExists", existingFilesStr);
                }
            }
            row.add(comment);
            table.addItem(row.toArray(), id);
        }
        return table;
    }

    /**
     * Checks each screen's descriptor and controller path under its module's source directory, but
     * returns the relative paths so they can be matched against getReference and getControllerPath
     * in the table.
     */
    private List<String> findExistingFiles(Collection<Screen> screens) {
        ArrayList<String> existing = new ArrayList<>();
        screens.forEach(screen -> {
            String path = screen.getModule().getSrcPath().toString();
            if (Files.exists(Paths.get(path, screen.getReference()))) {
                existing.add(screen.getReference());
            }
            String controllerPath = getControllerPath(screen);
            if (Files.exists(Paths.get(path, controllerPath))) {
                existing.add(controllerPath);
            }
        });
        return existing;
    }

    /**
     * Turns the dotted controller class name into a relative file path, e.g. "com.example.FooEdit"
     * becomes "com/example/FooEdit" followed by the extension of the project's default source
     * type.
     */
    private String getControllerPath(Screen screen) {
        return screen.getControllerName().replace(".", "/")
                + project.getDefaultSourceType().getExt();
    }

    private Layout createSelectButtonsPanel() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();

        Button selectAll = new StudioButton((messages.getMessage("AttributesAppendWindow.selectAll")));
        selectAll.addClickListener((Serializable & Button.ClickListener) this::onSelectAllClick);
        selectAll.setWidthUndefined();
        Button deselectAll = new StudioButton((messages.getMessage("AttributesAppendWindow.deselectAll")));
        deselectAll.addClickListener((Serializable & Button.ClickListener) this::onDeselectAllClick);
        deselectAll.setWidthUndefined();
        buttonsPanel.addComponent(selectAll);
        buttonsPanel.addComponent(deselectAll);
        buttonsPanel.setSpacing(true);

        return buttonsPanel;
    }

    /**
     * Walks every row and sets each checkbox it finds; disabled boxes, whose ids already exist,
     * are left alone. Setting a value fires the box's own listener, so selectedScreens is updated
     * through onScreenToggled rather than here.
     */
    private void setAllSelected(boolean selected) {
        for (Object itemId : screensTable.getItemIds()) {
            Item item = screensTable.getItem(itemId);
            for (Object propId : item.getItemPropertyIds()) {
                Property<?> itemProperty = item.getItemProperty(propId);
                Object value = itemProperty.getValue();
                if (value instanceof CheckBox) {
                    if (((CheckBox) value).isEnabled()) {
                        ((CheckBox) value).setValue(selected);
                    }
                }
            }
        }
    }

    private Layout createActionButtonsPanel() {
        HorizontalLayout buttonLayout = new HorizontalLayout();
        Button btnOk = new StudioButton(messages.getMessage(Messages.Common.OK));
        btnOk.addClickListener((Serializable & Button.ClickListener) this::onOkClick);
        btnOk.setWidthUndefined();
        // Ctrl+Enter is registered on the window, so it triggers OK wherever focus is inside it.
        addAction((new Button.ClickShortcut(btnOk, KeyCode.ENTER, ModifierKey.CTRL)));
        btnOk.setDescription("Ctrl+Enter");

        Button btnCancel = new StudioButton(messages.getMessage(Messages.Common.CANCEL));
        btnCancel.addClickListener((Serializable & Button.ClickListener) this::onCancelClick);
        btnCancel.setWidthUndefined();
        // Escape triggers Cancel, which just closes the window without touching the project.
        btnCancel.setClickShortcut(KeyCode.ESCAPE);
        btnCancel.setDescription("Esc");
        buttonLayout.addComponent(btnOk);
        buttonLayout.addComponent(btnCancel);
        buttonLayout.setSpacing(true);
        return buttonLayout;
    }

    private void onCancelClick(Button.ClickEvent clickEvent) {
        close();
    }

    private void onOkClick(Button.ClickEvent clickEvent) {
        confirm();
    }

    private void onDeselectAllClick(Button.ClickEvent clickEvent) {
        setAllSelected(false);
    }

    private void onSelectAllClick(Button.ClickEvent clickEvent) {
        setAllSelected(true);
    }

    /**
     * Reference comparison works because the option group holds the same constant instances it was
     * given.
     */
    private void confirm() {
        if (optionGroup.getValue() == EXTEND_BASE_SCREENS) {
            createScreens();
        } else {
            // In template mode the window closes first and then hands the prepared creation window
            // to the page navigator.
            close();
            templateOpener.showPage(screenTemplate);
        }
    }

    /**
     * With nothing selected a notification is shown and the window stays open; otherwise every
     * selected screen is added and the window closes.
     */
    private void createScreens() {
        if (selectedScreens.isEmpty()) {
            app.showNotification(messages.getMessage("ParentScreensSelectWindow.notification"));
        } else {
            String controllerName = null;
            for (Screen screen : selectedScreens) {
                // Overwritten on each pass, so only the controller of the screen iterated last is
                // reported; the set is a HashSet, so which screen that is follows no fixed order.
                controllerName = ScreenControllerResolver.getControllerName(screen);
                ScreenChangedEvent screenChangedEvent = new ScreenChangedEvent(screen, this);
                // Adds the screen to the project reached through the screen's own module, which
                // shadows the project field.
                Project project = screen.getModule().getProject();
                ProjectChangedEvent projectChangedEvent = new ProjectChangedEvent(project, this);
                project.addScreen(screen);
                // The project change is published before the screen event, which is posted already
                // flagged as a creation.
                screenChangedEvent.setCreated(true);
                projectChangedEvent.publish(eventBus);
                eventBus.post(screenChangedEvent);
            }
            // Only after the loop, so one notification is sent per confirm rather than one per
            // screen.
            if (controllerName != null) {
                eventBus.post(new NotificationEvent2(this, controllerName, null));
            }
            close();
        }
    }

    private void onScreenToggled(Screen screen, Property.ValueChangeEvent valueChangeEvent) {
        // Reads the checkbox's new state; the box never allows null because it only changes
        // through user clicks and setAllSelected.
        boolean selected = (boolean) valueChangeEvent.getProperty().getValue();
        if (selected) {
            selectedScreens.add(screen);
        } else {
            selectedScreens.remove(screen);
        }
    }

    private void onOptionChanged(VerticalLayout screenPanel, Property.ValueChangeEvent valueChangeEvent) {
        // The screen table is shown only in the extend mode; the window is re-centred because its
        // height is undefined and shrinks or grows with the panel.
        screenPanel.setVisible(valueChangeEvent.getProperty().getValue() == EXTEND_BASE_SCREENS);
        center();
    }

}
