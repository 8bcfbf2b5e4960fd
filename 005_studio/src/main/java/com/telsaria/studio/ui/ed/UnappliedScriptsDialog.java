/*
 * Shows a modal window listing the names of database scripts with buttons to update the database,
 * continue, or cancel. The update and continue actions live in separate click listeners that
 * receive this dialog, which is why the listener and executor fields are public. Callers build the
 * dialog and then call show, which stores the listener, fills the list, centers the window and
 * adds it to the app. showWaitLabel swaps the whole content for a waiting message, and stop shuts
 * down the dialog's own executor.
 */
package com.telsaria.studio.ui.ed;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ToolsPanel;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.explorer.ContinueClickListener;
import com.telsaria.studio.ui.explorer.UpdateDbClickListener;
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

    private TextArea textArea;
    private App app;
    public Listener listener;

    /**
     * Each dialog creates its own single-thread executor, which is shut down only by stop.
     */
    public final ExecutorService executor;

    public UnappliedScriptsDialog(App app, Messages msg, ProjectControl projectControl, ToolsPanel toolsPanel) {
        this.app = app;
        setModal(true);
        executor = StudioExecutors.newSingleThreadExecutor("UnappliedScriptsDialogExecutor");

        setCaption(msg.get("UnappliedScriptsDialog.title"));
        setWidth("500px");
        setResizable(false);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        // The label renders HTML, so newlines in the message text are turned into line breaks.
        Label label = new Label(msg.get("UnappliedScriptsDialog.message").replace("\n", "<br/>"));
        label.setContentMode(ContentMode.HTML);
        contentLayout.addComponent(label);

        textArea = new TextArea();
        textArea.setRows(5);
        textArea.setWidth("100%");
        textArea.setWordwrap(false);
        // Disabled so the script names can be read but not edited.
        textArea.setEnabled(false);
        textArea.setStyleName("primary-style");
        contentLayout.addComponent(textArea);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setMargin(true);
        buttonsLayout.setSpacing(true);
        contentLayout.addComponent(buttonsLayout);
        contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        Button updateDbBtn = new StudioButton(msg.get("UnappliedScriptsDialog.updateDb"));
        updateDbBtn.focus();
        // Receives the same content layout that showWaitLabel expects, along with the tools panel
        // and project control.
        updateDbBtn.addClickListener(new UpdateDbClickListener(this, toolsPanel, contentLayout, msg, projectControl, app));
        buttonsLayout.addComponent(updateDbBtn);

        Button continueBtn = new StudioButton(msg.get("UnappliedScriptsDialog.continueBtn"));
        continueBtn.addClickListener(new ContinueClickListener(this));
        buttonsLayout.addComponent(continueBtn);

        Button cancelBtn = new StudioButton(msg.get(Messages.Common.CANCEL));
        cancelBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
        buttonsLayout.addComponent(cancelBtn);
    }

    /**
     * Removes every component, including the script list and all buttons, leaving only the caption
     * and a centered wait label.
     */
    public void showWaitLabel(VerticalLayout contentLayout, Messages msg) {
        this.setCaption(msg.get("UnappliedScriptsDialog.pleaseWait"));
        contentLayout.removeAllComponents();

        Label waitLabel = new Label(msg.get("UnappliedScriptsDialog.waitCaption"));
        waitLabel.setWidthUndefined();
        waitLabel.setStyleName("wait-msg");
        contentLayout.addComponent(waitLabel);
        contentLayout.setComponentAlignment(waitLabel, Alignment.MIDDLE_CENTER);

        contentLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
    }

    /**
     * Replaces any earlier listener on each call. Script names go one per line, and an empty list
     * leaves the text area empty.
     */
    public void show(List<String> scriptNames, Listener listener) {
        this.listener = listener;

        textArea.setValue(Joiner.on('\n').join(scriptNames));

        center();

        app.addWindow(this);
    }

    @PreDestroy
    public void stop() {
        // shutdownNow interrupts a running task and drops any queued ones.
        executor.shutdownNow();
    }

    public interface Listener {
        void onContinue();
        void onUpdate();
    }
}
