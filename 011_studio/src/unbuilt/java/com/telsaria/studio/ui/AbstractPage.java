package com.telsaria.studio.ui;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.services.DataService;
import com.telsaria.studio.backend.pages.PageContext;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectOptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.events.ModelChangedEvent;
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

public abstract class AbstractPage implements ViewContent {

    public final App app;

    public PageNavigator pageNavigator;

    public Messages messages;

    /**
     * The OK, Apply and open-in-IDE listeners call this with the project and page id just before
     * save.
     */
    public PageContext modelSaver;

    public final EventBus eventBus;

    final EditorNavigator editorNavigator;

    private final DataService dataService;
    private VerticalLayout mainLayout;

    public VerticalLayout contentLayout;

    protected final Label captionLabel;

    protected Button closeButton;
    /**
     * Holds the page's action buttons. closeButton stays last because addButtonBeforeClose inserts
     * at its index.
     */
    protected HorizontalLayout buttonBar;

    /**
     * Optional. onClose notifies it before the page leaves the event bus.
     */
    protected ActionHandler pageCloseListener;

    public AbstractPage(App app,
                        PageNavigator pageNavigator,
                        Messages messages,
                        PageContext context) {
        this.app = app;
        editorNavigator = app.getBean(EditorNavigator.class);
        this.dataService = app.getBean(DataService.class);
        this.pageNavigator = pageNavigator;
        this.messages = messages;
        this.modelSaver = context;
        this.eventBus = app.getBean(EventBus.class);
        // Registered here and unregistered in onClose, so a page that is never closed stays
        // subscribed.
        eventBus.register(this);

        mainLayout = new VerticalLayout();
        mainLayout.setSizeFull();

        contentLayout = new VerticalLayout();
        contentLayout.setStyleName("page-content");
        contentLayout.setSizeFull();
        contentLayout.addShortcutListener(new OpenInIdeShortcutListener(this, contentLayout));

        HorizontalLayout caption = new HorizontalLayout();
        caption.addStyleName("layout-caption");
        caption.setSpacing(true);
        caption.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        caption.setHeight(33f, Sizeable.Unit.PIXELS);

        // getCaption runs while this base constructor is still executing, so an override can rely
        // only on fields set above, such as messages. A null caption becomes an empty label.
        captionLabel = new Label(StringUtils.defaultString(getCaption()));
        captionLabel.setStyleName("page-caption");
        caption.addComponent(captionLabel);
        caption.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);
        caption.setExpandRatio(captionLabel, 1);

        buttonBar = new HorizontalLayout();
        buttonBar.setStyleName("design-page-buttons");

        closeButton = new StudioButton("Close", FontAwesome.TIMES);
        closeButton.setStyleName("borderless");
        ComponentIds.setId(closeButton, "abstractPageCloseBtn");
        closeButton.setWidthUndefined();
        // The button passes false, so a click closes the page even while a modal window is open.
        // Only a caller passing true is held back by a modal.
        closeButton.addClickListener(event -> closePage(false));
        closeButton.setDescription("Esc");
        buttonBar.addComponent(closeButton);
        caption.addComponent(buttonBar);
        caption.setComponentAlignment(buttonBar, Alignment.MIDDLE_RIGHT);

