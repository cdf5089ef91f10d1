package com.htc.pitroad.boost.model;

import java.io.IOException;

/**
 * A process read from /proc with the uid that owns it, so that its packages can be looked up.
 */
public class AndroidAppProcess extends AndroidProcess {
    public final int uid;
    public final String processName;

    /**
     * Throws ProcessReadException when /proc/&lt;pid&gt;/status gives no uid, and IOException when
     * the process files cannot be read, for example because the process has exited.
     */
    public AndroidAppProcess(int pid) throws IOException, ProcessReadException {
        super(pid);
        processName = cmdline;
        uid = getStatus().getUid();
        if (uid < 0) {
            throw new ProcessReadException(pid);
        }
    }

    public static final class ProcessReadException extends IOException {
        public ProcessReadException(int pid) {
            super(String.format("Error reading uid of process %d", pid));
        }
    }
}
