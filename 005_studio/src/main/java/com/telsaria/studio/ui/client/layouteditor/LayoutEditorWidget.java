package com.telsaria.studio.ui.client.layouteditor;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;

import java.util.Set;

/**
 * The widget of the designer's canvas (LayoutEditor). It stands empty in the hierarchy panel; over the canvas it
 * draws, in the overlay container, the active component's frame: resize handles on its right and bottom edges and
 * corner, the alignment and expand controls above its left edge and the info bar above its right edge. Each control
 * says what it does in data attributes, which the connector reads: data-resize (r, b, rb), data-var and data-value
 * (al, exh, exv), or data-action (an info-bar action's id).
 */
public class LayoutEditorWidget extends Widget {

    private static final String CLASSNAME = "v-editorcanvas";

    final Element frame = div(null, CLASSNAME + "-frame");
    private final Element tools = div(frame, CLASSNAME + "-tools");
    private final Element infoBar = div(frame, CLASSNAME + "-infobar");

    public LayoutEditorWidget() {
        setElement(Document.get().createDivElement());
        for (String edge : new String[]{"r", "b", "rb"}) {
            div(frame, CLASSNAME + "-handle " + CLASSNAME + "-handle-" + edge).setAttribute("data-resize", edge);
        }
    }

    /**
     * Rebuilds the controls from a paint: the alignment bit mask (null: the parent aligns nothing), the expand
     * flags (null: not offered) and the info bar's actions, each an icon (a blank placeholder, named by its image)
     * and its description.
     */
    void setControls(Integer alignment, Boolean expandHorizontally, Boolean expandVertically,
                     Set<LayoutEditorState.ActionInfo> actions) {
        tools.removeAllChildren();
        if (alignment != null) {
            Element grid = div(tools, CLASSNAME + "-align");
            // rows top, middle, bottom; columns left, center, right (Vaadin's alignment bits)
            for (int vertical : new int[]{4, 32, 8}) {
                for (int horizontal : new int[]{1, 16, 2}) {
                    control(grid, "al", vertical | horizontal, alignment == (vertical | horizontal), "");
                }
            }
        }
        if (expandHorizontally != null) {
            control(tools, "exh", !expandHorizontally, expandHorizontally, "\u2194").setTitle("Width 100%");
        }
        if (expandVertically != null) {
            control(tools, "exv", !expandVertically, expandVertically, "\u2195").setTitle("Height 100%");
        }
        infoBar.removeAllChildren();
        for (LayoutEditorState.ActionInfo action : actions) {
            Element item = div(infoBar, CLASSNAME + "-action");
            item.setAttribute("data-action", action.id);
            item.setTitle(action.description);
            String icon = action.icon.substring(action.icon.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
            div(item, CLASSNAME + "-icon " + icon);
            item.appendChild(Document.get().createTextNode(action.description));
        }
    }

    /**
     * Puts the frame over the element in the overlay container, or takes it away when no element is shown.
     */
    void place(Element target, Element overlayContainer) {
        if (target == null || !Document.get().getBody().isOrHasChild(target)
                || target.getOffsetWidth() == 0 && target.getOffsetHeight() == 0) {
            frame.removeFromParent();
            return;
        }
        if (frame.getParentElement() != overlayContainer) {
            overlayContainer.appendChild(frame);
        }
        frame.getStyle().setLeft(target.getAbsoluteLeft(), Style.Unit.PX);
        frame.getStyle().setTop(target.getAbsoluteTop(), Style.Unit.PX);
        resize(target.getOffsetWidth(), target.getOffsetHeight());
    }

    void resize(int width, int height) {
        frame.getStyle().setWidth(Math.max(width, 1), Style.Unit.PX);
        frame.getStyle().setHeight(Math.max(height, 1), Style.Unit.PX);
    }

    /**
     * The control under the element (the element or one of its parents in the frame), or null.
     */
    Element control(Element element) {
        for (Element e = element; e != null && e != frame; e = e.getParentElement()) {
            if (e.hasAttribute("data-resize") || e.hasAttribute("data-var") || e.hasAttribute("data-action")) {
                return e;
            }
        }
        return null;
    }

    private static Element control(Element parent, String variable, Object value, boolean on, String text) {
        Element control = div(parent, CLASSNAME + "-" + variable + (on ? " " + CLASSNAME + "-on" : ""));
        control.setAttribute("data-var", variable);
        control.setAttribute("data-value", String.valueOf(value));
        control.setInnerText(text);
        return control;
    }

    private static Element div(Element parent, String className) {
        Element div = Document.get().createDivElement();
        div.setClassName(className);
        if (parent != null) {
            parent.appendChild(div);
        }
        return div;
    }
}
