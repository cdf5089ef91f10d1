/*
 * Stores boolean flags as empty marker files in a csbi_flags directory under the app's files
 * directory. A flag is read by checking whether its file exists, and set by creating or deleting
 * the file. A reversed flag's file name ends in .rev and its meaning is inverted, so it reads as
 * set when the file is absent.
 */
package com.htc.BiLogClient.logging;

import android.content.Context;

import java.io.File;

public class FileFlags
{
    private static File flagDir = null;
    /**
     * The directory location comes from the first context seen, but the directory is recreated on
     * any call that finds it missing.
     */
    private static synchronized File getFlagDir(Context context)
    {
        if (flagDir == null) {
            flagDir = new File(context.getFilesDir(), "csbi_flags");
        }
        if (!flagDir.exists()) {
            flagDir.mkdirs();
        }
        return flagDir;
    }

    public static class Flag
    {
        final String name;
        final boolean reversed;

        public Flag(String name, boolean reversed)
        {
            this.reversed = reversed;
            // Example: Flag("bi.enabled", true) uses the file bi.enabled.rev.
            this.name = name + (reversed ? ".rev" : "");
        }
    }

    public static boolean isFlagSet(Context context, Flag flag)
    {
        File flagFile = new File(getFlagDir(context), flag.name);
        return flag.reversed ? !flagFile.exists() : flagFile.exists();
    }

    public static void setFlag(Context context, Flag flag, boolean on)
    {
        File flagFile = new File(getFlagDir(context), flag.name);
        boolean reversed = flag.reversed;
        // A reversed flag is set when its file is absent
        if (reversed) {
            on = !on;
        }
        // Create and delete failures are logged, not thrown; the boolean that delete returns is
        // ignored.
        if (on)
        {
            if (!flagFile.exists()) {
                try
                {
                    flagFile.createNewFile();
                }
                catch (Exception ex)
                {
                    Logger.error("FileFlagsHelper", "Failed to create flag " + flag.name + "!!!", ex);
                }
            }
        }
        else
        {
            try
            {
                flagFile.delete();
            }
            catch (Exception ex)
            {
                Logger.error("FileFlagsHelper", "Failed to delete flag " + flag.name + "!!!", ex);
            }
        }
    }

}
