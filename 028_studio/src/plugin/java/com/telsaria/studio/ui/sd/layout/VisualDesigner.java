/*
 * Builds the visual screen designer as a horizontal split. The left side holds a settings bar
 * above the designed root component. The right side holds a "HIERARCHY" caption above the editor
 * tools. The settings bar, from left to right, holds a preset-size selector that resizes the root
 * window, a size field supplied by the caller, a preview-mode toggle and a browser-refresh button.
 * When the designer is in only-preview mode, the split is pushed to 100% and locked, the settings
 * bar is hidden and the layout is switched to preview mode.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.annotations.StyleSheet;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

@StyleSheet("vaadin://themes/visual-designer/styles.css")
public class VisualDesigner extends CustomComponent {

    /**
     * These style names do double duty: they style the preview button, and the button's current
     * style is the only record of its on/off state, read back on each click.
     */
    public static final String PREVIEW_MODE_ON = "preview-mode-on";
    public static final String PREVIEW_MODE_OFF = "preview-mode-off";

    /**
     * Supplies the designer and screen used by the settings controls and is itself placed in the
     * right half of the split.
     */
    private final EditorTools editor;

    class VisualSplitPanel extends HorizontalSplitPanel {

        /**
         * Back-reference to the owning designer; nothing in this class reads it.
         */
        final VisualDesigner designer;

        public VisualSplitPanel(VisualDesigner designer) {
            this.designer = designer;

            setStyleName("vaadineditor");
        }
    }

    public VisualDesigner(RootComponent component, EditorTools editor, Component widthHeightByteSizeField) {
        this.editor = editor;

        setStyleName("v-d");
        setHeight("100%");

        VerticalLayout visualLayout = new VerticalLayout();
        visualLayout.setStyleName("visual-designer-layout");
        visualLayout.setHeight("100%");
        setCompositionRoot(visualLayout);

        VisualSplitPanel hSplitPanel = new VisualSplitPanel(this);
        visualLayout.addComponent(hSplitPanel);
        visualLayout.setExpandRatio(hSplitPanel, 1.0f);

        Panel screenPanel = new Panel();
        screenPanel.setSizeFull();

        VerticalLayout screenLayout = new VerticalLayout();
        screenLayout.setSizeFull();
        screenPanel.setContent(screenLayout);
        screenPanel.setStyleName("wx-rl");
        screenPanel.addStyleName("light-bg");

        ScreenLayoutDesigner designer = editor.getDesigner();
        // The settings bar is added to screenLayout first, so it sits above the designed
        // component.
        createSettingsLayout(component, screenLayout, widthHeightByteSizeField);

        screenLayout.addComponent(component);
        // Ratio 1 gives the component all remaining height, while the settings bar keeps its
        // natural height.
        screenLayout.setExpandRatio(component, 1);

        component.setSizeFull();

        hSplitPanel.setFirstComponent(screenPanel);

        Label hierarchyLabel = new Label();
        hierarchyLabel.setStyleName("caption-of-split-panel");
        hierarchyLabel.setWidthUndefined();
        hierarchyLabel.setValue("HIERARCHY");
        hierarchyLabel.setWidth(100, Unit.PERCENTAGE);

        VerticalLayout hierarchyContainer = new VerticalLayout();
        hierarchyContainer.setHeight("100%");
        hierarchyContainer.addComponent(hierarchyLabel);
        hierarchyContainer.addComponent(editor);
        // The editor fills the height left under the caption label.
        hierarchyContainer.setExpandRatio(editor, 1f);
        hSplitPanel.setSecondComponent(hierarchyContainer);

        // A 100% split position leaves the hierarchy side no width, and locking stops the user
        // from dragging it back. The settings bar is hidden separately in createSettingsLayout by
        // the same check.
        if (designer.isOnlyPreviewMode()) {
            hSplitPanel.setSplitPosition(100, Unit.PERCENTAGE);
            hSplitPanel.setLocked(true);
            component.getLayout().setPreviewMode(true);
        } else {
            // The screen gets 68% of the width and the hierarchy gets the remaining 32%.
            hSplitPanel.setSplitPosition(68, Unit.PERCENTAGE);
        }
    }

    private void createSettingsLayout(RootComponent component, VerticalLayout screenLayout, Component widthHeightByteSizeField) {
        Layout layout = component.getLayout();
        HorizontalLayout screenSettingsLayout = new HorizontalLayout();
        // Visibility is decided once at construction and is not re-evaluated if the mode changes
        // later.
        screenSettingsLayout.setVisible(!editor.getDesigner().isOnlyPreviewMode());
        screenSettingsLayout.setStyleName("settings-layout");
        screenSettingsLayout.setWidth("100%");
        screenLayout.addComponent(screenSettingsLayout);

        // Adding in this order fixes the left-to-right order of the controls in the bar.
        createPresetSizeField(editor, component.getRoot(), screenSettingsLayout);
        screenSettingsLayout.addComponent(widthHeightByteSizeField);
        createPreviewModeBtn(layout, screenSettingsLayout);
        createRefreshBrowserBtn(screenSettingsLayout);
    }

    private void createPresetSizeField(EditorTools editor, RootWindow rootScreen, HorizontalLayout screenSettingsLayout) {
        PresetSizeField presetSizeField = new PresetSizeField(editor.getScreen());
        presetSizeField.setWidth("185px");
        presetSizeField.addStyleName("present-size-field");
        presetSizeField.addStyleName("align-right");
        String defValue = PresetSizeField.convertToStringValue(rootScreen);
        // The root window's current size may not be one of the presets, so it is added as an extra
        // item; otherwise the field could not display it as its value.
        if (!presetSizeField.containsId(defValue)) {
            presetSizeField.addItem(defValue);
        }
        // The initial value is set before the listener is attached, so it does not resize the root
        // window.
        presetSizeField.setValue(defValue);
        presetSizeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String value = (String) event.getProperty().getValue();
            // A cleared selection yields null and is ignored, leaving the current size in place.
            if (value == null) {
                return;
            }
            // The selected string is split into a width and a height, each with its own units, and
            // both are applied to the root window.
            Pair<SizeValue, SizeValue> sizes = PresetSizeField.convertToSizeValue(value);
            rootScreen.setWidth(sizes.first.getSize(), sizes.first.getSizeUnits());
            rootScreen.setHeight(sizes.second.getSize(), sizes.second.getSizeUnits());
        });
        screenSettingsLayout.addComponent(presetSizeField);
        // Ratio 1 gives the preset field all spare width in the bar, and it is centred within that
        // space.
        screenSettingsLayout.setExpandRatio(presetSizeField, 1.0f);
        screenSettingsLayout.setComponentAlignment(presetSizeField, Alignment.MIDDLE_CENTER);
    }

    private void createRefreshBrowserBtn(HorizontalLayout screenSettingsLayout) {
        Button refreshBrowserBtn = new StudioButton();
        refreshBrowserBtn.setIcon(FontAwesome.REFRESH);
        refreshBrowserBtn.addStyleName("borderless");
        refreshBrowserBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // Reloads the whole browser page, not just this component.
            Page.getCurrent().reload();
        });
        refreshBrowserBtn.setDescription("Refresh browser page");

        screenSettingsLayout.addComponent(refreshBrowserBtn);
        screenSettingsLayout.setComponentAlignment(refreshBrowserBtn, Alignment.MIDDLE_RIGHT);
    }

    private void createPreviewModeBtn(Layout layout, HorizontalLayout screenSettingsLayout) {
        StudioButton previewModeBtn = new StudioButton();
        previewModeBtn.setDescription("Preview mode");
        // The initial style mirrors the layout's preview state, since clicks infer the state from
        // the style alone.
        previewModeBtn.addStyleName(layout.isPreviewMode() ? PREVIEW_MODE_ON : PREVIEW_MODE_OFF);
        previewModeBtn.addClickListener((ClickListener & Serializable) event -> {
            Button btn = (Button) event.getSource();
            // For example, if the style contains "preview-mode-on", it is swapped for
            // "preview-mode-off" and preview mode is turned off. "preview-mode-off" does not
            // contain the "on" name as a substring, so the check cannot confuse the two.
            boolean isPreviewMode = StringUtils.contains(btn.getStyleName(), PREVIEW_MODE_ON);
            btn.removeStyleName(isPreviewMode ? PREVIEW_MODE_ON : PREVIEW_MODE_OFF);
            btn.addStyleName(isPreviewMode ? PREVIEW_MODE_OFF : PREVIEW_MODE_ON);
            layout.setPreviewMode(!isPreviewMode);
        });
        previewModeBtn.addStyleName("borderless");
        previewModeBtn.setIcon(FontAwesome.EYE);

        screenSettingsLayout.addComponent(previewModeBtn);
        screenSettingsLayout.setComponentAlignment(previewModeBtn, Alignment.MIDDLE_RIGHT);
    }
}
