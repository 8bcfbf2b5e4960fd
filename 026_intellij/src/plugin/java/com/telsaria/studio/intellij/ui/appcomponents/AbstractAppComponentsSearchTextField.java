package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SearchTextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The add-ons dialog's search field. Text set through setTextIgnoreEvents starts no search
 * (isSkipDocumentEvents is true meanwhile); the queries searched are kept for the run, per tab,
 * in the history named by setHistoryPropertyName.
 */
public abstract class AbstractAppComponentsSearchTextField extends SearchTextField {
    private static final int HISTORY_SIZE = 10;
    private static final Map<String, List<String>> HISTORIES = new ConcurrentHashMap<>();

    private boolean mySkipDocumentEvents;
    @Nullable
    private String myHistoryPropertyName;

    protected AbstractAppComponentsSearchTextField() {
        super(true);
    }

    void setTextIgnoreEvents(@NotNull String text) {
        mySkipDocumentEvents = true;
        try {
            setText(text);
        } finally {
            mySkipDocumentEvents = false;
        }
    }

    boolean isSkipDocumentEvents() {
        return mySkipDocumentEvents;
    }

    void setHistoryPropertyName(@NotNull String historyPropertyName) {
        myHistoryPropertyName = historyPropertyName;
    }

    /**
     * Puts the field's text first in the current history, unless it is blank.
     */
    void addCurrentTextToHistory() {
        String text = getText();
        if (myHistoryPropertyName == null || StringUtil.isEmptyOrSpaces(text)) {
            return;
        }
        List<String> history = new ArrayList<>(HISTORIES.getOrDefault(myHistoryPropertyName, new ArrayList<>()));
        history.remove(text);
        history.add(0, text);
        HISTORIES.put(myHistoryPropertyName, new ArrayList<>(history.subList(0, Math.min(HISTORY_SIZE, history.size()))));
    }
}
