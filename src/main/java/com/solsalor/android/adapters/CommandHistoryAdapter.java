/*
 * Shows command history entries as plain-text cards: each list element is cast to a String and
 * written into the card's message view. The adapter only supplies the layout and binding, while
 * list storage and listener handling come from BaseCardAdapter.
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

public class CommandHistoryAdapter extends BaseCardAdapter {

    /**
     * The context and listener are stored before the adapter is attached, so the inherited binding
     * code can use them.
     */
    public CommandHistoryAdapter(Context context, AdapterListener listener) {
        this.context = context;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object object, int listPosition) {
        super.onBindItem(holder, object, listPosition);
        // The cast holds because onCreateViewHolder only ever creates CommandViewHolder instances.
        final CommandViewHolder viewHolder = (CommandViewHolder) holder;
        viewHolder.bind((String) object);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(CommandViewHolder.layoutRes, parent, false);
        return new CommandViewHolder(view);
    }


    public static class CommandViewHolder extends ItemViewHolder {
        @LayoutRes
        public static int layoutRes = R.layout.card_command_history;

        private TextView messageView;

        CommandViewHolder(View itemView) {
            super(itemView);

            messageView = itemView.findViewById(R.id.msgView);
        }
        public void bind(String log) {
            messageView.setText(log);
        }
    }

}
