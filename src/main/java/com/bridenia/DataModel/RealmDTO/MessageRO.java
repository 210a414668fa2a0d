/*
 * Persists a message as a Realm record with no primary key, so saved copies are not deduplicated
 * by any field; getMessageObject turns a stored record into a new plain Message carrying all five
 * fields.
 */
package com.bridenia.DataModel.RealmDTO;

import com.bridenia.DataModel.ObjectModel.Message;

import io.realm.RealmObject;

import java.util.Date;

public class MessageRO extends RealmObject {

    private String title;
    private String body;
    private boolean check;
    private Date date;
    private String imageUrl;

    /**
     * No-argument constructor needed by Realm; there is no constructor taking a Message, so
     * records are filled through the setters.
     */
    public MessageRO() {
    }

    /**
     * Returns a new Message on every call, so changing it does not change this record.
     */
    public Message getMessageObject() {
        Message msg = new Message();
        msg.setTitle(this.title);
        msg.setBody(this.body);
        msg.setDate(this.date);
        msg.setCheck(this.check);
        msg.setImageUrl(this.imageUrl);
        return msg;
    }

    //region Getter Setter
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    //endregion
}
