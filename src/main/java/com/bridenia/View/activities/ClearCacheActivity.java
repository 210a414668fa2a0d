/*
 * Runs the cache-cleanup screen: a vertical list fed by FileCacheAdapter, whose taps come back
 * through one callback that either deletes a single file or toggles selection mode. The header and
 * the select-all and cancel controls are redrawn by hideSelection or showSelection, depending on
 * whether the adapter reports any selected items. Bulk deletion goes through a confirmation dialog
 * that removes either everything or only the selection. The adapter is the single owner of the
 * file list, selection state and total size, so every change is followed by a notify call and a
 * header refresh.
 */
package com.bridenia.View.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bridenia.DataModel.RealmDTO.ActionLogRO;
import com.bridenia.R;
import com.bridenia.Utility.Constant;
import com.bridenia.Utility.Util;
import com.bridenia.Utility.UtilMedia;
import com.bridenia.Utility.UtilPersianNormalize;
import com.bridenia.View.adapter.FileCacheAdapter;
import com.bridenia.View.misc.OnItemClickListener;

public class ClearCacheActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private FileCacheAdapter mAdapter;
    private TextView headerLbl, selAllLbl, selCancelLbl, delAllLbl;
    private ImageView selAllImg, selCancelImg, delAllImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle("پاکسازی حافظه");
        }
        setContentView(R.layout.activity_clear_cache);
        ActionLogRO.AddOpenPageLog(Constant.TargetIdClearMemory, "پاکسازی حافظه");

        recyclerView = findViewById(R.id.recyclerView_clearCache);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter must exist before hideSelection runs at the end of onCreate, because
        // hideSelection reads its count and total size.
        mAdapter = new FileCacheAdapter(this, onItemClickCallback);
        recyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        headerLbl = findViewById(R.id.clear_cache_header);

        selAllLbl = findViewById(R.id.sel_all_lbl);
        selCancelLbl = findViewById(R.id.sel_cancel_lbl);
        selAllImg = findViewById(R.id.sel_all_img);
        selCancelImg = findViewById(R.id.sel_cancel_img);

        delAllLbl = findViewById(R.id.del_all_lbl);
        delAllImg = findViewById(R.id.del_all_img);

        selAllImg.setOnClickListener(v -> selectAll());
        selAllLbl.setOnClickListener(v -> selectAll());
        selCancelImg.setOnClickListener(v -> hideSelection());
        selCancelLbl.setOnClickListener(v -> hideSelection());

        delAllLbl.setOnClickListener(v -> {
            deleteAll();
        });
        delAllImg.setOnClickListener(v -> {
            deleteAll();
        });

        TextView descriptionLbl = findViewById(R.id.description_cache_file);
        // Together with the selected state set next, this lets a long description scroll sideways
        // on one line instead of wrapping.
        descriptionLbl.setHorizontallyScrolling(true);
        descriptionLbl.setSelected(true);

        // Every label and image field is assigned above this call; calling it earlier would
        // dereference null views. It starts the screen in normal mode with the count and size
        // header.
        hideSelection();

    }

    /**
     * Dispatches on the tapped view's id suffix: the delete icon removes one file through the
     * adapter's RemoveFile, which returns whether it succeeded; a card tap switches between
     * selection mode and normal mode.
     */
    private final OnItemClickListener.OnItemClickCallback onItemClickCallback = (view, position, extraData) -> {
        String id = Util.getId(view);
        if (id.endsWith("del_img")) {
            if (mAdapter.RemoveFile(position, extraData)) {
                mAdapter.notifyDataSetChanged();
                // After a removal, the header's count and size must be recomputed, and any
                // selection is dropped.
                hideSelection();
                Toast.makeText(this, "فایل با موفقیت حذف شد", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "در حال حاضر این فایل قابل حذف نیست", Toast.LENGTH_LONG).show();
            }
        } else if (id.endsWith("card_file_info_item")) {
            // The selection count is read after the tap, so any remaining selected item keeps the
            // screen in selection mode; at zero the screen returns to normal mode.
            if (mAdapter.getSelectionCount() > 0) {
                showSelection();
            } else {
                hideSelection();
                if (position > 0) {
                    UtilMedia.gotoPlayerActivity(this, position, -1);
                }
            }
        }
    };

    /**
     * With nothing listed, no dialog is shown.
     */
    public void deleteAll() {
        if (mAdapter.getItemCount() == 0) {
            return;
        }
        // All files are removed when nothing is selected or when every item is selected. For
        // example, with 5 files: 0 or 5 selected removes all; 2 selected removes only those 2, and
        // the message shows 2 in Persian digits.
        boolean delAll = mAdapter.getSelectionCount() == 0 || mAdapter.getSelectionCount() == mAdapter.getItemCount();
        new MaterialAlertDialogBuilder(ClearCacheActivity.this)
                .setTitle((delAll) ? "حذف همه فایل‌ها" : "حذف موارد انتخابی")
                .setMessage((delAll) ? "آیا مایل هستید تمام فایلهای ذخیره شده در حافظه حذف شوند؟" :
                        UtilPersianNormalize.convertPersianDigit("آیا مایل هستید که " + (mAdapter.getSelectionCount())
                                + " فایل انتخاب شده حذف شوند؟"))
                .setPositiveButton("بله", (dialog, which) -> {
                    if (delAll) {
                        mAdapter.RemoveAll();
                        // Only the full wipe also detaches the child views before the data-set
                        // refresh.
                        recyclerView.removeAllViews();
                    } else {
                        mAdapter.RemoveSelected();
                    }
                    mAdapter.notifyDataSetChanged();
                    // Restores normal mode so the header reflects what is left after the deletion.
                    hideSelection();
                })
                .setNegativeButton("خیر", null)
                .show();
    }

    /**
     * Clearing the adapter's selection here matters for deleteAll, which treats a zero selection
     * count as delete-everything. The header then shows the item count and the total size
     * formatted by getSizeString.
     */
    private void hideSelection() {
        mAdapter.clearSelection();
        selAllLbl.setVisibility(View.GONE);
        selCancelLbl.setVisibility(View.GONE);
        selAllImg.setVisibility(View.GONE);
        selCancelImg.setVisibility(View.GONE);
        String headerTxt = UtilPersianNormalize.convertPersianDigit(String.valueOf(mAdapter.getItemCount()))
                + "  فایل با فضای اشغال شده "
                + UtilMedia.getSizeString(mAdapter.getTotalCacheSize(), 1);
        headerLbl.setText(headerTxt);
    }

    private void showSelection() {
        selAllLbl.setVisibility(View.VISIBLE);
        selCancelLbl.setVisibility(View.VISIBLE);
        selAllImg.setVisibility(View.VISIBLE);
        selCancelImg.setVisibility(View.VISIBLE);
        // The header becomes selected/total, for example 2/5, with the digits converted to
        // Persian.
        String headerTxt = UtilPersianNormalize.convertPersianDigit(mAdapter.getSelectionCount() + "/" + mAdapter.getItemCount());
        headerLbl.setText(headerTxt);
    }

    private void selectAll() {
        mAdapter.selectAll();
        showSelection();
    }

}
