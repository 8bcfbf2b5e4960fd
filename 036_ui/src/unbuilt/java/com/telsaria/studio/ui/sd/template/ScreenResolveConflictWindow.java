/*
 * Lets the user edit a newly built screen whose reference, controller or id clashes with existing
 * ones, and lists the clashes as HTML above the fields. The form is buffered over a BeanItem of
 * the screen, so edits reach the screen only when doCommit commits the form. doCommit then runs
 * ScreenValidator again and, when nothing conflicts, registers the screen and creates its
 * controller. Two extra buttons find the first registered screen that matches any current field
 * value. One selects that screen in the project list; the other removes it after confirmation and
 * then commits.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.sd.ControllerResolver;
import com.telsaria.studio.backend.sd.ScreenStore;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.event.AppLockHolder;
import com.telsaria.studio.common.event.ComponentRenamedEvent;
import com.telsaria.studio.common.event.HistoryEvent;
import com.telsaria.studio.common.event.ScreenCommand;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.StudioFormWindow;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.ProjectListPanel;
import com.vaadin.data.util.BeanItem;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenResolveConflictWindow extends StudioFormWindow {
    private final Project projectRegistry;
    private final ScreenStore screenStore;
    private final ControllerResolver controllerService;
    private final TextField idField;
    TextField controllerNameField;
    private final TextField referenceField;
    private final Label conflictLabel;

    private final ScreenValidator validator;
    /**
     * The screen under edit is the same object the caller holds, so values committed through the
     * BeanItem are visible to the caller afterwards.
     */
    private Screen screen;

    public ScreenResolveConflictWindow(App app, Screen screen, Collection<String> conflictErrors) {
        super(app, null);

        this.screen = screen;
        validator = app.getBean(ScreenValidator.class);
        projectRegistry = app.getBean(Project.class);
        screenStore = app.getBean(ScreenStore.class);
        controllerService = app.getBean(ControllerResolver.class);

        setResizable(false);
        setHeightUndefined();
        setCaption(msg.getMessage("ScreenResolveConflictWindow.caption"));

        BeanItem<Screen> item = new BeanItem<>(screen);
        form.setItemDataSource(item);
        form.setMakeFieldRequired(true);
        form.setBuffered(true);

        form.getParent().setHeightUndefined();
        FormGridLayout container = form.getContainer();

        conflictLabel = new Label();
        conflictLabel.setWidth("100%");
        // HTML mode lets the ul/li markup built in showConflicts render as a list.
        conflictLabel.setContentMode(ContentMode.HTML);

        showConflicts(conflictErrors);
        container.addComponentInRow(conflictLabel);

        referenceField = form.buildAndBind(msg.getMessage("ScreenInheritanceWindow.referenceLab"), "reference", TextField.class);
        // The listener is registered after buildAndBind, so the value set during binding does not
        // fire it. It reads controllerNameField only when fired, and by then the constructor has
        // assigned that field. A non-blank reference replaces the controller name with the
        // reference's package plus its simple name suffixed with "Controller", so OrderBrowse
        // becomes OrderBrowseController in the same package. A blank reference leaves the
        // controller name untouched.
        referenceField.addValueChangeListener(e -> {
            String reference = (String) e.getProperty().getValue();
            if (!StringUtils.isBlank(reference)) {
                ClassName className = ClassName.parse(reference);
                this.controllerNameField.setValue(ClassName.of(className.getPackageName(), className.getSimpleName() + "Controller").getCanonicalName());
            }
        });
        form.addField(referenceField);

        controllerNameField = form.buildAndBind(msg.getMessage("ScreenPropertiesPanel.controller"), "controllerName", TextField.class);
        form.addField(controllerNameField);

        idField = form.buildAndBind(msg.getMessage("ScreenDesignPage.id"), "id", TextField.class);
        form.addField(idField);
    }

    /**
     * Replaces the label contents with one HTML list item per message; an empty collection yields
     * an empty list. Called from the constructor and again from doCommit with the fresh conflicts.
     */
    private void showConflicts(Collection<String> conflictErrors) {
        conflictLabel.setValue(null);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<ul>");
        for (String error : conflictErrors) {
            stringBuilder.append("<li>").append(error).append("</li>");
        }
        stringBuilder.append("</ul>");
        conflictLabel.setValue(stringBuilder.toString());
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        // Inserts the two conflict buttons into the inherited button row at indices 1 and 2. The
        // intersection cast makes each method reference Serializable, as Vaadin listeners must be
        // to survive session serialization.
        AbstractOrderedLayout windowButtons = super.createWindowButtons();

        StudioButton selectConflictScreenBtn = new StudioButton(msg.getMessage("ScreenResolveConflictWindow.selectConflictScreen"));
        selectConflictScreenBtn.setWidthUndefined();
        selectConflictScreenBtn.addClickListener((Button.ClickListener & Serializable) this::selectConflictScreen);
        windowButtons.addComponent(selectConflictScreenBtn, 1);

        StudioButton replaceConflictScreenBtn = new StudioButton(msg.getMessage("ScreenResolveConflictWindow.replaceConflictScreen"));
        replaceConflictScreenBtn.setWidthUndefined();
        replaceConflictScreenBtn.addClickListener((Button.ClickListener & Serializable) this::removeConflictScreen);
        windowButtons.addComponent(replaceConflictScreenBtn, 2);

        return windowButtons;
    }

    /**
     * Removes the given screen from the project. A ScreenCommand for it is published first with
     * history recording off, and a single HistoryEvent describes the removal afterwards.
     */
    private void removeScreen(Screen conflictScreen) {
        EventBus eventBus = app.getBean(EventBus.class);
        ScreenCommand screenCommand = new ScreenCommand(conflictScreen, this);
        screenCommand.setRecordHistory(false);
        eventBus.publish(screenCommand);

        // created before the removal so that the change can be published afterwards
        AppLockHolder lockHolder = new AppLockHolder(projectRegistry, this);
        projectRegistry.getScreens().remove(conflictScreen);
        lockHolder.release(eventBus);
        eventBus.publish(new HistoryEvent(msg.formatMessage("LocalHistory.removeObject", "screen", conflictScreen.toString())));

        app.showNotification(msg.formatMessage("ScreenResolveConflictWindow.screenWasRemoved", conflictScreen.getReference()));
    }

    /**
     * Returns the first registered screen, in registry order, whose reference, controller name or
     * id equals the current, uncommitted field value; one matching property is enough. Returns
     * null when nothing matches.
     */
    @Nullable
    private Screen findConflictingScreen() {
        for (Screen registeredScreen : projectRegistry.getScreens()) {
            if (Objects.equals(registeredScreen.getReference(), referenceField.getValue())
                    || Objects.equals(registeredScreen.getControllerName(), controllerNameField.getValue())
                    || Objects.equals(registeredScreen.getId(), idField.getValue())) {
                return registeredScreen;
            }
        }
        return null;
    }

    @Override
    protected boolean doCommit() {
        // Pushes the buffered field values into the screen. A failed commit returns false, which
        // keeps the window open with nothing registered.
        if (!form.commit(app)) {
            return false;
        }

        // Validated again because the user's edits may have removed old conflicts or created new
        // ones.
        Collection<String> conflicts = validator.validateScreen(screen);
        if (conflicts.isEmpty()) {
            // Both the messages pack and the controller are derived only after the edited values
            // are in the screen.
            if (StringUtils.isNotBlank(screen.getMessagesPack())) {
                ClassName mPackage = ClassName.parse(screen.getReference());
                screen.setMessagesPack(mPackage.getPackageName());
            }
            screenStore.addScreen(screen);
            // The screen's language is set on the resolver before the path is resolved and the
            // controller is created, so those later calls on the resolver run with this screen's
            // language.
            controllerService.setLanguage(screen.getControllerLang());
            String controllerPath = controllerService.resolveControllerPath(screen);
            controllerService.createController(screen, controllerPath, true);

            return true;
        }

        // Conflicts remain, so the list is redrawn with the new messages, and returning false
        // keeps the window open.
        showConflicts(conflicts);
        app.showNotification(msg.getMessage("ScreenResolveConflictWindow.fixConflictingProperties"));
        return false;
    }

    /**
     * Looks up the clashing screen from the current field values. Only if the user confirms is it
     * removed, and commit() is then called so the edited screen is stored in its place. Without a
     * match, the user only gets a notification.
     */
    private void removeConflictScreen(Button.ClickEvent event) {
        Screen conflictScreen = findConflictingScreen();
        if (conflictScreen == null) {
            app.showNotification(msg.formatMessage("ScreenResolveConflictWindow.conflictScreenNotFound"));
            return;
        }
        app.showConfirmDialog(msg.formatMessage("GenericUiNavigatorContent.removeConfirm", conflictScreen.getReference()), confirmed -> {
            if (confirmed) {
                removeScreen(conflictScreen);
                commit();
            }
        });
    }

    /**
     * Publishes a ComponentRenamedEvent carrying the clashing screen's package, then selects that
     * screen in the project list panel; this window stays open.
     */
    private void selectConflictScreen(Button.ClickEvent event) {
        Screen conflictScreen = findConflictingScreen();
        if (conflictScreen == null) {
            app.showNotification(msg.formatMessage("ScreenResolveConflictWindow.conflictScreenNotFound"));
            return;
        }

        ClassName name = ClassName.parse(conflictScreen.getReference());
        app.getBean(EventBus.class).publish(new ComponentRenamedEvent(this, name.getPackageName()));
        app.getBean(ProjectListPanel.class).selectScreen(conflictScreen);
    }
}
