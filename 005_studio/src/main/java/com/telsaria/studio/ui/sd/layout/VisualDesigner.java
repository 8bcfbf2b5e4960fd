/*
 * Builds the visual layout designer as a horizontal split: the edited root component on the left,
 * and the editor tools under a HIERARCHY caption on the right. When the root is a Layout, a
 * settings bar above it holds the following: undo/redo buttons (unless editor.isScreenExtends() is
 * true), a preset size selector that resizes the root, the layout-analysis button passed in, and a
 * preview-mode toggle. Undo and redo call the editor's component hierarchy. Their enabled state is
 * set from outside through setBackBtnEnabled and setForwardBtnEnabled.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class VisualDesigner extends CustomComponent {

    /**
     * Style names that record the preview toggle's state; the click listener tests and swaps the
     * same literal strings, so those must stay equal to these values.
     */
    public static final String PREVIEW_MODE_ON = "preview-mode-on";
    public static final String PREVIEW_MODE_OFF = "preview-mode-off";

    /**
     * These stay null unless createNavigateBtn has run.
     */
    private StudioButton undoBtn;
    private StudioButton redoBtn;
    private final EditorTools editor;

    /**
     * Split panel whose only addition is the 'vaadineditor' style.
     */
    private class VisualSplitPanel extends HorizontalSplitPanel {

        public VisualSplitPanel(RootComponent root) {
            setStyleName("vaadineditor");
        }
    }

    public VisualDesigner(RootComponent target, EditorTools editor, Button layoutAnalysisBtn) {
        this.editor = editor;
        setStyleName("visual-designer");
        setHeight("100%");

        VerticalLayout layout = new VerticalLayout();
        layout.setStyleName("visual-designer-layout");
        layout.setHeight("100%");

        setCompositionRoot(layout);

        VisualSplitPanel split = new VisualSplitPanel(target);
        layout.addComponent(split);
        // The expand ratio makes the split fill all the height left in the designer's layout.
        layout.setExpandRatio(split, 1);

        Panel rootPanel = new Panel();
        rootPanel.setSizeFull();
        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();
        rootPanel.setContent(rootLayout);
        rootPanel.setStyleName("wysiwyg-root-layout");
        rootPanel.addStyleName("light-bg");

        // This runs before target is added, so the settings bar, when created, sits above the root
        // component.
        createSettingsLayout(target, rootLayout, layoutAnalysisBtn);

        rootLayout.addComponent(target);
        rootLayout.setExpandRatio(target, 1);
        target.setSizeFull();

        split.setFirstComponent(rootPanel);

        Label captionLabel = new Label();
        captionLabel.setStyleName("caption-of-split-panel");
        captionLabel.setWidthUndefined();
        captionLabel.setValue("HIERARCHY");
        captionLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);

        VerticalLayout innerLayout = new VerticalLayout();
        innerLayout.setHeight("100%");
        innerLayout.addComponent(captionLabel);
        innerLayout.addComponent(editor);
        innerLayout.setExpandRatio(editor, 1f);

        split.setSecondComponent(innerLayout);
        // The left pane gets 68% of the width and the hierarchy pane gets the rest.
        split.setSplitPosition(68, Sizeable.Unit.PERCENTAGE);
    }

    private void createSettingsLayout(RootComponent target, VerticalLayout content, Button layoutAnalysisBtn) {
        // Without a Layout root no settings are built: no undo/redo, size field or preview toggle,
        // and the layout-analysis button is never added.
        if (!(target.getRoot() instanceof Layout)) {
            return;
        }

        Layout rootLayout = (Layout) target.getRoot();

        HorizontalLayout settingsLayout = new HorizontalLayout();
        settingsLayout.setStyleName("settings-layout");
        settingsLayout.setWidth("100%");

        content.addComponent(settingsLayout);

        // Undo and redo are only offered when editor.isScreenExtends() returns false.
        if (!editor.isScreenExtends()) {
            createNavigateBtn(settingsLayout);
        }

        createPresetSizeField(editor, rootLayout, settingsLayout);

        settingsLayout.addComponent(layoutAnalysisBtn);

        createPreviewModeBtn(rootLayout, settingsLayout);
    }

    private void createNavigateBtn(HorizontalLayout settingsLayout) {
        undoBtn = new StudioButton();
        undoBtn.setIcon(StudioMoon.UNDO);
        undoBtn.addStyleName("undo-btn");
        undoBtn.addStyleName("borderless");
        undoBtn.addClickListener((Button.ClickListener & Serializable) event ->
                editor.getComponentHierarchy().undo());
        // Both buttons start disabled; setBackBtnEnabled and setForwardBtnEnabled switch them
        // later.
        undoBtn.setEnabled(false);
        undoBtn.setDescription("Undo");
        settingsLayout.addComponent(undoBtn);

        redoBtn = new StudioButton();
        redoBtn.setIcon(StudioMoon.REDO);
        redoBtn.addStyleName("redo-btn");
        redoBtn.addStyleName("borderless");
        redoBtn.addClickListener((Button.ClickListener & Serializable) event ->
                editor.getComponentHierarchy().redo());
        redoBtn.setEnabled(false);
        redoBtn.setDescription("Redo");
        settingsLayout.addComponent(redoBtn);
    }

    /**
     * Callable only after createNavigateBtn has built the buttons, since undoBtn and redoBtn are
     * null until then; the same holds for setForwardBtnEnabled.
     */
    public void setBackBtnEnabled(boolean enabled) {
        undoBtn.setEnabled(enabled);
    }

    public void setForwardBtnEnabled(boolean enabled) {
        redoBtn.setEnabled(enabled);
    }

    private void createPresetSizeField(EditorTools editor, Layout rootLayout, HorizontalLayout settingsLayout) {
        PresetSizeField presentSizeField = new PresetSizeField(editor.getScreen());
        presentSizeField.setWidth("185px");
        presentSizeField.addStyleName("present-size-field");
        presentSizeField.addStyleName("align-right");

        // The root's current width and height are encoded as a preset string; if that matches no
        // preset, it is added as an extra item so the field can select it.
        String presentSizeValue = PresetSizeField.convertToStringValue(rootLayout);
        if (!presentSizeField.containsId(presentSizeValue)) {
            presentSizeField.addItem(presentSizeValue);
        }

        // The value is set before the listener is attached, so selecting the initial value does
        // not resize the root.
        presentSizeField.setValue(presentSizeValue);

        presentSizeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String value = (String) event.getProperty().getValue();
            // Null means the selection was cleared, and the root keeps its current size.
            if (value == null) {
                return;
            }

            // The pair holds width first and height second, each with its own unit, applied
            // directly to the root layout.
            Pair<SizeValue, SizeValue> sizeValue = PresetSizeField.convertToSizeValue(value);
            rootLayout.setWidth(sizeValue.first.getSize(), sizeValue.first.getSizeUnits());
            rootLayout.setHeight(sizeValue.second.getSize(), sizeValue.second.getSizeUnits());
        });

        settingsLayout.addComponent(presentSizeField);
        // The size field takes the spare width of the bar.
        settingsLayout.setExpandRatio(presentSizeField, 1f);
        settingsLayout.setComponentAlignment(presentSizeField, Alignment.MIDDLE_CENTER);
    }

    private void createPreviewModeBtn(Layout rootLayout, HorizontalLayout settingsLayout) {
        Button previewModeBtn = new StudioButton();
        previewModeBtn.setDescription("Preview mode");
        // The initial style mirrors the root's current preview state.
        previewModeBtn.addStyleName(rootLayout.isPreviewMode() ? PREVIEW_MODE_ON : PREVIEW_MODE_OFF);
        previewModeBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // The style name itself holds the toggle's state. If it contains 'preview-mode-on',
            // the styles swap to off and preview is turned off; otherwise they swap to on and
            // preview is turned on.
            boolean currStateOn = StringUtils.contains(previewModeBtn.getStyleName(), "preview-mode-on");
            previewModeBtn.removeStyleName(currStateOn ? "preview-mode-on" : "preview-mode-off");
            previewModeBtn.addStyleName(currStateOn ? "preview-mode-off" : "preview-mode-on");

            rootLayout.setPreviewMode(!currStateOn);
        });
        previewModeBtn.addStyleName("borderless");
        previewModeBtn.setIcon(FontAwesome.EYE);
        settingsLayout.addComponent(previewModeBtn);
        settingsLayout.setComponentAlignment(previewModeBtn, Alignment.MIDDLE_RIGHT);
    }

}
