package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.openapi.module.Module;
import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.LegacyComponent;

import java.util.Map;

/**
 * Palette button for one component class of the plug-in's designer (ComponentPalette creates it,
 * ComponentInitializer builds the component from it): the web studio's icon with the plug-in's
 * caption provider and IntelliJ module. It paints the class name, or its alias, as the "class"
 * attribute sent to the client.
 */
public class ComponentIcon extends Button implements LegacyComponent {

    private final Class<?> clazz;
    private final Class<?> alias;
    private final LocCaptionProvider locCaptionProvider;
    private final Module module;

    public ComponentIcon(Class<?> clazz, Resource resource,
                         LocCaptionProvider locCaptionProvider, Module module) {
        this.clazz = clazz;
        this.module = module;
        String caption;
        // VaadinComponent is checked before AliasComponent. With VaadinComponent the caption is
        // the class's own simple name; with AliasComponent it is the alias class's simple name.
        if (clazz.isAnnotationPresent(VaadinComponent.class)) {
            alias = clazz.getAnnotation(VaadinComponent.class).value();
            caption = clazz.getSimpleName();
        } else if (clazz.isAnnotationPresent(AliasComponent.class)) {
            alias = clazz.getAnnotation(AliasComponent.class).value();
            caption = alias.getSimpleName();
        } else {
            alias = null;

            final DisplayName annot = clazz.getAnnotation(DisplayName.class);
            caption = annot != null && annot.useValueAsCaption() ? annot.value() : clazz.getSimpleName();
            // For IFrame this name replaces any DisplayName caption.
            if (clazz == IFrame.class) {
                caption = UiHelper.getIFrameName(true);
            }
        }
        setIcon(resource);
        setCaption(caption);
        setStyleName("v-component-palette-icon");
        // The id comes from the caption, so two icons with equal captions get equal ids.
        setId(caption + "-palette-icon");
        this.locCaptionProvider = locCaptionProvider;
    }

    public Class<?> getComponentClass() {
        return clazz;
    }

    public void paintContent(PaintTarget target) throws PaintException {
        // When an alias exists, the client receives the alias name rather than the component class
        // name.
        if (alias != null) {
            target.addAttribute("class", alias.getCanonicalName());
        } else {
            target.addAttribute("class", clazz.getCanonicalName());
        }
    }

    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {

    }

    public LocCaptionProvider getLocCaptionProvider() {
        return locCaptionProvider;
    }

    public Module getModule() {
        return module;
    }
}
