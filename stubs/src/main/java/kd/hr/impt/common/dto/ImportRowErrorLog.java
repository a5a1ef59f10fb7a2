/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

/** The messages written for the sheet rows of one bill. */
public class ImportRowErrorLog {

    private final int startIndex;

    private final int endIndex;

    private final List<String> messages = new ArrayList<>();

    public ImportRowErrorLog(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public List<String> getMessages() {
        return messages;
    }
}
