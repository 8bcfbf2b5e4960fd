/*
 * Base for an editor page shown by the navigator. The constructor builds a root layout with a
 * caption bar on top (title on the left, header buttons ending in Close on the right) over a
 * content layout that subclasses fill. A page registers on the event bus when built and
 * unregisters in onClose. The OK and Apply buttons hand clicks to listener classes that save
 * through itemStore and then call the subclass's finishSave; hooks such as canSave,
 * hasUnsavedChanges, getHelpTopic and onDialogChoice have defaults here. checkExternalChanges
 * shows at most one external-changes dialog at a time for the active page.
 */
package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.changes.ChangeTracker;
import com.telsaria.studio.backend.store.ItemStore;
import com.telsaria.studio.common.Configuration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.common.events.SuppressFlagEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.MainView;
import com.telsaria.studio.ui.app.StudioDialog;
import com.telsaria.studio.ui.common.ButtonIcon;
import com.telsaria.studio.ui.common.ComponentRegistry;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.events.WarningEvent;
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

public abstract class AbstractPage implements ActiveView {

    private final ChangeTracker changeTracker;

    public final App app;
    final Configuration configuration;
    public AppNavigator navigator;

    protected Button closeButton;
    protected HorizontalLayout buttonsLayout;

    protected final Label caption;
    public final EventBus eventBus;

    public Messages messages;
    public ItemStore itemStore;

    public VerticalLayout contentLayout;

    private VerticalLayout root;

    protected PageListener listener;

    public AbstractPage(App app, AppNavigator navigator, Messages messages, ItemStore itemStore) {
        this.app = app;
        // Configuration, ChangeTracker and EventBus come from the app's bean lookup, not from
        // constructor parameters.
        configuration = app.getBean(Configuration.class);
        this.changeTracker = app.getBean(ChangeTracker.class);
        this.navigator = navigator;
        this.messages = messages;
        this.itemStore = itemStore;
        this.eventBus = app.getBean(EventBus.class);
        eventBus.register(this);

        root = new VerticalLayout();
        root.setSizeFull();

        contentLayout = new VerticalLayout();
        contentLayout.setStyleName("page-content");
        contentLayout.setSizeFull();
        contentLayout.addShortcutListener(new CloseShortcutListener(this, contentLayout));

        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.addStyleName("layout-caption");
        captionLayout.setSpacing(true);
        captionLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        captionLayout.setHeight(33, Sizeable.Unit.PIXELS);

        // getCaption is abstract and is called here, during construction; a null result becomes an
        // empty label through defaultString.
        caption = new Label(StringUtils.defaultString(getCaption()));
        caption.setStyleName("page-caption");
        captionLayout.addComponent(caption);
        captionLayout.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);
        // Expand ratio 1 lets the caption take the free width, which pushes buttonsLayout to the
        // right edge.
        captionLayout.setExpandRatio(caption, 1f);

        buttonsLayout = new HorizontalLayout();
        buttonsLayout.setStyleName("design-page-buttons");

