/*
 * Holds one SQL script: its name, its text kept in a temporary SQL virtual file, a status and an
 * optional last-modification time. The text lives only in that file, so getText and setText read
 * and write its byte contents rather than a field. Whether the script counts as a drop script
 * comes from its name's suffix and is recomputed whenever the name changes. Scripts sort by status
 * order, then by name descending, then by formatted time descending.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.util.TempSqlVirtualFile;
import com.telsaria.studio.backend.util.TempVirtualFile;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.StringJoiner;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbScript implements Comparable<DbScript> {
    private static final String DROP_SCRIPT_SUFFIX = "_DropScript.sql";

    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);

    private String name;

    private TempVirtualFile file;

    private Status status;

    @Nullable
    private LocalDateTime lastTimeModification;

    private boolean hasDropStatement;

    public DbScript(String name, String text, Status status, @Nullable LocalDateTime lastTimeModification) {
        this.name = name;
        // Only NEW and MANUAL scripts start with a writable file, while setStatus later sets
        // writability from NEW alone.
        this.file = new TempSqlVirtualFile(name, text, status == Status.NEW || status == Status.MANUAL);
        this.status = status;
        this.lastTimeModification = lastTimeModification;
        // For example, the name "V1_DropScript.sql" sets this to true and "V1.sql" leaves it
        // false.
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
            // Bytes are decoded with the platform default charset, the same one setText uses to
            // encode them.
            return new String(file.contentsToByteArray());
        } catch (IOException e) {
            // unreadable content is shown as empty text
        }

        return "";
    }

    @SneakyThrows
    public void setText(String text) {
        // @SneakyThrows lets an IOException from setBinaryContent escape unchecked instead of
        // being declared.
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
            // Any failure while changing writability is swallowed, so the new status is kept even
            // if the file rejects the change.
            this.getFile().setWritable(status == Status.NEW);
        } catch (Exception ignored) {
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
        // Enum comparison follows declaration order, so NEW sorts first and APPLIED last.
        int compare = getStatus().compareTo(o.status);
        if (compare == 0) {
            // Negated so names sort descending; "b.sql" comes before "a.sql".
            compare = -getName().compareTo(o.getName());
        }

        if (compare == 0) {
            // Compares the localized strings rather than the dates; a script without a time
            // formats to "" and, once negated, sorts after one that has a time.
            compare = -getLastModificationFormatted().compareTo(o.getLastModificationFormatted());
        }

        return compare;
    }

    public boolean hasDropStatement() {
        return hasDropStatement;
    }

    @Override
    public String toString() {
        // A missing time still adds an empty field, leaving a trailing space.
        StringJoiner stringJoiner = new StringJoiner(" ");

        return stringJoiner
                .add(getName())
                .add(getStatus().toString())
                .add(getLastModificationFormatted())
                .toString();
    }

    public enum Status {
        NEW, MANUAL, EXCLUDED, TO_BE_DELETED, APPLIED
    }
}
