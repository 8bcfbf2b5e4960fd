/*
 * Shows the conflicts found for a new screen descriptor and lets the user edit its reference,
 * controller name and id in a buffered form bound to that descriptor. saveScreen commits the form
 * and runs ScreenValidator again. Only when no conflicts remain does it save the screen and
 * generate and save its controller. Two extra buttons look up an existing project screen that
 * clashes on any of those three values: one opens it in the designer, and the other removes it
 * after confirmation and then commits this window. TemplateBrowser opens the window when its own
 * validation fails and passes it the descriptor it will later create.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.backend.ProjectScanner;
import com.telsaria.studio.backend.sd.ControllerBinder;
import com.telsaria.studio.backend.sd.ScreenService;
import com.telsaria.studio.common.MessagesPackInfo;
import com.telsaria.studio.common.events.LocalHistoryEvent;
import com.telsaria.studio.common.events.ScreenOpenEvent;
import com.telsaria.studio.common.events.ScreenRemoveCommand;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.BaseWindow;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.ScreenDesignerView;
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

public class ScreenResolveConflictWindow extends BaseWindow {
    private final Label conflictLabel;
    private final ScreenValidator validator;
    private final ScreenService screenService;
    private final Project screenRepository;
    private final ControllerBinder controllerGenerator;

    final TextField controllerNameField;
    private final TextField idField;
    private final TextField referenceField;

    private ScreenDescriptor screen;

    public ScreenResolveConflictWindow(App app,
                                       ScreenDescriptor screen,
                                       Collection<String> conflicts) {
        super(app, null);
        this.screen = screen;
        this.validator = app.getBean(ScreenValidator.class);
        this.screenRepository = app.getBean(Project.class);
        this.screenService = app.getBean(ScreenService.class);
        this.controllerGenerator = app.getBean(ControllerBinder.class);

        setResizable(false);
        setHeightUndefined();
        setCaption(msg.getMessage("ScreenResolveConflictWindow.caption"));

        // The form wraps the same descriptor object the caller holds. Because the form is
        // buffered, edits reach that descriptor only when form.commit succeeds in saveScreen.
        BeanItem<ScreenDescriptor> item = new BeanItem<>(screen);
        form.setItemDataSource(item);
        form.setMakeFieldRequired(true);
        form.setBuffered(true);
        form.getParent().setHeightUndefined();
        FormGridLayout container = form.getContainer();
        conflictLabel = new Label();
        conflictLabel.setWidth("100%");
        conflictLabel.setContentMode(ContentMode.HTML);
        // The label must exist before showConflicts writes into it, and it is placed in a row
        // above the bound fields.
        showConflicts(conflicts);
        container.addComponentInRow(conflictLabel);

        referenceField = form.buildAndBind(
                msg.getMessage("ScreenInheritanceWindow.referenceLab"),
                "reference", TextField.class);
        referenceField.addValueChangeListener(new ReferenceChangeListener(this));
        form.addField(referenceField);

        controllerNameField = form.buildAndBind(
                msg.getMessage("ScreenPropertiesPanel.controller"),
                "controllerName", TextField.class);
        form.addField(controllerNameField);

        idField = form.buildAndBind(
                msg.getMessage("ScreenDesignPage.id"),
                "id", TextField.class);
        form.addField(idField);
    }

    /**
     * Renders the messages as an HTML bullet list. For example, two conflicts give
     * "<ul><li>a</li><li>b</li></ul>", and an empty collection gives an empty list.
     */
    private void showConflicts(Collection<String> conflicts) {
        conflictLabel.setValue(null);
        StringBuilder conflictsMessages = new StringBuilder();
        conflictsMessages.append("<ul>");
        for (String message : conflicts) {
            conflictsMessages.append("<li>").append(message).append("</li>");
        }
        conflictsMessages.append("</ul>");
        conflictLabel.setValue(conflictsMessages.toString());
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        // Both extra buttons are inserted at positions 1 and 2 of the inherited button row.
        AbstractOrderedLayout layout = super.createWindowButtons();

        StudioButton selectConflictBtn = new StudioButton(
                msg.getMessage("ScreenResolveConflictWindow.selectConflictScreen"));
        selectConflictBtn.setWidthUndefined();
        selectConflictBtn.addClickListener((Button.ClickListener & Serializable) e -> {
            // The lookup uses the current, uncommitted field values, so it reflects what the user
            // has just typed.
            ScreenDescriptor conflictScreen = findConflictingScreen();
            if (conflictScreen == null) {
                app.showNotification(msg.getMessage("ScreenResolveConflictWindow.conflictScreenNotFound", new Object[0]));
                return;
            }
            // Announces the messages pack derived from the conflicting screen's reference before
            // the designer opens that screen.
            MessagesPackInfo messagesPackInfo = MessagesPackInfo.forReference(conflictScreen.getReference());
            app.getBean(ProjectScanner.class).post(new ScreenOpenEvent(this, messagesPackInfo.getName()));
            app.getBean(ScreenDesignerView.class).openScreen(conflictScreen);
        });
        layout.addComponent(selectConflictBtn, 1);

        StudioButton replaceConflictBtn = new StudioButton(
                msg.getMessage("ScreenResolveConflictWindow.replaceConflictScreen"));
        replaceConflictBtn.setWidthUndefined();
        replaceConflictBtn.addClickListener((Button.ClickListener & Serializable) e -> {
            ScreenDescriptor conflictScreen = findConflictingScreen();
            if (conflictScreen == null) {
                app.showNotification(msg.getMessage("ScreenResolveConflictWindow.conflictScreenNotFound", new Object[0]));
                return;
            }
            // The removal and the commit happen only if the user confirms. The commit then saves
            // the new screen under the values shown in the form.
            app.showConfirmDialog(
                    msg.getMessage("GenericUiNavigatorContent.removeConfirm", conflictScreen.getReference()),
                    confirm -> {
                        if (confirm) {
                            removeScreen(conflictScreen);
                            commit();
                        }
                    });
        });
        layout.addComponent(replaceConflictBtn, 2);
        return layout;
    }

    /**
     * Posts a remove event with notification turned off, drops the screen from the project's list,
     * runs the remove command, records a local-history entry and tells the user. The event is
     * posted while the screen is still in the list.
     */
    private void removeScreen(ScreenDescriptor conflictScreen) {
        ProjectScanner screenNavigator = app.getBean(ProjectScanner.class);

        ScreenRemoveEvent event = new ScreenRemoveEvent(conflictScreen, this);
        event.setNotify(false);
        screenNavigator.post(event);

        ScreenRemoveCommand command = new ScreenRemoveCommand(screenRepository, this);
        screenRepository.getScreens().remove(conflictScreen);
        command.execute(screenNavigator);
        screenNavigator.post(new LocalHistoryEvent(
                msg.getMessage("LocalHistory.removeObject", "screen", conflictScreen.toString())));
        app.showNotification(msg.getMessage("ScreenResolveConflictWindow.screenWasRemoved",
                conflictScreen.getReference()));
    }

    @Nullable
    private ScreenDescriptor findConflictingScreen() {
        // Returns the first project screen, in list order, that matches on any one of reference,
        // controller name or id. Objects.equals also treats two nulls as a match.
        for (ScreenDescriptor descriptor : screenRepository.getScreens()) {
            if (Objects.equals(descriptor.getReference(), referenceField.getValue())
                    || Objects.equals(descriptor.getControllerName(), controllerNameField.getValue())
                    || Objects.equals(descriptor.getId(), idField.getValue())) {
                return descriptor;
            }
        }
        return null;
    }

    @Override
    protected boolean saveScreen() {
        // If the buffered form fails to commit, nothing is saved or generated.
        if (!form.commit(app)) {
            return false;
        }

        // Validates again with the edited values; any remaining conflicts replace the list shown
        // at the top.
        Collection<String> conflicts = validator.validate(screen);
        if (!conflicts.isEmpty()) {
            showConflicts(conflicts);
            app.showNotification(msg.getMessage("ScreenResolveConflictWindow.fixConflictingProperties"));
            return false;
        }
        // A messages pack that is already set is renamed to the pack derived from the possibly
        // changed reference; a blank one stays blank.
        if (StringUtils.isNotBlank(screen.getMessagesPack())) {
            MessagesPackInfo messagesPackInfo = MessagesPackInfo.forReference(screen.getReference());
            screen.setMessagesPack(messagesPackInfo.getName());
        }
        // The descriptor is saved first, then language support for the controller language is
        // generated, and finally the controller code is produced and written.
        screenService.save(screen);
        controllerGenerator.generateLanguage(screen.getControllerLang());
        String code = controllerGenerator.generateController(screen);
        controllerGenerator.saveController(screen, code, true);
        return true;
    }

}
