/*
 * Dialog for choosing an icon path for a form field from up to four tabs: the module's icon set,
 * app icons, the cubaIcons list and Font Awesome. The chosen path is written back to the field on
 * commit. editIcons must run before the dialog is shown, and it fills the layout built by
 * initContentLayout with a read-only "Selected" row and the tab sheet. Each tab is an IconsContent
 * that reads programSelectIcon and writes selectedIconField on this editor. The activating and
 * programSelectIcon flags keep programmatic selection from re-triggering the listeners.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.model.IconInfo;
import com.telsaria.studio.ui.util.IconsLoader;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IconEditor extends AbstractEditor {
    private final AppPropertiesFacade appPropertiesFacade;
    private Project project;
    private VerticalLayout layout;
    /**
     * Field being edited. editIcons sets it and commit writes the chosen path into it.
     */
    private Field iconField;

    /**
     * Package-visible so IconsContent can push the clicked icon's path into selectedIconField.
     */
    TabSheet tabSheet;
    TextField selectedIconField;

    /**
     * True while editIcons rebuilds the content, so the tab-change listener ignores events raised
     * during the build.
     */
    boolean activating = false;
    /**
     * Set while the tab-change listener reselects a path in the newly shown tab. IconsContent's
     * value listener then leaves selectedIconField alone, so a tab with no match cannot clear the
     * chosen path to null.
     */
    boolean programSelectIcon = false;

    public IconEditor(Project project) {
        super(project, MainResourceBundle.message("IconEditor.title"));
        this.project = project;
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);

        setWidth(500, Sizeable.Unit.PIXELS);
        setHeight(600, Sizeable.Unit.PIXELS);

        setResizable(false);
    }

    /**
     * Builds the content inside a lambda passed to MetadataUtil.ra and returns its result, which
     * the lambda sets to true. removeAllComponents runs first so a repeated call does not stack a
     * second header and tab sheet. The finally block resets activating even if building throws.
     */
    public boolean editIcons(Module module, Field iconField) {
        return MetadataUtil.ra(() -> {
            activating = true;
            try {
                this.iconField = iconField;
                layout.removeAllComponents();
                createSelectedIcon();
                createTabSheet(module, iconField);
            } finally {
                activating = false;
            }
            return true;
        });
    }

    protected void createSelectedIcon() {
        Label label = new Label();
        label.setSizeUndefined();
        label.setValue("Selected: ");

        selectedIconField = new TextField();
        selectedIconField.setEnabled(false);
        selectedIconField.setNullRepresentation("<none>");
        selectedIconField.setWidth(100, Sizeable.Unit.PERCENTAGE);

        HorizontalLayout horizontalLayout = new HorizontalLayout(label, selectedIconField);
        horizontalLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        horizontalLayout.setSpacing(true);
        horizontalLayout.setExpandRatio(selectedIconField, 1);
        horizontalLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        layout.addComponent(horizontalLayout);
    }

    protected void createTabSheet(Module module, Field iconField) {
        tabSheet = new TabSheet();
        tabSheet.setSizeFull();

        String value = (String) iconField.getValue();
        selectedIconField.setValue(StringUtils.trimToNull(value));

        // Records whether the icon set or app icons tab matched the value. This decides whether
        // the later tabs try to match at all.
        boolean selected = false;

        IconsLoader loader = IconsLoader.getInstance(project);

        List<IconInfo> iconsSet = loader.loadIconSet(module);
        // The icon set and app icons tabs are added only when non-empty. The cubaIcons tab is
        // added even with an empty list.
        if (!iconsSet.isEmpty()) {
            IconsContent iconSetContent = new IconsContent(this, iconsSet, true);

            selected = iconSetContent.selectIcon(value);
            tabSheet.addTab(iconSetContent, MainResourceBundle.message("IconEditor.iconSet"));
        }

        List<IconInfo> appIcons = loader.loadAppIcons(project);
        if (!appIcons.isEmpty()) {
            IconsContent appIconsContent = new IconsContent(this, appIcons, false);

            // The |= operator keeps a match found in the icon set tab when app icons have none.
            selected |= appIconsContent.selectIcon(value);
            tabSheet.addTab(appIconsContent, MainResourceBundle.message("IconEditor.appIcons"));
        }

        List<IconInfo> cubaIcons = loader.loadCubaIcons(project);
        IconsContent cubaIconsContent = new IconsContent(this, cubaIcons, true);

        boolean cubaSelected = false;
        String useFontIconsProperty = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.useFontIcons");
        // A blank or missing cuba.web.useFontIcons counts as true. Only a value that
        // Boolean.parseBoolean rejects, such as "false", turns font icons off.
        boolean fontBasedIcons = StringUtils.isBlank(useFontIconsProperty) || Boolean.parseBoolean(useFontIconsProperty);

        // The cubaIcons tab tries to match only if no earlier tab matched, or whenever font icons
        // are on. For example, a value found in app icons while the property is "false" is not
        // looked up here.
        if (!selected || fontBasedIcons) {
            cubaSelected = cubaIconsContent.selectIcon(value);
        }
        tabSheet.addTab(cubaIconsContent, MainResourceBundle.message("IconEditor.cubaIcons"));

        boolean fontAwesomeSelected = false;
        IconsContent faContent = null;

        // The Font Awesome tab is offered only for GUI or WEB modules with font icons on, and only
        // when icons load. It tries to match only if no earlier tab did.
        if ((CubaModule.GUI.isSame(module) || CubaModule.WEB.isSame(module))
                && fontBasedIcons) {
            List<IconInfo> iconInfos = loader.loadFontAwesomeIcons();
            if (!iconInfos.isEmpty()) {
                faContent = new IconsContent(this, iconInfos, true);
                if (!selected && !cubaSelected) {
                    fontAwesomeSelected = faContent.selectIcon(value);
                }

                tabSheet.addTab(faContent, MainResourceBundle.message("IconEditor.fontAwesome"));
            }
        }

        // A cubaIcons match wins over a Font Awesome match. If neither matched, the tab sheet
        // keeps its default selection.
        if (cubaSelected) {
            tabSheet.setSelectedTab(cubaIconsContent);
        } else if (fontAwesomeSelected) {
            tabSheet.setSelectedTab(faContent);
        }

        // On a user tab switch, the new tab is asked to select the path shown in
        // selectedIconField, which highlights it or clears that tab's selection. programSelectIcon
        // stops that change from overwriting selectedIconField.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable)
                event -> {
                    if (activating) {
                        return;
                    }
                    Component selectedTab = tabSheet.getSelectedTab();
                    if (selectedTab instanceof IconsContent) {
                        String iconPath = selectedIconField.getValue();

                        programSelectIcon = true;
                        try {
                            ((IconsContent) selectedTab).selectIcon(iconPath);
                        } finally {
                            programSelectIcon = false;
                        }
                    }

                });

        layout.addComponent(tabSheet);
        // The tab sheet takes all the height below the "Selected" row.
        layout.setExpandRatio(tabSheet, 1);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        // This is the container that editIcons clears and refills, so it must exist before
        // editIcons runs.
        layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        contentLayout.setSizeFull();
        contentLayout.addComponent(layout);
        contentLayout.setExpandRatio(layout, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);

        // The preview button shows the icon selected in the current tab. It does nothing when the
        // current tab is not an IconsContent.
        Button previewButton = new StudioButton(MainResourceBundle.message("IconEditor.showIcon"));
        previewButton.addClickListener((Button.ClickListener & Serializable) event -> {
            Component selectedTab = tabSheet.getSelectedTab();
            if (!(selectedTab instanceof IconsContent)) {
                return;
            }

            IconInfo selectedIcon = ((IconsContent) selectedTab).getSelectedIcon();
            showIcon(selectedIcon);
        });
        bottomLayout.addComponent(previewButton, 0);
        bottomLayout.setComponentAlignment(previewButton, Alignment.MIDDLE_LEFT);
    }

    /**
     * Also used by the per-row preview buttons in IconsContent. A null icon opens nothing.
     */
    final void showIcon(IconInfo selectedIcon) {
        if (selectedIcon != null) {
            IconPreviewWindow previewWindow = new IconPreviewWindow(selectedIcon);
            MainUi.getCurrentMainUi().showWindow(previewWindow);
        }
    }

    /**
     * Writes the shown path, possibly null, into iconField and closes the dialog. A left
     * double-click on a row in any tab also calls this.
     */
    @Override
    protected void commit() {
        FormHelper.setPropertyValue(iconField, selectedIconField.getValue());
        close();
    }
}
