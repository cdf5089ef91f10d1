/*
 * Builds text descriptions of crashes from the deepest cause in a throwable's chain.
 * getDescription puts the root cause's simple class name in front of describeStack's output, and
 * ExceptionReporter also uses describeStack on its own as an event label.
 */
package com.htc.pitroad.bi.exception;

import com.htc.pitroad.bi.BiUtils;

public class ExceptionParser implements com.google.android.gms.analytics.ExceptionParser {

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        // Get root cause
        Throwable e = rootCause(throwable);

        StringBuilder description = new StringBuilder();

        if(e == null) {
            description.append("UnknownCause");
        } else {
            BiUtils.BiLog.debug("BiGAExParser", "[getDescription] throwable = " + e);
            // Exception type followed by message, stack and thread name
            description.append(e.getClass().getSimpleName())
                    .append(":").append(System.lineSeparator())
                    .append(ExceptionParser.describeStack(threadName, e));

            BiUtils.BiLog.debug("BiGAExParser", "[getDescription] stack = " + description.toString());
        }

        return description.toString();
    }

    public static String describeStack(String threadName, Throwable error) {
        String stack;
        if(error != null) {
            Throwable root = rootCause(error);
            String message = root.getMessage();
            String head = message + ":" + System.lineSeparator();
            StackTraceElement[] stacks = root.getStackTrace();

            String traces = "";
            // At most 99 frames of the root cause are kept, joined by " <-" and a line break. E.g.
            // a root with message "boom" and two frames on thread "main" gives "boom:", newline,
            // "A:run@10 <-", newline, "B:call@5{main}"; a null message prints as "null".
            for(int irc = 0; irc < 99 && irc < stacks.length; irc++) {
                if(irc != 0) {
                    traces += " <-" + System.lineSeparator();
                }
                traces += formatElement(stacks[irc]);
            }

            stack = head + traces;
            stack += ("{" + threadName + "}");
        } else {
            stack = "NotValidMessageOrStack";
        }

        return stack;
    }

    private static String formatElement(StackTraceElement element) {
        String elementDesc;
        if(element != null) {
            elementDesc = element.getClassName() +  ":" + element.getMethodName() + "@" + element.getLineNumber();
        } else {
            elementDesc = "UnknownStack";
        }
        return elementDesc;
    }

    protected static Throwable rootCause(Throwable error) {
        if (error != null) {
            Throwable cause;
            // Follows getCause until it returns null, so the last throwable in the chain is
            // returned; a throwable with no cause is returned itself and null stays null.
            while ((cause = error.getCause()) != null) {
                error = cause;
            }
        }
        return error;
    }
}
