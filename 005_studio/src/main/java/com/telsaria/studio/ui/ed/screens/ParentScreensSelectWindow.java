/*
 * Modal dialog for an entity that has a parent class. It either extends the parent's screens or
 * hands off to screen creation from a template. The constructor turns each given screen into an
 * extension screen placed in the entity's folder. A table lists these screens with a checkbox and
 * a comment that flags ids already in the project or files already on disk. Checkbox listeners
 * keep checkedScreens in step with the table. OK then either adds the ticked screens to their
 * projects and posts change events, or closes the dialog and opens the template browser page.
 */
package com.telsaria.studio.ui.ed.screens;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.template.ScreenCreator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenChangeEvent;
import com.telsaria.studio.common.events.ScreensNavigatorPositioningEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.sd.template.ScreenTemplateBrowse;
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
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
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
    /**
     * These are the option values. onOkButton and the option listener compare the selected value
     * to EXT by identity, which works because the group is filled with these same constants.
     */
    private static final String NEW = "Create screen by template";
    private static final String EXT = "Extend base screens";

    /**
     * Holds the candidate extension screens built in the constructor. Insertion order fixes the
     * table's row order, and screens that are equal by equals collapse into one row.
     */
    private Set<Screen> extScreens = new LinkedHashSet<>();

    private Messages msg;
    private Project project;
    private Entity entity;
    private App app;
    /**
     * Holds the screens whose checkbox is ticked and is changed only by the checkbox listeners.
     * commitCheckedExtScreens reads it, and its iteration order is unspecified.
     */
    private Set<Screen> checkedScreens = new HashSet<>();
    private PageContainer pageContainer;
    private ScreenTemplateBrowse templateBrowse;
    private ScreenLoader screenLoader;
    private EventEngine eventEngine;

    private OptionGroup optionGroup;

    private Table table;

    /**
     * screenLoader must be fetched before the loop that uses it. extScreens must be filled before
     * initLayout, because the table is built from those screens and from the files they point to.
     */
    public ParentScreensSelectWindow(Set<Screen> screens, Project project, Entity entity, App app, ScreenTemplateBrowse templateBrowse) {
        this.msg = app.getBean(Messages.class);
        this.project = project;
        this.entity = entity;
        this.app = app;
        this.pageContainer = app.getBean(PageContainer.class);
        this.templateBrowse = templateBrowse;
        this.screenLoader = app.getBean(ScreenLoader.class);
        this.eventEngine = app.getBean(EventEngine.class);
        screens.forEach(scr -> {
            // Every extension screen gets the same target folder, derived from the project and the
            // entity.
            Screen extScreen = screenLoader.createExtScreen(scr, ScreenCreator.generateEntityFolderName(project, entity), null);
            extScreens.add(extScreen);
        });
        initLayout();
    }

    private void initLayout() {
        setWidth("800px");
        setHeightUndefined();
        setResizable(false);

        setCaption(msg.get("ParentScreensSelectWindow.caption"));
        setModal(true);
        center();

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.setHeightUndefined();

        // The message is rendered as HTML and filled with the parent class name and the entity
        // class name.
        Label descrLabel = new Label(msg.format("ParentScreensSelectWindow.descriptionMessage",
                entity.getParentClassName(), entity.getClassName()));
        descrLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(descrLabel);
        VerticalLayout screensSelectLayout = createScreensSelectLayout();
        optionGroup = new OptionGroup(null, Arrays.asList(EXT, NEW));
        optionGroup.setValue(EXT);
        optionGroup.setNullSelectionAllowed(false);
        optionGroup.addStyleName("horizontal");

        // Hides the screen list when template creation is chosen and recenters, since the window
        // height is undefined and grows or shrinks with the content.
        optionGroup.addValueChangeListener((Serializable & Property.ValueChangeListener) event -> {
            screensSelectLayout.setVisible(event.getProperty().getValue() == EXT);
            center();
        });
        layout.addComponent(optionGroup);
        layout.addComponent(screensSelectLayout);

        Layout buttonsPanel = createButtonsPanel();
        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_LEFT);

        setContent(layout);
    }

    /**
     * Groups the label, the select/deselect buttons and the table so the option listener can hide
     * them all at once.
     */
    private VerticalLayout createScreensSelectLayout() {
        VerticalLayout screensSelectLayout = new VerticalLayout();
        screensSelectLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        screensSelectLayout.setHeightUndefined();
        screensSelectLayout.setSpacing(true);

        Label extScreensLabel = new Label(msg.get("ParentScreensSelectWindow.extScreensLabel"));
        screensSelectLayout.addComponent(extScreensLabel);

        Layout selectButtonsPanel = createActionButtonsPanel();
        screensSelectLayout.addComponent(selectButtonsPanel);

        table = createScreensTable();

        screensSelectLayout.addComponent(table);
        screensSelectLayout.setExpandRatio(table, 1);
        return screensSelectLayout;
    }

    private Table createScreensTable() {
        // Ids already used in the project. A candidate with one of these ids is shown disabled so
        // it cannot be added a second time.
        Set<String> screenIds = project.getScreens()
                .stream()
                .map(Screen::getId)
                .collect(Collectors.toSet());
        // Computed once for all candidates and then intersected row by row below.
        List<String> existingReferences = findExistingReferences(extScreens);
        Table table = new Table();
        table.setWidth(100, Sizeable.Unit.PERCENTAGE);
        table.setHeight("250px");

        table.addContainerProperty("screenId", String.class, null);
        table.setColumnHeader("screenId", msg.get("ParentScreensSelectWindow.screenId"));
        table.addContainerProperty("selected", CheckBox.class, null);
        table.setColumnHeader("selected", msg.get("ParentScreensSelectWindow.selected"));
        table.addContainerProperty("comment", String.class, null);
        table.setColumnHeader("comment", msg.get("ParentScreensSelectWindow.comment"));

        for (Screen screen : extScreens) {
            List<Object> itemData = new ArrayList<>();
            String screenId = screen.getId();
            itemData.add(screenId);

            CheckBox checkBox = new CheckBox();
            // Each checkbox captures its own screen, so ticking or unticking adds or removes
            // exactly that screen. Programmatic setValue calls from the select/deselect buttons
            // also pass through this listener.
            checkBox.addValueChangeListener((Serializable & Property.ValueChangeListener) event -> {
                Property property = event.getProperty();
                Boolean value = (Boolean) property.getValue();
                if (value) {
                    checkedScreens.add(screen);
                } else {
                    checkedScreens.remove(screen);
                }
            });

            itemData.add(checkBox);

            String comment = "";
            String controllerRef = getControllerRef(screen);
            // An id clash takes priority: the file check is skipped and the row cannot be
            // selected.
            if (screenIds.contains(screenId)) {
                comment += msg.get("ParentScreensSelectWindow.idExists");
                checkBox.setEnabled(false);
            } else {
                // Copies the list so retainAll does not shrink the shared list. What remains are
                // the existing paths that equal this screen's descriptor path or controller path.
                List<String> copyExistRef = new ArrayList<>(existingReferences);
                copyExistRef.retainAll(Arrays.asList(screen.getReference(), controllerRef));
                String fileNames = null;
                // One or two matches are shown by file name only; a reference ending in
                // /ext-order-browse.xml shows as ext-order-browse.xml. These rows stay selectable,
                // so the comment is only a warning.
                if (copyExistRef.size() == 1) {
                    fileNames = StringUtils.substringAfterLast(copyExistRef.get(0), "/");
                } else if (copyExistRef.size() == 2) {
                    fileNames = StringUtils.substringAfterLast(copyExistRef.get(0), "/") + ", "
                            + StringUtils.substringAfterLast(copyExistRef.get(1), "/");
                }
                if (fileNames != null) {
                    comment += msg.format("ParentScreensSelectWindow.refExists", fileNames);
                }
            }
            itemData.add(comment);

            // The array order must match the column order declared above: id, checkbox, comment.
            // The screen id is used as the item id.
            table.addItem(itemData.toArray(), screenId);
        }
        return table;
    }

    /**
     * Returns descriptor and controller paths, relative to the module source root, for candidates
     * whose files already exist there. One screen can contribute zero, one or two entries.
     */
    private List<String> findExistingReferences(Collection<Screen> extScreens) {
        List<String> result = new ArrayList<>();
        extScreens.forEach(screen -> {
            String srcPath = screen.getModule().getSrcPath().toString();
            Path screenFile = Paths.get(srcPath, screen.getReference());
            if (Files.exists(screenFile)) {
                result.add(screen.getReference());
            }
            String controllerRef = getControllerRef(screen);
            Path controllerFile = Paths.get(srcPath, controllerRef);
            if (Files.exists(controllerFile)) {
                result.add(controllerRef);
            }
        });
        return result;
    }

    /**
     * Builds the controller's source path from its class name: a.b.OrderEdit becomes a/b/OrderEdit
     * followed by the project's default source extension.
     */
    private String getControllerRef(Screen screen) {
        return screen.getControllerName().replace(".", "/")
                + project.getDefaultSourceType().getExt();
    }

    private Layout createActionButtonsPanel() {
        HorizontalLayout layout = new HorizontalLayout();
        Button selectButton = new StudioButton(msg.get("AttributesAppendWindow.selectAll"));
        selectButton.addClickListener((Serializable & Button.ClickListener) event -> {
            setCheckBoxesSelected(true);
        });
        selectButton.setWidthUndefined();

        Button deselectButton = new StudioButton(msg.get("AttributesAppendWindow.deselectAll"));
        deselectButton.addClickListener((Serializable & Button.ClickListener) event -> {
            setCheckBoxesSelected(false);
        });
        deselectButton.setWidthUndefined();

        layout.addComponent(selectButton);
        layout.addComponent(deselectButton);
        layout.setSpacing(true);

        return layout;
    }

    /**
     * Scans every cell for a CheckBox rather than reading the selected column by name. Disabled
     * boxes, meaning id clashes, are skipped. Each setValue fires that row's listener, which
     * updates checkedScreens.
     */
    private void setCheckBoxesSelected(boolean selected) {
        for (Object itemId : table.getItemIds()) {
            Item item = table.getItem(itemId);
            for (Object propertyId: item.getItemPropertyIds()) {
                Object value = item.getItemProperty(propertyId).getValue();
                if (value instanceof CheckBox) {
                    if (((CheckBox) value).isEnabled()) {
                        ((CheckBox) value).setValue(selected);
                    }
                }
            }
        }
    }

    private Layout createButtonsPanel() {
        HorizontalLayout layout = new HorizontalLayout();
        Button okButton = new StudioButton(msg.get(Messages.Common.OK));
        okButton.addClickListener((Serializable & Button.ClickListener) event -> onOkButton());
        okButton.setWidthUndefined();
        // Ctrl+Enter is registered on the window, so it triggers OK wherever focus sits inside the
        // dialog.
        addAction(new Button.ClickShortcut(okButton, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");

        Button cancelButton = new StudioButton(msg.get(Messages.Common.CANCEL));
        cancelButton.addClickListener((Serializable & Button.ClickListener) event -> close());
        cancelButton.setWidthUndefined();
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");

        layout.addComponent(okButton);
        layout.addComponent(cancelButton);
        layout.setSpacing(true);
        return layout;
    }

    /**
     * The template path closes this dialog first, then opens the template browser page that was
     * passed in at construction.
     */
    private void onOkButton() {
        if (optionGroup.getValue() == EXT) {
            commitCheckedExtScreens();
        } else {
            close();
            pageContainer.openPage(templateBrowse);
        }
    }

    private void commitCheckedExtScreens() {
        // If nothing is ticked, the dialog stays open and only shows a notification.
        if (checkedScreens.isEmpty()) {
            app.showWrapNotification(msg.get("ParentScreensSelectWindow.notification"));
            return;
        }
        String packageName = null;
        // Each screen is added to the project of its own module; the local variable below shadows
        // the field of the same name.
        for (Screen screen : checkedScreens) {
            packageName = ScreenDesignHelper.getPackage(screen);
            // Both events are built before addScreen and posted after it. The project event goes
            // through postIfChanged, while the screen event is marked as new and posted
            // unconditionally.
            ScreenChangeEvent extScreenEvent = new ScreenChangeEvent(screen, this);
            Project project = screen.getModule().getProject();
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

            project.addScreen(screen);

            extScreenEvent.setNewScreen(true);
            projectChangeEvent.postIfChanged(eventEngine);

            eventEngine.post(extScreenEvent);

        }
        // packageName holds the package of the last screen iterated. The navigator is positioned
        // there once, after all screens are added, and then the dialog closes.
        if (packageName != null) {
            eventEngine.post(new ScreensNavigatorPositioningEvent(this, packageName, null));
        }
        close();
    }

}
