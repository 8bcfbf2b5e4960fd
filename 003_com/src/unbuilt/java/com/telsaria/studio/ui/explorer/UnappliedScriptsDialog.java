/*
 * Modal window that lists unapplied database scripts and offers three choices: update the
 * database, continue, or cancel. The constructor builds a fixed layout and wires each button to a
 * handler that receives this dialog. show fills the script list, stores the listener and opens the
 * window. The listener and executor fields are package-visible so those handlers can read them,
 * and shutdown stops the executor when the bean is destroyed.
 */
package com.telsaria.studio.ui.explorer;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.PreDestroy;

public class UnappliedScriptsDialog extends Window {

    private TextArea scriptsArea;
    private App app;
    /**
     * Set by show and read by the button handlers, which clear it after calling it.
     */
    UnappliedScriptsListener listener;
    final ExecutorService executor;

    public UnappliedScriptsDialog(App app, Messages messages, final ProjectManager dbUpdater, ToolsPanel processor) {
        this.app = app;

        setModal(true);
        // With a single worker thread, tasks submitted to this executor run one at a time, in the
        // order they were submitted.
        executor = StudioExecutors.newSingleThreadExecutor("UnappliedScriptsDialogExecutor");

        setCaption(messages.getMessage("UnappliedScriptsDialog.title"));

        setWidth("500px");
        setResizable(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        setContent(layout);

        // Newlines in the message become <br/> because the label renders HTML, where a plain
        // newline would not start a new line.
        final Label label = new Label(messages.getMessage("UnappliedScriptsDialog.message").replace("\n","<br/>"));
        label.setContentMode(ContentMode.HTML);
        layout.addComponent(label);

        scriptsArea = new TextArea();
        scriptsArea.setRows(5);
        scriptsArea.setWidth("100%");
        scriptsArea.setWordwrap(false);
        // Disabled so the scripts are shown but cannot be edited.
        scriptsArea.setEnabled(false);
        scriptsArea.setStyleName("primary-style");
        layout.addComponent(scriptsArea);

        HorizontalLayout btnLayout = new HorizontalLayout();
        btnLayout.setMargin(true);
        btnLayout.setSpacing(true);
        layout.addComponent(btnLayout);
        layout.setComponentAlignment(btnLayout, Alignment.BOTTOM_RIGHT);

        Button updateDbBtn = new StudioButton(messages.getMessage("UnappliedScriptsDialog.updateDb"));
        updateDbBtn.focus();
        updateDbBtn.addClickListener(new UpdateDbClickListener(this, processor, layout, messages, dbUpdater, app));
        btnLayout.addComponent(updateDbBtn);

        Button continueBtn = new StudioButton(messages.getMessage("UnappliedScriptsDialog.continueBtn"));
        continueBtn.addClickListener(new ContinueClickListener(this));
        btnLayout.addComponent(continueBtn);

        Button cancelBtn = new StudioButton(messages.get(Messages.Common.CANCEL));
        cancelBtn.addClickListener(new CancelClickListener(this));
        btnLayout.addComponent(cancelBtn);
    }

    /**
     * Removes all components of the given layout and shows a centered wait label instead. When
     * that layout is the dialog's content layout, the buttons go too, so no second choice can be
     * clicked while waiting.
     */
    protected void showPleaseWait(VerticalLayout layout, Messages messages) {
        setCaption(messages.getMessage("UnappliedScriptsDialog.pleaseWait"));

        layout.removeAllComponents();

        final Label label = new Label(messages.getMessage("UnappliedScriptsDialog.waitCaption"));
        label.setWidthUndefined();
        label.setStyleName("wait-msg");
        layout.addComponent(label);
        layout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
    }

    /**
     * Each call replaces the listener and the text. Scripts are joined one per line, so ["a.sql",
     * "b.sql"] becomes "a.sql\nb.sql", and an empty list leaves the area empty.
     */
    public void show(List<String> unappliedScripts, UnappliedScriptsListener listener) {
        this.listener = listener;
        scriptsArea.setValue(Joiner.on('\n').join(unappliedScripts));
        center();
        app.addWindow(this);
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts a running task and drops queued ones; @PreDestroy makes this run
        // when the container destroys the bean.
        executor.shutdownNow();
    }
}
