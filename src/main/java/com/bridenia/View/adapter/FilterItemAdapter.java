/*
 * Shows each label as a toggle button and keeps the list of currently selected labels, which
 * callers read through getSelectedLabels and getSelectedCount. A click adds or removes the label,
 * restyles its button and notifies the callback with the label's position.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.bridenia.R;
import com.bridenia.View.misc.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class FilterItemAdapter extends RecyclerView.Adapter<FilterItemAdapter.MyViewHolder> {
    private Context context;
    private List<String> labels;
    /**
     * Selected label strings in the order they were clicked; getSelectedLabels returns this same
     * list, not a copy.
     */
    private ArrayList<String> selectedLabels;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    class MyViewHolder extends RecyclerView.ViewHolder {
        MaterialButton button;

        MyViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.filter_item_btn);
        }
    }

    public int getSelectedCount() {
        return selectedLabels.size();
    }

    public ArrayList<String> getSelectedLabels() {
        return selectedLabels;
    }

    /**
     * Notifies the callback with a null view, 0 and 1, whereas button clicks pass the button, the
     * position and 0.
     */
    public void clearSelection() {
        selectedLabels.clear();
        if (onItemClickCallback != null)
            onItemClickCallback.onItemClicked(null, 0, 1);
    }

    public FilterItemAdapter(Context context, List<String> labels, OnItemClickListener.OnItemClickCallback callback) {
        this.context = context;
        this.labels = labels;
        this.onItemClickCallback = callback;
        selectedLabels = new ArrayList<>();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Selection is tracked by label text, so two equal labels share one selected state.
        String label = labels.get(position);
        holder.button.setText(label);
        setButtonStyle(holder.button, selectedLabels.contains(label));
        holder.button.setOnClickListener(view -> {
            // Toggles membership first, then restyles from the new state, so the button always
            // matches the list.
            if (selectedLabels.contains(label))
                selectedLabels.remove(label);
            else
                selectedLabels.add(label);
            setButtonStyle(holder.button, selectedLabels.contains(label));
            if (onItemClickCallback != null)
                onItemClickCallback.onItemClicked(holder.button, position, 0);
        });
        // Marks the holder as not recyclable, so each button keeps its own bound listener and
        // style.
        holder.setIsRecyclable(false);
    }

    /**
     * Selected buttons are bold with a close icon and one tint, while unselected ones are normal
     * weight with an add icon and the other tint.
     */
    private void setButtonStyle(MaterialButton button, boolean selected) {
        if (selected) {
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
            button.setIcon(context.getResources().getDrawable(R.drawable.ic_close));
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#00E5FF")));
        } else {
            button.setTypeface(Typeface.create(button.getTypeface(), Typeface.NORMAL));
            button.setIcon(context.getResources().getDrawable(R.drawable.ic_add));
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#006064")));
        }
    }

    @Override
    public int getItemCount() {
        return labels == null ? 0 : labels.size();
    }
}
