/*
 * Renders a changelog list in which entries starting with "title:" become headings and every other
 * entry becomes a feature line with a check icon. Each position gets its own view type, so holders
 * are never shared between rows. An optional typeface is applied to both text views.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridenia.R;

import java.util.List;

public class UpdateLogDialogAdapter extends RecyclerView.Adapter<UpdateLogDialogAdapter.UpdateLogDialogViewHolder> {
    private List<String> updateLogList;
    private Context context;
    private Typeface faceFont;

    public UpdateLogDialogAdapter(Context context, List<String> updateLogList, Typeface faceFont) {
        this.context = context;
        this.faceFont = faceFont;
        this.updateLogList = updateLogList;
    }

    /**
     * The position doubles as the stable id; ids change if entries are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position has its own view type, so RecyclerView only rebinds a holder for the position
     * it was created for and never swaps heading and feature holders.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public UpdateLogDialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_update_log_item, parent, false);
        return new UpdateLogDialogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UpdateLogDialogViewHolder holder, int position) {
        String updateRow = updateLogList.get(position);
        if (updateRow.startsWith("title:")) {
            holder.title.setVisibility(View.VISIBLE);
            // substring(6) drops the six-character "title:" prefix, e.g. "title:New" shows "New".
            holder.title.setText(updateRow.substring(6));
            holder.checkImg.setVisibility(View.GONE);
            holder.desc.setVisibility(View.GONE);
        } else {
            // The title's visibility is not changed here, so feature rows keep the visibility the
            // layout inflated with.
            holder.desc.setText(updateLogList.get(position));
            holder.desc.setVisibility(View.VISIBLE);
            holder.checkImg.setVisibility(View.VISIBLE);
        }
        if (faceFont != null) {
            holder.title.setTypeface(faceFont);
            holder.desc.setTypeface(faceFont);
        }
    }

    @Override
    public int getItemCount() {
        return updateLogList.size();
    }

    class UpdateLogDialogViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView desc;
        private ImageView checkImg;

        UpdateLogDialogViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.update_title_text);
            desc = v.findViewById(R.id.update_feature_text);
            checkImg = v.findViewById(R.id.check_img);
        }
    }
}
