/*
 * Base class for studio pages shown inside a page container. Each page gets a layout with a
 * caption bar (title label, caption buttons, close button) above a content area that fills the
 * rest. The page is registered with the event engine for its whole life and unregistered in
 * dispose(). OK, Apply and the open-in-IDE shortcut follow the same steps: commit() must succeed,
 * then statistics are recorded, apply runs, and a local-history commit event is posted if a
 * message is produced. Actions triggered by the keyboard are ignored while a modal window is open.
 * The page can also show a dialog when files change outside the editor, offering reopen, close or
 * ignore.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.history.LocalHistoryFacade;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.AskBeforeClosingEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.events.ApplyNotificationEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioShortcutListener;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractPage implements Page {
    private final IdeIntegration ide;
    private final LocalHistoryFacade localHistory;
    protected final Label pageCaptionLab;
    private VerticalLayout pageLayout;
    public final App app;
    public PageContainer pageContainer;
    public Messages msg;
    public StatManager statManager;
    protected VerticalLayout content;
    protected Button closeBtn;
    protected HorizontalLayout captionButtonsLayout;
    /**
     * Optional listener that dispose() calls before unregistering the page; when it is null,
     * nothing is notified.
     */
    protected AbstractPage.CloseListener closeListener;
    public final EventEngine eventEngine;

    /**
     * Builds the page layout, which is a caption bar on top and the content area below it.
     * getPageCaption() is called from inside this constructor, so the caption is fixed at
     * construction time.
     */
    public AbstractPage(App app, PageContainer pageContainer, Messages msg, StatManager statManager) {
        this.app = app;
        this.ide = app.getBean(IdeIntegration.class);
        this.localHistory = app.getBean(LocalHistoryFacade.class);
        this.pageContainer = pageContainer;
        this.msg = msg;
        this.statManager = statManager;
        this.eventEngine = app.getBean(EventEngine.class);
        // This registration is paired with unregister in dispose().
        eventEngine.register(this);

        pageLayout = new VerticalLayout();
        pageLayout.setSizeFull();

        content = new VerticalLayout();
        content.setStyleName("page-content");
        content.setSizeFull();
        // The open-in-IDE key combination is bound to the content area, so it fires while focus is
        // somewhere inside the page body.
        content.addShortcutListener(new ApplyAndOpenInIdeListener(content));

        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.addStyleName("layout-caption");
        captionLayout.setSpacing(true);
        captionLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // The caption bar spans the full width and has a fixed height of 33 pixels.
        captionLayout.setHeight(33, Sizeable.Unit.PIXELS);

        // If getPageCaption() returns null, defaultString turns it into an empty label instead.
        pageCaptionLab = new Label(StringUtils.defaultString(getPageCaption()));
        pageCaptionLab.setStyleName("page-caption");
        captionLayout.addComponent(pageCaptionLab);
        captionLayout.setComponentAlignment(pageCaptionLab, Alignment.MIDDLE_LEFT);
        // An expand ratio of 1 gives the caption label all spare width, which pushes the button
        // group to the right edge.
        captionLayout.setExpandRatio(pageCaptionLab, 1.0f);

        captionButtonsLayout = new HorizontalLayout();
        captionButtonsLayout.setStyleName("design-page-buttons");
        closeBtn = new StudioButton("Close", FontAwesome.TIMES);
        closeBtn.setStyleName("borderless");
        DebugIdHelper.setDebugId(closeBtn, "abstractPageCloseBtn");
        closeBtn.setWidthUndefined();
        closeBtn.addClickListener(new PageCloseButtonListener(this));

        closeBtn.setDescription("Esc");

        captionButtonsLayout.addComponent(closeBtn);
        captionLayout.addComponent(captionButtonsLayout);
        captionLayout.setComponentAlignment(captionButtonsLayout, Alignment.MIDDLE_RIGHT);

        pageLayout.addComponent(captionLayout);
        pageLayout.addComponent(content);
        // The content area takes all height left below the caption bar.
        pageLayout.setExpandRatio(content, 1.0f);
    }

    /**
     * A close triggered by a shortcut is ignored while any modal window is open, so the key does
     * not close the page behind a dialog. A click on the button always reaches the page container.
     */
    public void closePage(boolean isShortCut) {
        if(isShortCut && app.hasModalWindow()) {
            return;
        }
        pageContainer.closePage(false);
    }

    public void setCloseListener(AbstractPage.CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Nullable
    protected AbstractPage.OpenIdeInfo getReferenceEditableObject() {
        return null;
    }


    private boolean isShortCut(Button.ClickEvent event) {
        // clicks triggered by a keyboard shortcut carry no mouse coordinates
        return event.getClientX() == -1
                && event.getClientY() == -1
                && event.getRelativeX() == -1
                && event.getRelativeY() == -1;
    }

    @Override
    public AbstractOrderedLayout getPageLayout() {
        return pageLayout;
    }

    public AbstractOrderedLayout getContent() {
        return content;
    }

    @Override
    public void opened() {
    }

    /**
     * By default the page does not block closing.
     */
    @Override
    public boolean confirmBeforeClose() {
        return true;
    }

    /**
     * The close listener runs first, and the page then leaves the event engine.
     */
    @Override
    public void dispose() {
        if (closeListener != null) {
            closeListener.pageClose();
        }
        eventEngine.unregister(this);
    }

    /**
     * New buttons are inserted at the close button's current index, so the close button always
     * stays last. For example, [Close] plus OK gives [OK, Close], and adding Apply then gives [OK,
     * Apply, Close].
     */
    protected void addButtonToCaption(Button button) {
        int i = captionButtonsLayout.getComponentIndex(closeBtn);
        captionButtonsLayout.addComponent(button, i);
    }

    protected Button createShowDiffButton() {
        Button diffBtn = new StudioButton(msg.get("showDiff"), StudioMoon.DIFF);
        diffBtn.setStyleName("borderless");
        diffBtn.setWidthUndefined();
        diffBtn.addClickListener(new DiffButtonListener(this));
        return diffBtn;
    }

    protected void showDiff() {
    }

    /**
     * By default the page counts as changed, so save() and applyAndOpenInIde() apply unless a
     * subclass overrides this.
     */
    public boolean notChanged() {
        return false;
    }

    public abstract String getPageCaption();

    /**
     * Creates the OK button, bound to Ctrl+Enter. When commit() succeeds it records statistics,
     * calls apply(true) and posts a history commit. Unlike save(), it does not check notChanged().
     */
    protected Button createOkButton() {
        Button okBtn = new StudioButton(msg.get(Messages.Common.OK), FontAwesome.CHECK);
        DebugIdHelper.setDebugId(okBtn, "abstractPageOkBtn");
        okBtn.setStyleName("borderless");
        // Both OK and Apply are disabled in read-only mode.
        okBtn.setEnabled(!app.isReadOnlyMode());

        okBtn.setWidthUndefined();
        okBtn.setClickShortcut(KeyCode.ENTER, ModifierKey.CTRL);

        okBtn.setDescription("Ctrl+Enter");

        okBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if(isShortCut(event) && app.hasModalWindow()) {
                    return;
                }

                if (commit()) {
                    statManager.onPageCommit(app.getBean(Project.class), getName());
                    apply(true);
                    commitLocalChanges();
                }
            }
        });
        return okBtn;
    }

    /**
     * Creates the Apply button, bound to Shift+Enter. It does the same shortcut-and-modal check as
     * OK and then delegates to save().
     */
    protected Button createApplyButton() {
        Button applyBtn = new StudioButton(msg.get(Messages.Common.APPLY), FontAwesome.SAVE);
        DebugIdHelper.setDebugId(applyBtn, "abstractPageApplyBtn");
        applyBtn.setStyleName("borderless");
        applyBtn.setEnabled(!app.isReadOnlyMode());
        applyBtn.setWidthUndefined();
        applyBtn.setClickShortcut(KeyCode.ENTER, ModifierKey.SHIFT);

        applyBtn.setDescription("Shift+Enter");

        applyBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if(isShortCut(event) && app.hasModalWindow()) {
                    return;
                }

                save();
            }
        });
        return applyBtn;
    }

    /**
     * What Apply does: commit, then apply(false) and a local-history commit unless notChanged().
     * Returns false when commit() refuses.
     */
    public boolean save() {
        if (!commit()) {
            return false;
        }
        // When nothing changed, the page only shows a notice: apply and the history commit are
        // skipped, yet the method still returns true.
        if (notChanged()) {
            showNoChangesNotification();
        } else {
            statManager.onPageCommit(app.getBeanOrNull(Project.class), getName());
            apply(false);
            commitLocalChanges();
        }
        return true;
    }

    /**
     * Posts a NewCommitEvent only when generateCommitMessage() returns non-blank text. With the
     * default null message, nothing is posted.
     */
    public void commitLocalChanges() {
        String commitMsg = generateCommitMessage();
        if (StringUtils.isBlank(commitMsg)) {
            return;
        }

        app.getBean(EventEngine.class).post(new NewCommitEvent(commitMsg));
    }

    protected @Nullable String generateCommitMessage() {
        return null;
    }

    /**
     * The argument is true when called from OK and false when called from save() and
     * applyAndOpenInIde().
     */
    protected abstract void apply(boolean close);

    /**
     * A false return stops OK, Apply and open-in-IDE before statistics, apply or history are
     * touched.
     */
    public boolean commit() {
        return true;
    }

    public @Nullable
    abstract TabSheet getTabSheet();

    /**
     * Acts only when the container's current page is an AbstractPage, and at most once at a time:
     * if an options dialog marked as the external-changes dialog is already open, it returns.
     */
    public void showExternalChangeDialog() {
        Page openPage = pageContainer.getPage();
        if(openPage != null && openPage instanceof AbstractPage) {
            Collection<Window> windows = app.getWindows();
            for (Window child : windows) {
                if (child instanceof OptionsDialog &&
                        BooleanUtils.isTrue((Boolean) ((OptionsDialog) child).getUserData("externalChangesDialog"))) {
                    return;
                }
            }

            List<String> dialogBtnCaptions = new ArrayList<>();

            // The reopen option is offered only for a ReopenPage that reports isNew() as false.
            boolean isReopenPage = openPage instanceof ReopenPage && !((ReopenPage) openPage).isNew();
            if(isReopenPage) {
                dialogBtnCaptions.add(msg.get("externalChanges.reopenPage"));
            }
            dialogBtnCaptions.add(msg.get("externalChanges.close"));
            dialogBtnCaptions.add(msg.get("externalChanges.ignore"));
            OptionsDialog dialog = app.showOptionsDialog(
                    msg.get("externalChanges.title"),
                    msg.get("externalChanges.msg"),
                    dialogBtnCaptions.toArray(new String[dialogBtnCaptions.size()]),
                    result -> {
                        beforeCloseExternalChangeDialog(result);
                        // With reopen offered, the buttons are [reopen, close, ignore]: 0 closes
                        // and reopens, 1 closes, and 2 does nothing. Without reopen, they are
                        // [close, ignore]: 0 closes, and 1 fails the test here and so does
                        // nothing.
                        if (result == 0 || (result == 1 && isReopenPage)) {
                            closePageAndModalWindow();

                            // Any history commit runs after the page and modal windows are closed,
                            // and before reopen() is called.
                            commitLocalChanges();

                            if (result == 0 && isReopenPage) {
                                ((ReopenPage)openPage).reopen();
                            }
                        }
                    });
            if(isReopenPage) {
                // Only the three-button form of the dialog is widened, to 570 pixels.
                dialog.setWidth("570px");
            }
            // This mark is what the loop above looks for when the method is called again.
            dialog.putUserData("externalChangesDialog", true);
        }
    }

    /**
     * Modal windows are first collected into a set and removed in a second loop, so the collection
     * from getWindows() is not changed while it is being iterated. The page is closed after them.
     */
    protected void closePageAndModalWindow() {
        Set<Window> toRemove = new HashSet<>();

        for (Window child : app.getWindows()) {
            if (child.isModal()) {
                toRemove.add(child);
            }
        }

        for (Window window : toRemove) {
            app.removeWindow(window);
        }

        pageContainer.closePage(true);

    }

    /**
     * Called with every result, including ignore, before any window or page is closed.
     */
    protected void beforeCloseExternalChangeDialog(int result) {
    }

    /**
     * A missing setting counts as true. Otherwise Boolean.valueOf gives true only for "true" in
     * any case, so "TRUE" gives true and "yes" gives false.
     */
    protected boolean isAskBeforeClosing(Project project) {
        String askBeforeClosingValue = project.getSettingsValue("askBeforeClosing");

        return askBeforeClosingValue == null || Boolean.valueOf(askBeforeClosingValue);
    }

    /**
     * Returns a one-entry map, with the localized "do not show" caption as key, set to false.
     * saveAskBeforeClosingValue reads the same key.
     */
    protected Map<String, Boolean> getDoNotShowBooleanValues() {
        Map<String, Boolean> booleanValues = new HashMap<>();
        booleanValues.put(msg.get("externalChanges.doNotShow"), false);

        return booleanValues;
    }

    /**
     * Two nulls are equal, and exactly one null is not. Otherwise every '\r' is removed and both
     * are trimmed, so "a\r\nb \n" equals "a\nb".
     */
    protected boolean equalsSource(String first, String second) {
        if (first == null && second == null) {
            return true;
        }

        if (first != null && second != null) {
            first = first.replace("\r", "");
            second = second.replace("\r", "");
            return Objects.equals(first.trim(), second.trim());
        } else {
            return false;
        }
    }

    /**
     * Uses the "askBeforeClosing" setting name, the same one read by isAskBeforeClosing().
     */
    public void saveAskBeforeClosingValue(EventEngine eventEngine, Map<String, Boolean> options) {
        saveAskBeforeClosingValue(eventEngine, options, "askBeforeClosing");
    }

    /**
     * An event turning the setting off is posted only when the "do not show" entry is true; if it
     * is false, nothing is posted.
     */
    public void saveAskBeforeClosingValue(EventEngine eventEngine, Map<String, Boolean> options, String settingName) {
        boolean isNotShow = options.get(msg.get("externalChanges.doNotShow"));
        if (isNotShow) {
            eventEngine.post(new AskBeforeClosingEvent(this, settingName,false));
        }
    }


    protected void showNoChangesNotification() {
        app.showWrapNotification(msg.get("noChanges"));
    }

    protected void showNoSavedNotification() {
        app.showWrapNotification(msg.get("noSaved"));
    }

    /**
     * Shows the done notice, then posts an ApplyNotificationEvent carrying this page.
     */
    protected void showApplyNotification() {
        app.showWrapNotification(msg.get(Messages.Common.DONE));
        app.getBean(EventEngine.class).post(new ApplyNotificationEvent(this));
    }

    /**
     * Does nothing in read-only mode or while a modal window is open. Otherwise it needs a target
     * with a path and a successful commit(), applies only if something changed, and then opens the
     * file at the target line.
     */
    public void applyAndOpenInIde() {
        if (!app.isReadOnlyMode() && !app.hasModalWindow()) {
            OpenIdeInfo referenceEditableObject = getReferenceEditableObject();

            // Because of short-circuiting, commit() runs only when a target with a non-null path
            // exists. The default null target ends here.
            if (referenceEditableObject == null || referenceEditableObject.getPath() == null || !commit()) {
                return;
            }
            if (!notChanged()) {
                statManager.onPageCommit(app.getBeanOrNull(Project.class), getName());
                apply(false);
                commitLocalChanges();
            }
            ide.open(referenceEditableObject.getPath(), referenceEditableObject.getLine());
        }
    }

    /**
     * Bound to the content area in the constructor, it runs applyAndOpenInIde() when its key
     * combination is pressed.
     */
    private class ApplyAndOpenInIdeListener extends StudioShortcutListener {
        public ApplyAndOpenInIdeListener(Component source) {
            super("Open in IDE", source, 73, 17); //todo : create enumeration
        }

        @Override
        public void handleActionWithCorrectTopLevelComponent(Object sender, Object target) {
            applyAndOpenInIde();
        }
    }

    /**
     * Holds the file to open in the IDE and a line number. The one-argument constructor leaves the
     * line at 0.
     */
    protected class OpenIdeInfo {
        private Path path;
        private int line = 0;

        public OpenIdeInfo(Path path) {
            this.path = path;
        }

        public OpenIdeInfo(Path path, int line) {
            this.path = path;
            this.line = line;
        }

        public Path getPath() {
            return path;
        }


        public int getLine() {
            return line;
        }
    }

    public interface CloseListener {
        void pageClose();
    }

    /**
     * Delegates to showExternalChangeDialog() with no extra checks.
     */
    public void checkExternalChanges() {
        showExternalChangeDialog();
    }

    public PageContainer getPageContainer() {
        return pageContainer;
    }
}
