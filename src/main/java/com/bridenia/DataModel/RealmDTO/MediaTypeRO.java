/*
 * Stores a media type as a Realm record keyed by id and converts between it and the plain
 * MediaType object. The copy constructor fills all three fields from a MediaType, and
 * getMediaTypeObject builds a fresh MediaType from them, so callers outside Realm work with the
 * plain object.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.MediaType;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MediaTypeRO extends RealmObject {

    @PrimaryKey
    private int id;
    private String mediaTypeName;
    private String description;

    public MediaTypeRO() {

    }

    public MediaTypeRO(MediaType mtype) {
        this.id = mtype.getId();
        this.mediaTypeName = mtype.getMediaTypeName();
        this.description = mtype.getDescription();
    }

    public MediaType getMediaTypeObject() {
        MediaType type = new MediaType();
        type.setId(this.id);
        type.setMediaTypeName(this.mediaTypeName);
        type.setDescription(this.description);
        return type;
    }

    //region getter setter
    public int getId() {
        return id;
    }

    public String getMediaTypeName() {
        return mediaTypeName;
    }

    public String getDescription() {
        return description;
    }
    //endregion

}
