/*
 * Brings the entity elements under an entities element into line with a config's items. Each
 * item's element is found or appended, and then its content is rewritten. Elements whose class no
 * item names are then removed.
 */
package com.telsaria.studio.backend.fts;

import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.FtsEntityItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

class EntityItemsWriter implements ElementFunction {
    final FtsConfig config;
    final FtsConfigXml xmlConfig;

    EntityItemsWriter(FtsConfigXml xmlConfig, FtsConfig config) {
        this.xmlConfig = xmlConfig;
        this.config = config;
    }

    public Boolean writeItems(Element element) {
        for (FtsEntityItem item : config.getItems()) {
            // The lookup matches the class attribute against the direct entity children only; an
            // item with no element gets a fresh one appended at the end.
            Element entityEl = xmlConfig.findEntityElement(element, item.getFqn());
            if (entityEl == null) {
                entityEl = DomUtil.appendChild(element, "entity");
                entityEl.setAttribute("class", item.getFqn());
            }
            xmlConfig.writeEntityElement(entityEl, item);
        }

        // The second pass collects every item's class name for the sweep below. For example, items
        // A and B with elements A, B and C leave only A and B.
        Set<String> fqns = new HashSet<>();
        for (FtsEntityItem item : config.getItems()) {
            fqns.add(item.getFqn());
        }
        for (Element entityEl : DomUtil.getChildren(element, "entity")) {
            if (!fqns.contains(entityEl.getAttribute("class"))) {
                element.removeChild(entityEl);
            }
        }

        return true;
    }

    @Override
    public Object apply(Element element) {
        return writeItems(element);
    }
}
