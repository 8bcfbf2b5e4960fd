/*
 * Modal dialog that lets the user extend existing base screens for the entity, or instead go on to
 * the screen presenter to create new standard screens. The constructor converts each candidate
 * into a Screen for the entity's lower-cased class name. buildLayout then assembles a mode switch,
 * a panel holding a checkbox table, and the OK and Cancel buttons. Checkbox listeners keep
 * selectedScreens in step with the table. In extend mode, confirm() posts one extend command per
 * ticked screen; in the other mode it closes the dialog and opens the presenter.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.screens.ControllerLoader;
import com.telsaria.studio.common.actions.EntityListenerHistoryAction;
import com.telsaria.studio.common.actions.ExtendScreenCommand;
import com.telsaria.studio.common.actions.FileChangedEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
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
    private static final String EXTEND_BASE_SCREENS_CAPTION = "Extend base screens";
    private static final String CREATE_NEW_SCREENS_CAPTION = "Create new standard screens";

    /**
     * Insertion-ordered, so table rows follow the order in which candidates were passed in.
     */
    private Set<Screen> screenCandidates = new LinkedHashSet<>();
    private Messages messages;
    private Project project;
    /**
     * The entity the screens are made for; its class name and parent class name feed the converted
     * screens and the description text.
     */
    private Entity screen;
    private App app;

    /**
     * Filled and emptied only by the row checkbox listeners; read when OK is pressed in extend
     * mode.
     */
    private Set<Screen> selectedScreens = new HashSet<>();
    private PageNavigator windowNavigator;
    private Table screensTable;
    private ScreenPresenter parentWindow;
    private ControllerLoader screenFactory;
    private EventEngine commands;
    private OptionGroup modeOption;

    public ParentScreensSelectWindow(Set<Screen> screenCandidates, Project project, Entity screen, App app, ScreenPresenter parentWindow) {
        messages = app.getBean(Messages.class);
        this.project = project;
        this.screen = screen;
        this.app = app;
        windowNavigator = app.getBean(PageNavigator.class);
        this.parentWindow = parentWindow;
        screenFactory = app.getBean(ControllerLoader.class);
        commands = app.getBean(EventEngine.class);

        // Each candidate is converted through the ControllerLoader with the lower-cased entity
        // class name, for example "Customer" becoming "customer"; the converted screens, not the
        // originals, fill the table and are later added to the project.
        screenCandidates.forEach(
                pi -> this.screenCandidates.add(
                        screenFactory.createScreen(pi, this.screen.getClassName().toLowerCase(), null))
        );

        buildLayout();
    }

    private void buildLayout() {
        setWidth("800px");
        // The undefined height lets the window shrink when the extend panel is hidden, which is
        // why the mode listener re-centres it.
        setHeightUndefined();
        setResizable(false);
        setCaption(messages.getMessage("ParentScreensSelectWindow.caption"));
        setModal(true);
        center();

        VerticalLayout windowLayout = new VerticalLayout();
        windowLayout.setSpacing(true);
        windowLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        windowLayout.setHeightUndefined();

        Label descriptionLabel = new Label(messages.format("ParentScreensSelectWindow.descriptionMessage",
                new Object[]{screen.getParentClassName(), screen.getClassName()}));
        descriptionLabel.setContentMode(ContentMode.HTML);
        windowLayout.addComponent(descriptionLabel);

        VerticalLayout extendPanel = buildExtendScreensPanel();

        modeOption = new OptionGroup(null, Arrays.asList(EXTEND_BASE_SCREENS_CAPTION, CREATE_NEW_SCREENS_CAPTION));
        modeOption.setValue(EXTEND_BASE_SCREENS_CAPTION);
        modeOption.setNullSelectionAllowed(false);
        modeOption.addStyleName("horizontal");

        // The intersection cast makes the lambda serializable, in line with Vaadin's need for
        // serializable session state; the same pattern is used for every listener below.
        Property.ValueChangeListener modeChangeListener = (Property.ValueChangeListener & Serializable) event -> {
            // Compares references: the option items are the two constant strings themselves, so
            // the selected value is identical to one of them.
            extendPanel.setVisible(event.getProperty().getValue() == EXTEND_BASE_SCREENS_CAPTION);
            center();
        };
        modeOption.addValueChangeListener(modeChangeListener);

        windowLayout.addComponent(modeOption);
        windowLayout.addComponent(extendPanel);

        Layout buttons = buildActionButtons();
        windowLayout.addComponent(buttons);
        windowLayout.setComponentAlignment(buttons, Alignment.BOTTOM_LEFT);

        setContent(windowLayout);
    }

    private VerticalLayout buildExtendScreensPanel() {
        VerticalLayout extendPanel = new VerticalLayout();
        extendPanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        extendPanel.setHeightUndefined();
        extendPanel.setSpacing(true);

        extendPanel.addComponent(new Label(messages.getMessage("ParentScreensSelectWindow.extScreensLabel")));

        Layout selectButtons = buildSelectButtons();
        extendPanel.addComponent(selectButtons);

        screensTable = buildScreensTable();
        extendPanel.addComponent(screensTable);
        extendPanel.setExpandRatio(screensTable, 1.0f);

        return extendPanel;
    }

    private Table buildScreensTable() {
        // Ids of screens already in the project; rows with a matching id are disabled below.
        Set<String> existingScreenIds = project.getScreens().stream().map(Screen::getId).collect(Collectors.toSet());
        // Relative xml and controller paths of any candidate that already exist on disk, gathered
        // once for all rows.
        List<String> existingScreenPaths = findExistingScreenFiles(screenCandidates);

        Table table = new Table();
        table.setWidth(100, Sizeable.Unit.PERCENTAGE);
        table.setHeight("250px");

        table.addContainerProperty("screenId", String.class, null);
        table.setColumnHeader("screenId", messages.getMessage("ParentScreensSelectWindow.screenId"));
        table.addContainerProperty("selected", CheckBox.class, null);
        table.setColumnHeader("selected", messages.getMessage("ParentScreensSelectWindow.selected"));
        table.addContainerProperty("comment", String.class, null);
        table.setColumnHeader("comment", messages.getMessage("ParentScreensSelectWindow.comment"));

        // One row per converted candidate, keyed by its screen id, with cells in the column order
        // declared above: id, checkbox, comment.
        for (Screen screen : screenCandidates) {
            List<Object> cellValues = new ArrayList<>();
            String screenId = screen.getId();
            cellValues.add(screenId); //screen id

            CheckBox checkbox = new CheckBox();
            // Keeps selectedScreens in sync with this row; setAllSelected also goes through this
            // listener, because it changes the checkbox value.
            checkbox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                Boolean checked = (Boolean) event.getProperty().getValue();
                if (checked) {
                    selectedScreens.add(screen);
                } else {
                    selectedScreens.remove(screen);
                }
            });
            cellValues.add(checkbox);//checkbox

            String comment = "";
            String xmlPath = screen.getReference();
            String controllerPath = getControllerPath(screen);

            // An id clash disables the checkbox, so the screen can be neither ticked by hand nor
            // reached by select all.
            if (existingScreenIds.contains(screenId)) {
                comment = comment + messages.getMessage("ParentScreensSelectWindow.idExists");
                checkbox.setEnabled(false);
            } else {
                // Intersects the existing file list with this row's xml and controller paths; both
                // sides hold relative paths, so plain string equality is enough.
                List<String> matching = new ArrayList<>(existingScreenPaths);
                matching.retainAll(Arrays.asList(xmlPath, controllerPath));
                String existingRef = null;
                // One or two matches become file names after the last slash, e.g.
                // "a/b/foo-edit.xml" gives "foo-edit.xml"; any other count leaves existingRef
                // null, and the row gets no comment.
                if (matching.size() == 1) {
                    existingRef = StringUtils.substringAfterLast(matching.get(0), "/");
                } else if (matching.size() == 2) {
                    existingRef = StringUtils.substringAfterLast(matching.get(0), "/") + ", " +
                            StringUtils.substringAfterLast(matching.get(1), "/");
                }
                if (existingRef != null) {
                    comment = comment + messages.format("ParentScreensSelectWindow.refExists",
                            new Object[]{existingRef});
                }
            }

            cellValues.add(comment); //comment
            table.addItem(cellValues.toArray(), screenId);
        }
        return table;
    }

    /**
     * Resolves each candidate's xml reference and controller path against its own module source
     * directory, and returns the relative paths of the files that exist, xml before controller for
     * each candidate.
     */
    private List<String> findExistingScreenFiles(Collection<Screen> screens) {
        ArrayList<String> existingRefs = new ArrayList<>();

        screens.forEach(candidate -> {
            String xmlPath = candidate.getReference();
            String controllerPath = getControllerPath(candidate);
            String srcPath = candidate.getModule().getSrcPath().toString();

            if (Files.exists(Paths.get(srcPath, xmlPath))) {
                existingRefs.add(xmlPath);
            }
            if (Files.exists(Paths.get(srcPath, controllerPath))) {
                existingRefs.add(controllerPath);
            }
        });

        return existingRefs;
    }

    /**
     * Turns the controller class name into a relative file path: "a.b.FooEdit" becomes
     * "a/b/FooEdit" followed by the project's default source extension.
     */
    private String getControllerPath(Screen candidate) {
        return candidate.getControllerName().replace(".", "/") + project.getDefaultSourceType().getExt();
    }

    private Layout buildSelectButtons() {
        HorizontalLayout buttons = new HorizontalLayout();

        Button selectAllButton = new StudioButton(messages.getMessage("AttributesAppendWindow.selectAll"));
        selectAllButton.addClickListener((Button.ClickListener & Serializable) e -> setAllSelected(true));
        selectAllButton.setWidthUndefined();

        Button deselectAllButton = new StudioButton(messages.getMessage("AttributesAppendWindow.deselectAll"));
        deselectAllButton.addClickListener((Button.ClickListener & Serializable) e -> setAllSelected(false));
        deselectAllButton.setWidthUndefined();

        buttons.addComponent(selectAllButton);
        buttons.addComponent(deselectAllButton);
        buttons.setSpacing(true);

        return buttons;
    }

    /**
     * Walks every row and cell, ticking or clearing each enabled checkbox; rows disabled for an
     * existing id stay unticked.
     */
    private void setAllSelected(boolean isSelected) {
        for (Object item : screensTable.getItemIds()) {
            Item tableRow = screensTable.getItem(item);
            for (Object tableItemId : tableRow.getItemPropertyIds()) {
                Object value = tableRow.getItemProperty(tableItemId).getValue();
                if ((value instanceof CheckBox)) {
                    if (((CheckBox) value).isEnabled()) {
                        ((CheckBox) value).setValue(isSelected);
                    }
                }
            }
        }
    }


    private Layout buildActionButtons() {
        HorizontalLayout buttons = new HorizontalLayout();

        Button confirmBtn = new StudioButton(messages.getMessage(MessageKeys.OK));
        confirmBtn.addClickListener((Button.ClickListener & Serializable) event -> confirm());
        confirmBtn.setWidthUndefined();
        // Ctrl+Enter is registered as a window action rather than on the button, so it triggers OK
        // from anywhere in the dialog.
        addAction(new Button.ClickShortcut(confirmBtn, KeyCode.ENTER, ModifierKey.CTRL));
        confirmBtn.setDescription("Ctrl+Enter");

        Button cancelBtn = new StudioButton(messages.getMessage(MessageKeys.CANCEL));
        cancelBtn.addClickListener((Button.ClickListener & Serializable) event -> close());
        cancelBtn.setWidthUndefined();
        cancelBtn.setClickShortcut(KeyCode.ESCAPE);
        cancelBtn.setDescription("Esc");

        buttons.addComponent(confirmBtn);
        buttons.addComponent(cancelBtn);
        buttons.setSpacing(true);

        return buttons;
    }

    private void confirm() {
        // Extend mode works from the ticked rows; the other mode closes this dialog and opens the
        // screen presenter instead.
        if (modeOption.getValue() == EXTEND_BASE_SCREENS_CAPTION) {
            createSelectedScreens();
        } else {
            close();
            windowNavigator.open(parentWindow);
        }
    }

    private void createSelectedScreens() {
        // With nothing ticked, the dialog stays open and only a tray message is shown.
        if (selectedScreens.isEmpty()) {
            app.showTrayMessage(messages.getMessage("ParentScreensSelectWindow.notification"));
            return;
        }

        String srcPath = null;
        for (Screen screen : selectedScreens) {
            String xmlPath = screen.getReference();
            // Directory of the xml reference in dotted form: "a/b/foo-edit.xml" gives "a.b"; it is
            // overwritten on each pass, so only the last screen's value survives the loop.
            srcPath = StringUtils.substringBeforeLast(xmlPath, "/").replace("/", ".");
            ExtendScreenCommand command = new ExtendScreenCommand(screen, this);

            // Uses the project of the screen's own module, not the project passed to the
            // constructor.
            Project project = screen.getModule().getProject();

            EntityListenerHistoryAction historyAction = new EntityListenerHistoryAction(project, this);

            // Adds the screen to the project and flags the command as an extension before the
            // history action is attached and the command posted.
            project.getScreens().add(screen);
            command.setExtend(true);

            historyAction.attach(commands);
            commands.post(command);
        }

        // A single FileChangedEvent follows the loop, carrying the package of the screen visited
        // last; selectedScreens is a HashSet, so which screen that is depends on hash order.
        if (srcPath != null)
            commands.post(new FileChangedEvent(this, srcPath));

        close();
    }
}
