package com.htc.pitroad.applock.ui.pattern;

import java.util.List;

/**
 * Turns a drawn pattern into the text that is hashed and stored as the password.
 */
public class PatternConverter {

    /**
     * One digit per cell in drawing order, 1 to 9 row by row from the top left, so four cells
     * give four characters. For example, the top row drawn left to right gives "123". A null
     * pattern gives null.
     */
    public static String patternToString(List<PatternView.PatternCell> pattern) {
        if (pattern == null) {
            return null;
        }

        final StringBuilder builder = new StringBuilder(pattern.size());
        for (PatternView.PatternCell cell : pattern) {
            builder.append(cell.getRow() * 3 + cell.getColumn() + 1);
        }
        return builder.toString();
    }
}
