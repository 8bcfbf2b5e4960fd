/*
 * Wraps a views XML file and exposes its DOM root, the views it declares, and a way to append a
 * new view. Instances come only from getInstance, which caches one per file. The view list is
 * cached on the same file, so both are rebuilt after the file changes. getViews and addView both
 * reach the DOM through getRootElement, which in turn goes through getFileElement.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ViewConfig extends CubaConfigImpl {


    /**
     * Private so that callers go through getInstance and share the cached instance for a file.
     */
    private ViewConfig(XmlFile file) {
        super(file);
    }

    public static ViewConfig getInstance(XmlFile xmlFile) {
        // The file itself is the dependency, so the cached wrapper is dropped when the file's PSI
        // changes.
        return CachedValuesManager.getCachedValue(xmlFile, () ->
                CachedValueProvider.Result.create(new ViewConfig(xmlFile), xmlFile));
    }

    public List<View> getViews() {
        XmlFile xmlFile = getDocument();
        // Cached on the XML file with the file as dependency; callers get the same list object
        // until the file changes, so they should not modify it.
        return CachedValuesManager.getCachedValue(xmlFile, () -> {
            return CachedValueProvider.Result.create(MetadataUtil.ra((Computable<List<View>>) () -> {
                List<View> result = new ArrayList<>();
                Views views = getRootElement();
                // A file with no Views DOM root yields an empty list rather than null.
                if (views == null) {
                    return result;
                }
                for (ViewItem view : views.getViews()) {
                    // Items with no name attribute are skipped, as are items for which
                    // ViewPsi.getInstance returns null.
                    if (!view.getName().exists()) continue;
                    ViewPsi viewPsi = ViewPsi.getInstance(view);
                    if (viewPsi != null) {
                        result.add(viewPsi);
                    }
                }
                return result;
            }), xmlFile);
        });
    }


    @Nullable
    public Views getRootElement() {
        return MetadataUtil.ra((Computable<Views>) () -> {
            DomFileElement<Views> views = getFileElement();
            if (views == null) return null;
            return views.getRootElement();
        });
    }

    @Nullable
    public DomFileElement<Views> getFileElement() {
        return MetadataUtil.ra((Computable<DomFileElement<Views>>) () -> {
            XmlFile xmlFile = getDocument();
            // Returns null when the DOM manager doesn't map this file to the Views root type.
            DomFileElement<Views> fileElement = DomManager.getDomManager(xmlFile.getProject()).getFileElement(xmlFile, Views.class);
            if (fileElement == null) {
                return null;
            }
            return fileElement;
        });
    }

    public ViewPsi addView() {
        Views rootElement = getRootElement();
        // Fails with an exception instead of returning null, since there is no root to append a
        // view to.
        if (rootElement == null)
            throw new RuntimeException("Unable to parse view config");

        // The new item is appended to the root and then wrapped; ViewPsi.getInstance may return
        // null here.
        return ViewPsi.getInstance(rootElement.addView());
    }
}
