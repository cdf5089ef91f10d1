package com.htc.pitroad.ai.providers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * One call from the AI client about a suggestion card, parsed from the JSON it passes: the card's
 * event name (the handler's tracking id), its boost name, and the user's feedback ("like" or
 * "dislike") when the call is a feedback.
 */
public class DataFromAiClient {

    String event_name;
    String boost_name;
    String feedback;

    /** Returns null for null, empty or malformed JSON. */
    public static DataFromAiClient fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, DataFromAiClient.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public String getEventName() {
        return event_name;
    }

    public String getBoostName() {
        return boost_name;
    }

    public String getFeedBack() {
        return feedback;
    }
}
