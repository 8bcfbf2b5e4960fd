/*
 * Base class for editor pages. It builds a header with a caption and a button row above a content
 * area that takes the remaining height, and wires the Close, OK, Apply, Diff and open-in-IDE
 * actions to shared save logic. A save calls modelPersister.save with the page id, then the
 * subclass's afterSave, then publishSaveEvent. The page registers itself on the event bus in the
 * constructor and unregisters only in dispose, so every page created must be disposed.
 * checkExternalChanges lets the user reopen, close or ignore the current page after outside
 * changes.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.f.BackendService;
import com.telsaria.studio.backend.n.EditorSettings;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.DialogSettingEvent;
import com.telsaria.studio.common.events.LocalHistoryEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.holder.ComponentHolder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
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

    /**
     * Both beans are looked up once in the constructor; fileOpener is used by openInIde.
     */
    private final FileOpener fileOpener;
    private final BackendService backendService;

    protected final Label caption;
    private VerticalLayout rootLayout;

    public final App app;
    public PageNavigator pageManager;
    public Messages messages;
    /**
     * Saves the project state for this page id; openInIde and the OK and Apply listeners use it.
     */
    public EditorSettings modelPersister;
    public VerticalLayout contentLayout;
    protected Button closeButton;
    protected HorizontalLayout buttonsLayout;
    /**
     * Called once from dispose if set; setCloseListener replaces any earlier listener.
     */
    protected PageCloseListener closeListener;

    public final EventBus eventBus;

    public AbstractPage(App app, PageNavigator pageManager, Messages messages, EditorSettings modelPersister) {
        this.app = app;
        this.fileOpener = app.getBean(FileOpener.class);
        this.backendService = app.getBean(BackendService.class);
        this.pageManager = pageManager;
        this.messages = messages;
        this.modelPersister = modelPersister;
        this.eventBus = app.getBean(EventBus.class);
        // The only matching unregister is in dispose, so a page that is never disposed stays
        // subscribed.
        eventBus.register(this);

        rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();

        contentLayout = new VerticalLayout();
        contentLayout.setStyleName("page-content");
        contentLayout.setSizeFull();
        contentLayout.addShortcutListener(new OpenInIdeShortcut(this, contentLayout));

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.addStyleName("layout-caption");
        headerLayout.setSpacing(true);
        headerLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        headerLayout.setHeight(33, Sizeable.Unit.PIXELS);

        // getCaption runs from this base constructor, before the subclass constructor body, so an
        // override must not rely on subclass fields. A null result becomes an empty label.
        caption = new Label(StringUtils.defaultString(this.getCaption()));
        caption.setStyleName("page-caption");
        headerLayout.addComponent(caption);
        headerLayout.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);
        // Expand ratio 1 gives the caption all spare width, which pushes the button row to the
        // right edge.
        headerLayout.setExpandRatio(caption, 1);

        buttonsLayout = new HorizontalLayout();
        buttonsLayout.setStyleName("design-page-buttons");
        closeButton = new StudioButton("Close", FontAwesome.TIMES);
        closeButton.setStyleName("borderless");
        TestIds.setComponentId(closeButton, "abstractPageCloseBtn");
        closeButton.setWidthUndefined();
        closeButton.addClickListener(new PageCloseButtonListener(this));
        closeButton.setDescription("Esc");
        buttonsLayout.addComponent(closeButton);

        headerLayout.addComponent(buttonsLayout);
        headerLayout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

        rootLayout.addComponent(headerLayout);
        rootLayout.addComponent(contentLayout);
        // Only the content area expands, so the header keeps its fixed height.
        rootLayout.setExpandRatio(contentLayout, 1);
    }

    /**
     * With forceClose false the close always goes ahead; with true it is skipped only while the
     * app is disposing.
     */
    public void closePage(boolean forceClose) {
        if (!(forceClose && app.isDisposing())) {
            pageManager.closePage(false);
        }
    }


    public void setCloseListener(PageCloseListener pageCloseListener) {
        this.closeListener = pageCloseListener;
    }


    /**
     * The default null makes openInIde return without doing anything; override this to enable it.
     */
    @Nullable
    protected PageLocation getLocation() {
        return null;
    }

    /**
     * True only when all four click coordinates are -1. The OK and Apply listeners use it to
     * ignore such clicks while the app is disposing.
     */
    boolean isKeyboardClick(Button.ClickEvent event) {
        return event.getClientX() == -1 &&
                event.getClientY() == -1 &&
                event.getRelativeX() == -1 &&
                event.getRelativeY() == -1;
    }


    @Override
    public AbstractOrderedLayout getRootLayout() {
        return rootLayout;
    }

    public AbstractOrderedLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    public void onShow() {

    }

    @Override
    public boolean isPageEnabled() {
        return true;
    }

    /**
     * The close listener is notified before the page leaves the bus.
     */
    @Override
    public void dispose() {
        if (this.closeListener != null) {
            this.closeListener.pageClose();
        }

        eventBus.unregister(this);
    }

    /**
     * Inserts at the close button's current index, so Close stays last. For example, [Close] plus
     * A gives [A, Close], and then B goes in at index 1, giving [A, B, Close].
     */
    protected void addButtonBeforeClose(Button button) {
        int idx = buttonsLayout.getComponentIndex(closeButton);
        buttonsLayout.addComponent(button, idx);
    }

    protected Button createDiffButton() {
        Button btn = new StudioButton(messages.getMessage("showDiff"), StudioIcon.DIFF);
        btn.setStyleName("borderless");
        btn.setWidthUndefined();
        // DiffButtonListener commits first and shows the diff only if the commit succeeds.
        btn.addClickListener(new DiffButtonListener(this));
        return btn;
    }

    protected void onDiff() {
    }

    public boolean isReadOnly() {
        return false;
    }

    public abstract String getCaption();

    protected Button createOkButton() {
        Button btn = new StudioButton(messages.getMessage(Messages.Common.OK), FontAwesome.CHECK);
        TestIds.setComponentId(btn, "abstractPageOkBtn");
        btn.setStyleName("borderless");
        // The enabled state reflects app.isBusy() only at the moment the button is created.
        btn.setEnabled(!app.isBusy());
        btn.setWidthUndefined();
        // Ctrl+Enter saves and then calls afterSave(true); Apply uses Shift+Enter and
        // afterSave(false).
        btn.setClickShortcut(ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL);
        btn.setDescription("Ctrl+Enter");
        btn.addClickListener(new OkButtonListener(this));
        return btn;
    }

    protected Button createApplyButton() {
        Button btn = new StudioButton(messages.getMessage(Messages.Common.APPLY), FontAwesome.SAVE);
        TestIds.setComponentId(btn, "abstractPageApplyBtn");
        btn.setStyleName("borderless");
        btn.setEnabled(!app.isBusy());
        btn.setWidthUndefined();
        btn.setClickShortcut(ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.SHIFT);
        btn.setDescription("Shift+Enter");
        btn.addClickListener(new ApplyButtonListener(this));
        return btn;
    }

    public void publishSaveEvent() {
        String pageCaption = getEventPayload();
        // With the default getEventPayload of null, or any blank text, no history event is sent.
        if (StringUtils.isBlank(pageCaption)) {
            return;
        }

        app.getBean(EventBus.class).publish(new LocalHistoryEvent(pageCaption));
    }

    @Nullable
    protected String getEventPayload() {
        return null;
    }

    protected abstract void afterSave(boolean closePage);

    /**
     * OK, Apply and openInIde check this gate; returning false skips their save entirely.
     */
    public boolean canSave() {
        return true;
    }

    @Nullable
    public abstract TabSheet getTabSheet();

    public void checkExternalChanges() {
        // Acts on the navigator's current page, which may be a different page from this one.
        PageView page = pageManager.getCurrentPage();
        if (page == null || !(page instanceof AbstractPage)) {
            return;
        }

        // check for showing option dialog
        for (Object o : app.getWindows()) {
            if (o instanceof OptionDialog) {
                OptionDialog optionDialog = (OptionDialog) o;
                // The attribute set at the end of this method marks its own dialog, so an open one
                // stops a second from stacking.
                if (BooleanUtils.isTrue((Boolean) optionDialog.getAttribute("externalChangesDialog"))) {
                    return;
                }
            }
        }

        List<String> options = new ArrayList<>();
        // Reopen is offered only when the page can reload and has nothing unsaved to lose.
        boolean reopenPossible = page instanceof ExternalChangeAware && !((ExternalChangeAware) page).hasUnsavedChanges();
        if (reopenPossible) {
            options.add(messages.getMessage("externalChanges.reopenPage"));
        }

        options.add(messages.getMessage("externalChanges.close"));
        options.add(messages.getMessage("externalChanges.ignore"));

        OptionDialog dialog = app.showOptionDialog(
                messages.getMessage("externalChanges.title"),
                messages.getMessage("externalChanges.msg"),
                options.toArray(new String[options.size()]),
                (value) -> {
                    onExternalChoice(value);
                    // Indices follow the option order. With reopen offered, 0 is reopen, 1 is
                    // close and 2 is ignore; without it, 0 is close and 1 is ignore. So close or
                    // reopen both tear down modal windows, and ignore does nothing past
                    // onExternalChoice.
                    if (value == 0 || (value == 1 && reopenPossible)) {
                        closeModalWindows();

                        publishSaveEvent();

                        // Reload happens only for index 0 with reopen offered, after the modal
                        // windows and the page were closed.
                        if (value == 0 && reopenPossible) {
                            ((ExternalChangeAware) page).reload();
                        }
                    }
                });

        // Widened to 570px only when the reopen option makes three choices.
        if (reopenPossible) {
            dialog.setWidth("570px");
        }

        dialog.setAttribute("externalChangesDialog", true);
    }

    protected void closeModalWindows() {
        // Modal windows are collected first and removed afterwards, so nothing is removed while
        // app.getWindows() is being iterated.
        Set<Window> windows = new HashSet<>();
        for (Window window : app.getWindows()) {
            if (window.isModal()) {
                windows.add(window);
            }
        }

        for (Window window : windows) {
            app.removeWindow(window);
        }

        // Also closes the current page, forced.
        pageManager.closePage(true);
    }

    /**
     * Hook that receives the chosen index before any closing or reloading runs.
     */
    protected void onExternalChoice(int decisionCode) {

    }

    protected boolean shouldAskBeforeClosing(Project project) {
        String askBeforeClosing = project.getProperty("askBeforeClosing");
        // A missing property means ask. Otherwise Boolean.valueOf decides, ignoring case: "TRUE"
        // gives true, "yes" or "" gives false.
        return askBeforeClosing == null || Boolean.valueOf(askBeforeClosing);
    }

    /**
     * Default map with the do-not-show entry false; sendDialogSetting looks up this same key.
     */
    protected Map<String, Boolean> getExternalChangeOptions() {
        Map<String, Boolean> options = new HashMap<>();
        options.put(messages.getMessage("externalChanges.doNotShow"), false);
        return options;
    }

    protected boolean isSameText(String expectedSchema, String schemaToCompare) {
        // Both null gives true; exactly one null gives false. Otherwise the texts are compared
        // after removing carriage returns and trimming, so "a\r\nb " equals "a\nb".
        return expectedSchema == null && schemaToCompare == null ||
               expectedSchema != null && schemaToCompare != null &&
               Objects.equals(expectedSchema.replace("\r", "").trim(), schemaToCompare.replace("\r", "").trim());
    }

    public void sendAskBeforeClosing(EventBus bus, Map<String, Boolean> options) {
        sendDialogSetting(bus, options, "askBeforeClosing");
    }

    public void sendDialogSetting(EventBus bus, Map<String, Boolean> options, String setting) {
        // The map must contain the do-not-show key, since its Boolean is unboxed. Only a true
        // value publishes an event that turns the named setting off.
        if (options.get(messages.getMessage("externalChanges.doNotShow"))) {
            bus.publish(new DialogSettingEvent(this, setting, false));
        }
    }

    protected void showNoChanges() {
        app.showMessage(messages.getMessage("noChanges"));
    }

    protected void showNothingSaved() {
        app.showMessage(messages.getMessage("noSaved"));
    }

    protected void showDone() {
        app.showMessage(messages.getMessage(Messages.Common.DONE));

        // Besides the message, it posts a ComponentHolder for this page on the bus.
        app.getBean(EventBus.class).publish(new ComponentHolder(this));
    }

    public void openInIde() {
        // Skipped while the app is busy or disposing, as well as when there is no located path or
        // canSave refuses.
        if (app.isBusy() || app.isDisposing()) {
            return;
        }

        PageLocation location = getLocation();
        if (location == null || location.getPath() == null || !canSave()) {
            return;
        }

        // Read-only pages open the file without saving first.
        if (!this.isReadOnly()) {
            modelPersister.save(app.findBean(Project.class), getPageId());
            afterSave(false);

            publishSaveEvent();
        }

        // The line is 0 when the location was built without one.
        fileOpener.open(location.getPath(), location.getLine());
    }
}
