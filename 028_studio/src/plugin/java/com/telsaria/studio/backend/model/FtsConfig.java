/*
 * Wraps a full-text-search config XML file and exposes its entities element. That element is read
 * through the IDE's DOM model, and the result is cached on the file.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.fts.FtsConfigItem;
import com.telsaria.studio.backend.dom.fts.FtsEntitiesItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

public class FtsConfig extends CubaConfigImpl {

    public FtsConfig(XmlFile document) {
        super(document);
    }

    public FtsEntitiesItem getEntities() {
        XmlFile document = getDocument();
        // The value is cached per document. The same document is passed as the dependency, so the
        // cache is dropped and recomputed when the file changes.
        return CachedValuesManager.getCachedValue(document, () -> {
            DomManager domManager = DomManager.getDomManager(document.getProject());
            return CachedValueProvider.Result.create(
                    MetadataUtil.ra(() -> {
                        DomFileElement<FtsConfigItem> domFileElement = domManager.getFileElement(document, FtsConfigItem.class);
                        // Null when the file cannot be read as an FtsConfigItem DOM root.
                        return domFileElement == null ? null : domFileElement.getRootElement().getEntities();
                    }),
                    document);
        });
    }
}
