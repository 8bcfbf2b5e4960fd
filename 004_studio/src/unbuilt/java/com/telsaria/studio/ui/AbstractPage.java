/*
 * Base for editor pages. The constructor builds a root layout with a caption bar above an
 * expanding content area; the bar holds the title and a right-aligned button bar ending in Close.
 * It also wires Esc and Ctrl+I, and factory methods add OK, Apply and Diff buttons. Subclasses
 * supply the title, text, tab sheet and saved-state handling, and may override the hooks canApply,
 * hasNoChanges, getFilePath and getSourceName that the shared save flows consult. Saving hands
 * getText to the backend context, calls setSavedState, then calls save, which posts a history
 * event when a source name exists. checkExternalChanges offers reopen, close or ignore choices for
 * the current page.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.lookup.EntityLookup;
import com.telsaria.studio.backend.service.BackendContext;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.event.AskBeforeClosingEvent;
import com.telsaria.studio.common.event.HistoryEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.app.OptionResultListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.WorkAreaPanel;
import com.telsaria.studio.ui.common.ButtonIcons;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.event.ViewEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractPage implements PageView {

    final FileOpener ideNavigator;
    private final EntityLookup backend;
    private VerticalLayout rootLayout;

    public final App app;
    public PageNavigator pageManager;
    public Messages messages;
    protected BackendContext controller;

    public VerticalLayout contentLayout;

    protected Button closeButton;
    protected HorizontalLayout buttonBar;

    protected PageCloseHandler closeListener;

    /**
     * FileOpener and EntityLookup are fetched as required beans here, so they must be registered
     * before any page is built. getTitle is called from this constructor, before subclass field
     * initializers run, so it must not depend on subclass state; a null title shows as an empty
     * caption.
     */
    public AbstractPage(App app, PageNavigator pageManager, Messages messages, BackendContext controller) {
        this.app = app;
        this.ideNavigator = app.getRequiredBean(FileOpener.class);
        this.backend = app.getRequiredBean(EntityLookup.class);
        this.pageManager = pageManager;
        this.messages = messages;
        this.controller = controller;

        rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();

        contentLayout = new VerticalLayout();

        contentLayout.setStyleName("page-content");
        contentLayout.setSizeFull();
        contentLayout.addShortcutListener(new StudioShortcutListener("Open in IDE", contentLayout, ShortcutAction.KeyCode.I, ShortcutAction.ModifierKey.CTRL) {
            @Override
            public void handleActionWithCorrectTopLevelComponent(Object sender, Object target) {
                if (!app.isDebugMode() && !app.hasModalWindow()) {
                    Path path = getFilePath();
                    if (path != null && canApply()) {
                        // hasNoChanges defaults to false, so unless a subclass overrides it the
                        // text is always saved before opening.
                        if (!hasNoChanges()) {
                            AbstractPage.this.controller.saveText(app.findBean(Project.class), getText());
                            setSavedState(false);
                            save();
                        }
                        ideNavigator.openFile(path, 0);
                    }
                }
            }
        });

        HorizontalLayout hl = new HorizontalLayout();
        hl.addStyleName("layout-caption");
        hl.setSpacing(true);
        hl.setWidth(100, Sizeable.Unit.PERCENTAGE);
        hl.setHeight(33, Sizeable.Unit.PIXELS);

        Label captionComp = new Label(StringUtils.defaultString(getTitle()));
        captionComp.setStyleName("page-caption");
        hl.addComponent(captionComp);
        hl.setComponentAlignment(captionComp, Alignment.MIDDLE_LEFT);
        hl.setExpandRatio(captionComp, 1);

        buttonBar = new HorizontalLayout();
        buttonBar.setStyleName("design-page-buttons");

        closeButton = new StudioButton("Close", FontAwesome.TIMES);
        closeButton.setStyleName("borderless");
        ComponentIds.assignId(closeButton, "abstractPageCloseBtn");
        closeButton.setWidthUndefined();
        closeButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // A click whose four coordinates are all -1 is treated as synthetic; such clicks
                // are dropped while a modal window is open, so pressing Esc then does not close
                // the page.
                if (isSyntheticClick(event) && app.hasModalWindow())
                    return;

                // Focus goes back to the work-area panel before the page is closed.
                focusEditor();
                pageManager.closePage(false);
            }
        });
        closeButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        closeButton.setDescription("Esc");
        buttonBar.addComponent(closeButton);

        hl.addComponent(buttonBar);
        hl.setComponentAlignment(buttonBar, Alignment.MIDDLE_RIGHT);

        rootLayout.addComponent(hl);
        rootLayout.addComponent(contentLayout);
        rootLayout.setExpandRatio(contentLayout, 1);
    }

    public void setCloseListener(PageCloseHandler closeListener) {
        this.closeListener = closeListener;
    }

    @Nullable
    protected Path getFilePath() {
        return null;
    }

    /**
     * Returns true only when client X/Y and relative X/Y all equal -1; if any one of them holds a
     * real position, the click counts as genuine.
     */
    private boolean isSyntheticClick(Button.ClickEvent event) {
        return event.getClientX() == -1 && event.getClientY() == -1 &&
                event.getRelativeX() == -1 && event.getRelativeY() == -1;
    }

    @Override
    public AbstractOrderedLayout getRootLayout() {
        return rootLayout;
    }

    public AbstractOrderedLayout getContentLayout() {
        return contentLayout;
    }

    public void focusEditor() {
        app.getRequiredBean(WorkAreaPanel.class).focus();
    }

    @Override
    public void onShow() {

    }

    @Override
    public boolean isClosable() {
        return true;
    }

    /**
     * Only notifies the registered PageCloseHandler; with none set, closing does nothing here.
     */
    @Override
    public void close() {
        if (closeListener != null)
            closeListener.pageClose();
    }

    /**
     * Inserts at the close button's current index, pushing Close to the right, so Close stays last
     * however many buttons are added.
     */
    protected void insertBeforeClose(Button button) {
        int cbIdx = buttonBar.getComponentIndex(closeButton);
        buttonBar.addComponent(button, cbIdx);
    }

    protected Button createDiffButton() {
        Button b = new StudioButton(messages.getMessage("showDiff"), ButtonIcons.DIFF);
        b.setStyleName("borderless");
        b.setWidthUndefined();
        b.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The Diff button only calls onDiffRequested, which does nothing unless a subclass
                // overrides it, and only when canApply allows.
                if (canApply()) {
                    onDiffRequested();
                }
            }
        });
        return b;
    }

    protected void onDiffRequested() {
        // could be overridden
    }

    protected boolean hasNoChanges() {
        return false;
    }

    public abstract String getTitle();

    protected Button createOkButton() {
        Button b = new StudioButton(messages.getMessage(MessageKeys.OK), FontAwesome.CHECK);
        ComponentIds.assignId(b, "abstractPageOkBtn");
        b.setStyleName("borderless");
        b.setEnabled(!app.isDebugMode());
        b.setWidthUndefined();
        b.setClickShortcut(ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL);
        b.setDescription("Ctrl+Enter");
        b.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if (isSyntheticClick(event) && app.hasModalWindow())
                    return;

                // OK saves through the required Project bean, marks the page saved with true,
                // posts history and returns focus to the editor; unlike Apply it does not consult
                // hasNoChanges.
                if (canApply()) {
                    controller.saveText(app.getRequiredBean(Project.class), getText());
                    setSavedState(true);
                    save();
                    focusEditor();
                }
            }
        });
        return b;
    }

    protected Button createApplyButton() {
        Button b = new StudioButton(messages.getMessage(MessageKeys.APPLY), FontAwesome.SAVE);
        ComponentIds.assignId(b, "abstractPageApplyBtn");
        b.setStyleName("borderless");
        b.setEnabled(!app.isDebugMode());
        b.setWidthUndefined();
        b.setClickShortcut(ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.SHIFT);
        b.setDescription("Shift+Enter");
        b.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if (isSyntheticClick(event) && app.hasModalWindow())
                    return;

                if (canApply()) {
                    // With no changes Apply only shows the noChanges notification; otherwise it
                    // saves with setSavedState(false), unlike OK's true, and leaves focus where it
                    // is.
                    if (hasNoChanges()) {
                        warnNoChanges();
                    } else {
                        controller.saveText(app.findBean(Project.class), getText());
                        setSavedState(false);

                        save();
                    }
                }
            }
        });
        return b;
    }

    /**
     * Posts a HistoryEvent named by getSourceName; the default null source name, or any blank one,
     * makes this a no-op, so subclasses override getSourceName to record history.
     */
    public void save() {
        String sourceName = getSourceName();
        if (!StringUtils.isBlank(sourceName)) {
            app.getRequiredBean(EventBus.class).post(new HistoryEvent(sourceName));
        }
    }

    @Nullable
    protected String getSourceName() {
        return null;
    }

    protected abstract void setSavedState(boolean state);

    protected boolean canApply() {
        return true;
    }

    @Nullable
    public abstract TabSheet getTabSheet();

    /**
     * Runs only when the current page is an AbstractPage and no external-changes dialog is already
     * open, detected by the attribute set at the end of this method; this keeps repeated calls
     * from stacking dialogs.
     */
    public void checkExternalChanges() {
        PageView currentPage = pageManager.getCurrentPage();
        if (currentPage == null || !(currentPage instanceof AbstractPage)) {
            return;
        }

        for (Window window : app.getWindows()) {
            if (window instanceof OptionDialog && BooleanUtils.isTrue((Boolean) ((OptionDialog) window).getAttribute("externalChangesDialog"))) {
                return;
            }
        }

        List<String> options = new ArrayList<>();

        // Reopen is offered only for a ReopenablePage without unsaved edits, which shifts option
        // indexes: with reopen, 0 is reopen, 1 close, 2 ignore; without it, 0 is close, 1 ignore.
        boolean reopen = false;
        if (currentPage instanceof ReopenablePage) {
            reopen = !((ReopenablePage) currentPage).isDirty();
        }
        if (reopen) {
            options.add(messages.getMessage("externalChanges.reopenPage"));
        }
        options.add(messages.getMessage("externalChanges.close"));
        options.add(messages.getMessage("externalChanges.ignore"));

        final boolean finalReopen = reopen;
        OptionDialog dialog = app.showOptionsDialog(messages.getMessage("externalChanges.title"),
                messages.getMessage("externalChanges.msg"), options.toArray(new String[options.size()]),
                new OptionResultListener() {
                    @Override
                    public void choiceMade(int result) {
                        onExternalChoice(result);

                        // onExternalChoice has already run for every choice, including ignore.
                        // Reopen and close both remove all modal windows, close the page with true
                        // and call save. Only reopen then reloads the page; ignore does nothing
                        // more.
                        if (result == 0 || (result == 1 && finalReopen)) {
                            closeModalWindows();

                            save();

                            // Reopen file if it is not modified
                            if (result == 0 && finalReopen) {
                                ReopenablePage rp = (ReopenablePage) currentPage;
                                rp.reload();
                            }
                        }
                    }
                });
        if (reopen) {
            dialog.setWidth("570px");
        }
        // Marks this dialog so the window scan at the top of this method recognizes it and returns
        // early.
        dialog.setAttribute("externalChangesDialog", true);
    }

    /**
     * Modal windows are collected first and removed in a second loop, so the window collection is
     * not changed while it is iterated; the page is then closed with true.
     */
    protected void closeModalWindows() {
        Set<Window> windowsForRemove = new HashSet<>();
        for (Window window1 : app.getWindows()) {
            if (window1.isModal())
                windowsForRemove.add(window1);
        }

        for (Window window1 : windowsForRemove) {
            app.removeWindow(window1);
        }

        pageManager.closePage(true);
    }

    protected void onExternalChoice(int result) {
    }

    /**
     * A missing property counts as true; otherwise Boolean.valueOf applies, so only a
     * case-insensitive "true" keeps asking, while "yes" or "false" return false.
     */
    protected boolean isAskBeforeClosing(Project project) {
        String askBeforeClosing = project.getProperty("askBeforeClosing");
        return askBeforeClosing == null || Boolean.valueOf(askBeforeClosing);
    }

    /**
     * Returns a new mutable map on each call, with the localized doNotShow text mapped to false;
     * storeDoNotShow later reads the same key.
     */
    protected Map<String, Boolean> getIgnoreOptions() {
        Map<String, Boolean> options = new HashMap<>();
        options.put(messages.getMessage("externalChanges.doNotShow"), false);
        return options;
    }

    /**
     * Ignores carriage returns and leading and trailing whitespace, e.g. "a\r\nb  " equals "a\nb";
     * two nulls are equal, a single null is not.
     */
    protected boolean isSameText(String text1, String text2) {
        if (text1 == null && text2 == null)
            return true;

        if (text1 == null || text2 == null)
            return false;

        return Objects.equals(text1.replace("\r", "").trim(), text2.replace("\r", "").trim());
    }

    /**
     * Looks up the doNotShow entry by its localized message text and unboxes it, so the map must
     * hold that key, as getIgnoreOptions' map does; when true it posts an AskBeforeClosingEvent
     * with false.
     */
    public void storeDoNotShow(EventBus eventBus, Map<String, Boolean> options) {
        if (options.get(messages.getMessage("externalChanges.doNotShow"))) {
            eventBus.post(new AskBeforeClosingEvent(this, false));
        }
    }

    protected void warnNoChanges() {
        app.showNotification(messages.getMessage("noChanges"));
    }

    protected void warnNoSaved() {
        app.showNotification(messages.getMessage("noSaved"));
    }

    /**
     * Besides the saved notification, posts a ViewEvent for this page on the event bus.
     */
    protected void notifySaved() {
        app.showNotification(messages.getMessage(MessageKeys.SAVED));
        app.getRequiredBean(EventBus.class).post(new ViewEvent(this));
    }
}
