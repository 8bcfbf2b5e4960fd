/*
 * Shows the validation problems of a screen about to be created and lets the user edit its
 * reference, controller name and id. The user can also jump to the conflicting existing screen or
 * delete it. The form is buffered, so edits reach the Screen bean only when validate commits them.
 * The screen is then validated again, saved, and its controller file written.
 * ControllerNameSyncListener keeps the controller name in step with the reference when the
 * reference changes.
 */
package com.telsaria.studio.ui.sd.conflict;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.sd.ScreenController;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.NotificationEvent2;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenRemovingEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.FormDialog;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.screendesigner.GenericUiNavigatorContent;
import com.vaadin.data.util.BeanItem;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenResolveConflictWindow extends FormDialog {

    private Screen screen;
    private final Label conflictLabel;
    private final TextField referenceField;
    /**
     * Package-private so that ControllerNameSyncListener can set it.
     */
    final TextField controllerField;
    private final TextField idField;
    /**
     * Checks the edited screen again in validate.
     */
    private final ScreenValidator conflictFinder;
    /**
     * The project whose screen list is searched for conflicts and edited on removal.
     */
    private final Project screens;
    private final ScreenProcessor screenStorage;
    private final ScreenController screenFiles;

    public ScreenResolveConflictWindow(App app, Screen screen, Collection<String> problems) {
        super(app, null);

        this.screen = screen;
        this.conflictFinder = app.getBean(ScreenValidator.class);
        this.screens = app.getBean(Project.class);
        this.screenStorage = app.getBean(ScreenProcessor.class);
        this.screenFiles = app.getBean(ScreenController.class);

        setResizable(false);
        setHeightUndefined();
        setCaption(msg.getMessage("ScreenResolveConflictWindow.caption"));

        BeanItem<Screen> item = new BeanItem<>(screen);
        form.setItemDataSource(item);
        // Every field is required and buffered, so changes stay in the fields until form.commit in
        // validate.
        form.setMakeFieldRequired(true);
        form.setBuffered(true);

        form.getParent().setHeightUndefined();
        FormGridLayout container = form.getContainer();

        conflictLabel = new Label();
        conflictLabel.setWidth("100%");
        conflictLabel.setContentMode(ContentMode.HTML);
        // conflictLabel must already exist here, because showConflicts writes into it.
        showConflicts(problems);
        container.addComponentInRow(conflictLabel);

        referenceField = form.buildAndBind(msg.getMessage("ScreenInheritanceWindow.referenceLab"), "reference", TextField.class);
        // The listener is added after binding, so the initial value does not trigger it; by the
        // time a user edits the reference, controllerField has been assigned.
        referenceField.addValueChangeListener(new ControllerNameSyncListener(this));
        form.addField(referenceField);

        controllerField = form.buildAndBind(msg.getMessage("ScreenPropertiesPanel.controller"), "controllerName", TextField.class);
        form.addField(controllerField);

        idField = form.buildAndBind(msg.getMessage("ScreenDesignPage.id"), "id", TextField.class);
        form.addField(idField);
    }

    /**
     * Renders the problems as an unordered HTML list with one item per problem. Calling it again
     * from validate replaces the previous list.
     */
    private void showConflicts(Collection<String> problems) {
        conflictLabel.setValue(null);

        StringBuilder errorBuilder = new StringBuilder();
        errorBuilder.append("<ul>");
        for (String problem : problems) {
            errorBuilder.append("<li>").append(problem).append("</li>");
        }

        errorBuilder.append("</ul>");
        conflictLabel.setValue(errorBuilder.toString());
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout buttons = super.createWindowButtons();

        StudioButton showConflictScreen = new StudioButton(msg.getMessage("ScreenResolveConflictWindow.selectConflictScreen"));
        showConflictScreen.setWidthUndefined();
        showConflictScreen.addClickListener((Button.ClickListener) event -> {
            // The lookup uses the current field values, which may not be committed yet.
            Screen conflictScreen = findConflictingScreen();
            if (conflictScreen == null) {
                app.showNotification(msg.getMessage("ScreenResolveConflictWindow.conflictScreenNotFound", new Object[0]));
                return;
            }

            ClassName cls = ClassName.parse(conflictScreen.getReference());

            EventEngine eventBus = app.getBean(EventEngine.class);

            // Publishes the package of the conflicting screen's reference, then selects that
            // screen in the navigator.
            eventBus.post(new NotificationEvent2(this, cls.getPackageName(), null));

            GenericUiNavigatorContent navigatorContent = app.getBean(GenericUiNavigatorContent.class);
            navigatorContent.selectScreen(conflictScreen);
        });
        buttons.addComponent(showConflictScreen, 1);

        StudioButton replaceConflictInScreen = new StudioButton(msg.getMessage("ScreenResolveConflictWindow.replaceConflictScreen"));
        replaceConflictInScreen.setWidthUndefined();
        replaceConflictInScreen.addClickListener((Button.ClickListener) event -> {
            final Screen conflictScreen = findConflictingScreen();
            if (conflictScreen == null) {
                app.showNotification(msg.getMessage("ScreenResolveConflictWindow.conflictScreenNotFound", new Object[0]));
                return;
            }

            app.showConfirmation(msg.getMessage("GenericUiNavigatorContent.removeConfirm", conflictScreen.getReference()),
                    (confirmed) -> {
                        if (confirmed) {
                            // Removal runs before commit, so the project no longer holds the
                            // conflicting screen when the dialog commits.
                            removeScreen(conflictScreen);
                            commit();
                        }
                    });
        });
        buttons.addComponent(replaceConflictInScreen, 2);

        return buttons;
    }

    /**
     * Posts a non-cancelable removal event first. It then removes the screen from the project's
     * list, with a ProjectChangeEvent created just before the removal and published just after it.
     * Finally it posts a local history commit message and tells the user.
     */
    private void removeScreen(Screen screen) {
        EventEngine eventBus = app.getBean(EventEngine.class);

        ScreenRemovingEvent screenRemovingEvent = new ScreenRemovingEvent(screen, this);
        screenRemovingEvent.setCancelable(false);
        eventBus.post(screenRemovingEvent);

        ProjectChangeEvent event = new ProjectChangeEvent(screens, this);
        screens.getScreens().remove(screen);
        event.publishTo(eventBus);

        eventBus.post(new NewCommitEvent(
                msg.getMessage("LocalHistory.removeObject", "screen", screen.toString())));

        app.showNotification(msg.getMessage("ScreenResolveConflictWindow.screenWasRemoved", screen.getReference()));
    }

    @Nullable
    private Screen findConflictingScreen() {
        for (Screen currentScreen : screens.getScreens()) {
            if (Objects.equals(currentScreen.getReference(), referenceField.getValue())
                    || Objects.equals(currentScreen.getControllerName(), controllerField.getValue())
                    || Objects.equals(currentScreen.getId(), idField.getValue())) {
                return currentScreen;
            }
        }
        return null;
    }

    @Override
    protected boolean validate() {
        if (!form.commit(app)) {
            return false;
        }

        Collection<String> problems = conflictFinder.validateScreen(screen);
        if (!problems.isEmpty()) {
            showConflicts(problems);
            app.showNotification(msg.getMessage("ScreenResolveConflictWindow.fixConflictingProperties"));
            return false;
        }

        // A non-blank messages pack is replaced with the package of the possibly edited reference;
        // a blank one stays blank.
        if (StringUtils.isNotBlank(screen.getMessagesPack())) {
            ClassName reference = ClassName.parse(screen.getReference());
            screen.setMessagesPack(reference.getPackageName());
        }

        // Nothing is persisted until every check passes: the screen is saved first, then its
        // controller file is written at the path found for it.
        screenStorage.save(screen);
        screenFiles.prepareLanguage(screen.getControllerLang());

        String controllerPath = screenFiles.getControllerPath(screen);
        screenFiles.writeController(screen, controllerPath, true);

        return true;
    }
}
