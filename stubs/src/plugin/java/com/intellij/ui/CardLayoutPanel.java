// Stand-in for IntelliJ's com.intellij.ui.CardLayoutPanel (not in kotlin-compiler): a panel that shows one
// card per key; a key's card is prepared and created by the code the first time it is selected.
package com.intellij.ui;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public abstract class CardLayoutPanel<K, UI, V extends Component> extends JPanel {
    private final CardLayout layout = new CardLayout();
    private final Map<K, String> names = new HashMap<>();
    private final Map<K, V> cards = new HashMap<>();
    private int cardCount;

    protected CardLayoutPanel() {
        setLayout(layout);
    }

    protected abstract UI prepare(K key);

    protected abstract V create(UI ui);

    public V getValue(K key, boolean create) {
        V card = cards.get(key);
        if (card != null && card.getParent() != this) {
            // the code removed the card from the panel: it is made again when next selected
            cards.remove(key);
            card = null;
        }
        if (card == null && create) {
            card = create(prepare(key));
            if (card != null) {
                String name = "card" + cardCount++;
                names.put(key, name);
                cards.put(key, card);
                add(card, name);
            }
        }
        return card;
    }

    public void select(K key, boolean requestFocus) {
        V card = getValue(key, true);
        if (card != null) {
            layout.show(this, names.get(key));
            if (requestFocus) {
                card.requestFocusInWindow();
            }
        }
    }
}
