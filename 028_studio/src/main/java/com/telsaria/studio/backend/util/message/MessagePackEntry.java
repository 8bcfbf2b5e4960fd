/*
 * Pairs one trimmed pack name with its character offset in the comma-separated list it came from.
 */
package com.telsaria.studio.backend.util.message;

public class MessagePackEntry {
    public final String pack;
    public final int pos;

    public MessagePackEntry(String pack, int pos) {
        this.pack = pack;
        this.pos = pos;
    }
}
