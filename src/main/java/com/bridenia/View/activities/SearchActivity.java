/*
 * Shows search results passed in the launching intent and keeps a short search history in shared
 * preferences, stored as a JSON array string under "searchHistory". The static helpers serve the
 * suggestion list. getSearchItems merges prefix matches from MainActivity.searchEngine with the
 * newest history entries. getCursor turns that list into a MatrixCursor, and SearchAdapter binds
 * the cursor rows back to the same list by position. AddSearchItemToHistoryLog is the only writer
 * of the history.
 */
package com.bridenia.View.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.bridenia.DataModel.ObjectModel.ActionLog;
import com.bridenia.DataModel.ObjectModel.ActionType;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.TargetType;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.ISortableObject;
import com.bridenia.View.adapter.MediaInfoListAdapter;
import com.bridenia.View.misc.TrackClickListener;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SearchActivity extends BaseActivity {

    /**
     * Upper bound on stored history entries; AddSearchItemToHistoryLog drops the oldest entry once
     * the list grows past it.
     */
    public final static int MaxSearchHistoryQueueSize=5;
    /**
     * Caps both the prefix matches and the history entries in getSearchItems, so one suggestion
     * list holds at most ten items.
     */
    public final static int MaxSearchResultOfHeadMatch=5;
    private final static String TAG="SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            // A non-empty title counts as a submitted search: it is shown in the action bar,
            // logged, and recorded in history as a search so that it lands at the newest end.
            String title=getIntent().getStringExtra("title");
            if(title!=null && title.length()>0){
                actionBar.setTitle("نتایج جستجو برای '"+title+"'");
                ActionLogRO.AddLogToDB(new ActionLog(TargetType.Search, ActionType.UserData, title, -1));
                AddSearchItemToHistoryLog(this,title,true);
            }
            else {
                actionBar.setTitle("نتایج جستجو");
            }
        }
        setContentView(R.layout.activity_search);

        // Results arrive as a serialized album; without one the list stays empty. Tracks keep the
        // order they are given in, with no sorting.
        Album album=(Album)getIntent().getSerializableExtra("album");
        if(album!=null){
            MediaInfoListAdapter adapter =new MediaInfoListAdapter(this,album,new TrackClickListener(this), ISortableObject.SortType.None);
            RecyclerView recyclerView = findViewById(R.id.recyclerView_trackInfo);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reversed slide animation applies only when the activity is actually closing, not
        // when it is just covered by another screen.
        if (isFinishing()) {
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    /**
     * Searches always end up newest, and an existing copy is moved to the end. Other entries go in
     * at the oldest end, and only when absent and the list is below the cap. Example with history
     * [a,b,c,d,e]: searching f gives [a,b,c,d,e,f], then trimming gives [b,c,d,e,f]; searching b
     * gives [a,c,d,e,b]; a non-search x is dropped because the list is full.
     */
    public static void AddSearchItemToHistoryLog(Context context,String search, boolean isFromSearch){
        if(context==null || search==null || search.length()==0)
            return;

        SharedPreferences prefs= context.getSharedPreferences(Constant.PreferencesKey, MODE_PRIVATE);
        List<String> searchHistoryList = new ArrayList<>();
        // Index of the last stored entry equal to search, or -1 if it is absent.
        int existingIndex=-1;
        try{
            JSONArray searchHistoryArray =new JSONArray(prefs.getString("searchHistory", "[]") );
            for (int i=0;i<searchHistoryArray.length();i++){
                searchHistoryList.add(searchHistoryArray.getString(i));
                if(search.equals(searchHistoryArray.getString(i)))
                    existingIndex=i;
            }
        }catch (Exception e) {
            Log.e(TAG, "AddSearchItemToHistoryLog: ",e );
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Searches go to the end (newest); other items are prepended only while there is room
        if(existingIndex>=0 || (!isFromSearch && searchHistoryList.size()>=MaxSearchHistoryQueueSize))
            if(isFromSearch){
                searchHistoryList.remove(existingIndex);
                searchHistoryList.add(search);
            }
            else
                return;
        else if(isFromSearch)
            searchHistoryList.add(search);
        else
            searchHistoryList.add(0,search);

        // At most one entry can go over the cap per call, so removing the oldest entry once
        // restores the limit.
        if(searchHistoryList.size()>MaxSearchHistoryQueueSize)
            searchHistoryList.remove(0);

        SharedPreferences.Editor editor = prefs.edit();
        Gson gson=new Gson();
        editor.putString("searchHistory",gson.toJson(searchHistoryList.toArray()));
        editor.apply();
    }

    /**
     * Builds suggestions for a typed prefix: first up to five keys starting with search, then up
     * to five history entries, newest first, skipping any already present. The returned entry
     * pairs the list with the number of prefix matches. Example: matches [x,y] and history [a,b,x]
     * give [x,y,b,a] with count 2.
     */
    public static Map.Entry<List<String>, Integer> getSearchItems(Context context, String search){
        List<String> searchItems= MainActivity.searchEngine.getKeyStartWith(search, MaxSearchResultOfHeadMatch);
        if(searchItems==null)
            searchItems=new ArrayList<>();


        // Counted before history is appended, so positions below this value are prefix matches.
        int searchItemCount=searchItems.size();
        try {
            SharedPreferences prefs= context.getSharedPreferences(Constant.PreferencesKey, MODE_PRIVATE);
            JSONArray searchHistoryArray =new JSONArray(prefs.getString("searchHistory", "[]") );
            for (int i=0;i<Math.min(MaxSearchResultOfHeadMatch, searchHistoryArray.length());i++){
                // Reads from the end of the array, because new searches are stored last.
                String item = searchHistoryArray.getString(searchHistoryArray.length() - 1 - i);
                if(!searchItems.contains(item))
                    searchItems.add(item);
            }
        }catch (Exception e) {
            Log.e(TAG, "getCursor: ",e );
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return new AbstractMap.SimpleEntry<>(searchItems,searchItemCount);
    }

    /**
     * CursorAdapter needs an "_id" column; it holds the row index here, so cursor position and
     * list index match.
     */
    public static MatrixCursor getCursor(List<String> searchItems){

        if(searchItems==null)
            searchItems=new ArrayList<>();

        String[] columns = new String[]{ "_id", "search_item" };
        // One row array is reused for every row, because addRow copies its values into the cursor.
        Object[] row = new Object[] { 0, "default" };
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < searchItems.size(); i++) {
            row[0] = i;
            row[1] = searchItems.get(i);
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Rows must come from getCursor over the same list, because bindView reads the text from
     * searchItems by cursor position, not from the cursor columns.
     */
    public static class SearchAdapter extends CursorAdapter{

        private final List<String> searchItems;
        private final int searchItemCount;
        private final SearchView searchView;
        private TextView text;
        private ImageView img;

        SearchAdapter(Context context, Cursor cursor, SearchView searchView, List<String> searchItems,int searchItemCount){
            super(context, cursor, false);
            this.searchItems=searchItems;
            this.searchItemCount=searchItemCount;
            this.searchView = searchView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // text and img are shared fields that are overwritten on every bind, so they point
            // only to the most recently bound row.
            text = view.findViewById(R.id.search_item);
            img = view.findViewById(R.id.search_image);
            String item =searchItems.get(cursor.getPosition());
            text.setText(item);
            // Prefix matches get the search icon, and history entries get the history icon.
            img.setImageResource(cursor.getPosition()<searchItemCount?R.drawable.ic_search_white_32dp:R.drawable.ic_history);
            // Tapping a row puts its text in the search view and submits it at once.
            view.setOnClickListener(view1 -> {
                TextView textView = view.findViewById(R.id.search_item);
                searchView.setQuery(textView.getText(), true);
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater==null)
                inflater=LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_search_item, parent, false);

            text = view.findViewById(R.id.search_item);
            img = view.findViewById(R.id.search_image);

            return view;
        }
    }
}
