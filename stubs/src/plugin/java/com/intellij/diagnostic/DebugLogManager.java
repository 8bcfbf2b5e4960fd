// Stand-in for IntelliJ's com.intellij.diagnostic.DebugLogManager (not in kotlin-compiler): the log
// categories set to DEBUG or TRACE. Applying one sets its logger's level, clearing one sets it back to
// INFO; the saved categories, which the IDE keeps in its settings, are kept for the run.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

public class DebugLogManager {
    private static final List<Category> SAVED = new CopyOnWriteArrayList<>();

    public enum DebugLogLevel {DEBUG, TRACE}

    public static final class Category {
        private final String category;
        private final DebugLogLevel level;

        public Category(@NotNull String category, @NotNull DebugLogLevel level) {
            this.category = category;
            this.level = level;
        }

        @NotNull
        public String getCategory() {
            return category;
        }

        @NotNull
        public DebugLogLevel getLevel() {
            return level;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Category && category.equals(((Category) o).category) && level == ((Category) o).level;
        }

        @Override
        public int hashCode() {
            return Objects.hash(category, level);
        }
    }

    @NotNull
    public List<Category> getSavedCategories() {
        return new ArrayList<>(SAVED);
    }

    public void applyCategories(@NotNull List<Category> categories) {
        for (Category category : categories) {
            Logger.getInstance(category.getCategory())
                    .setLevel(category.getLevel() == DebugLogLevel.TRACE ? Level.TRACE : Level.DEBUG);
        }
    }

    public void clearCategories(@NotNull List<Category> categories) {
        for (Category category : categories) {
            Logger.getInstance(category.getCategory()).setLevel(Level.INFO);
        }
    }

    public void saveCategories(@NotNull List<Category> categories) {
        SAVED.clear();
        SAVED.addAll(categories);
    }
}
