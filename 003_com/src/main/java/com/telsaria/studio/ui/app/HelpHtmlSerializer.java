/*
 * Turns a pegdown Markdown tree into HTML for the help panel. Links are rendered through
 * BlankTargetLinkRenderer, with no custom verbatim serializers and no plugins. An image whose URL
 * starts with "data:" stays an inline img tag. Any other image is printed as a link that shows an
 * image icon instead of the picture.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.server.FontAwesome;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.pegdown.LinkRenderer;
import org.pegdown.ToHtmlSerializer;

class HelpHtmlSerializer extends ToHtmlSerializer {
    final HelpPanel panel;

    public HelpHtmlSerializer(HelpPanel panel) {
        super(new BlankTargetLinkRenderer(panel), Collections.emptyMap(), Collections.emptyList());
        this.panel = panel;
    }

    @Override
    protected void printImageTag(LinkRenderer.Rendering rendering) {
        String url = rendering.href;
        if (StringUtils.startsWith(url, "data:")) {
            super.printImageTag(rendering);
        } else {
            // For example, ![diagram](pics/a.png) becomes an anchor to pics/a.png with class
            // markdown-image, followed by the renderer's attributes (including target _blank), the
            // image icon and the text "diagram". Blank alt text falls back to "Image".
            printer.print("<a");
            printAttribute("href", url);
            printAttribute("class", "markdown-image");
            for (LinkRenderer.Attribute attribute : rendering.attributes) {
                printAttribute(attribute.name, attribute.value);
            }
            printer.print('>').
                    print(FontAwesome.IMAGE.getHtml()).
                    print(StringUtils.isBlank(rendering.text) ? "Image" : rendering.text).
                    print("</a>");
        }
    }
}
