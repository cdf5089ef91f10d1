// Stand-in for HTC common controls' TileData: the saved data a reminder tile is restored from.
package com.htc.lib1.cc.widget.reminder.drag;

public class TileData {
}
