/*
 * Base for modal, centred dialog windows of 700 by 350 pixels with OK and Cancel buttons. The
 * constructor builds a vertical content layout and a full-width bottom row, then calls
 * initBottomLayout and then initContentLayout, which subclasses override to add their own
 * components. By default the bottom row is the only content. OK, or Ctrl+Enter, is wired to a
 * CommitClickListener given this window, while Cancel, or Escape, only closes the window.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public abstract class AbstractEditor extends Window {
    public App app;
    public Messages msg;

    protected Button okBtn;
    protected Button cancelBtn;

    public AbstractEditor(App app) {
        this(app, null);
    }

    public AbstractEditor(App app, String caption) {
        super(caption);
        this.app = app;
        // msg must be set before the init hooks below run, because createWindowButtons reads it
        // for the button captions.
        this.msg = app.getBean(Messages.class);
        setWidth(700f, Sizeable.Unit.PIXELS);
        setHeight(350f, Sizeable.Unit.PIXELS);
        setModal(true);
        center();

        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.setWidth("100%");
        bottomLayout.setSpacing(true);
        // Both hooks run inside this constructor, before any subclass field initializers. A
        // subclass field with an explicit initializer would overwrite whatever its hook stored
        // there.
        initBottomLayout(bottomLayout);

        initContentLayout(contentLayout, bottomLayout);
    }

    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        contentLayout.addComponent(bottomLayout);
    }

    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        AbstractOrderedLayout windowButtonsLayout = createWindowButtons();
        bottomLayout.addComponent(windowButtonsLayout);
        bottomLayout.setComponentAlignment(windowButtonsLayout, Alignment.MIDDLE_RIGHT);
    }

    protected AbstractOrderedLayout createWindowButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        okBtn = new StudioButton(msg.get(Messages.Common.OK));
        okBtn.setWidth("75px");
        // The Ctrl+Enter shortcut is added to the window's own actions rather than set on the
        // button.
        addAction(new Button.ClickShortcut(okBtn, com.vaadin.event.ShortcutAction.KeyCode.ENTER, com.vaadin.event.ShortcutAction.ModifierKey.CTRL));
        okBtn.setDescription("Ctrl+Enter");
        okBtn.addClickListener(new CommitClickListener(this));
        layout.addComponent(okBtn);

        cancelBtn = new StudioButton(msg.get(Messages.Common.CANCEL));
        cancelBtn.setWidth("75px");
        cancelBtn.setClickShortcut(com.vaadin.event.ShortcutAction.KeyCode.ESCAPE);
        cancelBtn.setDescription("Esc");
        cancelBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
        layout.addComponent(cancelBtn);

        return layout;
    }

    protected Button getOkButton() {
        return okBtn;
    }

    /**
     * Cancel closes the window without calling this, so implementations decide for themselves
     * whether and when to close.
     */
    protected abstract void commit();
}
