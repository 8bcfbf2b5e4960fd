/*
 * Base class for modal dialogs of 700 by 350 pixels, with OK and Cancel buttons at the bottom
 * right. The constructor builds a full-size vertical layout and a button row, then calls the
 * initBottomLayout and initContentLayout hooks, which subclasses override to add their content.
 * Subclasses must implement commit, which runs on OK or Ctrl+Enter. Cancel and Escape close the
 * window without calling commit.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public abstract class DialogWindow extends Window {

    public App app;
    public Messages msg;
    public Button okBtn;
    protected Button cancelBtn;

    public DialogWindow(App app) {
        this(app, null);
    }

    public DialogWindow(App app, String caption) {
        super(caption);
        this.app = app;
        // msg must be set before the hooks below run, because createWindowButtons reads it for the
        // button captions.
        this.msg = app.getBean(Messages.class);
        setWidth(700, Unit.PIXELS);
        setHeight(350, Unit.PIXELS);
        setModal(true);
        center();
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setMargin(true);
        layout.setSpacing(true);
        setContent(layout);
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidth("100%");
        buttonsLayout.setSpacing(true);
        // These overridable hooks are called from the constructor, so a subclass override runs
        // before that subclass's own field initialisers have run.
        initBottomLayout(buttonsLayout);
        initContentLayout(layout, buttonsLayout);
    }

    /**
     * The default adds only the button row; an override that adds content must still add
     * bottomLayout, or no buttons appear.
     */
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout bottomLayout) {
        layout.addComponent(bottomLayout);
    }

    protected void initBottomLayout(HorizontalLayout layout) {
        AbstractOrderedLayout buttons = createWindowButtons();
        layout.addComponent(buttons);
        layout.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
    }

    protected AbstractOrderedLayout createWindowButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        okBtn = new StudioButton(msg.get(Messages.Common.OK));
        okBtn.setWidth("75px");
        // Ctrl+Enter is registered as an action on the whole window, while Cancel binds Escape
        // through the button's own click shortcut.
        addAction(new Button.ClickShortcut(okBtn, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        okBtn.setDescription("Ctrl+Enter");
        // OK only calls commit and does not close the window, so an implementation must close it
        // itself when that is wanted.
        okBtn.addClickListener(event -> commit());
        layout.addComponent(okBtn);

        cancelBtn = new StudioButton(msg.get(Messages.Common.CANCEL));
        cancelBtn.setWidth("75px");
        cancelBtn.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelBtn.setDescription("Esc");
        cancelBtn.addClickListener(event -> close());
        layout.addComponent(cancelBtn);

        return layout;
    }

    protected Button getOkButton() {
        return okBtn;
    }

    public abstract void commit();
}
