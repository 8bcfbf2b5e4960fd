/*
 * Modal window that lets the user pick a front-end client generator and starts creating the front
 * module with it, driven by event-bus messages. The constructor registers the window and builds a
 * hidden progress bar, an option group and a hidden OK button; stop unregisters it. A project
 * change that turns the polymer client flag on shows the window with the progress bar. A
 * generator-ready event switches it to selection with the available generators, clicking OK passes
 * the chosen generator to the module creator, and a module-created event closes the window.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.polymer.FrontModuleCreator;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FrontGeneratorReadyEvent;
import com.telsaria.studio.common.events.FrontModuleCreatedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ProgressBarLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

public class FrontCreationWindow extends StudioWindow {

    private App app;
    private Project project;
    private EventEngine eventEngine;
    private Messages msg;
    private FrontModuleCreator frontModuleCreator;

    private Button okBtn;
    private OptionGroup optionGroup;
    private ProgressBarLayout progressBarLayout;
    private Button.ClickListener okBtnListener;

    public FrontCreationWindow(App app,
                               Project project,
                               EventEngine eventEngine,
                               Messages msg,
                               FrontModuleCreator frontModuleCreator) {
        this.app = app;
        this.project = project;
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.frontModuleCreator = frontModuleCreator;

        // The Subscribe methods below receive events only while the window is registered; stop
        // removes it again.
        eventEngine.register(this);

        createUi();
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onFrontGeneratorReady(FrontGeneratorReadyEvent e) {
        show();
        // During selection the user cannot close the window; it closes on the module-created
        // event.
        setClosable(false);
        okBtn.setVisible(true);
        setCaption(msg.get("FrontCreationWindow.caption.select"));
        progressBarLayout.setVisible(false);

        List<GeneratorsInfo> availableClients = e.getAvailableClients();
        optionGroup.removeAllItems();
        optionGroup.addItems(availableClients.stream().map(GeneratorsInfo::getName).collect(Collectors.toList()));

        // Assumes at least one generator: get(0) throws on an empty list. Preselecting the first
        // name keeps a value in the group, as null selection is disallowed.
        optionGroup.select(availableClients.get(0).getName());

        // The intersection cast makes the lambda serializable, as Vaadin listeners are stored with
        // the session. The listener of an earlier event is replaced, so one click starts one run.
        if (okBtnListener != null) {
            okBtn.removeClickListener(okBtnListener);
        }
        // The listener keeps this event's generator list and starts only the one whose name equals
        // the selected value; if none matches, nothing starts and the button stays enabled.
        okBtnListener = (Button.ClickListener & Serializable) event -> {
            optionGroup.setVisible(false);
            progressBarLayout.setVisible(true);

            for (GeneratorsInfo generator : availableClients) {
                if (generator.getName().equals(optionGroup.getValue())) {
                    app.accessSynchronously(() -> frontModuleCreator.create(generator));
                    // Disabling the button after starting creation stops a second click from
                    // starting another run.
                    okBtn.setEnabled(false);
                }
            }
        };
        okBtn.addClickListener(okBtnListener);
    }

    @Subscribe
    public void onPolymerModuleCreated(FrontModuleCreatedEvent e) {
        close();
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent e) {
        // Both tests are needed: the flag must be among the changes and now be true, so switching
        // the polymer client off does not show the window.
        if (e.getChanges().isChanged("polymerClient") && project.isPolymerClient()) {
            progressBarLayout.setVisible(true);
            show();
        }
    }

    public void show() {
        // The window is handed to the app only once; later calls just center and focus it again.
        if (!isAttached()) {
            app.showWindow(this);
        }
        center();
        focus();
    }

    private void createUi() {
        setCaption(msg.get("FrontCreationWindow.caption"));
        setWidth(450, Sizeable.Unit.PIXELS);
        setResizable(false);
        setModal(true);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        progressBarLayout = new ProgressBarLayout();
        progressBarLayout.setVisible(false);
        contentLayout.addComponent(progressBarLayout);
        contentLayout.setComponentAlignment(progressBarLayout, Alignment.MIDDLE_CENTER);

        optionGroup = new OptionGroup(null);
        // With no empty choice allowed, getValue in the OK listener holds one of the generator
        // names once one is selected.
        optionGroup.setNullSelectionAllowed(false);
        contentLayout.addComponent(optionGroup);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        contentLayout.addComponent(buttonsLayout);
        contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        okBtn = new StudioButton(msg.get(Messages.Common.OK));
        okBtn.setWidthUndefined();
        // OK stays hidden until a generator-ready event supplies something to choose.
        okBtn.setVisible(false);
        buttonsLayout.addComponent(okBtn);
    }
}
