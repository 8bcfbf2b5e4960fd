/*
 * Base for modal editor windows of a fixed 700 by 350 pixel size, with a full-size content column
 * and a bottom bar holding OK and Cancel. The constructor fills the bottom bar first and then
 * hands both layouts to initContentLayout, which by default only adds the bar; subclasses override
 * these hooks to place their own components. OK and Ctrl+Enter call the abstract commit, while
 * Cancel and Esc close the window.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.intellij.openapi.project.Project;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public abstract class AbstractEditor extends Window {
    protected Button okBtn;
    protected Button cancelBtn;

    protected Project project;

    public AbstractEditor(Project project, String caption) {
        super(caption);
        this.project = project;
        setWidth(700, Unit.PIXELS);
        setHeight(350, Unit.PIXELS);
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

        // Both hooks run inside this constructor, before any subclass field initialisers or
        // constructor body, so overrides must not read subclass fields; the bar is built first so
        // initContentLayout receives it already filled.
        initBottomLayout(bottomLayout);

        initContentLayout(contentLayout, bottomLayout);
    }

    public Project getProject() {
        return project;
    }

    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        contentLayout.addComponent(bottomLayout);
    }

    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        AbstractOrderedLayout buttons = createWindowButtons();
        bottomLayout.addComponent(buttons);
        bottomLayout.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
    }

    protected AbstractOrderedLayout createWindowButtons() {
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setSpacing(true);

        okBtn = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.OK));
        okBtn.setWidth("75px");
        // The shortcut is registered on the window rather than on the button, so Ctrl+Enter
        // triggers OK while focus is on any component inside this window.
        addAction(new Button.ClickShortcut(okBtn, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        okBtn.setDescription("Ctrl+Enter");
        okBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                commit();
            }
        });
        buttons.addComponent(okBtn);

        cancelBtn = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.CANCEL));
        cancelBtn.setWidth("75px");
        cancelBtn.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelBtn.setDescription("Esc");
        cancelBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
        buttons.addComponent(cancelBtn);
        return buttons;
    }


    /**
     * Returns null if an override of initBottomLayout or createWindowButtons never builds the
     * default buttons.
     */
    protected Button getOkButton() {
        return okBtn;
    }

    /**
     * Called by both the OK click and Ctrl+Enter; nothing here closes the window afterwards, so an
     * implementation that should close on success must call close itself.
     */
    protected abstract void commit();
}
