/*
 * Shows a list of messages, each with a title, a body, a date formatted through JalaliCalendar and
 * an image loaded by Glide. A message's read flag, isCheck, drives three things together: a bold
 * title when unread, the open or closed placeholder image, and a dimmer background once read. Row
 * taps go to OnItemClickCallback with the message id and the row position.
 */
package com.bridenia.View.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridenia.DataModel.ObjectModel.Message;
import com.bridenia.R;
import com.bridenia.Utility.JalaliCalendar;
import com.bridenia.Utility.UtilGraphic;
import com.bridenia.View.misc.OnItemClickListener;
import com.bridenia.View.misc.OnItemClickListener.OnItemClickCallback;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder>{
    /**
     * Public so callers can replace or edit the list; a null list is allowed and counts as zero
     * rows.
     */
    public List<Message> messages;
    private Context context;
    private OnItemClickCallback onItemClickCallback;

    public MessageAdapter(Context context, List<Message> messages, OnItemClickCallback onItemClickCallback) {
        this.context = context;
        this.messages = messages;
        this.onItemClickCallback = onItemClickCallback;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message_item, parent, false);
        return new MessageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        holder.title.setText(message.getTitle());

        // Only unread messages get a bold title; read ones keep the layout's typeface.
        if (!message.isCheck())
            holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);

        holder.body.setText(message.getBody());
        holder.date.setText(JalaliCalendar.getDateTimeStr(message.getDate()));
        // The placeholder, chosen by read state, shows until the image loads and stays in place if
        // loading fails.
        Glide.with(context).load(message.getImageUrl()).centerCrop()
                .placeholder(message.isCheck()? R.drawable.message_open: R.drawable.message_close)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the image gets 10 dp of padding on every side, so the
                        // placeholder icon sits inset instead of filling the cropped frame.
                        // Returning false lets Glide carry on with its own failure handling.
                        int padding= UtilGraphic.dpToPx(10);
                        holder.image.setPadding(padding,padding,padding,padding);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false leaves Glide to place the loaded drawable into the view
                        // as usual.
                        return false;
                    }
                }).into(holder.image);

        holder.image.setClipToOutline(true);

        holder.container.setBackgroundColor(ContextCompat.getColor(context, message.isCheck()? R.color.white_40: R.color.white));
        // Unlike the media adapters, the second value passed is the row position, not an album id.
        holder.container.setOnClickListener(new OnItemClickListener(message.getId(), position, onItemClickCallback));
        // The holder is kept out of recycling, so the typeface and padding set for one message
        // stay with that row.
        holder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        return messages == null? 0: messages.size();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView title, body, date;
        ImageView image;
        View container;

        MessageViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.message_title);
            body = itemView.findViewById(R.id.message_body);
            date = itemView.findViewById(R.id.message_date);
            image = itemView.findViewById(R.id.im_message);
            container = itemView.findViewById(R.id.message_item_layout);
        }
    }
}
