package com.telsaria.studio.backend.polymer.modification;

/**
 * Abstraction for modifying menu component
 *
 */
public class MenuModifier extends ComponentModifier<MenuModifier> {

    public MenuModifier(String source) {
        super(source);
    }

    /**
     * Add menu item to paper-menu/paper-listbox. For example:
     * <pre>
     * {@code
     * <paper-menu attr-for-selected="data-path"
     *                   class="app-menu" on-iron-select="navigate">
     *      <paper-icon-item data-path="/about"
     *                             on-tap="navigate">
     *              <iron-icon icon="info-outline" slot="item-icon" item-icon></iron-icon>
     *              [[msg('menu.item.caption')]]
     *      </paper-icon-item>
     * </paper-menu>
     * }
     * </pre>
     *
     * @param path    path
     * @param caption caption
     * @return instance of menu modifier
     */
    public MenuModifier addItem(String path, String caption) {
        // The item is appended to every matched paper-menu and paper-listbox, and nothing changes
        // if none is found. The caption goes into a msg() binding as a message key, and the icon
        // is always info-outline.
        doc.body().select("paper-menu,paper-listbox").append(
                "      <paper-icon-item data-path=\"" + path + "\" on-tap=\"navigate\">\n" +
                        "        <iron-icon icon=\"info-outline\" slot=\"item-icon\" item-icon></iron-icon> [[msg('" + caption + "')]]\n" +
                        "      </paper-icon-item>"
        );
        return this;
    }

}
