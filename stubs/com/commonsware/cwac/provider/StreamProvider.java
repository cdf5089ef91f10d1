// Replacement for cwac-provider's StreamProvider (com.commonsware.cwac.provider.StreamProvider),
// which Maven Central does not serve. A ContentProvider that serves, read-only, the files and
// assets named by the <paths> XML its "com.commonsware.cwac.provider.STREAM_PROVIDER_PATHS"
// meta-data points at. Each child of <paths> maps a name to a root: files-path, cache-path,
// external-files-path, external-cache-path (directories of the app) or asset (the app's
// assets), with an optional path below that root. A content Uri reads
// content://<authority>/<prefix>/<name>/<path of the file below the root>, where the prefix is
// the one getUriPrefix gives for the authority in this process.
package com.commonsware.cwac.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StreamProvider extends ContentProvider {

    private static final String TAG = "StreamProvider";

    private static final String META_DATA_PATHS = "com.commonsware.cwac.provider.STREAM_PROVIDER_PATHS";

    private static final Map<String, String> PREFIXES = new HashMap<String, String>();

    /**
     * One named root of the paths XML: a directory, or a folder of the assets when dir is null.
     */
    private static final class Root {
        final File dir;
        final String assetPath;

        Root(File dir, String assetPath) {
            this.dir = dir;
            this.assetPath = assetPath;
        }
    }

    private final Map<String, Root> roots = new HashMap<String, Root>();
    private String authority;

    /**
     * The first path segment of every Uri this process's provider of that authority serves. It is
     * made once per process, so a Uri handed out in an earlier run no longer opens.
     */
    public static synchronized String getUriPrefix(String authority) {
        String prefix = PREFIXES.get(authority);
        if (prefix == null) {
            prefix = UUID.randomUUID().toString();
            PREFIXES.put(authority, prefix);
        }
        return prefix;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        authority = info.authority.split(";")[0];
        XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_PATHS);
        if (parser == null) {
            // Without its paths the provider serves nothing.
            Log.w(TAG, "Missing " + META_DATA_PATHS + " meta-data for " + authority);
            return;
        }
        try {
            readRoots(context, parser);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Can't read " + META_DATA_PATHS, e);
        } finally {
            parser.close();
        }
    }

    private void readRoots(Context context, XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type != XmlPullParser.START_TAG || "paths".equals(parser.getName())) {
                continue;
            }
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            String path = parser.getAttributeValue(null, "path");
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("<" + tag + "> needs a name");
            }
            Root root;
            if ("asset".equals(tag)) {
                root = new Root(null, trimSlashes(path));
            } else {
                File base = baseDir(context, tag);
                if (base == null) {
                    continue;
                }
                root = new Root(TextUtils.isEmpty(path) ? base : new File(base, path), null);
            }
            roots.put(name, root);
        }
    }

    private static File baseDir(Context context, String tag) {
        if ("files-path".equals(tag)) {
            return context.getFilesDir();
        } else if ("cache-path".equals(tag)) {
            return context.getCacheDir();
        } else if ("external-files-path".equals(tag)) {
            return context.getExternalFilesDir(null);
        } else if ("external-cache-path".equals(tag)) {
            return context.getExternalCacheDir();
        }
        throw new IllegalArgumentException("Unknown <" + tag + "> in " + META_DATA_PATHS);
    }

    private static String trimSlashes(String path) {
        String trimmed = (path == null) ? "" : path.trim();
        while (trimmed.startsWith("/") || trimmed.startsWith(".")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * What a Uri points at: a file, or an asset path when file is null.
     */
    private static final class Target {
        final File file;
        final String asset;

        Target(File file, String asset) {
            this.file = file;
            this.asset = asset;
        }

        String getName() {
            return (file != null) ? file.getName() : asset.substring(asset.lastIndexOf('/') + 1);
        }
    }

    private Target resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !getUriPrefix(authority).equals(segments.get(0))) {
            throw new FileNotFoundException("Not served: " + uri);
        }
        // A segment may hold the root name and the file path together ("name/file"), so the
        // decoded segments are joined before the root name is split off.
        String rest = TextUtils.join("/", segments.subList(1, segments.size()));
        int slash = rest.indexOf('/');
        Root root = (slash > 0) ? roots.get(rest.substring(0, slash)) : null;
        String relative = (slash > 0) ? rest.substring(slash + 1) : "";
        if (root == null || relative.isEmpty()) {
            throw new FileNotFoundException("Not served: " + uri);
        }
        if (root.dir != null) {
            try {
                File dir = root.dir.getCanonicalFile();
                File file = new File(dir, relative).getCanonicalFile();
                if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
                    throw new FileNotFoundException("Outside its root: " + uri);
                }
                return new Target(file, null);
            } catch (IOException e) {
                throw new FileNotFoundException("Can't resolve " + uri);
            }
        }
        for (String part : relative.split("/")) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                throw new FileNotFoundException("Outside its root: " + uri);
            }
        }
        return new Target(null, root.assetPath.isEmpty() ? relative : root.assetPath + "/" + relative);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = resolve(uri);
        if (target.file == null) {
            // An asset lies inside the package file, so it opens only as an asset file.
            throw new FileNotFoundException("Open as an asset file: " + uri);
        }
        return ParcelFileDescriptor.open(target.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = resolve(uri);
        if (target.file != null) {
            return super.openAssetFile(uri, mode);
        }
        try {
            return getContext().getAssets().openFd(target.asset);
        } catch (IOException e) {
            throw new FileNotFoundException("Can't open asset " + target.asset);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target target;
        try {
            target = resolve(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = target.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = getSize(target);
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    private Long getSize(Target target) {
        if (target.file != null) {
            return target.file.length();
        }
        try {
            AssetFileDescriptor afd = getContext().getAssets().openFd(target.asset);
            try {
                return afd.getLength();
            } finally {
                afd.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String name;
        try {
            name = resolve(uri).getName();
        } catch (FileNotFoundException e) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        String type = (dot < 0) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return (type != null) ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
