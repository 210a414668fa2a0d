/*
 * The kind of user action recorded in an action log. ActionLog maps each constant to its numeric
 * code, and ActionLogRO stores the constant's name.
 */
package com.bridenia.DataModel.ObjectModel;

public enum ActionType {
    Open, Download, Like, Follow, UserData, UnLike, UnFollow
}
