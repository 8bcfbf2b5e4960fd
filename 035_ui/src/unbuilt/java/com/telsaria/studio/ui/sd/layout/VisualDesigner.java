/*
 * Builds the screen designer's Vaadin view: a split panel with the screen preview on the left and
 * the editor's hierarchy tree on the right. The left side stacks a settings bar above the root
 * component; the bar holds a preset size field, the given screen content root and buttons for
 * preview mode, page reload and jumping to the controller. In preview-only mode the bar is hidden,
 * the split is locked at full width so the hierarchy is not shown, and the root layout is switched
 * to preview mode. Button and field handlers change the root window size, the layout's preview
 * flag, the browser page or the open IDE editor.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.components.PresetSizeField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.vaadin.annotations.StyleSheet;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

@StyleSheet("vaadin://themes/visual-designer/styles.css")
public class VisualDesigner extends CustomComponent {
    final EditorTools editor;

    /**
     * Style names that double as the preview button's state: the click handler reads which one is
     * present to decide the next state.
     */
    public static final String PREVIEW_MODE_ON = "preview-mode-on";
    public static final String PREVIEW_MODE_OFF = "preview-mode-off";

    public VisualDesigner(RootComponent root,             // screen content root wrapper
                          EditorTools editor,             // editor view on components tree
                          Component screenContentRoot) {

        this.editor = editor;
        setStyleName("v-d");
        setHeight("100%");

        VerticalLayout wrapper = new VerticalLayout();
        wrapper.setStyleName("visual-designer-layout");
        wrapper.setHeight("100%");
        setCompositionRoot(wrapper);


        VisualSplitPanel spWrapper = new VisualSplitPanel(this);
        wrapper.addComponent(spWrapper);
        // An expand ratio of 1 lets the split panel take all of the wrapper's remaining height.
        wrapper.setExpandRatio(spWrapper, 1.0f);

        Panel rlWrapper = new Panel();
        rlWrapper.setSizeFull();

        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        rlWrapper.setContent(layout);

        rlWrapper.setStyleName("wx-rl");
        rlWrapper.addStyleName("light-bg");

        ScreenLayoutDesigner designer = editor.getDesigner();

        // Added before root so the settings bar sits above the preview, and only root gets the
        // expand ratio so it fills the remaining height.
        createSettingsLayout(root, layout, screenContentRoot);
        layout.addComponent(root);
        layout.setExpandRatio(root, 1.0f);
        root.setSizeFull();

        spWrapper.setFirstComponent(rlWrapper);

        Label cop = new Label();
        cop.setStyleName("caption-of-split-panel");
        cop.setWidthUndefined();
        cop.setValue("HIERARCHY");
        cop.setWidth(100, Sizeable.Unit.PERCENTAGE);

        VerticalLayout vl = new VerticalLayout();
        vl.setHeight("100%");
        vl.addComponent(cop);
        vl.addComponent(editor);
        vl.setExpandRatio(editor, 1.0f);

        spWrapper.setSecondComponent(vl);

        // At 100 percent the first component takes the whole width, so the hierarchy is off
        // screen, and locking stops the user from dragging it back.
        if (designer.isOnlyPreviewMode()) {
            spWrapper.setSplitPosition(100.0f, Sizeable.Unit.PERCENTAGE);
            spWrapper.setLocked(true);
            root.getLayout().setPreviewMode(true);
        } else {
            // Otherwise the preview gets 68 percent of the width and the hierarchy the remaining
            // 32.
            spWrapper.setSplitPosition(68.000f, Sizeable.Unit.PERCENTAGE);
        }
    }

    private void createSettingsLayout(RootComponent root, VerticalLayout layout, Component screenRoot) {
        Layout rootLayout = root.getLayout();

        HorizontalLayout htlWrapper = new HorizontalLayout();
        htlWrapper.setVisible(!editor.getDesigner().isOnlyPreviewMode());

        htlWrapper.setStyleName("settings-layout");
        htlWrapper.setWidth("100%");

        layout.addComponent(htlWrapper);

        // The order of adding sets the left-to-right order of the bar: size field, screen root,
        // then the three right-aligned buttons.
        createPresetSizeField(editor, root.getRoot(), htlWrapper);
        htlWrapper.addComponent(screenRoot);

        createPreviewModeBtn(rootLayout, htlWrapper);

        createRefreshBrowserBtn(htlWrapper);

        createGoToControllerBtn(htlWrapper);
    }

    private void createGoToControllerBtn(AbstractOrderedLayout layout) {
        Button button = new StudioButton();

        button.setIcon(FontAwesome.COPYRIGHT);
        button.addStyleName("borderless");

        GoToControllerClickListener listener = new GoToControllerClickListener(this);
        button.addClickListener(listener);

        button.setDescription("Go to controller");

        layout.addComponent(button);
        layout.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
    }

    private void createPresetSizeField(EditorTools editor, RootWindow root, HorizontalLayout htlWrapper) {
        PresetSizeField pst = new PresetSizeField(editor.getScreen());
        pst.setWidth("185px");
        pst.addStyleName("present-size-field");
        pst.addStyleName("align-right");

        // The current root size is added as an item if the preset list lacks it, so setValue below
        // can select it instead of leaving the field empty.
        String strSize = PresetSizeField.convertToStringValue(root);

        if (!pst.containsId(strSize)) {
            pst.addItem(strSize);
        }

        pst.setValue(strSize);

        // The intersection cast makes the lambda Serializable, as Vaadin listeners must be for the
        // session to be serialized.
        pst.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            String newStringValue = (String) event.getProperty().getValue();
            // A null value, as when the selection is cleared, leaves the root size unchanged.
            if(newStringValue == null) {
                return;
            }

            Pair<SizeValue, SizeValue> newSize = PresetSizeField.convertToSizeValue(newStringValue);

            // The pair holds the width first and the height second, each with its own unit.
            root.setWidth(newSize.first.getSize(), newSize.first.getSizeUnits());
            root.setHeight(newSize.second.getSize(), newSize.second.getSizeUnits());
        });

        htlWrapper.addComponent(pst);
        htlWrapper.setExpandRatio(pst, 1.0f);
        htlWrapper.setComponentAlignment(pst, Alignment.MIDDLE_CENTER);
    }

    private void createRefreshBrowserBtn(HorizontalLayout hlt) {
        Button button = new StudioButton();

        button.setIcon(FontAwesome.REFRESH);
        button.addStyleName("borderless");

        button.addClickListener((ClickListener & Serializable) event -> Page.getCurrent().reload());

        button.setDescription("Refresh browser page");

        hlt.addComponent(button);
        hlt.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
    }

    private void createPreviewModeBtn(Layout root, HorizontalLayout hlt) {
        Button button = new StudioButton();

        button.setDescription("Preview mode");
        // The starting style mirrors the layout's current preview flag, so the first click flips
        // from the real state.
        button.addStyleName(root.isPreviewMode() ? PREVIEW_MODE_ON : PREVIEW_MODE_OFF);

        button.addClickListener((ClickListener & Serializable) event -> {
            // StringUtils.contains is null-safe, and 'preview-mode-off' does not contain
            // 'preview-mode-on'; for example, a button styled with off gives f false, swaps its
            // style to on and turns preview mode on.
            boolean f = StringUtils.contains(button.getStyleName(), PREVIEW_MODE_ON);

            button.removeStyleName(f ? PREVIEW_MODE_ON : PREVIEW_MODE_OFF);
            button.addStyleName(f ? PREVIEW_MODE_OFF : PREVIEW_MODE_ON);

            root.setPreviewMode(!f);
        });

        button.addStyleName("borderless");
        button.setIcon(FontAwesome.EYE);

        hlt.addComponent(button);
        hlt.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
    }

    // Opens the screen controller class in a text editor
    class GoToControllerClickListener implements Button.ClickListener {
        final VisualDesigner designer;

        GoToControllerClickListener(VisualDesigner designer) {
            this.designer = designer;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // The controller lookup and navigation run later on the IDE event thread rather than
            // inside the Vaadin click handler.
            ApplicationManager.getApplication().invokeLater(() -> {
                Screen screen = designer.editor.getScreen();
                PsiClass psiJavaClazz = screen.getController();
                // A screen without a controller makes the click do nothing.
                if (psiJavaClazz == null) {
                    return;
                }

                PsiFile psiFile = psiJavaClazz.getContainingFile();
                VirtualFile vf = psiFile.getVirtualFile();

                Project project = screen.getProject();
                FileEditorManager manager = FileEditorManager.getInstance(project);

                OpenFileDescriptor descriptor = new OpenFileDescriptor(project, vf);
                // Navigating with focus opens or activates the file; the next call then picks the
                // plain text editor for it.
                descriptor.navigate(true);

                manager.setSelectedEditor(vf, TextEditorProvider.getInstance().getEditorTypeId());
            });
        }
    }
}
