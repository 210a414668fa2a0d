/*
 * Shows stored inbox messages newest first and opens a tapped message in a fragment over the list.
 * Messages are read from Realm, copied into plain Message objects, and handed to MessageAdapter;
 * refreshData rebuilds that list at startup, on resume, on pull-to-refresh and after a message is
 * opened. The action bar title carries the unread count, which is computed once in onCreate.
 */
package com.bridenia.View.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridenia.DataModel.ObjectModel.Message;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.DataModel.RealmDTO.MessageRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;
import com.bridenia.View.adapter.MessageAdapter;
import com.bridenia.View.fragments.MessageFragment;
import com.bridenia.View.misc.OnItemClickListener;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class InboxMessageActivity extends BaseActivity {

    private static final String TAG = "InboxMessageActivity";
    private static final String FRAGMENT_TAG = "FragContainer";

    private MessageAdapter mAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView emptyInbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // With 3 unread messages, the title gets a suffix such as " (3 …)"; with none, the
            // title stays bare.
            int unreadMessagesCount = Message.getUnreadMessageCount();
            String descTxt = "";
            descTxt += (unreadMessagesCount == 0) ? "" : " (" + unreadMessagesCount + " پیام خوانده نشده" + ")";
            bar.setTitle("صندوق پیام" + descTxt);

        }

        setContentView(R.layout.activity_inbox_message);
        loadLayout();
        ActionLogRO.AddOpenPageLog(Constant.TargetIdInbox, "صندوق پیام");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reverse slide animation is applied only when the activity is actually closing, not
        // when another screen merely covers it.
        if (isFinishing()) {
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }

    /**
     * The message index arrives as the third callback argument and is bounds-checked against the
     * adapter before use, so a stale index after a refresh is ignored.
     */
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback = (view, messageId, position) -> {
        String id = Util.getId(view);

        if (id.endsWith("message_item_layout")) {
            if (position >= 0 && position < mAdapter.getItemCount()) {
                Message message = mAdapter.messages.get(position);
                // Only messages accepted by Message.checkMessage open the detail fragment.
                if (Message.checkMessage(message)) {
                    MessageFragment fragment = MessageFragment.newInstance(message);
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.replace(R.id.message_container, fragment, FRAGMENT_TAG);
                    // Adding the transaction to the back stack lets Back pop the fragment and
                    // return to the list instead of closing the activity.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    // Reloads the list right after opening, so whatever state opening a message
                    // stored is reflected in the rows.
                    refreshData();
                }
            }
        }
    };

    private void loadLayout() {
        recyclerView = findViewById(R.id.recyclerView_messageList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(InboxMessageActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (recyclerView.getLayoutManager() != null) {
            // Row measurements are not cached, so rows whose content changes on refresh are
            // measured again.
            recyclerView.getLayoutManager().setMeasurementCacheEnabled(false);
        }

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_message_layout);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // refreshData runs synchronously on this thread, so the spinner can be stopped
            // immediately after it returns.
            refreshData();
            mSwipeRefreshLayout.setRefreshing(false);
        });

        emptyInbox = findViewById(R.id.inbox_title);
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    private void refreshData() {
        // Does nothing until loadLayout has bound both views.
        if (emptyInbox == null || recyclerView == null) return;

        // The Realm instance is closed when the block ends. Each MessageRO is converted with
        // getMessageObject so the adapter holds objects that stay usable after that.
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<MessageRO> localMessage = realm.where(MessageRO.class)
                    .sort("date", Sort.DESCENDING)
                    .findAll();

            List<Message> messageList = new ArrayList<>();
            for (MessageRO mro : localMessage) {
                messageList.add(mro.getMessageObject());
            }
            // An empty query leaves the empty-inbox label as it was.
            if (messageList.size() > 0) {
                emptyInbox.setVisibility(View.GONE);
            }
            if (mAdapter == null) {
                mAdapter = new MessageAdapter(this, messageList, onItemClickCallback);
            } else {
                // Later refreshes swap in the new list on the existing adapter rather than
                // creating another one.
                mAdapter.messages = messageList;
                mAdapter.notifyItemRangeChanged(0, messageList.size());
            }
            if (recyclerView != null) {
                recyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshData: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
