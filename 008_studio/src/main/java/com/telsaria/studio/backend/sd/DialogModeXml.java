/*
 * Reads and writes the dialogMode child element, which carries a window's dialog size and its
 * closeable, forceDialog, modal and resizable flags, to and from a DialogProperties object.
 * readDialogMode resets the properties and fills them only when the element exists.
 * writeDialogMode always removes the old element first, then writes a new one only when the
 * properties are locally overridden and not all default. In it, sizes are written only when
 * non-blank and flags only when true, each only if its inheritance entry is not PARENT.
 */
package com.telsaria.studio.backend.sd;

import com.telsaria.studio.common.model.DialogProperties;
import com.telsaria.studio.common.model.InheritanceState;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Class contains helper methods for work with dialog mode XML element.
 *
 */
public class DialogModeXml {

    public static final String DIALOG_MODE_TAG = "dialogMode";

    /**
     * When the element is absent the properties are left untouched and not reset; blank sizes
     * become null and missing flags read as false.
     */
    public static void readDialogMode(Element rootEl, DialogProperties props){
        Element windowDialogModeEl = DomUtil.getChild(rootEl, DIALOG_MODE_TAG);
        if(windowDialogModeEl == null) return;
        props.reset();
        props.setWidth(StringUtils.trimToNull(windowDialogModeEl.getAttribute("width")));
        props.setHeight(StringUtils.trimToNull(windowDialogModeEl.getAttribute("height")));
        props.setCloseable(Boolean.parseBoolean(windowDialogModeEl.getAttribute("closeable")));
        props.setForceDialog(Boolean.parseBoolean(windowDialogModeEl.getAttribute("forceDialog")));
        props.setModal(Boolean.parseBoolean(windowDialogModeEl.getAttribute("modal")));
        props.setResizable(Boolean.parseBoolean(windowDialogModeEl.getAttribute("resizable")));
    }

    /**
     * A null insertBefore appends the element as the root's last child; otherwise it is inserted
     * before that node, which must be a child of rootEl.
     */
    public static void writeDialogMode(Element rootEl, Element insertBefore, DialogProperties props){
        Element existingEl = DomUtil.getChild(rootEl, DIALOG_MODE_TAG);
        if (existingEl != null) {
            rootEl.removeChild(existingEl);
        }

        // Checked after removal, so inherited or all-default properties leave no dialogMode
        // element.
        if (props.getInheritanceState() == InheritanceState.PARENT || props.isDefaultProperties()) {
            return;
        }

        Element dialogModeEl = null;
        if (insertBefore == null) {
            dialogModeEl = DomUtil.appendChild(rootEl, DIALOG_MODE_TAG);
        } else {
            dialogModeEl = rootEl.getOwnerDocument().createElement(DIALOG_MODE_TAG);
            rootEl.insertBefore(dialogModeEl, insertBefore);
        }

        if (StringUtils.isNotBlank(props.getWidth()) && isLocallyDefined("width", props)) {
            dialogModeEl.setAttribute("width", props.getWidth());
        }
        if (StringUtils.isNotBlank(props.getHeight()) && isLocallyDefined("height", props)) {
            dialogModeEl.setAttribute("height", props.getHeight());
        }
        // False flags are never written, matching the reader, which treats a missing flag as
        // false.
        if (props.getCloseable() && isLocallyDefined("closeable", props)) {
            dialogModeEl.setAttribute("closeable", String.valueOf(props.getCloseable()));
        }
        if (props.getForceDialog() && isLocallyDefined("forceDialog", props)) {
            dialogModeEl.setAttribute("forceDialog", String.valueOf(props.getForceDialog()));
        }
        if (props.getModal() && isLocallyDefined("modal", props)) {
            dialogModeEl.setAttribute("modal", String.valueOf(props.getModal()));
        }
        if (props.getResizable() && isLocallyDefined("resizable", props)) {
            dialogModeEl.setAttribute("resizable", String.valueOf(props.getResizable()));
        }
    }

    /**
     * A missing key gives null, which is not PARENT, so the property counts as local.
     */
    private static boolean isLocallyDefined(String stateKey, DialogProperties props) {
        return props.getInheritanceMap().get(stateKey) != InheritanceState.PARENT;
    }
}
