/*
 * Describes a content type by id, name and description, built either through setters or from a
 * JSON object whose keys are all optional.
 */
package com.bridenia.DataModel.ObjectModel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentType implements Serializable {

    private int id;
    private String contentTypeName;
    private String description;

    public ContentType() {
    }

    /**
     * Missing keys keep their defaults of 0 or null. A JSONException only prints its stack trace,
     * and fields read before it stay set.
     */
    public ContentType(JSONObject jsonObject) {
        try {
            if (jsonObject.has("ContentTypeId"))
                id = jsonObject.getInt("ContentTypeId");
            if (jsonObject.has("ContentTypeName"))
                contentTypeName = jsonObject.getString("ContentTypeName");
            if (jsonObject.has("Description"))
                description = jsonObject.getString("Description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public String getDescription() {
        return description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setContentTypeName(String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
