/*
 * Turns page events into server calls and keeps the selection frame on the server's active
 * component. A native preview handler sees each page event before any widget does, and the event
 * type chooses the branch. The resizing and start fields carry one resize from a mouse-down on a
 * handle, through mouse moves, to the mouse-up. canvasFocused carries a click on the canvas over
 * to later key presses. place() positions the frame; a 250 ms timer and each paint run it, and it
 * does nothing while a resize is under way.
 */
package com.telsaria.studio.ui.client.layouteditor;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Widget;
import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.vaadin.client.ApplicationConnection;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.Paintable;
import com.vaadin.client.UIDL;
import com.vaadin.client.Util;
import com.vaadin.client.ui.AbstractComponentConnector;
import com.vaadin.client.ui.VOverlay;
import com.vaadin.shared.ui.Connect;

import java.util.Collections;

/**
 * Client side of the designer's canvas (LayoutEditor). The canvas's root is rendered elsewhere, so the connector
 * watches the page's events: a mouse-down inside the root names the nearest component under it to the server
 * (onSelect, with its properties shown); the active component's frame resizes it (w/wu, h/hu in pixels), and its
 * controls send the alignment (al) and the expand toggles (exh, exv); after a click on the canvas, Delete, Ctrl+C,
 * Ctrl+V and Ctrl+X send del, copy, paste and cut; an info-bar action calls infoBarActionPerformed. The frame follows
 * the active component as the page lays out.
 */
@Connect(LayoutEditor.class)
public class LayoutEditorConnector extends AbstractComponentConnector implements Paintable, Event.NativePreviewHandler {

    /**
     * Only onSelect and infoBarActionPerformed go through this proxy; sizes, alignment, expand
     * flags and shortcuts go as UIDL variables through updateVariable.
     */
    private final LayoutEditorServerRpc rpc = getRpcProxy(LayoutEditorServerRpc.class);

    /**
     * Polling lets the frame follow the active component when the page's layout moves it without a
     * new paint.
     */
    private final Timer follow = new Timer() {
        @Override
        public void run() {
            place();
        }
    };

    private HandlerRegistration preview;
    /**
     * Set on every mouse-down: true inside the frame or the root, false anywhere else; it decides
     * whether key presses count as shortcuts.
     */
    private boolean canvasFocused;
    // the handle being dragged (r, b or rb) and where the drag started
    private String resizing;
    private int startX, startY, startWidth, startHeight;

    @Override
    protected void init() {
        super.init();
        preview = Event.addNativePreviewHandler(this);
        follow.scheduleRepeating(250);
    }

    @Override
    public void onUnregister() {
        super.onUnregister();
        preview.removeHandler();
        follow.cancel();
        // The frame is appended to the overlay container, not to this widget's element, so it must
        // be detached here or it stays on the page.
        getWidget().frame.removeFromParent();
    }

    @Override
    public LayoutEditorWidget getWidget() {
        return (LayoutEditorWidget) super.getWidget();
    }

    @Override
    public LayoutEditorState getState() {
        return (LayoutEditorState) super.getState();
    }

