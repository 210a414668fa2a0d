/*
 * Stores a content type's id, name and description as a Realm record, copied from a plain
 * ContentType in the constructor and back into a new one by getContentTypeObject.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.ContentType;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ContentTypeRO extends RealmObject {
    @PrimaryKey
    private int id;
    private String contentTypeName;
    private String description;


    public ContentTypeRO(ContentType contentType) {
        this.id = contentType.getId();
        this.contentTypeName = contentType.getContentTypeName();
        this.description = contentType.getDescription();
    }

    /**
     * Realm needs this no-argument constructor; it leaves id 0 and both strings null.
     */
    public ContentTypeRO() {
    }

    public ContentType getContentTypeObject(){
        var m = new ContentType();
        m.setId(this.id);
        m.setContentTypeName(this.contentTypeName);
        m.setDescription(this.description);
        return m;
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


}
