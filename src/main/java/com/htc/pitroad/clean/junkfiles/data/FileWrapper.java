/*
 * Puts one interface over plain java.io.File objects and DocumentFile objects so a file list can
 * be browsed, checked and deleted the same way. BaseFileWrapper holds the shared checked state,
 * icon, listener, context and DeleteMode; RegularFileWrapper and DocumentFileWrapper supply size,
 * children, names and deletion from their underlying object. getChildren wraps each child anew on
 * every call with the parent's context and mode, so per-wrapper state such as checked, icon or
 * listener is not kept between calls.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.provider.DocumentFile;

import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface FileWrapper extends Selectable {
    public Drawable getIcon();

    public void setIcon(Drawable icon);

    public void setListener(FileWrapper.StateListener listener);

    public void setChecked(boolean checked);

    public boolean isSelected();

    public boolean exists();

    public long getSize();

    public List <FileWrapper> getChildren();

    public boolean isDirectory();

    public boolean isFile();

    public String getName();

    public String getPath();

    public FileWrapper.DeleteMode getMode();

    public boolean delete();

    /**
     * Chooses how RegularFileWrapper deletes: SELF through File.delete, ENHANCER through
     * HspBridge.deleteFile; DocumentFileWrapper is always built with SAF.
     */
    public static enum DeleteMode {
        SELF,
        ENHANCER,
        SAF;

        private DeleteMode() {
        }
    }

    /**
     * Fired only when setChecked actually changes the value.
     */
    public interface StateListener {
        public void onCheckedChanged(FileWrapper fw, boolean selected);
    }

    static class DocumentFileWrapper extends FileWrapper.BaseFileWrapper {
        private final DocumentFile documentFile;

        public DocumentFileWrapper(Context context, DocumentFile file) {
            // The mode is fixed at SAF, and deletion goes through DocumentFile.delete.
            super(context, FileWrapper.DeleteMode.SAF);
            this.documentFile = file;
        }

        public long getSize() {
            return this.documentFile.length();
        }

        public List <FileWrapper> getChildren() {
            DocumentFile[] children = this.documentFile.listFiles();
            List <FileWrapper> result = new ArrayList();

            // A null or empty child array gives an empty list, never null.
            if (children != null && children.length != 0) {
                DocumentFile[] childArray = children;
                int childCount = children.length;

                for (int i = 0; i < childCount; i++) {
                    DocumentFile child = childArray[i];
                    result.add(new FileWrapper.DocumentFileWrapper(this.context, child));
                }
            }

            return result;
        }

        public boolean isDirectory() {
            return this.documentFile.isDirectory();
        }

        public boolean isFile() {
            return this.documentFile.isFile();
        }

        public String getName() {
            return this.documentFile.getName();
        }

        public String getPath() {
            // Returns the document's URI string rather than a file-system path, and logs it at
            // debug level on every call.
            String path = this.documentFile.getUri().toString();
            LogUtil.logDebug("DocumentFileWrapper", "getPath:" + path);
            return path;
        }

        public boolean delete() {
            return this.documentFile.delete();
        }

        public boolean exists() {
            return this.documentFile.exists();
        }
    }

    static class RegularFileWrapper extends FileWrapper.BaseFileWrapper {
        private final File file;
        /**
         * -1 marks that the length has not been read yet; the first getSize reads File.length
         * once, and later calls return that value even if the file changes.
         */
        private long cachedLength;

        public RegularFileWrapper(Context context, File file, FileWrapper.DeleteMode mode) {
            super(context, mode);
            this.cachedLength = -1L;
            this.file         = file;
        }

        public long getSize() {
            if (-1L == this.cachedLength) {
                this.cachedLength = this.file.length();
            }

            return this.cachedLength;
        }

        public List <FileWrapper> getChildren() {
            File[] children      = this.file.listFiles();
            List <FileWrapper> result = new ArrayList();

            // File.listFiles returns null for a non-directory or on an I/O error; both give an
            // empty list here.
            if (children != null && children.length != 0) {
                File[] childArray = children;
                int childCount    = children.length;

                for (int i = 0; i < childCount; i++) {
                    File child = childArray[i];
                    result.add(new FileWrapper.RegularFileWrapper(this.context, child, this.mode));
                }
            }

            return result;
        }

        public boolean isDirectory() {
            return this.file.isDirectory();
        }

        public boolean isFile() {
            return this.file.isFile();
        }

        public String getName() {
            return this.file.getName();
        }

        public String getPath() {
            return this.file.getPath();
        }

        public boolean delete() {
            boolean successful = false;

            // A missing file counts as a failed delete, not a success.
            if (!this.file.exists()) {
                LogUtil.logDebug("FileWrapper", "try to delete a none-existing file:" + this.file.getPath());
            } else {
                // Only SELF and ENHANCER delete here; any other mode leaves successful false.
                switch (this.mode) {
                    case ENHANCER:
                        successful = HspBridge.getInstance().deleteFile(this.context, this.file.getPath());
                        break;

                    case SELF:
                        successful = this.file.delete();
                }
            }

            return successful;
        }

        public boolean exists() {
            return this.file.exists();
        }
    }

    /**
     * Nested in the interface and so implicitly static; new wrappers start checked, with no icon
     * or listener.
     */
    public abstract class BaseFileWrapper implements FileWrapper {
        protected final FileWrapper.DeleteMode mode;
        protected final Context context;
        private boolean checked;
        private Drawable icon;
        private FileWrapper.StateListener listener;

        public BaseFileWrapper(Context context, FileWrapper.DeleteMode mode) {
            this.checked  = true;
            this.icon     = null;
            this.listener = null;
            this.mode     = mode;
            this.context  = context;
        }

        public boolean isSelected() {
            return this.checked;
        }

        public void setChecked(boolean checked) {
            // Skipping unchanged values keeps the listener quiet on repeated calls, e.g.
            // setChecked(true) on an already checked wrapper does nothing.
            if (checked != this.checked) {
                this.checked = checked;

                if (this.listener != null) {
                    this.listener.onCheckedChanged(this, this.isSelected());
                }
            }
        }

        public FileWrapper.DeleteMode getMode() {
            return this.mode;
        }

        public Drawable getIcon() {
            return this.icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        /**
         * Gives the path, or the URI string for documents, when a wrapper is turned into a string.
         */
        public String toString() {
            return this.getPath();
        }

        public void setListener(FileWrapper.StateListener listener) {
            this.listener = listener;
        }
    }
}
