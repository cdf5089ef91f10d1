/*
 * Wraps a File or DocumentFile in the matching FileWrapper; anything else, null included, throws a
 * RuntimeException.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.htc.pitroad.clean.junkfiles.data.FileWrapper.BaseFileWrapper;

import java.io.File;

public class FileWrapperFactory {
    public FileWrapperFactory() {
    }

    public static FileWrapper create(Context context, Object file, FileWrapper.DeleteMode mode) {
        BaseFileWrapper fileWrapper = null;

        if (file instanceof File) {
            fileWrapper = new FileWrapper.RegularFileWrapper(context, (File)file, mode);
        } else {
            if (!(file instanceof DocumentFile)) {
                throw new RuntimeException("Not supported parameters:" + file);
            }

            // The mode argument is not passed on here; document wrappers are always SAF.
            fileWrapper = new FileWrapper.DocumentFileWrapper(context, (DocumentFile)file);
        }

        return fileWrapper;
    }
}
