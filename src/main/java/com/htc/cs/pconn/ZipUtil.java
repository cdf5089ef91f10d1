/*
 * Compresses and unpacks whole byte arrays in the gzip format in memory; HttpSender calls
 * gzipCompress to pack a POST body. Both methods turn null input into null, empty input into an
 * empty array, and log and return null when the stream throws.
 */
package com.htc.cs.pconn;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class ZipUtil {
    private static final String TAG = "pconn";

    public static byte[] gzipCompress(byte[] inBytes, boolean debugEnabled) {
        byte[] outBytes = null;
        if (inBytes != null) {
            // An empty array comes back empty rather than as a gzip stream, so it cannot be fed to
            // a gzip reader.
            if (inBytes.length == 0 ) {
                outBytes = new byte[0];
            } else {
                try {
                    if (debugEnabled) Log.d(TAG, "inBytes=[" + inBytes.length + "]");

                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    GZIPOutputStream outs = new GZIPOutputStream(byteOut);
                    outs.write(inBytes, 0, inBytes.length);
                    // finish writes the gzip trailer before the bytes are taken; the 10-byte
                    // header and 8-byte trailer make tiny inputs grow, e.g. 5 bytes become more
                    // than 18.
                    outs.finish();
                    outs.close();

                    outBytes = byteOut.toByteArray();
                    if (debugEnabled && outBytes != null) Log.d(TAG, "outBytes.length=[" + outBytes.length + "]");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return outBytes;
    }

    public static byte[] gzipDecompress(byte[] inBytes, boolean debugEnabled) {
        byte[] outBytes = null;
        if (inBytes != null) {
            if (inBytes.length == 0 ) {
                outBytes = new byte[0];
            } else {
                try {
                    if (debugEnabled) Log.d(TAG, "inBytes=[" + inBytes.length + "]");

                    ByteArrayInputStream byteIn = new ByteArrayInputStream(inBytes);
                    GZIPInputStream ins = new GZIPInputStream(byteIn);
                    byte[] buf = new byte[1024];
                    int num = -1;
                    byte[] temp = null;
                    try {
                        // Each chunk makes a new array and copies everything read so far, e.g.
                        // 2500 bytes might arrive as 1024, 1024 and 452, giving arrays of 1024,
                        // 2048 and 2500.
                        while ((num = ins.read(buf)) > 0) {
                            if (temp == null || temp.length == 0) {
                                temp = new byte[num];
                                System.arraycopy(buf, 0, temp, 0, num);
                            } else {
                                byte[] result = new byte[temp.length + num];
                                System.arraycopy(temp, 0, result, 0, temp.length);
                                System.arraycopy(buf, 0, result, temp.length, num);
                                temp = new byte[result.length];
                                System.arraycopy(result, 0, temp, 0, result.length);
                            }
                        }
                    } finally {
                        ins.close();
                    }
                    // temp is still null when the stream yields no bytes, so such input returns
                    // null rather than an empty array.
                    outBytes = temp;
                    if (debugEnabled && outBytes != null) Log.d(TAG, "outBytes.length=[" + outBytes.length + "]");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return outBytes;
    }
}
