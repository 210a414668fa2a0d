/*
 * Shows the user's purchased plans in a vertical list loaded from the server, with
 * pull-to-refresh. loadLayout sets up the list and bold headers, turns the refresh spinner on, and
 * calls refresh once. refresh asks ApiService for the stored user's plans. Its callback turns each
 * JSON entry into a SoldPlanItem and installs a new adapter, then turns the spinner off whether or
 * not the call succeeded.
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
import com.bridenia.DataModel.ObjectModel.SoldPlanItem;
import com.bridenia.DataModel.ObjectModel.UserClient;
import com.bridenia.R;
import com.bridenia.View.adapter.SoldPlansHistoryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoldPlansHistoryFragment extends Fragment {
    /**
     * Both views are assigned in loadLayout and read inside the refresh callback, so refresh
     * relies on loadLayout having run first.
     */
    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    public static SoldPlansHistoryFragment newInstance() {
        return new SoldPlansHistoryFragment();
    }

    public SoldPlansHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sold_plans_history, container, false);

        loadLayout(root);

        return root;
    }

    void loadLayout(View root){

        recyclerView = root.findViewById(R.id.soldPlan_history_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        TextView header1 = root.findViewById(R.id.soldPlan_history_header1);
        TextView header2  = root.findViewById(R.id.soldPlan_history_header2);
        TextView header3 = root.findViewById(R.id.soldPlan_history_header3);

        // Keeps each header's current typeface family and only adds the bold style.
        header1.setTypeface(header1.getTypeface(), Typeface.BOLD);
        header2.setTypeface(header2.getTypeface(), Typeface.BOLD);
        header3.setTypeface(header3.getTypeface(), Typeface.BOLD);

        mSwipeRefreshLayout = root.findViewById(R.id.swipe_refresh_soldPlans_layout);
        // The spinner is shown here because the first refresh below does not turn it on itself.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);

        refresh();
    }


    /**
     * When getUserClient returns null, no request is sent and the spinner is turned off at once.
     */
    void refresh(){
        UserClient userClient = UserClient.getUserClient(getContext());
        if (userClient != null) {

            ApiService apiService = new ApiService(getContext());

            // The arguments are the callback, the stored phone number and 0L. The callback
            // receives a success flag and a JSON object.
            apiService.getUserSoldPlan(
                    (result, data) -> {
                        if (result) {
                            try {
                                JSONArray arrJson = data.getJSONArray("sp");
                                // An empty "sp" array leaves the current adapter untouched, so
                                // rows from an earlier load stay on screen.
                                if (arrJson.length() > 0) {

                                    SoldPlanItem[] itemArray = new SoldPlanItem[arrJson.length()];
                                    for (int i = 0; i < arrJson.length(); i++) {
                                        JSONObject item = arrJson.getJSONObject(i);
                                        itemArray[i] = new SoldPlanItem(item);
                                    }

                                    // Each successful load replaces the adapter with a new one
                                    // built from the full array, not a merge with earlier rows.
                                    SoldPlansHistoryAdapter adapter = new SoldPlansHistoryAdapter(getContext(), itemArray);
                                    recyclerView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();

                                }
                            } catch (Exception e) {
                                // A missing "sp" key or a failing SoldPlanItem constructor lands
                                // here. Because the adapter is installed only after every item
                                // parses, one bad entry drops the whole batch.
                                Log.e("ActionLog", "loadUserActionsFromServer: ", e);
                            }
                        }

                        // Reached on success, on failure and after a parse exception alike.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    , userClient.getPhoneNumber(), 0L
            );
        } else
            mSwipeRefreshLayout.setRefreshing(false);
    }

}
