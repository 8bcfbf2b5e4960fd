/*
 * Modal window that lets the user pick one of the front-end generators for a project, then runs
 * the chosen generator. It registers itself on the event bus when constructed. A project change
 * that turns on the polymer client opens it with the loading indicator showing and the OK button
 * hidden. A generators-ready event then fills the option group, preselects the first entry and
 * shows OK, and a close-page event closes the window. Pressing OK hides the options, shows the
 * indicator again and runs the chosen generator under the session lock.
 */
package com.telsaria.studio.ui.polymer;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.polymer.PolymerGenerator;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ClosePageEvent;
import com.telsaria.studio.common.events.GeneratorsReadyEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LoadingIndicator;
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
    private EventBus eventBus;
    private Messages messages;
    private PolymerGenerator generator;

    private Button okButton;
    private OptionGroup generatorOptions;
    private LoadingIndicator loadingIndicator;
    private Button.ClickListener okClickListener;

    public FrontCreationWindow(App app, Project project, EventBus eventBus, Messages messages,
                               PolymerGenerator generator) {
        this.app = app;
        this.project = project;
        this.eventBus = eventBus;
        this.messages = messages;
        this.generator = generator;
        // The window stays registered, and keeps receiving bus events, until unsubscribe runs.
        eventBus.register(this);
        buildLayout();
    }

    @PreDestroy
    public void unsubscribe() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onGeneratorsReady(GeneratorsReadyEvent event) {
        // showCentered opens the window only if it is not yet attached, so this also works when no
        // project change opened it first.
        showCentered();
        // The close button is removed once a choice can be made, so the window is then closed
        // through onClose.
        setClosable(false);
        okButton.setVisible(true);
        setCaption(messages.getMessage("FrontCreationWindow.caption.select"));
        loadingIndicator.setVisible(false);
        List<GeneratorsInfo> list = event.getGenerators();
        generatorOptions.removeAllItems();
        generatorOptions.addItems(list.stream().map(GeneratorsInfo::getName).collect(Collectors.toList()));
        // Preselects the first generator, so the list must not be empty: get(0) throws on an empty
        // list.
        generatorOptions.select(list.get(0).getName());

        // If the event arrives again, the earlier listener is removed first; otherwise one click
        // would start one generation per event received.
        if (okClickListener != null) {
            okButton.removeClickListener(okClickListener);
        }
        // The intersection cast makes the lambda serializable. The listener captures this event's
        // list, so a click resolves names against the generators just shown.
        okClickListener = (Button.ClickListener & Serializable) e -> generateSelected(list, e);
        okButton.addClickListener(okClickListener);
    }

    @Subscribe
    public void onClose(ClosePageEvent event) {
        close();
    }

    @Subscribe
    public void onProjectOpened(ProjectChangedEvent event) {
        if (event.getChangedProperties().contains("polymerClient")
                && project.isPolymerClient()) {
            loadingIndicator.setVisible(true);
            showCentered();
        }
    }

    /**
     * The isAttached guard means a second call only re-centres and focuses the window that is
     * already open.
     */
    public void showCentered() {
        if (!isAttached()) {
            app.openWindow(this);
        }
        center();
        focus();
    }

    private void buildLayout() {
        setCaption(messages.getMessage("FrontCreationWindow.caption"));
        setWidth(450, Sizeable.Unit.PIXELS);
        setResizable(false);
        setModal(true);

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        setContent(layout);

        loadingIndicator = new LoadingIndicator();
        loadingIndicator.setVisible(false);
        layout.addComponent(loadingIndicator);
        layout.setComponentAlignment(loadingIndicator, Alignment.MIDDLE_CENTER);

        // Null selection is disallowed, so once the group is filled it always holds a value for
        // generateSelected to match.
        generatorOptions = new OptionGroup(null);
        generatorOptions.setNullSelectionAllowed(false);
        layout.addComponent(generatorOptions);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        layout.addComponent(buttonsLayout);
        layout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        okButton = new StudioButton(messages.getMessage(Messages.Common.OK));
        okButton.setWidthUndefined();
        // Hidden until generators arrive, so nothing can be confirmed while only the indicator is
        // showing.
        okButton.setVisible(false);
        buttonsLayout.addComponent(okButton);
    }

    private void generateSelected(List <GeneratorsInfo> list, Button.ClickEvent e) {
        generatorOptions.setVisible(false);
        loadingIndicator.setVisible(true);
        // Compares the selected name with each entry. The loop does not stop at a match, so every
        // entry with that name is generated.
        for (GeneratorsInfo generatorsInfo : list) {
            if (generatorsInfo.getName().equals(generatorOptions.getValue())) {
                // generate runs while holding the session lock, through accessSynchronously.
                app.accessSynchronously(() -> {
                    generator.generate(generatorsInfo);
                });
                okButton.setEnabled(false);
            }
        }
    }

}
