/*
 * Window listing the saved local revisions of one project, letting the user view diffs or revert
 * the project to a chosen revision. The constructor shows either a not-found label or a search
 * field above a table of revisions. Revisions whose label starts with "Revert " are hidden, and
 * the rest are listed newest first. The two diff buttons and the OK button start disabled. OK goes
 * through commit, which asks for confirmation with RevertConfirmListener. revertAndOpen then
 * records the action, reverts through DataService and closes, and isReverted reports whether a
 * revert took place.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.backend.history.DataService;
import com.telsaria.studio.backend.usage.PageContext;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Revision;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class LocalHistoryWindow extends AbstractEditWindow {

    private VerticalLayout contentLayout;


    Table revisionTable;

    final Project project;

    /**
     * Holds the full list as passed in, including the hidden revert entries. Diff and revert calls
     * receive this list, not the filtered table contents.
     */
    List<Revision> revisions;

    /**
     * Set only after a successful revert in revertAndOpen.
     */
    private boolean reverted = false;

    BeanItemContainer<Revision> revisionContainer;

    StudioButton showDiffButton;

    StudioButton showDiffWithLocalButton;

    private PageContext historyService;

    public LocalHistoryWindow(App app, Project project, List<Revision> revisions) {
        super(app, "Local history: " + project.getName());
        this.project = project;
        this.revisions = revisions;
        // This PageContext bean is used only to record the revert action.
        historyService = app.getBean(PageContext.class);

        setWidth(800.0f, Unit.PIXELS);
        setHeight(600.0f, Unit.PIXELS);
        setResizable(false);
        okBtn.setCaption("Revert and open");
        okBtn.setWidthUndefined();
        okBtn.setEnabled(false);

        addStyleName("local-history-layout");

        // With no revisions, the table and search field are never created, so revisionTable stays
        // null.
        if (revisions.isEmpty()) {
            showEmptyMessage();
        } else {
            showRevisions(revisions);
        }
    }

    private void showEmptyMessage() {
        Label emptyMessage = new Label("Local history not found");
        emptyMessage.setSizeUndefined();
        contentLayout.addComponent(emptyMessage);
        contentLayout.setComponentAlignment(emptyMessage, Alignment.MIDDLE_CENTER);
    }

    @Override
    protected void initContentLayout(VerticalLayout windowContentLayout, HorizontalLayout buttonLayout) {
        // contentLayout is assigned only here, and showEmptyMessage and showRevisions add to it,
        // so this must run before either of them is called.
        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);

        windowContentLayout.setSizeFull();
        windowContentLayout.addComponent(contentLayout);
        // An expand ratio of 1 lets the content take all the height the button row leaves free.
        windowContentLayout.setExpandRatio(contentLayout, 1.0f);

        super.initContentLayout(windowContentLayout, buttonLayout);
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout layout = super.createWindowButtons();

        showDiffButton = new StudioButton();
        showDiffButton.setCaption(msg.getMessage("LocalHistoryWindow.showDiff"));
        showDiffButton.addClickListener(new ShowDiffClickListener(this));
        showDiffButton.setEnabled(false);
        // Indexes 0 and 1 place the diff buttons before the buttons the base class created.
        layout.addComponent(showDiffButton, 0);

        showDiffWithLocalButton = new StudioButton();
        showDiffWithLocalButton.setCaption(msg.getMessage("LocalHistoryWindow.showDiffWithLocal"));
        showDiffWithLocalButton.addClickListener(new ShowDiffWithLocalClickListener(this));
        showDiffWithLocalButton.setEnabled(false);
        layout.addComponent(showDiffWithLocalButton, 1);

        return layout;
    }

    protected void showDiff(String diff) {
        CodeEditor diffEditor = new CodeEditor();
        diffEditor.setHeight(100,Unit.PERCENTAGE);
        diffEditor.setWidth(100,Unit.PERCENTAGE);
        diffEditor.setMode(AceMode.diff);
        diffEditor.setValue(diff);

        // The key diffPanel must match the location attribute in the HTML template below, which is
        // where the editor is placed.
        Map<String, AbstractComponent> panels = new HashMap<>();
        panels.put("diffPanel", diffEditor);

        ProgressDialog progressDialog = app.createOptionsDialog("Diff",
                "<div location='diffPanel' style='height: 100%;'></div>",
                new String[]{msg.getMessage(MessageKeys.OK)}, panels, null);

        // The dialog gets the same fixed 800 by 600 pixel size as this window, and its content is
        // set to full size so the editor fills it.
        progressDialog.setWidth(800.0f, Unit.PIXELS);
        progressDialog.setHeight(600.0f, Unit.PIXELS);
        progressDialog.getContent().setSizeFull();
        progressDialog.setResizable(true);
    }

    private void showRevisions(List<Revision> revisions) {
        addSearchField();

        revisionTable = new Table();
        revisionTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        revisionTable.setSizeFull();
        revisionTable.setStyleName("story-points-table");
        revisionTable.setSortEnabled(false);
        revisionTable.setMultiSelect(false);
        revisionTable.setImmediate(true);
        // Single selection means getValue returns one Revision or null, and commit and the diff
        // listeners read the selection through it.
        revisionTable.addValueChangeListener(new RevisionSelectionListener(this));

        revisionContainer = new BeanItemContainer<>(Revision.class);
        for (Revision revision : revisions) {
            // StringUtils.startsWith is null-safe, so a revision with a null label is kept.
            if (!StringUtils.startsWith(revision.getLabel(), "Revert ")) {
                revisionContainer.addItem(revision);
            }
        }
        // An ascending flag of false sorts by date descending, newest first. Sorting is disabled
        // on the table, so this order stays.
        revisionContainer.sort(new Object[]{"date"}, new boolean[]{false});
        revisionTable.setContainerDataSource(revisionContainer);
        // Only the generated label column is visible, and RevisionLabelColumnGenerator renders it.
        revisionTable.addGeneratedColumn("label", new RevisionLabelColumnGenerator(this));
        revisionTable.setVisibleColumns(new Object[]{"label"});

        contentLayout.addComponent(revisionTable);
        contentLayout.setExpandRatio(revisionTable, 1.0f);
    }

    private void addSearchField() {
        TextField search = new TextField();
        search.setWidth(100, Unit.PERCENTAGE);
        search.setInputPrompt(msg.getMessage("LocalHistoryWindow.search"));
        search.setIcon(Icons.SEARCH);
        search.setStyleName("inline-icon");
        // Called before the table is built, so the search field sits above it;
        // RevisionSearchListener handles the typed text.
        search.addTextChangeListener(new RevisionSearchListener(this));
        contentLayout.addComponent(search);
    }

    @Override
    protected void commit() {
        Object value = revisionTable.getValue();
        // The instanceof check also covers a null selection, in which case nothing happens.
        if (!(value instanceof Revision)) {
            return;
        }

        // Nothing is reverted here; the confirmation dialog's listener decides what happens next.
        app.showYesNoDialog(
                msg.getMessage("LocalHistory.beforeRevertAndApplyDescr",
                        new Object[]{((Revision) value).getLabel()}),
                msg.getMessage(MessageKeys.OK),
                msg.getMessage(MessageKeys.CANCEL),
                new RevertConfirmListener(this));
    }

    /**
     * The action is recorded before the selection is checked. A failed revert shows an error and
     * keeps the window open with reverted false. Without a selected Revision the window still
     * closes, with reverted false.
     */
    final void revertAndOpen() {
        historyService.recordAction(project, "Revert and open project");

        Object value = revisionTable.getValue();

        if (value instanceof Revision) {
            DataService dataService = app.getBean(DataService.class);

            try {
                dataService.revertRevision(project, (Revision) value, revisions);
            } catch (Exception e) {
                // escapeHtml turns characters such as < and & into entities, so the message
                // appears as literal text inside the HTML notification.
                Notification notification = new Notification(
                        msg.getMessage("LocalHistory.couldNotRevertRevision"),
                        StringEscapeUtils.escapeHtml(e.getMessage()),
                        Notification.Type.ERROR_MESSAGE);

                // The escaped exception message is rendered as HTML.
                notification.setHtmlContentAllowed(true);
                app.showNotification(notification);
                // Returning here skips close, so the user can pick another revision.
                return;
            }
            this.reverted = true;
        }

        close();
    }


    /**
     * True only after revertAndOpen completed a revert; it stays false if the window closed
     * without one.
     */
    public boolean isReverted() {
        return reverted;
    }
}