        closeButton = new StudioButton("Close", FontAwesome.TIMES);
        closeButton.setStyleName("borderless");
        ComponentRegistry.register(closeButton, "abstractPageCloseBtn");
        closeButton.setWidthUndefined();
        closeButton.addClickListener(new CloseClickListener(this));
        closeButton.setDescription("Esc");
        buttonsLayout.addComponent(closeButton);
        captionLayout.addComponent(buttonsLayout);
        captionLayout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_RIGHT);

        root.addComponent(captionLayout);
        root.addComponent(contentLayout);
        // The content layout takes all the height below the caption bar.
        root.setExpandRatio(contentLayout, 1);
    }

    /**
     * When askBeforeClosing is set, an open modal window blocks closing and the page stays shown.
     * Otherwise focus returns to the main view before navigator.closePage(false).
     */
    public void close(boolean askBeforeClosing) {
        if (askBeforeClosing) {
            if (app.hasModalWindows()) return;
        }
        focusMainView();
        navigator.closePage(false);
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    @Nullable
    protected Path getFilePath() {
        return null;
    }

    // a click fired by a shortcut carries no mouse coordinates
    boolean isKeyboardClick(Button.ClickEvent event) {
        return event.getClientX() == -1 && event.getClientY() == -1 && event.getRelativeX() == -1 && event.getRelativeY() == -1;
    }

    @Override
    public AbstractOrderedLayout getRootLayout() {
        return root;
    }

    public AbstractOrderedLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Focus moves only when no modal window is open, so an open dialog keeps its focus.
     */
    public void focusMainView() {
        if (!app.hasModalWindows()) {
            MainView mainView = app.getBean(MainView.class);
            mainView.focus();
        }
    }

    @Override
    public void onActivate() {
    }

    @Override
    public boolean canClose() {
        return true;
    }

    /**
     * Undoes the event bus registration made in the constructor; the listener is told first, while
     * the page is still registered.
     */
    @Override
    public void onClose() {
        if (listener != null)
            listener.pageClose();
        eventBus.unregister(this);
    }

    /**
     * Inserts before Close, so Close stays last and added buttons keep call order: [Close] plus A
     * gives [A, Close], then B gives [A, B, Close].
     */
    protected void addHeaderButton(Button button) {
        int closeButtonIndex = buttonsLayout.getComponentIndex(closeButton);
        buttonsLayout.addComponent(button, closeButtonIndex);
    }

    /**
     * Header button labelled from the showDiff message; its clicks go to DiffClickListener for
     * this page.
     */
    protected Button createDiffButton() {
        Button button = new StudioButton(messages.getMessage("showDiff"), ButtonIcon.DIFF);
        button.setStyleName("borderless");
        button.setWidthUndefined();
        button.addClickListener(new DiffClickListener(this));
        return button;
    }

    protected void onInit() {
    }

    public boolean hasUnsavedChanges() {
        return false;
    }

    public abstract String getCaption();

    /**
     * Ctrl+Enter triggers OK, which is disabled in read-only apps; OkClickListener saves and then
     * calls finishSave(true).
     */
    protected Button createOkButton() {
        Button button = new StudioButton(messages.getMessage(MessageKeys.OK), FontAwesome.CHECK);
        ComponentRegistry.register(button, "abstractPageOkBtn");
        button.setStyleName("borderless");
        button.setEnabled(!app.isReadOnly());
        button.setWidthUndefined();
        button.setClickShortcut(ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL);
        button.setDescription("Ctrl+Enter");
        button.addClickListener(new OkClickListener(this));
        return button;
    }


    /**
     * Shift+Enter triggers Apply, which is disabled in read-only apps; ApplyClickListener calls
     * finishSave(false) after saving, so the page stays open.
     */
    protected Button createApplyButton() {
        Button button = new StudioButton(messages.getMessage(MessageKeys.APPLY), FontAwesome.SAVE);
        ComponentRegistry.register(button, "abstractPageApplyBtn");
        button.setStyleName("borderless");
        button.setEnabled(!app.isReadOnly());
        button.setWidthUndefined();
        button.setClickShortcut(ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.SHIFT);
        button.setDescription("Shift+Enter");
        button.addClickListener(new ApplyClickListener(this));
        return button;
    }

    /**
     * Posts a HistoryEvent for the page's help topic; a null or blank topic posts nothing, and
     * null is what the default getHelpTopic returns.
     */
    public void openHelp() {
        String helpTopic = getHelpTopic();
        if (StringUtils.isBlank(helpTopic)) {
            return;
        }
        app.getBean(EventBus.class).post(new HistoryEvent(helpTopic));
    }

    @Nullable
    protected String getHelpTopic() {
        return null;
    }

    protected abstract void finishSave(boolean closePage);

    public boolean canSave() {
        return true;
    }

    @Nullable
    public abstract TabSheet getTabSheet();

    /**
     * Runs only while the navigator's active view is an AbstractPage.
     */
    public void checkExternalChanges() {
        ActiveView view = navigator.getActiveView();
        if (view == null || !(view instanceof AbstractPage)) {
            return;
        }

        // An open StudioDialog with the externalChangesDialog attribute means the prompt is
        // already up, and returning here keeps repeated calls from stacking dialogs; the attribute
        // is set at the end of this method.
        for (Window window : (Collection<Window>) app.getWindows()) {
            if (window instanceof StudioDialog) {
                if (BooleanUtils.isTrue((Boolean) ((StudioDialog) window).getAttribute("externalChangesDialog"))) {
                    return;
                }
            }
        }

        // The button order fixes the answer indices: with reopen shown, 0 is reopen, 1 close and 2
        // ignore; without it, 0 is close and 1 ignore.
        List<String> buttons = new ArrayList<>();
        boolean showReopenButton = view instanceof AccordionTab && !((AccordionTab) view).isReopenDisabled();
        if (showReopenButton) buttons.add(messages.getMessage("externalChanges.reopenPage"));
        buttons.add(messages.getMessage("externalChanges.close"));
        buttons.add(messages.getMessage("externalChanges.ignore"));

        StudioDialog dialog = app.showOptionDialog(
                messages.getMessage("externalChanges.title"),
                messages.getMessage("externalChanges.msg"),
                buttons.toArray(new String[buttons.size()]),
                (int answer) -> {
                    onDialogChoice(answer);
                    // Reopen or Close (answer 0, or answer 1 when reopen is shown) closes the
                    // modal windows and the page, while Ignore does nothing beyond onDialogChoice;
                    // reopen runs only for answer 0 with reopen shown.
                    if (answer == 0
                            || answer == 1 && showReopenButton) {
                        closeModalWindows();
                        openHelp();
                        if (answer == 0 && showReopenButton) {
                            ((AccordionTab) view).reopen();
                        }
                    }
                }
        );
        if (showReopenButton) dialog.setWidth("570px");
        dialog.setAttribute("externalChangesDialog", true);
    }

    /**
     * Modal windows are collected first and removed afterwards, so nothing is removed while
     * app.getWindows() is being iterated; the page is then closed with closePage(true).
     */
    protected void closeModalWindows() {
        Set<Window> windows = new HashSet<>();
        for (Window window : (Collection<Window>) app.getWindows()) {
            if (window.isModal()) {
                windows.add(window);
            }
        }
        for (Window window : windows) {
            app.removeWindow(window);
        }
        navigator.closePage(true);
    }

    protected void onDialogChoice(int index) {
    }

    /**
     * A missing property means ask. Otherwise Boolean.valueOf decides, case-insensitively: "TRUE"
     * asks, while "false" or "yes" does not.
     */
    protected boolean shouldAskBeforeClosing(Project project) {
        String askBeforeClosing = project.getProperty("askBeforeClosing");
        return askBeforeClosing == null || Boolean.valueOf(askBeforeClosing);
    }

    /**
     * Holds one option, keyed by the localized doNotShow message with default false;
     * saveSuppressFlag reads the same key, so both must use the same message.
     */
    protected Map<String, Boolean> getDoNotShowOptions() {
        Map<String, Boolean> options = new HashMap<>();
        options.put(messages.getMessage("externalChanges.doNotShow"), false);
        return options;
    }

    /**
     * Compares text ignoring carriage returns and surrounding whitespace; two nulls are equal and
     * one null is not. For example, "a\r\nb " becomes "a\nb", so it matches "a\nb".
     */
    protected boolean isSameText(String value1, String value2) {
        if (value1 == null && value2 == null) {
            return true;
        } else if (value1 == null || value2 == null) {
            return false;
        } else {
            value1 = value1.replace("\r", "").trim();
            value2 = value2.replace("\r", "").trim();
            return Objects.equals(value1, value2);
        }
    }

    /**
     * Only the askBeforeClosing flag is handled here.
     */
    public void saveSuppressFlags(EventBus eventBus, Map<String, Boolean> options) {
        saveSuppressFlag(eventBus, options, "askBeforeClosing");
    }

    /**
     * When the doNotShow option is true, posts a SuppressFlagEvent for flagName with value false;
     * otherwise it posts nothing.
     */
    public void saveSuppressFlag(EventBus eventBus, Map<String, Boolean> options, String flagName) {
        if (options.get(messages.getMessage("externalChanges.doNotShow"))) {
            eventBus.post(new SuppressFlagEvent(this, flagName, false));
        }
    }

    protected void showNoChanges() {
        app.showMessage(messages.getMessage("noChanges"));
    }


    protected void showNoSaved() {
        app.showMessage(messages.getMessage("noSaved"));
    }

    /**
     * Shows the warning message and posts a WarningEvent for this page on the event bus.
     */
    protected void showWarningAndLog() {
        app.showMessage(messages.getMessage(MessageKeys.WARNING));
        app.getBean(EventBus.class).post(new WarningEvent(this));
    }

}
