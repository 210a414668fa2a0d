/*
 * Resolves an AppLayoutItem into the Realm data it refers to. getFolderList returns matching
 * folders and getAlbum returns one album, both chosen by the item's layout content type and
 * content item id. Each method opens and closes its own default Realm instance and calls
 * getFolderObject or getAlbumObject on the results while that instance is still open. Errors are
 * logged and sent to Crashlytics, and the method then returns an empty list or null instead of
 * throwing. The two id helpers flatten a folder's albums, or a list of folders, into ids.
 */
package com.bridenia.View.misc;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.Api.BaseInfoParser;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.AppLayoutItem;
import com.bridenia.DataModel.ObjectModel.Folder;
import com.bridenia.DataModel.RealmDTO.AlbumRO;
import com.bridenia.DataModel.RealmDTO.FolderRO;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class AppLayoutParser {
    private static final String TAG = "AppLayoutParser";
    public AppLayoutParser() {
    }
    /**
     * Returns an empty list when the type matches no case, when nothing matches the query, or on
     * error.
     */
    public static List<Folder> getFolderList(AppLayoutItem obj) {
        List<Folder> folderList = new ArrayList<>();

        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<FolderRO> folderROS = null;
            int layoutContentType = obj.getLayoutContentType();
            // Types 2/7, 3/8 and 4/9 each use their own BaseInfoParser base id. An id of 0 or more
            // selects systemCode equal to base + id, for example base + 5. A negative id selects
            // every systemCode from base to base + virtualAlbumsIdRange, both ends included, since
            // Realm's between is inclusive. Types 1 and 5 use fixed offsets 3 and 2 from
            // userFavoriteAlbumsBaseId, and type 12 matches the folder's own id.
            switch (layoutContentType) {
                case 2:
                case 7:
                    if (obj.getContentItemId() >= 0)
                        folderROS = realm.where(FolderRO.class).equalTo("systemCode", BaseInfoParser.occasionAlbumsBaseId + obj.getContentItemId()).findAll();
                    else
                        folderROS = realm.where(FolderRO.class).between("systemCode", BaseInfoParser.occasionAlbumsBaseId, BaseInfoParser.occasionAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange).findAll();

                    break;
                case 3:
                case 8:
                    if (obj.getContentItemId() >= 0)
                        folderROS = realm.where(FolderRO.class).equalTo("systemCode", BaseInfoParser.speakerAlbumsBaseId + obj.getContentItemId()).findAll();
                    else
                        folderROS = realm.where(FolderRO.class).between("systemCode", BaseInfoParser.speakerAlbumsBaseId, BaseInfoParser.speakerAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange).findAll();
                    break;
                case 4:
                case 9:
                    if (obj.getContentItemId() >= 0)
                        folderROS = realm.where(FolderRO.class).equalTo("systemCode", BaseInfoParser.categoryAlbumsBaseId + obj.getContentItemId()).findAll();
                    else
                        folderROS = realm.where(FolderRO.class).between("systemCode", BaseInfoParser.categoryAlbumsBaseId, BaseInfoParser.categoryAlbumsBaseId + BaseInfoParser.virtualAlbumsIdRange).findAll();
                    break;
                case 1:
                    folderROS = realm.where(FolderRO.class).equalTo("systemCode", BaseInfoParser.userFavoriteAlbumsBaseId + 3).findAll();
                    break;
                case 5:
                    folderROS = realm.where(FolderRO.class).equalTo("systemCode", BaseInfoParser.userFavoriteAlbumsBaseId + 2).findAll();
                    break;
                case 12:
                    folderROS = realm.where(FolderRO.class).equalTo("id", obj.getContentItemId()).findAll();
                    break;
            }
            // The null check covers content types with no case above.
            if (folderROS != null && folderROS.size() > 0)
                for (FolderRO item : folderROS) {
                    // Conversion happens inside the try, so each managed FolderRO is read while
                    // the Realm is still open.
                    folderList.add(item.getFolderObject());
                }
        } catch (Exception e) {
            Log.e(TAG, "getFolderList: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return folderList;
    }
    /**
     * Returns null for any type other than 11, 10 or 6, when no album matches, or on error. Types
     * 11 and 10 take the first album with systemCode userFavoriteAlbumsBaseId + 3 or + 2, the same
     * offsets as folder types 1 and 5.
     */
    public static Album getAlbum(AppLayoutItem obj) {
        Album result = null;

        try (Realm realm = Realm.getDefaultInstance()) {

            int layoutContentType = obj.getLayoutContentType();
            switch (layoutContentType) {
                case 11:
                    AlbumRO albumByCode3 = realm.where(AlbumRO.class).equalTo("systemCode", BaseInfoParser.userFavoriteAlbumsBaseId + 3).findFirst();
                    if (albumByCode3 != null)
                        result = albumByCode3.getAlbumObject();
                    break;
                case 10:
                    AlbumRO albumByCode2 = realm.where(AlbumRO.class).equalTo("systemCode", BaseInfoParser.userFavoriteAlbumsBaseId + 2).findFirst();
                    if (albumByCode2 != null)
                        result = albumByCode2.getAlbumObject();
                    break;
                case 6:
                    AlbumRO albumById = realm.where(AlbumRO.class).equalTo("id", obj.getContentItemId()).findFirst();
                    // Type 6 also yields null when the album is found but its media list is empty.
                    if (albumById != null && albumById.getMediaList().size() > 0)
                        result = albumById.getAlbumObject();
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "getAlbum: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }


    /**
     * Keeps the order of getAlbumList, including any repeated ids; a folder with no albums gives
     * an empty list.
     */
    public static ArrayList<Integer> getAlbumListIds(Folder obj) {
        ArrayList<Integer> idList = new ArrayList<>();
        for (Album item : obj.getAlbumList()) {
            idList.add(item.getId());
        }
        return idList;
    }

    /**
     * Keeps the input order, one id per folder, and returns an empty list for an empty input.
     */
    public static ArrayList<Integer> getFolderListIds(List<Folder> obj) {
        ArrayList<Integer> idList = new ArrayList<>();
        for (Folder item : obj) {
            idList.add(item.getId());
        }
        return idList;
    }

}
