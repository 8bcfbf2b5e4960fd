/*
 * A FormComboBox that keeps a map from each element to its display caption, which the renderer
 * reads. Captions come from an optional caption provider or are given per element. The add,
 * remove, clear and retain overrides update the map alongside the list so that captions follow the
 * items.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.intellij.ui.ComboboxSpeedSearch;
import com.jgoodies.binding.value.ValueModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class CustomCaptionsCombo<T> extends FormComboBox<T> {
    Map<T, String> elementCaptions = new HashMap<>();

    private Function<T, String> captionProvider;

    public CustomCaptionsCombo(List<T> items, ValueModel valueModel) {
        super(items, valueModel);

        setRenderer(new CustomCaptionListCellRenderer(this));
        new ComboboxSpeedSearch(this);
    }

    public CustomCaptionsCombo(List<T> items, ValueModel valueModel, Function<T, String> captionProvider) {
        // The provider is stored only after this() returns, so the initial items get their
        // captions from the stream below and not from addElement; null items get none.
        this(items, valueModel);

        this.captionProvider = captionProvider;

        items.stream()
                .filter(Objects::nonNull)
                .forEach(item -> elementCaptions.put(item, captionProvider.apply(item)));
    }

    @Override
    public void addElement(T element) {
        super.addElement(element);

        if (captionProvider != null) {
            elementCaptions.put(element, captionProvider.apply(element));
        }
    }

    /**
     * The given caption is stored even when a provider is set, and even when the base class skips
     * a duplicate element, replacing any earlier caption for an equal element.
     */
    public void addElement(T element, String caption) {
        super.addElement(element);

        elementCaptions.put(element, caption);
    }

    @Override
    public boolean removeElement(T element) {
        elementCaptions.remove(element);

        return super.removeElement(element);
    }

    @Override
    public void removeAllElements() {
        elementCaptions.clear();

        super.removeAllElements();
    }

    @Override
    public boolean retainAll(Collection<T> c) {
        elementCaptions.keySet().retainAll(c);

        return super.retainAll(c);
    }
}
