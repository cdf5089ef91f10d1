/*
 * A File whose full text is read once at construction and kept in content, which subclasses parse.
 * length reports that cached text's length instead of querying the file. Parcelling sends the
 * absolute path and the content, so an unparceled copy never reads the file again.
 */
package com.htc.pitroad.boost.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcFile extends File implements Parcelable {
    public final String content;

    protected ProcFile(final String path) throws IOException {
        super(path);
        content = readFile(path);
    }

    protected ProcFile(final Parcel in) {
        super(in.readString());
        content = in.readString();
    }

    /**
     * Joins lines with '\n' with no trailing newline; an empty file yields "null" because the
     * first readLine result is appended without a null check. The finally block closes the reader
     * even when a read throws.
     */
    protected static String readFile(final String path) throws IOException {
        final StringBuilder text = new StringBuilder();
        final BufferedReader br = new BufferedReader(new FileReader(path));
        try {
            text.append(br.readLine());
            String line;
            while ((line = br.readLine()) != null) {
                text.append('\n').append(line);
            }
        } finally {
            br.close();
        }
        return text.toString();
    }

    @Override
    public long length() {
        return content.length();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Path then content, the same order the Parcel constructor reads them.
        out.writeString(getAbsolutePath());
        out.writeString(content);
    }

    public static final Parcelable.Creator<ProcFile> CREATOR = new Parcelable.Creator<ProcFile>() {
        @Override
        public ProcFile createFromParcel(final Parcel in) {
            return new ProcFile(in);
        }

        @Override
        public ProcFile[] newArray(final int size) {
            return new ProcFile[size];
        }
    };
}
