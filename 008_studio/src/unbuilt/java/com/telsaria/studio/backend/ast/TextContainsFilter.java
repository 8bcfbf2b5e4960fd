package com.telsaria.studio.backend.ast;

import javax.annotation.Nullable;

final class TextContainsFilter
        implements NodeFilter {

    final String _text;

    TextContainsFilter(String text) {
        _text = text;
    }

    @Override
    public boolean apply(@Nullable Object input) {
        return matches((Node2)input);
    }

    /**
     * Same substring test as NameContainsFilter, but on type-88 nodes only; null never matches.
     */
    public boolean matches(@Nullable Node2 node) {

        return node != null &&
                node.getType() == 88 &&
                node.getText().contains(_text);
    }
}
