/*
 * Renders Markdown links with the library's default markup but adds target="_blank" to each
 * result, so links in a converted readme open in a new browser window or tab. Every link and image
 * node type overridden here goes through the same helper.
 */
package com.telsaria.studio.ui.app;

import org.pegdown.LinkRenderer;
import org.pegdown.LinkRenderer.Rendering;
import org.pegdown.ast.AnchorLinkNode;
import org.pegdown.ast.AutoLinkNode;
import org.pegdown.ast.ExpImageNode;
import org.pegdown.ast.ExpLinkNode;
import org.pegdown.ast.MailLinkNode;
import org.pegdown.ast.RefImageNode;
import org.pegdown.ast.RefLinkNode;
import org.pegdown.ast.WikiLinkNode;

class BlankTargetLinkRenderer extends LinkRenderer {
    final HelpPanel2 owner;

    BlankTargetLinkRenderer(HelpPanel2 owner) {
        this.owner = owner;
    }

    @Override
    public Rendering render(AnchorLinkNode node) {
        return withBlankTarget(super.render(node));
    }

    @Override
    public Rendering render(AutoLinkNode node) {
        return withBlankTarget(super.render(node));
    }

    @Override
    public Rendering render(ExpLinkNode node, String text) {
        return withBlankTarget(super.render(node, text));
    }

    /**
     * Images get the target attribute too, since this override uses the same helper as the links.
     */
    @Override
    public Rendering render(ExpImageNode node, String text) {
        return withBlankTarget(super.render(node, text));
    }

    @Override
    public Rendering render(MailLinkNode node) {
        return withBlankTarget(super.render(node));
    }

    @Override
    public Rendering render(RefLinkNode node, String url, String title, String text) {
        return withBlankTarget(super.render(node, url, title, text));
    }

    @Override
    public Rendering render(RefImageNode node, String url, String title, String alt) {
        return withBlankTarget(super.render(node, url, title, alt));
    }

    @Override
    public Rendering render(WikiLinkNode node) {
        return withBlankTarget(super.render(node));
    }

    /**
     * A null rendering from the base renderer is passed through as null instead of being given an
     * attribute.
     */
    private Rendering withBlankTarget(Rendering rendering) {
        return (rendering == null) ? null : rendering.withAttribute("target", "_blank");
    }
}
