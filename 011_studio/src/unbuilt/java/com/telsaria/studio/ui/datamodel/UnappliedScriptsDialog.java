/*
 * A modal window listing database scripts that have not been applied, with update, continue and
 * cancel buttons. showUnappliedScripts stores the callback, fills a read-only text area, centers
 * the window and adds it to the app. The update button's listener uses showPleaseWait to replace
 * the content with a wait message and runs the database update on the single-thread executor.
 * shutdownExecutor stops that executor when the bean is destroyed.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.base.Joiner;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.project.AppServerManager;
import com.telsaria.studio.common.MessageKeys;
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
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

public class UnappliedScriptsDialog extends Window {
    private TextArea scriptsArea;
    private App app;
    /**
     * Package-visible so the button listeners can read it and clear it after use.
     */
    UnappliedScriptsCallback callback;
    /**
     * A single worker thread means update requests from this dialog run one at a time, in
     * submission order.
     */
    final ExecutorService executor;

    public UnappliedScriptsDialog(App app, Messages messages, AppServerManager updater,
                                  ToolsPanel scriptApplier) {
        this.app = app;

        setModal(true);

        // The named thread factory makes the worker easy to spot in thread dumps.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("UnappliedScriptsDialogExecutor")
                .build());

        setCaption(messages.getMessage("UnappliedScriptsDialog.title"));
        setWidth("500px");
        setResizable(false);

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        Label messageLabel = new Label(
                messages.getMessage("UnappliedScriptsDialog.message").replace("\n", "<br/>"));
        messageLabel.setContentMode(ContentMode.HTML);
        contentLayout.addComponent(messageLabel);

        scriptsArea = new TextArea();
        scriptsArea.setRows(5);
        scriptsArea.setWidth("100%");
        scriptsArea.setWordwrap(false);
        // The scripts area is disabled, so the list is shown but cannot be edited.
        scriptsArea.setEnabled(false);
        scriptsArea.setStyleName("primary-style");

        contentLayout.addComponent(scriptsArea);

        HorizontalLayout buttonPane = new HorizontalLayout();
        buttonPane.setMargin(true);
        buttonPane.setSpacing(true);

        contentLayout.addComponent(buttonPane);
        contentLayout.setComponentAlignment(buttonPane, Alignment.BOTTOM_RIGHT);

        Button updateBtn = new StudioButton(messages.getMessage("UnappliedScriptsDialog.updateDb"));
        updateBtn.focus();
        updateBtn.addClickListener(
                new UpdateButtonListener(this, scriptApplier, contentLayout, messages, updater));
        buttonPane.addComponent(updateBtn);

        Button continueBtn = new StudioButton(messages.getMessage("UnappliedScriptsDialog.continueBtn"));
        continueBtn.addClickListener(new ContinueButtonListener(this));
        buttonPane.addComponent(continueBtn);

        Button cancelBtn = new StudioButton(messages.getMessage(MessageKeys.CANCEL));
        cancelBtn.addClickListener(new CancelButtonListener(this));

        buttonPane.addComponent(cancelBtn);
    }

    protected void showPleaseWait(VerticalLayout contentLayout, Messages messages) {
        setCaption(messages.getMessage("UnappliedScriptsDialog.pleaseWait"));
        // All components are removed, which includes the buttons, so the user cannot start a
        // second update while waiting.
        contentLayout.removeAllComponents();

        Label msg = new Label(messages.getMessage("UnappliedScriptsDialog.waitCaption"));
        msg.setWidthUndefined();
        msg.setStyleName("msg-label");
        contentLayout.addComponent(msg);
        contentLayout.setComponentAlignment(msg, Alignment.MIDDLE_CENTER);

        contentLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
    }

    public void showUnappliedScripts(List<String> scripts, UnappliedScriptsCallback callback) {
        this.callback = callback;
        // Scripts are shown one per line; an empty list leaves the area blank.
        scriptsArea.setValue(Joiner.on('\n').join(scripts));

        center();
        app.addWindow(this);
    }

    @PreDestroy
    public void shutdownExecutor() {
        // shutdownNow interrupts a running update and drops any queued ones.
        executor.shutdownNow();
    }
}
