/*
 * Shows a project's local history as a searchable, newest-first list and lets the user diff a
 * selected entry or revert to it. The constructor fills the layout made in initContentLayout with
 * either a not-found message or the search field and table. Selecting a row enables the OK button
 * and the two diff buttons. OK asks for confirmation, and a confirmed dialog calls revert, which
 * records the current state as a new revision, reverts to the selected one and closes. isReverted
 * tells the caller afterwards whether the revert succeeded.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.git.BackendService;
import com.telsaria.studio.backend.history.EditorSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.HistoryRevision;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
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

public class LocalHistoryWindow extends AbstractEditor {

    private VerticalLayout historyLayout;

    Table historyTable;

    final Project project;
    List<HistoryRevision> revisions;
    /**
     * Set to true only after a successful revert, just before closing; every other exit leaves it
     * false.
     */
    private boolean reverted = false;
    BeanItemContainer<HistoryRevision> historyContainer;

    StudioButton showDiffButton;
    StudioButton showDiffWithLocalButton;
    /**
     * Used in revert to record a snapshot before reverting.
     */
    private EditorSettings historyService;

    public LocalHistoryWindow(App app, Project project, List<HistoryRevision> revisions) {
        super(app, "Local history: " + project.getName());
        this.project = project;
        this.revisions = revisions;
        historyService = app.getBean(EditorSettings.class);

        setWidth(800, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);

        setResizable(false);

        okBtn.setCaption("Revert and open");
        okBtn.setWidthUndefined();
        // Stays disabled until a history entry is selected in the table.
        okBtn.setEnabled(false);

        addStyleName("local-history-layout");

        // With no revisions the table is never built, so historyTable and historyContainer stay
        // null.
        if (revisions.isEmpty()) {
            showEmptyMessage();
        } else {
            buildTable(revisions);
        }
    }

    private void showEmptyMessage() {
        Label label = new Label("Local history not found");
        label.setSizeUndefined();

        // historyLayout must already exist here; it is created in initContentLayout, not in this
        // constructor.
        historyLayout.addComponent(label);
        historyLayout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
    }


    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        historyLayout = new VerticalLayout();
        historyLayout.setSizeFull();
        historyLayout.setSpacing(true);

        contentLayout.setSizeFull();
        contentLayout.addComponent(historyLayout);
        // Expand ratio 1 lets the history area take all the height the buttons leave.
        contentLayout.setExpandRatio(historyLayout, 1);

        super.initContentLayout(contentLayout, buttonsLayout);
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout buttonsLayout = super.createWindowButtons();

        showDiffButton = new StudioButton();
        showDiffButton.setCaption(msg.getMessage("LocalHistoryWindow.showDiff"));
        showDiffButton.addClickListener(new ShowDiffClickListener(this));
        showDiffButton.setEnabled(false);
        // Indexes 0 and 1 put the diff buttons before the buttons the base class created; both
        // stay disabled until a row is selected.
        buttonsLayout.addComponent(showDiffButton, 0);

        showDiffWithLocalButton = new StudioButton();
        showDiffWithLocalButton.setCaption(msg.getMessage("LocalHistoryWindow.showDiffWithLocal"));
        showDiffWithLocalButton.addClickListener(new ShowDiffWithLocalClickListener(this));
        showDiffWithLocalButton.setEnabled(false);
        buttonsLayout.addComponent(showDiffWithLocalButton, 1);

        return buttonsLayout;
    }

    protected void showDiff(String diff) {
        CodeEditor codeEditor = new CodeEditor();
        codeEditor.setHeight(100, Unit.PERCENTAGE);
        codeEditor.setWidth(100, Unit.PERCENTAGE);
        codeEditor.setMode(AceMode.diff);
        codeEditor.setValue(diff);

        Map<String, Component> compHtmlMap = new HashMap<>();
        // The map key "diffPanel" is the same string as the div's location attribute in the HTML
        // passed below.
        compHtmlMap.put("diffPanel", codeEditor);

        OptionsDialog window = app.showOptionDialog("Diff", "<div location='diffPanel' style='height: 100%;'></div>",
                new String[]{msg.get(Messages.Common.OK)},
                compHtmlMap,
                null);

        window.setWidth(800, Unit.PIXELS);
        window.setHeight(600, Unit.PIXELS);
        // Full-size content lets the editor's 100% height and width fill the 800x600 dialog.
        window.getContent().setSizeFull();
        window.setResizable(true);
    }

    private void buildTable(List<HistoryRevision> revisions) {
        // Added before the table so the search field sits above it.
        addSearchField();

        historyTable = new Table();
        historyTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        historyTable.setSizeFull();
        historyTable.setStyleName("story-points-table");
        historyTable.setSortEnabled(false);
        historyTable.setMultiSelect(false);
        historyTable.setImmediate(true);
        historyTable.addValueChangeListener(new RevisionSelectionListener(this));

        historyContainer = new BeanItemContainer<>(HistoryRevision.class);
        for (HistoryRevision item : revisions) {
            // Entries whose label starts with "Revert " are left out; startsWith is null-safe, so
            // an entry with a null label is kept.
            if (!StringUtils.startsWith(item.getLabel(), "Revert ")) {
                historyContainer.addItem(item);
            }
        }
        // Sorts by date with ascending set to false, so the newest entry comes first. Sorting on
        // the table itself is disabled, so users cannot change this order.
        historyContainer.sort(new Object[]{"date"}, new boolean[]{false});

        historyTable.setContainerDataSource(historyContainer);
        // The generated "label" column overrides the display of the bean's label property, and
        // setVisibleColumns hides all other bean properties.
        historyTable.addGeneratedColumn("label", new RevisionLabelGenerator(this));
        historyTable.setVisibleColumns("label");

        historyLayout.addComponent(historyTable);
        historyLayout.setExpandRatio(historyTable, 1);
    }

    private void addSearchField() {
        TextField searchField = new TextField();
        searchField.setWidth(100, Unit.PERCENTAGE);
        searchField.setInputPrompt(msg.getMessage("LocalHistoryWindow.search"));
        searchField.setIcon(StudioIcon.SEARCH);
        searchField.setStyleName("inline-icon");
        searchField.addTextChangeListener(new SearchTextChangeListener(this));

        historyLayout.addComponent(searchField);
    }

    @Override
    protected void commit() {
        Object value = historyTable.getValue();
        // Nothing happens when no HistoryRevision is selected, and the window stays open.
        if (!(value instanceof HistoryRevision)) {
            return;
        }

        String prompt = msg.format("LocalHistory.beforeRevertAndApplyDescr",
                new Object[]{((HistoryRevision) value).getLabel()});
        app.showConfirmDialog(prompt, msg.get(Messages.Common.OK), msg.get(Messages.Common.CANCEL),
                new RevertConfirmListener(this));
    }

    final void revert() {
        // The snapshot of the current state is taken before the selection is checked, so it exists
        // even when the revert is skipped or fails.
        historyService.createRevision(project, "Revert and open project");

        Object value = historyTable.getValue();
        // If the selection is gone, the window still closes, with reverted left false.
        if (!(value instanceof HistoryRevision)) {
            reverted = false;
            close();
            return;
        }

        BackendService backendService = app.getBean(BackendService.class);
        try {
            // The full revision list goes to the backend along with the chosen entry.
            backendService.revertToRevision(project, (HistoryRevision) value, revisions);
        } catch (Exception e) {
            // On failure the window stays open, reverted is unchanged, and the exception message
            // is escaped before being rendered as HTML.
            Notification notification = new Notification(
                    msg.getMessage("LocalHistory.couldNotRevertRevision"), StringEscapeUtils.escapeHtml(e.getMessage()), Notification.Type.ERROR_MESSAGE);
            notification.setHtmlContentAllowed(true);
            app.showNotification(notification);
            return;
        }
        reverted = true;
        close();
    }

    /**
     * Read after the window closes to learn whether a revert succeeded.
     */
    public boolean isReverted() {
        return reverted;
    }

}
