/*
 * Describes a media type by id, name and description, built either through setters or from a JSON
 * object whose keys are all optional.
 */
package com.bridenia.DataModel.ObjectModel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaType implements Serializable {

    private int id;
    private String mediaTypeName;
    private String description;

    public MediaType() {
    }

    /**
     * Missing keys keep their defaults of 0 or null. A JSONException only prints its stack trace,
     * and fields read before it stay set.
     */
    public MediaType(JSONObject jsonObject) {
        try {
            if (jsonObject.has("MediaTypeId"))
                id = jsonObject.getInt("MediaTypeId");
            if (jsonObject.has("MediaTypeName"))
                mediaTypeName = jsonObject.getString("MediaTypeName");
            if (jsonObject.has("Description"))
                description = jsonObject.getString("Description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getMediaTypeName() {
        return mediaTypeName;
    }

    public String getDescription() {
        return description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMediaTypeName(String mediaTypeName) {
        this.mediaTypeName = mediaTypeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
