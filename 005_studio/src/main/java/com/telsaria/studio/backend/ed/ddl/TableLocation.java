package com.telsaria.studio.backend.ed.ddl;

/**
 * Where a table's "-- begin TABLE" ... "-- end TABLE" block sits in an init script: the whole block
 * and the content between its markers, as character offsets (end exclusive). NOT_FOUND stands for
 * a missing block and is compared by identity.
 */
public class TableLocation {

    public static final TableLocation NOT_FOUND = new TableLocation(-1, -1, -1, -1);

    private final int blockBegin;
    private final int blockEnd;
    private final int blockContentBegin;
    private final int blockContentEnd;

    public TableLocation(int blockBegin, int blockEnd, int blockContentBegin, int blockContentEnd) {
        this.blockBegin = blockBegin;
        this.blockEnd = blockEnd;
        this.blockContentBegin = blockContentBegin;
        this.blockContentEnd = blockContentEnd;
    }

    public int getBlockBegin() {
        return blockBegin;
    }

    public int getBlockEnd() {
        return blockEnd;
    }

    public int getBlockContentBegin() {
        return blockContentBegin;
    }

    public int getBlockContentEnd() {
        return blockContentEnd;
    }
}
