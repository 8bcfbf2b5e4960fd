/*
 * Shows a project's local-history revisions in a fixed 800x600 window and lets the user view diffs
 * or revert to a selected revision. When the list is empty, the window shows only a centred label.
 * Otherwise it shows a search field above a one-column table of revisions, newest first. Selecting
 * a row enables the OK button and both diff buttons. OK asks for confirmation and then reverts
 * through LocalHistoryFacade, sets committed and closes. The constructor body uses layout, so
 * initContentLayout must already have run by the time the superclass constructor returns.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.history.LocalHistoryFacade;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Revision;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.projectprops.RevisionLabelGenerator;
import com.telsaria.studio.ui.projectprops.SearchTextChangeListener;
import com.telsaria.studio.ui.projectprops.ShowDiffClickListener;
import com.telsaria.studio.ui.projectprops.ShowDiffWithLocalClickListener;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class LocalHistoryWindow extends AbstractEditor {
    private VerticalLayout layout;
    public Table revisionsTable;
    public final Project project;
    /**
     * The full list as passed in; it is handed unfiltered to revertRevision, including entries the
     * table hides.
     */
    public List<Revision> revisions;
    private boolean committed = false;
    /**
     * Holds only the revisions the table shows, which excludes those labelled as reverts.
     */
    public BeanItemContainer<Revision> storyBeans;
    private StudioButton showDiffBtn;
    private StudioButton showDiffWithLocal;
    private StatManager statManager;

    public LocalHistoryWindow(App app, Project project, List<Revision> revisions) {
        super(app, "Local history: " + project.getName());

        this.project = project;
        this.revisions = revisions;

        statManager = app.getBean(StatManager.class);

        setWidth(800, Sizeable.Unit.PIXELS);
        setHeight(600, Sizeable.Unit.PIXELS);
        setResizable(false);
        okBtn.setCaption("Revert and open");
        okBtn.setWidthUndefined();
        // Stays disabled until StoryPointChangeListener sees a Revision selected.
        okBtn.setEnabled(false);
        addStyleName("local-history-layout");
        // With no revisions, no table or filter field is built, so nothing can be selected.
        if (revisions.isEmpty()) {
            createEmptyHistoryLabel();
        } else {
            createUi(revisions);
        }
    }

    private void createEmptyHistoryLabel() {
        Label emptyLabel = new Label("Local history not found");
        emptyLabel.setSizeUndefined();

        layout.addComponent(emptyLabel);
        layout.setComponentAlignment(emptyLabel, Alignment.MIDDLE_CENTER);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        // Created here rather than in the constructor because the constructor body already adds
        // components to it.
        layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        contentLayout.setSizeFull();
        contentLayout.addComponent(layout);
        // Expand ratio 1 lets the revision area take all vertical space left over by the button
        // bar.
        contentLayout.setExpandRatio(layout, 1.0f);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout windowButtons = super.createWindowButtons();

        showDiffBtn = new StudioButton();
        showDiffBtn.setCaption(msg.get("LocalHistoryWindow.showDiff"));
        showDiffBtn.addClickListener(new ShowDiffClickListener(this));
        showDiffBtn.setEnabled(false);
        // Index 0 and then index 1 put both diff buttons ahead of the buttons the superclass
        // created.
        windowButtons.addComponent(showDiffBtn, 0);

        showDiffWithLocal = new StudioButton();
        showDiffWithLocal.setCaption(msg.get("LocalHistoryWindow.showDiffWithLocal"));
        showDiffWithLocal.addClickListener(new ShowDiffWithLocalClickListener(this));
        showDiffWithLocal.setEnabled(false);
        windowButtons.addComponent(showDiffWithLocal, 1);
        return windowButtons;
    }

    /**
     * Renders the given unified-diff text in an Ace editor in diff mode, inside a resizable custom
     * dialog with a single OK button.
     */
    public void showDiffWindow(String diff) {
        CodeEditor codeEditor = new CodeEditor();
        codeEditor.setHeight(100, Sizeable.Unit.PERCENTAGE);
        codeEditor.setWidth(100, Sizeable.Unit.PERCENTAGE);
        codeEditor.setMode(AceMode.diff);
        codeEditor.setValue(diff);

        Map<String, Component> customComponents = new HashMap<>();
        // The key matches the location attribute in the HTML template, which is where the editor
        // is placed.
        customComponents.put("diffPanel", codeEditor);

        OptionsDialog optionsDialog = app.showCustomDialog("Diff",
                "<div location='diffPanel' style='height: 100%;'></div>",
                new String[]{msg.get(Messages.Common.OK)}, customComponents, null);
        optionsDialog.setWidth(800, Sizeable.Unit.PIXELS);
        optionsDialog.setHeight(600, Sizeable.Unit.PIXELS);
        // Without full-size content, the editor's 100% height would have no fixed height to
        // resolve against.
        optionsDialog.getContent().setSizeFull();
        optionsDialog.setResizable(true);
    }

    private void createUi(List<Revision> revisions) {
        createFilterField();

        revisionsTable = new Table();
        revisionsTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        revisionsTable.setSizeFull();
        revisionsTable.setStyleName("story-points-table");
        revisionsTable.setSortEnabled(false);
        revisionsTable.setMultiSelect(false);
        revisionsTable.setImmediate(true);
        revisionsTable.addValueChangeListener(new StoryPointChangeListener());

        storyBeans = new BeanItemContainer<>(Revision.class);
        for (Revision revision : revisions) {
            // StringUtils.startsWith is null-safe: a revision with a null label gives false, so it
            // is still listed.
            if (!StringUtils.startsWith(revision.getLabel(), "Revert ")) {
                storyBeans.addItem(revision);
            }
        }
        // False means descending, so the newest date comes first.
        storyBeans.sort(new Object[]{"date"}, new boolean[]{false});

        revisionsTable.setContainerDataSource(storyBeans);

        revisionsTable.addGeneratedColumn("label", new RevisionLabelGenerator(this));

        // Only the generated label column is shown; with headers hidden, the table reads as a
        // plain list.
        revisionsTable.setVisibleColumns(new Object[]{"label"});

        layout.addComponent(revisionsTable);
        layout.setExpandRatio(revisionsTable, 1.0f);
    }

    private void createFilterField() {
        TextField filterField = new TextField();
        filterField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        filterField.setInputPrompt(msg.get("LocalHistoryWindow.search"));
        filterField.setIcon(StudioMoon.SEARCH);
        filterField.setStyleName("inline-icon");
        filterField.addTextChangeListener(new SearchTextChangeListener(this));

        layout.addComponent(filterField);
    }

    @Override
    protected void commit() {
        Object value = revisionsTable.getValue();
        // With nothing selected, OK does nothing and the window stays open.
        if (!(value instanceof Revision)) {
            return;
        }

        // The revert runs only on confirmation; cancel leaves the window open and committed false.
        app.showConfirmDialog(msg.format("LocalHistory.beforeRevertAndApplyDescr", ((Revision) value).getLabel()),
                msg.get(Messages.Common.OK), msg.get(Messages.Common.CANCEL),
                new ConfirmListener() {
                    @Override
                    public void onClose(boolean confirmed) {
                        if (confirmed) {
                            revertAndOpenProject();
                        }
                    }
                });
    }

    private void revertAndOpenProject() {
        // The stat event is recorded before the selection is checked, so it is logged even when
        // nothing is selected.
        statManager.onLocalHistory(project, "Revert and open project");

        // The selection is read again here, at confirmation time, not taken from commit.
        Object value = revisionsTable.getValue();

        if (value instanceof Revision) {
            LocalHistoryFacade localHistoryFacade = app.getBean(LocalHistoryFacade.class);

            try {
                localHistoryFacade.revertRevision(project, (Revision) value, revisions);
            } catch (Exception e) {
                // The exception text is HTML-escaped because the notification allows HTML content.
                // Returning keeps the window open with committed still false.
                Notification notification = new Notification(msg.get("LocalHistory.couldNotRevertRevision"),
                        StringEscapeUtils.escapeHtml(e.getMessage()), Notification.Type.ERROR_MESSAGE);
                notification.setHtmlContentAllowed(true);
                app.showWrapNotification(notification);
                return;
            }
            committed = true;
        }

        // Reached after a successful revert and also when no Revision is selected.
        close();
    }

    /**
     * True only after revertAndOpenProject has reverted and closed the window; false after cancel,
     * a revert that threw or a revert without a selected revision.
     */
    public boolean isCommitted() {
        return committed;
    }

    /**
     * Enables the OK and diff buttons only while the selection is a Revision; a null deselection
     * disables all three.
     */
    private class StoryPointChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            Object value = event.getProperty().getValue();
            boolean enabled = value instanceof Revision;
            okBtn.setEnabled(enabled);
            showDiffBtn.setEnabled(enabled);
            showDiffWithLocal.setEnabled(enabled);
        }
    }

    /**
     * Public entry that reverts straight away, bypassing the confirmation dialog in commit.
     */
    public void revert() {
        revertAndOpenProject();
    }
}