        mainLayout.addComponent(caption);
        mainLayout.addComponent(contentLayout);
        mainLayout.setExpandRatio(contentLayout, 1f);
    }

    /**
     * Закрывает страницу дизайнера, причем не закрывает при нахождении модального окна
     *
     * @param closeAsked если <code>true</code> и открыто модальное окно, страница не закрывается
     */
    public void closePage(boolean closeAsked) {
        if (closeAsked && app.hasModalWindow()) {
            return;
        }
        pageNavigator.closePage(false);
    }

    public void setCloseListener(ActionHandler listener) {
        this.pageCloseListener = listener;
    }

    /**
     * Переопределяется страницами, чтобы включить открытие в IDE по Ctrl+I
     */
    @Nullable
    protected ConfigWatcher getIdeTarget() {
        return null;
    }

    /**
     * Treats a click whose client and relative coordinates are all -1 as fired by a keyboard
     * shortcut rather than the mouse. The OK and Apply listeners use this to ignore Ctrl+Enter and
     * Shift+Enter while a modal window is open.
     */
    boolean isShortcutEvent(Button.ClickEvent event) {
        return event.getClientX() == -1
                && event.getClientY() == -1
                && event.getRelativeX() == -1
                && event.getRelativeY() == -1;
    }

    @Override
    public AbstractOrderedLayout getRootLayout() {
        return mainLayout;
    }

    public AbstractOrderedLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    public void onShow() {
        // do nothing
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public void onClose() {
        // The close listener runs first, while the page is still registered on the event bus.
        if (pageCloseListener != null) {
            pageCloseListener.pageClose();
        }
        eventBus.unregister(this);
    }

    protected void addButtonBeforeClose(Button component) {
        // Inserting at Close's index shifts Close right, so buttons added in turn appear in call
        // order ahead of it. Starting from [Close], adding A and then B gives [A, B, Close].
        int index = buttonBar.getComponentIndex(closeButton);
        buttonBar.addComponent(component, index);
    }

    protected Button createDiffButton() {
        Button btn = new StudioButton(messages.getMessage("showDiff"), Icons.DIFF);
        btn.setStyleName("borderless");
        btn.setWidthUndefined();
        // applyChanges does nothing unless a subclass overrides it, so on other pages this diff
        // button has no effect.
        btn.addClickListener(event -> {
            applyChanges();
        });
        return btn;
    }

    protected void applyChanges() {

    }

    public boolean isUnchanged() {
        return false;
    }

    public abstract String getCaption();

    protected Button createOkButton() {

        Button okBtn = new StudioButton(messages.getMessage(MessageKeys.OK), FontAwesome.CHECK);

        ComponentIds.setId(okBtn, "abstractPageOkBtn");
        okBtn.setStyleName("borderless");
        okBtn.setEnabled(!app.isDevMode());
        okBtn.setWidthUndefined();
        // Ctrl+Enter fires this button, and OkButtonListener then saves with closeAfter true.
        okBtn.setClickShortcut(ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL);
        okBtn.setDescription("Ctrl+Enter");
        okBtn.addClickListener(new OkButtonListener(this));
        return okBtn;
    }

    protected Button createApplyButton() {
        Button applyBtn = new StudioButton(messages.getMessage(MessageKeys.APPLY), FontAwesome.SAVE);

        ComponentIds.setId(applyBtn, "abstractPageApplyBtn");
        applyBtn.setStyleName("borderless");
        applyBtn.setEnabled(!app.isDevMode());
        applyBtn.setWidthUndefined();
        // Shift+Enter fires this button, and ApplyButtonListener saves with closeAfter false,
        // keeping the page open.
        applyBtn.setClickShortcut(ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.SHIFT);
        applyBtn.setDescription("Shift+Enter");
        applyBtn.addClickListener(new ApplyButtonListener(this));
        return applyBtn;
    }

    public void notifyChanged() {
        String message = getChangeMessage();

        // getChangeMessage returns null by default, so nothing is posted unless a subclass
        // supplies a non-blank message.
        if (StringUtils.isBlank(message)) {
            return;
        }

        app.getBean(EventBus.class).post(new NotificationEvent(message));
    }

    @Nullable
    protected String getChangeMessage() {
        return null;
    }

    protected abstract void save(boolean closeAfter);

    public boolean canSave() {
        return true;
    }


    /**
     * Get tabSheet in which page content is located.
     */
    @Nullable
    public abstract TabSheet getTabSheet();


    public void checkExternalChanges() {

        // Works on the navigator's current page, which need not be this one, so the reopen choice
        // targets whatever page is active.
        ViewContent activePage = pageNavigator.getCurrentPage();

        if (activePage == null || !(activePage instanceof AbstractPage)) {
            return;
        }

        Collection<Window> windows = app.getWindows();

        // If an external-changes dialog is already showing, nothing is done, so repeated file
        // events raise one dialog instead of a stack. The flag it checks is set on the dialog
        // below.
        for (Window window : windows) {
            if (window instanceof ProgressDialog
                    && BooleanUtils.isTrue((Boolean) ((ProgressDialog) window).getProperty(
                            "externalChangesDialog"))) {
                return;
            }
        }

        final List<String> buttonCaptions = new ArrayList<>();
        // Reopen is offered only for a ChangeTracker page that has not disabled it. It then takes
        // button index 0 and shifts Close and Ignore to 1 and 2.
        final boolean reopenAvailable = (activePage instanceof ChangeTracker)
                && !((ChangeTracker) activePage).isReopenDisabled();

        if (reopenAvailable) {
            buttonCaptions.add(messages.getMessage("externalChanges.reopenPage"));
        }

        buttonCaptions.add(messages.getMessage("externalChanges.close"));
        buttonCaptions.add(messages.getMessage("externalChanges.ignore"));

        ProgressDialog dialog = app.showOptionsDialog(
                messages.getMessage("externalChanges.title") ,
                messages.getMessage("externalChanges.msg"),
                buttonCaptions.toArray(new String[buttonCaptions.size()]),
                actionResult -> {
                    onDialogChoice(actionResult);

                    // && binds tighter than ||, so this matches 0, or 1 when reopen exists. With
                    // reopen the buttons are [reopen, close, ignore], so reopen and close enter
                    // here. Without it they are [close, ignore], so only close (0) enters and
                    // ignore does nothing.
                    if (actionResult == 0 || actionResult == 1 && reopenAvailable) {
                        // Reload
                        closeModalWindows();

                        notifyChanged();
                        // Only the reopen choice reopens. closeModalWindows has already asked the
                        // navigator to close the page.
                        if (actionResult == 0 && reopenAvailable) {
                            ((ChangeTracker)activePage).reopen();
                        }
                    }
                });
        if (reopenAvailable) {
            dialog.setWidth("570px");
        }
        // Marks this dialog so the loop above recognizes it on later calls.
        dialog.setProperty("externalChangesDialog", true);

    }

    protected void closeModalWindows() {
        Collection<Window> windows = app.getWindows();
        // Modal windows are gathered first and removed in a second pass, so removal starts only
        // after iterating the getWindows result has finished.
        Set<Window> capturedModal = new HashSet<>();

        for (Window window : windows) {
            if (window.isModal()) {
                capturedModal.add(window);
            }
        }

        for (Window window : capturedModal) {
            app.removeWindow(window);
        }

        // Once the modal windows are gone, the page itself is closed through the navigator with
        // true.
        pageNavigator.closePage(true);
    }

    /**
     * For subclasses to override. Does nothing by default
     */
    protected void onDialogChoice(int actionResult) {
    }

    /**
     * Читает настройку проекта <code>askBeforeClosing</code>.
     *
     * @param project проект, настройки которого прочитываются
     * @return <code>true</code>, если настройка не задана или равна <code>true</code>
     */
    protected boolean isAskBeforeClosing(Project project) {
        String projectStr = project.getOption("askBeforeClosing");
        // A missing option means ask. Otherwise Boolean.valueOf ignores case, so "TRUE" gives true
        // while "no" or "1" give false.
        return projectStr == null || Boolean.valueOf(projectStr);
    }

    protected Map<String, Boolean> createDialogOptions() {
        // The single key is the localized do-not-show text, starting as false. saveDialogSetting
        // looks the flag up by the same message, so both must use the same key.
        Map<String, Boolean> map = new HashMap<>();
        map.put(messages.getMessage("externalChanges.doNotShow"), false);
        return map;
    }

    protected boolean isSameText(String savedContent, String newContent) {
        if (savedContent == null && newContent == null) {
            return true;
        }
        if (savedContent == null || newContent == null) {
            return false;
        }
        // Carriage returns are dropped and both ends trimmed, so "a\r\nb \n" and "a\nb" compare
        // equal. Two nulls are equal, but one null against text is not.
        String savedContentPrepared = savedContent.replace("\r", "").trim();
        String newContentPrepared = newContent.replace("\r", "").trim();
        return Objects.equals(savedContentPrepared, newContentPrepared);
    }

    public void saveDialogSettings(EventBus eventBus, Map<String, Boolean> options) {
        saveDialogSetting(eventBus, options, "askBeforeClosing");
    }

    public void saveDialogSetting(EventBus eventBus, Map<String, Boolean> options, String settingName) {
        // The setting is turned off for the project only when the user ticked do-not-show. An
        // unticked flag leaves it as it is.
        if (options.get(messages.getMessage("externalChanges.doNotShow"))) {
            eventBus.post(new ProjectOptionEvent(this, settingName, false));
        }
    }

    protected void showNoChanges() {
        app.showTrayNotification(messages.getMessage("noChanges"));
    }

    protected void showNothingSaved() {
        app.showTrayNotification(messages.getMessage("noSaved"));
    }

    protected void showSaved() {
        app.showTrayNotification(messages.getMessage(MessageKeys.SAVED));
        // Every save path that ends here also announces a ModelChangedEvent naming this page.
        app.getBean(EventBus.class).post(new ModelChangedEvent(this));
    }
}
