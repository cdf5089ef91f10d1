package com.htc.pitroad.clean.appmanager.customization;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

/**
 * This class reads a bundle from the customization settings.
 */
public class CustomizationReader {

    /**
     * This method loads a group of settings from the customization settings provider.
     *
     * @param context      The context to access the settings database
     * @param categoryName An application defined name, which is a unique string that refers to its owner
     * @param moduleName   A local name, which must be unique within the category
     * @return A SettingsBundle holding the loaded bundle, or holding null if nothing could be read.
     * @throws IllegalArgumentException if any argument is null or empty.
     */
    public static SettingsBundle readBundle(Context context, String categoryName, String moduleName) {
        // Invalid arguments
        if (context == null || categoryName == null || categoryName.length() == 0 || moduleName == null || moduleName.length() == 0) {
            String msg = "The context, categoryName and moduleName must be not null. \n";
            msg += "context: " + context + "\n";
            msg += "categoryName: " + categoryName + "\n";
            msg += "moduleName: " + moduleName + "\n";
            throw new IllegalArgumentException(msg);
        }

        // The row is addressed by joining category and module with an underscore, so "Settings"
        // and "list" look up "Settings_list".
        Uri uri = Uri.parse("content://customization_settings/SettingTable/" + categoryName + "_" + moduleName);
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null) { // Failed if the returned cursor is null
            return new SettingsBundle(null);
        }

        int columnIndex = cursor.getColumnIndex("value");
        if (columnIndex == -1) { // Failed if unable to find the column
            cursor.close();
            return new SettingsBundle(null);
        }

        // On an empty cursor moveToFirst leaves it after the last row, which the next check
        // catches.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) { // Failed if unable to find the record
            cursor.close();
            return new SettingsBundle(null);
        }

        byte[] rawBundle = cursor.getBlob(columnIndex);
        Bundle bundle = unmarshallBundle(rawBundle);
        cursor.close();

        return new SettingsBundle(bundle);
    }

    private static Bundle unmarshallBundle(byte[] rawBundle) {
        Parcel parcel = Parcel.obtain();
        // unmarshall leaves the read position at the end, so it must be reset to 0 before the
        // bundle can be read.
        parcel.unmarshall(rawBundle, 0, rawBundle.length);
        parcel.setDataPosition(0);
        Bundle bundle = new Bundle();
        bundle.readFromParcel(parcel);
        parcel.recycle();

        return bundle;
    }
}
