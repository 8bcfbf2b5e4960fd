/*
 * Shows a modal window for choosing which parent screens to extend, and the chosen screens are
 * then registered in their projects. The constructor turns each parent screen into a new screen
 * built with a generator for this project and descriptor, and then builds the layout from that
 * set. Checkbox listeners in the table keep a shared selection set. Confirming either creates the
 * selected screens and publishes change events, or closes the window and opens the template dialog
 * page instead.
 */
package com.telsaria.studio.ui.ed.screens;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.sd.ControllerLookup;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.backend.sd.template.ScreenGenerator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.events.ModuleEntityChangedEvent;
import com.telsaria.studio.common.events.ItemChangedEvent;
import com.telsaria.studio.common.events.ModelChangedEvent2;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.sd.dialogs.TemplateCreateDialog;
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

    private static final String createByTemplateCaption = "Create screen by template";

    private static final String extendBaseCaption = "Extend base screens";

    /**
     * Generated screens in the order the parent set gave them, which is also the table's row
     * order. It must be filled before initLayout runs, because the table is built from it.
     */
    private Set<Screen> screens = new LinkedHashSet<>();

    private Messages messages;

    private Project project;

    private EntityModel screenDescriptor;

    private App app;

    /**
     * Screens whose row checkbox is ticked. Only the checkbox listeners change it, so selecting a
     * row through setAllSelected goes through the same path.
     */
    private Set<Screen> selectedScreens = new HashSet<>();

    private PageNavigator navigator;

    private TemplateCreateDialog screenContext;

    private ScreenFactory screenFactory;

    private EventBus commandDispatcher;

    /**
     * Its value is one of the two caption constants. Comparisons use ==, which matches because the
     * options were built from those same constant references.
     */
    private OptionGroup modeGroup;

    private Table screensTable;

    public ParentScreensSelectWindow(Set<Screen> parentScreens, Project project, EntityModel screenDescriptor,
                                     App app, TemplateCreateDialog screenContext) {
        this.messages = app.getBean(Messages.class);
        this.project = project;
        this.screenDescriptor = screenDescriptor;
        this.app = app;
        this.navigator = app.getBean(PageNavigator.class);
        this.screenContext = screenContext;
        this.screenFactory = app.getBean(ScreenFactory.class);
        this.commandDispatcher = app.getBean(EventBus.class);

        // Each parent is replaced by a factory-made screen, and the original parent objects are
        // not kept. The null third argument is passed as it stands.
        parentScreens.forEach(screen -> screens.add(screenFactory.createScreen(screen, ScreenGenerator.create(
                project, screenDescriptor), null)));

        initLayout();
    }

    private void initLayout() {
        setWidth("800px");
        setHeightUndefined();
        setResizable(false);
        setCaption(messages.getMessage("ParentScreensSelectWindow.caption"));
        setModal(true);

        // Centred before the content is set; the mode listener centres again because hiding the
        // screens panel changes the undefined height.
        center();

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.setHeightUndefined();

        String descriptionMessage = messages.getMessage("ParentScreensSelectWindow.descriptionMessage",
                screenDescriptor.getParentClassName(), screenDescriptor.getClassName());
        Label descriptionLabel = new Label(descriptionMessage);
        descriptionLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(descriptionLabel);

        VerticalLayout scrBox = createScreensPanel();

        modeGroup = new OptionGroup(null,
                Arrays.asList(extendBaseCaption, createByTemplateCaption));
        modeGroup.setValue(extendBaseCaption);
        modeGroup.setNullSelectionAllowed(false);
        modeGroup.addStyleName("horizontal");
        modeGroup.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            // The screen list is visible only in extend mode, so ticked rows stay in
            // selectedScreens even while hidden.
            scrBox.setVisible(event.getProperty().getValue() == extendBaseCaption);
            center();
        });
        layout.addComponent(modeGroup);

        layout.addComponent(scrBox);

        Layout buttons = createActionButtons();
        layout.addComponent(buttons);
        layout.setComponentAlignment(buttons, Alignment.BOTTOM_LEFT);

        setContent(layout);
    }

    private VerticalLayout createScreensPanel() {
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.setHeightUndefined();
        layout.setSpacing(true);

        Label label = new Label(messages.getMessage("ParentScreensSelectWindow.extScreensLabel"));
        layout.addComponent(label);

        Layout selectionButtons = createSelectionButtons();
        layout.addComponent(selectionButtons);

        screensTable = createScreensTable();
        layout.addComponent(screensTable);
        layout.setExpandRatio(screensTable, 1);

        return layout;
    }

    private Table createScreensTable() {
        // IDs already registered in the project; rows with these IDs get a disabled checkbox so
        // they cannot be selected.
        Set<String> existingIds = project.getScreens()
                .stream()
                .map(Screen::getId)
                .collect(Collectors.toSet());

        // Relative paths, gathered over all listed screens, of descriptor and controller files
        // already on disk.
        List<String> existingFiles = findExistingFiles(screens);

        Table table = new Table();
        table.setWidth(100, Sizeable.Unit.PERCENTAGE);
        table.setHeight("250px");

        table.addContainerProperty("screenId", String.class, null);
        table.setColumnHeader("screenId", messages.getMessage("ParentScreensSelectWindow.screenId"));

        table.addContainerProperty("selected", CheckBox.class, null);
        table.setColumnHeader("selected", messages.getMessage("ParentScreensSelectWindow.selected"));

        table.addContainerProperty("comment", String.class, null);
        table.setColumnHeader("comment", messages.getMessage("ParentScreensSelectWindow.comment"));

        for (Screen scr : screens) {
            List<Object> rowData = new ArrayList<>();
            String screenId = scr.getId();
            rowData.add(screenId);

            final CheckBox checkBox = new CheckBox();
            checkBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                if ((Boolean) event.getProperty().getValue()) {
                    selectedScreens.add(scr);
                } else {
                    selectedScreens.remove(scr);
                }
            });
            rowData.add(checkBox);

            String comment = "";
            String controllerPath = getControllerPath(scr);
            // An existing ID takes precedence: the row is locked and no file check is made for it.
            if (existingIds.contains(screenId)) {
                comment += messages.getMessage("ParentScreensSelectWindow.idExists");
                checkBox.setEnabled(false);
            } else {
                // files of this screen that already exist in the module sources
                List<String> commonFiles = new ArrayList<>(existingFiles);
                // The intersection keeps the entries of existingFiles that equal this screen's
                // reference or controller path. Duplicates are kept, so a file shared by two
                // listed screens can appear twice. When more than two entries match, no file is
                // named in the comment.
                commonFiles.retainAll(Arrays.asList(scr.getReference(), controllerPath));
                String file = null;
                if (commonFiles.size() == 1) {
                    // Only the file name after the last slash is shown. For example,
                    // com/acme/foo-edit.xml becomes foo-edit.xml, and two matches are joined as
                    // "foo-edit.xml, FooEdit" plus its extension.
                    file = StringUtils.substringAfterLast(commonFiles.get(0), "/");
                } else if (commonFiles.size() == 2) {
                    file = StringUtils.substringAfterLast(commonFiles.get(0), "/") + ", " +
                            StringUtils.substringAfterLast(commonFiles.get(1), "/");
                }
                if (file != null) {
                    comment += messages.getMessage("ParentScreensSelectWindow.refExists", file);
                }
            }
            rowData.add(comment);

            // The screen ID doubles as the table item ID, which setAllSelected iterates over.
            table.addItem(rowData.toArray(), screenId);
        }

        return table;
    }

    /**
     * Each path is checked relative to the screen's own module source root. The relative form is
     * stored so it can be compared directly with getReference and getControllerPath in the table.
     */
    private List<String> findExistingFiles(Collection<Screen> screens) {
        List<String> files = new ArrayList<>();

        screens.forEach(scr -> {
            String src = scr.getModule().getSrcPath().toString();
            if (Files.exists(Paths.get(src, scr.getReference()))) {
                files.add(scr.getReference());
            }
            String controller = getControllerPath(scr);
            if (Files.exists(Paths.get(src, controller))) {
                files.add(controller);
            }
        });

        return files;
    }

    private String getControllerPath(Screen scr) {
        // Turns the dotted controller class name into a relative path and appends the project's
        // default source extension. For example, com.acme.FooEdit becomes com/acme/FooEdit
        // followed by that extension.
        return scr.getControllerName().replace(".", "/") + project.getDefaultSourceType().getExt();
    }

    private Layout createSelectionButtons() {
        HorizontalLayout layout = new HorizontalLayout();

        Button selectAll = new StudioButton(messages.getMessage("AttributesAppendWindow.selectAll"));
        selectAll.addClickListener((Button.ClickListener & Serializable) event -> setAllSelected(true));
        selectAll.setWidthUndefined();

        Button deselectAll = new StudioButton(messages.getMessage("AttributesAppendWindow.deselectAll"));
        deselectAll.addClickListener((Button.ClickListener & Serializable) event -> setAllSelected(false));
        deselectAll.setWidthUndefined();

        layout.addComponent(selectAll);
        layout.addComponent(deselectAll);
        layout.setSpacing(true);

        return layout;
    }

    private void setAllSelected(boolean selected) {
        // Finds checkboxes by value type rather than by column ID. Disabled ones, meaning existing
        // IDs, are skipped. setValue fires the row listener, which updates selectedScreens.
        for (Object itemId : screensTable.getItemIds()) {
            Item item = screensTable.getItem(itemId);
            for (Object propId : item.getItemPropertyIds()) {
                Property prop = item.getItemProperty(propId);
                Object val = prop.getValue();
                if (val instanceof CheckBox) {
                    if (((CheckBox) val).isEnabled())
                        ((CheckBox) val).setValue(selected);
                }
            }
        }
    }

    private Layout createActionButtons() {
        HorizontalLayout layout = new HorizontalLayout();

        Button btnOk = new StudioButton(messages.getMessage(MessageKeys.OK));
        btnOk.addClickListener((Button.ClickListener & Serializable) event -> confirmChoice());
        btnOk.setWidthUndefined();
        // Ctrl+Enter is registered as a window action, so it works wherever focus is inside the
        // window.
        addAction(new Button.ClickShortcut(btnOk, KeyCode.ENTER, ModifierKey.CTRL));
        btnOk.setDescription("Ctrl+Enter");

        Button btnCancel = new StudioButton(messages.getMessage(MessageKeys.CANCEL));
        btnCancel.addClickListener((Button.ClickListener & Serializable) event -> close());
        btnCancel.setWidthUndefined();
        // Escape is bound to the cancel button, which closes the window without creating anything.
        btnCancel.setClickShortcut(KeyCode.ESCAPE);
        btnCancel.setDescription("Esc");

        layout.addComponent(btnOk);
        layout.addComponent(btnCancel);
        layout.setSpacing(true);

        return layout;
    }

    private void confirmChoice() {
        // Any value other than the extend caption means template mode. The window closes before
        // the template dialog page is shown.
        if (modeGroup.getValue() == extendBaseCaption) {
            createSelectedScreens();
        } else {
            close();
            navigator.showPage(screenContext);
        }
    }

    private void createSelectedScreens() {
        // With nothing ticked, the window stays open and only a tray notification is shown.
        if (selectedScreens.isEmpty()) {
            app.showTrayNotification(messages.getMessage("ParentScreensSelectWindow.notification"));
            return;
        }

        // Holds only the last looked-up controller name. Because selectedScreens is a HashSet,
        // which screen that is depends on iteration order.
        String controllerName = null;
        for (Screen scr : selectedScreens) {
            controllerName = ControllerLookup.lookupControllerName(scr);
            ModuleEntityChangedEvent moduleEvent = new ModuleEntityChangedEvent(scr, this);
            Project scrProject = scr.getModule().getProject();
            // The model event targets the project of the screen's module, which is looked up per
            // screen rather than taken from this window's project field.
            ModelChangedEvent2 modelEvent = new ModelChangedEvent2(scrProject, this);
            // The screen is registered before either event is sent, so listeners see it as already
            // part of the project.
            scrProject.registerScreen(scr);
            // Recursive is set before publishing so that listeners handle the module change in
            // depth.
            moduleEvent.setRecursive(true);
            modelEvent.fire(commandDispatcher);
            commandDispatcher.publish(moduleEvent);
        }
        // A single item-changed event is sent after the loop, and only when at least one lookup
        // produced a name.
        if (controllerName != null)
            commandDispatcher.publish(new ItemChangedEvent(this, controllerName, null));

        close();
    }
}
