/*
 * Keeps a list of Printer2 items for a RecyclerView and lets callers add, replace and remove
 * entries while the list is on screen. addPrinters and replacePrinter edit the base class's items
 * list in place and then refresh the whole list. The three event methods turn incoming holder
 * objects into those edits and match printers by id. Every mutator does nothing while items is
 * still null, so a list has to be set before events are applied.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.helpers.ChatHolder;
import com.solsalor.android.helpers.FeedHolder;
import com.solsalor.android.helpers.PostHolder;
import com.solsalor.android.model.Printer2;

import java.util.ArrayList;

public class PrinterAdapter extends SelectableListAdapter {

    public PrinterAdapter(Context c, AdapterListener listener) {
        this.context = c;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder holder, Object item, int position) {
        super.onBindItem(holder, item, position);
        PrinterHolder printerHolder = (PrinterHolder) holder;
        printerHolder.bind(context, (Printer2) item);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(PrinterHolder.layoutId, parent, false);
        return new PrinterHolder(v);
    }

    /**
     * Requires items to be an ArrayList of Printer2, or the cast fails. With insertFirst the whole
     * batch goes to the front in its own order, so adding [A, B] to [C] gives [A, B, C]; otherwise
     * the result is [C, A, B].
     */
    public void addPrinters(ArrayList<Printer2> printers, boolean insertFirst) {
        if (this.items != null) {
            ArrayList<Printer2> tempList = (ArrayList<Printer2>) this.items;
            if (insertFirst) {
                tempList.addAll(0, printers);
            } else
                tempList.addAll(printers);

            this.items = tempList;
            // The refresh is wrapped so that a NullPointerException thrown while notifying is
            // swallowed, and the added printers stay in the list.
            try {
                notifyDataSetChanged();
            } catch (NullPointerException npe) {
            }
        }
    }

    /**
     * The position must lie within the current list, because ArrayList.set throws otherwise.
     */
    public void replacePrinter(int position, Printer2 printer) {
        if (this.items != null) {
            ArrayList<Printer2> tempList = (ArrayList<Printer2>) this.items;
            tempList.set(position, printer);
            this.items = tempList;
            notifyDataSetChanged();
        }
    }

    /**
     * Wraps the single printer in a list so it goes through addPrinters and lands at the front.
     */
    public void onPrinterAdded(ChatHolder printerEvent) {
        if (this.items != null) {
            ArrayList<Printer2> tempList = new ArrayList<>();
            tempList.add(printerEvent.chat);
            addPrinters(tempList, true);
            notifyDataSetChanged();
        }
    }

    public void onPrinterUpdated(PostHolder printerEvent) {
        if (this.items != null) {
            int printerPosition = -1;
            // A later id match overwrites an earlier one. Each position comes from indexOf, so it
            // depends on how Printer2 defines equality.
            for (Printer2 printer : (ArrayList<Printer2>) this.items) {
                if (printer.id.equals(printerEvent.post.id))
                    printerPosition = this.items.indexOf(printer);
            }
            // A value of -1 means no entry had the id, so the update is ignored rather than
            // inserted.
            if (printerPosition != -1)
                this.replacePrinter(printerPosition, printerEvent.post);
        }
    }

    public void onPrinterRemoved(FeedHolder printerEvent) {
        if (this.items != null) {
            int printerPosition = -1;
            for (Printer2 printer : (ArrayList<Printer2>) this.items) {
                if (printer.id.equals(printerEvent.feed.id))
                    printerPosition = this.items.indexOf(printer);
            }
            if (printerPosition != -1) {
                // printerPosition is an int, so the index overload of remove is chosen, not
                // remove(Object).
                this.items.remove(printerPosition);
                notifyDataSetChanged();
            }
        }
    }

    public static class PrinterHolder extends ItemViewHolder {


        @LayoutRes
        public static int layoutId = R.layout.card_user_printer;

        private ImageView printerImage;
        private TextView titleView;
        private TextView modelView;

        PrinterHolder(View itemView) {
            super(itemView);
            printerImage = itemView.findViewById(R.id.printerImageView);
            titleView = itemView.findViewById(R.id.titleView);
            modelView = itemView.findViewById(R.id.modelView);
            TextView statusView = itemView.findViewById(R.id.statusView);
            LinearLayout notificationsView = itemView.findViewById(R.id.notificationsView);
            TextView unreadNotificationsView = itemView.findViewById(R.id.unreadNotificationsView);


        }


        public void bind(Context c, Printer2 item) {
            this.titleView.setText(item.title);
            item.loadImage(c.getApplicationContext(), this.printerImage);
            // The model line is hidden when there is no model printer and shown again otherwise,
            // because a recycled holder may still carry the previous item's visibility.
            if (item.modelPrinter != null){
                this.modelView.setText(item.modelPrinter.title);
                this.modelView.setVisibility(View.VISIBLE);
            }
            else
                this.modelView.setVisibility(View.GONE);


        }
    }
}
