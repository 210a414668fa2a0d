/*
 * Lists sold subscription plans in a RecyclerView, one row per array entry, reusing the
 * download-history row layout with a fixed gift-card icon. Each bind sets an alternating
 * background, the plan name and a short Jalali date. It also wires a details button that opens a
 * Material dialog showing purchase time, plan name, amount and transaction tracking code. The
 * array and context are set only in the constructor, so showing different data means building a
 * new adapter.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bridenia.DataModel.ObjectModel.SoldPlanItem;
import com.bridenia.R;
import com.bridenia.Utility.JalaliCalendar;

public class SoldPlansHistoryAdapter extends
        RecyclerView.Adapter<SoldPlansHistoryAdapter.SoldPlanViewHolder> {

    private static final String TAG = "SoldPlansHistoryAdapter";
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never reached.
     */
    private SoldPlanItem[] soldPlanItems;
    private Context context;

    public SoldPlansHistoryAdapter(Context context,
                                   SoldPlanItem[] soldPlanItems) {
        this.context = context;
        this.soldPlanItems = soldPlanItems;
    }

    @Override
    public SoldPlanViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_download_item, parent, false);
        return new SoldPlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SoldPlanViewHolder holder,
                                 final int position) {
        final SoldPlanItem item = soldPlanItems[position];
        // A null entry returns before any view is touched, so a recycled row keeps the text and
        // listener from whatever item it showed last.
        if (item == null || holder == null) return;

        // Even positions get white and odd ones #f8f8f8, e.g. position 3 is grey; this is
        // recomputed on every bind because holders move between positions.
        holder.layout.setBackgroundColor(
                Color.parseColor(position % 2 == 0 ? "#ffffff" : "#f8f8f8"));
        holder.label.setText(item.getPlanTypeName());
        holder.date.setText(JalaliCalendar.getShortDateStr(item.getSalesDate()));

        // The listener is replaced on every bind, so a recycled holder's button always refers to
        // the item it currently shows.
        holder.detailsBtn.setOnClickListener(view -> {
            String msg= "زمان خرید: " + JalaliCalendar.getDateTimeStr(item.getSalesDate())
                    + "\n" +"عنوان طرح: " + item.getPlanTypeName() + "\n"
                    + "هزینه (قیمت): " + item.getPaymentAmount() + " تومان\n"
                    + "کد پیگیری تراکنش: " + item.getBillNumber();
            // The dialog is built from the adapter's constructor context, not from the clicked
            // view's context.
            new MaterialAlertDialogBuilder(context)
                    .setTitle("جزئیات بسته (اشتراک) دریافت شده")
                    .setMessage(msg)
                    .setPositiveButton("باشه", null)
                    .show();
        });
    }

    @Override
    public int getItemCount() {
        return soldPlanItems == null ? 0 : soldPlanItems.length;
    }

    /**
     * Non-static inner class because the constructor reads the outer adapter's context for the
     * icon tint.
     */
    class SoldPlanViewHolder extends RecyclerView.ViewHolder {
        TextView label, date;
        View layout;
        ImageButton detailsBtn;

        SoldPlanViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.download_history_info);
            date = view.findViewById(R.id.download_history_date);
            detailsBtn=view.findViewById(R.id.download_history_detail);
            layout = view.findViewById(R.id.download_history_item_layout);
            // The cover icon is identical for every row, so it is set once per holder here rather
            // than on each bind.
            ImageView image = view.findViewById(R.id.download_history_media_cover);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageResource(R.drawable.ic_card_giftcard);
            image.setColorFilter(ContextCompat.getColor(context,R.color.grey_60),
                    PorterDuff.Mode.SRC_IN);
        }

    }
}
