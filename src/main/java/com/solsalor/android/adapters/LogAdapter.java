/*
 * Displays log entries as rows, each showing the entry's time text and its name. The adapter takes
 * no listener, and its only job is to inflate the row layout and copy those two values in.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.model.LogEntry;

public class LogAdapter extends BaseCardAdapter {

    public LogAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object object, int listPosition) {
        // The entry is cast to LogEntry, so every element in the list must be one.
        super.onBindItem(holder, object, listPosition);
        final LogViewHolder viewHolder = (LogViewHolder) holder;
        LogEntry entry = (LogEntry) object;
        viewHolder.bind(entry);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LogViewHolder.layoutRes, parent, false);

        return new LogViewHolder(view);
    }


    public static class LogViewHolder extends ItemViewHolder {
        @LayoutRes
        public static int layoutRes = R.layout.log_message;

        private TextView timeView;
        private TextView messageView;

        LogViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.timeView);
            messageView = itemView.findViewById(R.id.msgView);
        }

        /**
         * The time comes from getTimeText, and the name field is used as the message text.
         */
        public void bind(LogEntry entry) {
            timeView.setText(entry.getTimeText());
            messageView.setText(entry.name);

        }
    }

}
