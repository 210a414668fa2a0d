/*
 * Shows the signed-in user's download history in a vertical list with three bold header labels.
 * The history is requested from the server with the stored user's phone number when the view is
 * built and on each swipe-to-refresh. The response's "ua" array is turned into DownloadItem
 * objects and handed to a new DownloadHistoryAdapter. The refresh spinner is switched on before
 * the first request and switched off when a response arrives, or at once when no user is stored.
 */
package com.bridenia.View.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridenia.Api.ApiService;
import com.bridenia.DataModel.ObjectModel.DownloadItem;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.R;
import com.bridenia.View.adapter.DownloadHistoryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadHistoryFragment extends Fragment {

    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    public DownloadHistoryFragment() {
    }

    public static DownloadHistoryFragment newInstance() {

        return new DownloadHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_history, container, false);
        loadLayout(view);
        return view;
    }

    void loadLayout(View view) {
        recyclerView = view.findViewById(R.id.download_history_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        TextView header1 = view.findViewById(R.id.download_history_header1);
        // Keeps each header's current typeface and makes it bold.
        header1.setTypeface(header1.getTypeface(), Typeface.BOLD);
        TextView header2 = view.findViewById(R.id.download_history_header2);
        header2.setTypeface(header2.getTypeface(), Typeface.BOLD);
        TextView header3 = view.findViewById(R.id.download_history_header3);
        header3.setTypeface(header3.getTypeface(), Typeface.BOLD);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_downloadHistory_layout);
        // The spinner is shown before the first request so the user sees loading until the
        // response callback clears it.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);

        refresh();
    }

    void refresh() {
        // When no user client is stored, no request is made and the spinner is cleared here.
        UserClient userClient = UserClient.getUserClient(getContext());
        if (userClient != null) {
            new ApiService(getContext()).getUserDownloadHistory((success, response) -> {
                try {
                    if (success) {
                        // The history entries are read from the "ua" array; a missing key throws
                        // and is caught below.
                        JSONArray items = response.getJSONArray("ua");
                        // An empty array leaves whatever adapter was set before, so an earlier
                        // list stays visible.
                        if (items.length() > 0)
                        {
                            DownloadItem[] historyItems = new DownloadItem[items.length()];
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject object = items.getJSONObject(i);
                                historyItems[i] = new DownloadItem(object);
                            }
                            // A new adapter is built on every successful refresh rather than
                            // updating the old one.
                            DownloadHistoryAdapter adapter = new DownloadHistoryAdapter(getContext(), historyItems);
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }

                    }
                } catch (Exception ex) {
                    // Parsing failures are only logged; the list is left unchanged.
                    Log.e("ActionLog", "loadUserActionsFromServer: ", ex);
                }
                // Runs after both success and failure, so any response from the request clears the
                // spinner.
                mSwipeRefreshLayout.setRefreshing(false);
            }, userClient.getPhoneNumber(), 0L);
        } else
            mSwipeRefreshLayout.setRefreshing(false);
    }
}
