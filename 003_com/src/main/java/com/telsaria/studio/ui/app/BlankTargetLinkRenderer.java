/*
 * Extends pegdown's link rendering so that every link or image it renders comes back with a
 * target="_blank" attribute, which makes Markdown links in help content open in a new browser
 * window. Each override asks the base LinkRenderer for its normal rendering and passes the result
 * through one shared helper. The panel reference is only stored.
 */
package com.telsaria.studio.ui.app;

import org.pegdown.LinkRenderer;
import org.pegdown.ast.AnchorLinkNode;
import org.pegdown.ast.AutoLinkNode;
import org.pegdown.ast.ExpImageNode;
import org.pegdown.ast.ExpLinkNode;
import org.pegdown.ast.MailLinkNode;
import org.pegdown.ast.RefImageNode;
import org.pegdown.ast.RefLinkNode;
import org.pegdown.ast.WikiLinkNode;

class BlankTargetLinkRenderer extends LinkRenderer {
    final HelpPanel panel;

    BlankTargetLinkRenderer(HelpPanel panel) {
        this.panel = panel;
    }

    @Override
    public Rendering render(AnchorLinkNode node) {
        return addBlankTarget(super.render(node));
    }

    @Override
    public Rendering render(AutoLinkNode node) {
        return addBlankTarget(super.render(node));
    }

    @Override
    public Rendering render(ExpLinkNode node, String text) {
        return addBlankTarget(super.render(node, text));
    }

    @Override
    public Rendering render(ExpImageNode node, String text) {
        return addBlankTarget(super.render(node, text));
    }

    @Override
    public Rendering render(MailLinkNode node) {
        return addBlankTarget(super.render(node));
    }

    @Override
    public Rendering render(RefLinkNode node, String url, String title, String text) {
        return addBlankTarget(super.render(node, url, title, text));
    }

    @Override
    public Rendering render(RefImageNode node, String url, String title, String alt) {
        return addBlankTarget(super.render(node, url, title, alt));
    }

    @Override
    public Rendering render(WikiLinkNode node) {
        return addBlankTarget(super.render(node));
    }

    /**
     * The base renderer's result may be null, and null is passed through untouched. Any other
     * rendering is returned with target=_blank added next to the attributes it already has.
     */
    private Rendering addBlankTarget(Rendering rendering) {
        if (rendering == null)
            return rendering;
        return rendering.withAttribute("target", "_blank");
    }
}