    @Override
    public void updateFromUIDL(UIDL uidl, ApplicationConnection client) {
        // A missing al, exh or exv attribute gives null, which hides that control; when "di" is
        // present the info bar gets no actions.
        getWidget().setControls(uidl.hasAttribute("al") ? uidl.getIntAttribute("al") : null, flag(uidl, "exh"),
                flag(uidl, "exv"), uidl.hasAttribute("di")
                        ? Collections.<LayoutEditorState.ActionInfo>emptySet() : getState().infoBarActions);
        // Deferred so that the frame is measured after the DOM changes of this round of painting.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                place();
            }
        });
    }

    @Override
    public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
        NativeEvent e = event.getNativeEvent();
        EventTarget eventTarget = e.getEventTarget();
        // Targets that are not elements, such as the window, are ignored.
        if (!Element.is(eventTarget)) {
            return;
        }
        Element target = Element.as(eventTarget);
        switch (event.getTypeInt()) {
            case Event.ONMOUSEDOWN:
                Widget root = widget(getState().root);
                // The frame is checked first because it lies in the overlay container over the
                // root; cancelling keeps the click from reaching the component under it.
                if (getWidget().frame.isOrHasChild(target)) {
                    canvasFocused = true;
                    event.cancel();
                    Element control = getWidget().control(target);
                    if (control != null) {
                        onControl(control, e);
                    }
                } else {
                    canvasFocused = root != null && root.getElement().isOrHasChild(target);
                    ComponentConnector component = canvasFocused
                            ? Util.getConnectorForElement(getConnection(), root, target) : null;
                    if (component != null) {
                        rpc.onSelect(component.getConnectorId(), true);
                    }
                }
                break;
            case Event.ONMOUSEMOVE:
                if (resizing != null) {
                    event.cancel();
                    // During the drag only the frame changes size; the server hears of it on
                    // mouse-up.
                    getWidget().resize(newWidth(e), newHeight(e));
                }
                break;
            case Event.ONMOUSEUP:
                if (resizing != null) {
                    event.cancel();
                    // Handle "r" changes the width, "b" the height, "rb" both. For example, from
                    // 200×100 started at (50,60), an "rb" release at (80,50) sends w 230 and h 90.
                    if (resizing.startsWith("r")) {
                        // Dragging past the left edge can give a negative width: 200 plus a move
                        // of -250 is -50, sent as 1.
                        getConnection().updateVariable(getConnectorId(), "w", (float) Math.max(1, newWidth(e)), false);
                        getConnection().updateVariable(getConnectorId(), "wu", "px", false);
                    }
                    if (resizing.endsWith("b")) {
                        getConnection().updateVariable(getConnectorId(), "h", (float) Math.max(1, newHeight(e)), false);
                        getConnection().updateVariable(getConnectorId(), "hu", "px", false);
                    }
                    // Cleared before sending so that place() resumes on the next tick.
                    resizing = null;
                    // The four variables above were queued with immediate false; they go to the
                    // server together here.
                    getConnection().sendPendingVariableChanges();
                }
                break;
            case Event.ONKEYDOWN:
                String variable = keyVariable(e);
                String tag = target.getTagName();
                // Inside input and textarea elements, Delete and Ctrl+C keep their usual meaning,
                // and a shortcut needs a component to act on.
                if (variable != null && canvasFocused && widget(getState().activeComponent) != null
                        && !"input".equalsIgnoreCase(tag) && !"textarea".equalsIgnoreCase(tag)) {
                    event.cancel();
                    getConnection().updateVariable(getConnectorId(), variable, true, true);
                }
                break;
            default:
        }
    }

    private void onControl(Element control, NativeEvent e) {
        // Checked in this order: resize handle, info-bar action, alignment cell, and last an
        // expand toggle.
        if (control.hasAttribute("data-resize")) {
            resizing = control.getAttribute("data-resize");
            startX = e.getClientX();
            startY = e.getClientY();
            // The frame's own size is the starting size, since the frame matches the active
            // component.
            startWidth = getWidget().frame.getOffsetWidth();
            startHeight = getWidget().frame.getOffsetHeight();
        } else if (control.hasAttribute("data-action")) {
            rpc.infoBarActionPerformed(control.getAttribute("data-action"));
        } else if ("al".equals(control.getAttribute("data-var"))) {
            // data-value is the alignment bit mask the widget built, so it is parsed as an
            // integer.
            getConnection().updateVariable(getConnectorId(), "al", Integer.parseInt(control.getAttribute("data-value")), true);
        } else {
            // For exh and exv the widget stores the opposite of the current flag in data-value, so
            // each click toggles it.
            getConnection().updateVariable(getConnectorId(), control.getAttribute("data-var"),
                    Boolean.parseBoolean(control.getAttribute("data-value")), true);
        }
    }

    private int newWidth(NativeEvent e) {
        return startWidth + (resizing.startsWith("r") ? e.getClientX() - startX : 0);
    }

    private int newHeight(NativeEvent e) {
        return startHeight + (resizing.endsWith("b") ? e.getClientY() - startY : 0);
    }

    private void place() {
        if (resizing == null) {
            Widget active = widget(getState().activeComponent);
            // A null element makes the widget take the frame away.
            getWidget().place(active != null ? active.getElement() : null, VOverlay.getOverlayContainer(getConnection()));
        }
    }

    private static Widget widget(Object connector) {
        return connector instanceof ComponentConnector ? ((ComponentConnector) connector).getWidget() : null;
    }

    private static Boolean flag(UIDL uidl, String name) {
        return uidl.hasAttribute(name) ? uidl.getBooleanAttribute(name) : null;
    }

    private static String keyVariable(NativeEvent e) {
        if (e.getKeyCode() == KeyCodes.KEY_DELETE) {
            return "del";
        }
        // Meta covers the Command key; for letter keys, keydown reports the upper-case character
        // code, hence 'C', 'V', 'X'.
        if (e.getCtrlKey() || e.getMetaKey()) {
            switch (e.getKeyCode()) {
                case 'C':
                    return "copy";
                case 'V':
                    return "paste";
                case 'X':
                    return "cut";
                default:
            }
        }
        return null;
    }
}
