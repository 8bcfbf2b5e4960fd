/*
 * Makes the entities container mirror the config's item list. Each item gets an element, created
 * when absent and then rewritten by the helper. Elements whose class matches no item are removed
 * afterwards.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.common.model.ProjectSource;

import java.util.HashSet;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

class SyncEntitiesCallback implements XmlCallback<Boolean> {
    final ProjectSource config;
    final FtsXmlParser helper;

    SyncEntitiesCallback(FtsXmlParser helper, ProjectSource config) {
        this.helper = helper;
        this.config = config;
    }

    /**
     * Always returns true. An empty item list strips every entity element.
     */
    public Boolean syncEntities(Element root) {
        // Add or update items from config.items
        for (FtsItem item : config.getItems()) {
            Element xmlItem = helper.getEntity(root, item.getFqn());
            if (xmlItem == null) {
                xmlItem = DomUtil.appendChild(root, "entity");
                xmlItem.setAttribute("class", item.getFqn());
            }

            helper.updateEntityTag(xmlItem, item);
        }
        // Find and remove unmapped items
        Set<String> keys = new HashSet<>();
        for (FtsItem item : config.getItems()) {
            keys.add(item.getFqn());
        }
        // The removal pass runs after the add pass, so elements that were just created are kept.
        for (Element xmlItem : DomUtil.getChildren(root, "entity")) {
            // Only membership of the class name is tested, so several elements for a kept class
            // all survive.
            if (! keys.contains(xmlItem.getAttribute("class"))) {
                root.removeChild(xmlItem);
            }
        }
        return true;
    }

    @Override
    public Boolean apply(Element root) {
        return syncEntities(root);
    }
}
