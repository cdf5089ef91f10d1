/*
 * Abstract base for payloads that each render themselves as a JSON string.
 */
package com.htc.pitroad.ai.senders.data;

public abstract class BaseData {
    public abstract String toJson();
}
