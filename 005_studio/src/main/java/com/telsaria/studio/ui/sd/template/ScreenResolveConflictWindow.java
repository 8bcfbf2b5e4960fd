/*
 * Shows a buffered form for editing a screen's reference, controller name and id, with the
 * validation errors listed above the fields. Two extra buttons find the first project screen that
 * clashes with any of the three current field values. One button positions the screens navigator
 * on that screen's package and selects it. The other removes that screen after confirmation and
 * then commits this window. Committing writes the fields into the screen and validates it again,
 * showing any new errors and refusing. Only then are the screen's XML attributes and its
 * controller rewritten. Editing the reference fills in the controller name.
 */
package com.telsaria.studio.ui.sd.template;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.sd.ScreenControllerParser;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ScreenRemoveEvent;
import com.telsaria.studio.common.events.ScreensNavigatorPositioningEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractFormEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.vaadin.data.Property;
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

public class ScreenResolveConflictWindow extends AbstractFormEditor {

    private final Label errorLabel;
    private final TextField idField;
    private final TextField controllerField;
    private final TextField referenceField;

    /**
     * The bean bound to the form. preCommit validates it and regenerates its XML and controller
     * only after form.commit has copied the edited values into it.
     */
    private Screen screen;

    private final ScreenValidator screenValidator;
    private final Project project;
    private final ScreenXmlParser screenXmlParser;
    private final ScreenControllerParser controllerParser;

    public ScreenResolveConflictWindow(App app, Screen screen, Collection<String> screenErrors) {
        super(app, null);

        this.screen = screen;

        screenValidator = app.getBean(ScreenValidator.class);
        project = app.getBean(Project.class);
        screenXmlParser = app.getBean(ScreenXmlParser.class);
        controllerParser = app.getBean(ScreenControllerParser.class);

        setResizable(false);
        setHeightUndefined();

        setCaption(msg.get("ScreenResolveConflictWindow.caption"));

        BeanItem<Screen> screenItem = new BeanItem<>(screen);
        form.setItemDataSource(screenItem);
        form.setMakeFieldRequired(true);
        // Buffered mode keeps edits in the fields until form.commit in preCommit runs. Because of
        // this, getConflictScreen compares the typed values, not the bean's.
        form.setBuffered(true);
        form.getParent().setHeightUndefined();

        FormGridLayout container = form.getContainer();
        errorLabel = new Label();
        errorLabel.setWidth("100%");
        errorLabel.setContentMode(ContentMode.HTML);
        // The label starts with the errors passed in and is refilled by preCommit when a later
        // validation fails.
        initErrorLabel(screenErrors);

        container.addComponentInRow(errorLabel);

        referenceField = form.buildAndBind(msg.get("ScreenInheritanceWindow.referenceLab"), "reference", TextField.class);
        // The listener writes to controllerField, which is only assigned below. It reads the field
        // when an edit arrives, after the constructor has finished.
        referenceField.addValueChangeListener(new ReferenceChangeListener());

        form.addField(referenceField);

        controllerField = form.buildAndBind(msg.get("ScreenPropertiesPanel.controller"), "controllerName", TextField.class);

        form.addField(controllerField);

        idField = form.buildAndBind(msg.get("ScreenDesignPage.id"), "id", TextField.class);

        form.addField(idField);
    }

