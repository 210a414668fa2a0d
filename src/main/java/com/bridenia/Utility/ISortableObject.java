/*
 * Contract for objects that report and apply one of a fixed set of sort orders.
 */
package com.bridenia.Utility;

public interface ISortableObject {
    SortType getSortType();
    void sortObject(SortType sortType);

    enum SortType {
        None, Title, Speaker, Newest, MostDownload, Popularity
    }
}
