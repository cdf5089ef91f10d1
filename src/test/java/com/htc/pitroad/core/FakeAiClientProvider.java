package com.htc.pitroad.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the AI client app's presentation provider: it answers the active check with the
 * agreement it is given and keeps each notice it is sent, numbering them from 1.
 */
public class FakeAiClientProvider extends ContentProvider {

    static volatile boolean agreed = true;
    static final List<String> notices = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        if ("pl_method_isactive".equals(method)) {
            answer.putBoolean("pl_bundle_key_boolean_success", agreed);
        } else if ("pl_method_addnotice".equals(method)) {
            synchronized (notices) {
                notices.add(arg);
                answer.putBoolean("pl_bundle_key_boolean_success", true);
                answer.putLong("pl_bundle_key_long_noticeid", notices.size());
            }
        }
        return answer;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
