package com.weltevia.blueprints;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Base of models that turn themselves into a Gson JsonObject.
 */
public abstract class JsonModel {

    public abstract JsonObject toJson();

    /**
     * Serialises the object with Gson, honouring its @SerializedName fields.
     */
    protected JsonObject getJson(Object object) {
        return new Gson().toJsonTree(object).getAsJsonObject();
    }
}
