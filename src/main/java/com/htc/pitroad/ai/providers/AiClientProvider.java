package com.htc.pitroad.ai.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.htc.pitroad.ai.providers.handlers.BaseAiHandler;
import com.htc.pitroad.ai.providers.handlers.LowStorageHandler;
import com.htc.pitroad.ai.providers.handlers.PowerOptimizationPlanHandler;
import com.htc.pitroad.ai.providers.handlers.RarelyUsedAppsHandler;
import com.htc.pitroad.ai.providers.handlers.SmartBoostHandler;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the AI client app's calls about the suggestion cards this app sent it: the user's
 * feedback on a card, and the user's choice to carry a card out. The arg of call() is the JSON of
 * DataFromAiClient; the card is matched to its handler by event name (tracking id) or boost name.
 * The answer bundle carries pl_bundle_key_boolean_success, true when a handler took the call.
 */
public class AiClientProvider extends ContentProvider {
    private static final String TAG = "Ai AiClientProvider";

    public static final String METHOD_FEEDBACK = "pl_method_feedback";
    public static final String METHOD_EXECUTION = "pl_method_execution";
    private static final String SUCCESS_KEY = "pl_bundle_key_boolean_success";

    private final List<BaseAiHandler> handlers = new ArrayList<>();

    @Override
    public boolean onCreate() {
        handlers.add(new LowStorageHandler());
        handlers.add(new RarelyUsedAppsHandler());
        handlers.add(new SmartBoostHandler());
        handlers.add(new PowerOptimizationPlanHandler());
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        LogUtil.logDebug(TAG, "[call] method=" + method + ", arg=" + arg);
        Bundle result = new Bundle();
        result.putBoolean(SUCCESS_KEY, false);

        DataFromAiClient data = DataFromAiClient.fromJson(arg);
        BaseAiHandler handler = findHandler(data);
        if (handler == null) {
            LogUtil.logWarning(TAG, "[call] no handler for " + arg);
            return result;
        }

        if (METHOD_FEEDBACK.equals(method)) {
            handler.handleFeedback(getContext(), data);
        } else if (METHOD_EXECUTION.equals(method)) {
            handler.handleExecution(getContext(), data);
        } else {
            LogUtil.logWarning(TAG, "[call] unknown method " + method);
            return result;
        }
        result.putBoolean(SUCCESS_KEY, true);
        return result;
    }

    private BaseAiHandler findHandler(DataFromAiClient data) {
        if (data == null) {
            return null;
        }
        for (BaseAiHandler handler : handlers) {
            if (handler.getTrackingId().equals(data.getEventName())
                    || handler.getBoostName().equals(data.getBoostName())) {
                return handler;
            }
        }
        return null;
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
