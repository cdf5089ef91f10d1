// Stand-in for HTC common controls' ReminderConfig: whether reminder tiles are used by tapping
// (interaction mode) rather than by dragging. Dragging is the mode unless the host turns
// interaction on.
package com.htc.lib1.cc.widget.reminder.config;

public class ReminderConfig {

    private static volatile boolean interactionEnabled = false;

    private ReminderConfig() {
    }

    public static boolean isInteractionEnabled() {
        return interactionEnabled;
    }
}
