/*
 * The kind of object an action log entry refers to. ActionLog maps each constant to its numeric
 * code, and ActionLogRO stores the constant's name.
 */
package com.bridenia.DataModel.ObjectModel;

public enum TargetType {
    Media, Album, Speaker, Category, Occasion, Tag, Application, Search, TrackList, Settings, Comment
}