    /**
     * Wraps each error in an li element inside one ul. The label is in HTML mode, so the strings
     * render as markup. An empty collection yields an empty list.
     */
    private void initErrorLabel(Collection<String> screenErrors) {
        errorLabel.setValue(null);

        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append("<ul>");
        for (String screenError : screenErrors) {
            errorMsg.append("<li>")
                    .append(screenError)
                    .append("</li>");
        }
        errorMsg.append("</ul>");

        errorLabel.setValue(errorMsg.toString());
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        // The two buttons are inserted at positions 1 and 2 of the base button row, so whatever
        // the base places first stays first.
        AbstractOrderedLayout windowButtons = super.createWindowButtons();

        StudioButton selectBtn = new StudioButton(msg.get("ScreenResolveConflictWindow.selectConflictScreen"));
        selectBtn.setWidthUndefined();
        selectBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Screen conflictScreen = getConflictScreen();

            if (conflictScreen == null) {
                app.showWrapNotification(msg.format("ScreenResolveConflictWindow.conflictScreenNotFound"));
                return;
            }

            // The conflicting screen's reference is turned into a class name only to get the
            // package that the navigator should be positioned on.
            ClassName controllerClassName = ClassName.fromFile(conflictScreen.getReference());

            app.getBean(EventEngine.class).post(new ScreensNavigatorPositioningEvent(this,
                    controllerClassName.getPackage(), null));
            GenericUiNavigatorContent genericUiNavigatorContent = app.getBean(GenericUiNavigatorContent.class);
            genericUiNavigatorContent.selectScreen(conflictScreen);
        });
        windowButtons.addComponent(selectBtn, 1);

        StudioButton replaceBtn = new StudioButton(msg.get("ScreenResolveConflictWindow.replaceConflictScreen"));
        replaceBtn.setWidthUndefined();
        replaceBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Screen conflictScreen = getConflictScreen();

            if (conflictScreen == null) {
                app.showWrapNotification(msg.format("ScreenResolveConflictWindow.conflictScreenNotFound"));
                return;
            }

            // Nothing is removed unless the user confirms. After removal, commit runs preCommit
            // again, so this screen is revalidated without the clash.
            app.showConfirmDialog(msg.format("GenericUiNavigatorContent.removeConfirm", conflictScreen.getReference()),
                    confirmed -> {
                        if (confirmed) {
                            removeScreen(conflictScreen);
                            commit();
                        }
                    });
        });
        windowButtons.addComponent(replaceBtn, 2);

        return windowButtons;
    }

    /**
     * Removes a screen in steps. A ScreenRemoveEvent is posted with message pack removal turned
     * off. The screen is dropped from the project list, a local history commit is recorded, and
     * the user is notified.
     */
    private void removeScreen(Screen screen) {
        EventEngine eventEngine = app.getBean(EventEngine.class);

        ScreenRemoveEvent screenRemoveEvent = new ScreenRemoveEvent(screen, this);
        screenRemoveEvent.setRemoveMsgPack(false);
        eventEngine.post(screenRemoveEvent);

        // The change event is built before the screens list is modified and posted after it,
        // through postIfChanged.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        project.getScreens().remove(screen);
        projectChangeEvent.postIfChanged(eventEngine);

        eventEngine.post(new NewCommitEvent(msg.format("LocalHistory.removeObject", "screen", screen.toString())));

        app.showWrapNotification(msg.format("ScreenResolveConflictWindow.screenWasRemoved", screen.getReference()));
    }

    /**
     * Returns the first project screen whose reference, controller name or id equals the matching
     * current field value; one equal property is enough. For example, a screen with a different
     * reference but the same id as idField is returned. Returns null when no screen matches.
     */
    @Nullable
    private Screen getConflictScreen() {
        for (Screen prjScreen : project.getScreens()) {
            if (Objects.equals(prjScreen.getReference(), referenceField.getValue())
                    || Objects.equals(prjScreen.getControllerName(), controllerField.getValue())
                    || Objects.equals(prjScreen.getId(), idField.getValue())) {
                return prjScreen;
            }
        }
        return null;
    }

    @Override
    protected boolean preCommit() {
        // A failed field commit stops here, before validation, so the screen is not checked or
        // rewritten.
        if (!form.commit(app)) {
            return false;
        }

        Collection<String> validationError = screenValidator.getValidationErrors(screen);
        if (!validationError.isEmpty()) {
            initErrorLabel(validationError);
            app.showWrapNotification(msg.get("ScreenResolveConflictWindow.fixConflictingProperties"));
            return false;
        }

        // A non-blank message pack is replaced with the package of the reference, so it follows
        // the screen's location. A blank pack is left as it is.
        String messagesPack = screen.getMessagesPack();
        if (StringUtils.isNotBlank(messagesPack)) {
            ClassName className = ClassName.fromFile(screen.getReference());
            screen.setMessagesPack(className.getPackage());
        }
        screenXmlParser.attributesToXml(screen);
        // The parser is a bean shared through app, so its source type is set to this screen's
        // language before the ancestor is read and the controller is updated.
        controllerParser.setSourceType(screen.getControllerLang());
        String ancestor = controllerParser.getAncestor(screen);
        controllerParser.updateController(screen, ancestor, true);

        return true;
    }

    /**
     * Derives the controller name from the reference on each edit. A null or empty reference is
     * ignored, so clearing it leaves the controller field as it was.
     */
    private class ReferenceChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            String reference = (String) event.getProperty().getValue();
            if (Strings.isNullOrEmpty(reference)) {
                return;
            }
            ClassName className = ClassName.fromFile(reference);
            controllerField.setValue(className.getFull());
        }
    }
}
