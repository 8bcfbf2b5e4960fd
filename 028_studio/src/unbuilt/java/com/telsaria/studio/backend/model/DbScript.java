/*
 * Holds one SQL script by name, with a status and an optional modification time, while its text
 * lives in a TempSqlVirtualFile created in the constructor. Writability of that file follows the
 * status: NEW and MANUAL scripts start writable, but `setStatus` leaves only NEW writable. Whether
 * the script drops objects is inferred from the name suffix and recomputed whenever the name
 * changes. Scripts sort by status, then by name descending, then by formatted time descending.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.util.TempSqlVirtualFile;
import com.telsaria.studio.backend.util.TempVirtualFile;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model that stores a db-script.
 */
public class DbScript implements Comparable<DbScript> {

    private static final String DROP_SCRIPT_SUFFIX = "_DropScript.sql";
    /**
     * Localized formatting uses the default locale, so the text `compareTo` compares can differ
     * between machines.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);
    private String name;
    private TempVirtualFile file;
    private Status status;
    @Nullable
    private LocalDateTime lastTimeModification;
    private boolean hasDropStatement;

    public DbScript(String name,
                    String text,
                    Status status,
                    @Nullable LocalDateTime lastTimeModification) {
        this.name = name;
        this.file = new TempSqlVirtualFile(name, text, status == Status.NEW || status == Status.MANUAL);
        this.status = status;
        this.lastTimeModification = lastTimeModification;
        // Cached from the name, so `setName` must recompute it, as it does.
        this.hasDropStatement = name.endsWith(DROP_SCRIPT_SUFFIX);
    }

    public DbScript(String name, String text, Status status) {
        this(name, text, status, null);
    }

    public DbScript(String name, String text) {
        this(name, text, Status.NEW);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.hasDropStatement = name.endsWith(DROP_SCRIPT_SUFFIX);
    }

    public String getText() {
        try {
            // Bytes are decoded with the platform default charset; a read failure yields ""
            // instead of an exception.
            return new String(file.contentsToByteArray());
        } catch (IOException e) {
            return "";
        }
    }

    public void setText(String text) {
        // Encodes with the platform default charset, matching the decoding in `getText`.
        getFile().setBinaryContent(text.getBytes());
    }

    public TempVirtualFile getFile() {
        return file;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
        try {
            // The status changes even if `setWritable` throws, because the IOException is ignored.
            getFile().setWritable(status == Status.NEW);
        } catch (IOException ignored) {
        }
    }

    @Nullable
    public LocalDateTime getLastModification() {
        return lastTimeModification;
    }

    @NotNull
    public String getLastModificationFormatted() {
        return getLastModification() != null ? getLastModification().format(DATE_TIME_FORMATTER) : "";
    }

    @Override
    public int compareTo(@NotNull DbScript o) {
        // Status follows enum declaration order (NEW first); ties fall to names in reverse order,
        // then to formatted times compared as text, so the time order is not chronological.
        int result = this.getStatus().compareTo(o.status);

        if (result == 0) {
            result = -this.getName().compareTo(o.getName());
        }

        if (result == 0) {
            result = -this.getLastModificationFormatted().compareTo(o.getLastModificationFormatted());
        }

        return result;
    }

    /**
     * @return true if the name ends with {@value DbScript#DROP_SCRIPT_SUFFIX}
     */
    public boolean hasDropStatement() {
        return hasDropStatement;
    }

    @Override
    public String toString() {
        return new StringJoiner(" ").add(getName()).add(getStatus().toString()).add(getLastModificationFormatted()).toString();
    }

    /**
     * Declaration order defines the primary sort order in `compareTo`, so reordering these
     * constants changes how scripts sort.
     */
    public enum Status {
        NEW, MANUAL, EXCLUDED, TO_BE_DELETED, APPLIED
    }
}
