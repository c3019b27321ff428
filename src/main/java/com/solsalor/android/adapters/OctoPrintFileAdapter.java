/*
 * Lists the files and folders of one printer-storage folder, with an optional header row for the
 * folder being browsed. The adapter keeps the FileActionListener itself and hands it to each
 * holder on creation and again on every bind. onCreateViewHolder picks the header or file layout
 * by view type. FileViewHolder opens folders through the listener, expands or collapses a details
 * panel for files, and sends print, select and delete taps to the listener. Each bind first hides
 * every optional view, then shows only what the file's type and analysis data support.
 * FolderHeaderViewHolder shows the current folder, or a root title when none is set, and offers
 * up-navigation and new-folder actions.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.helpers.TimeFormatUtils;
import com.solsalor.android.helpers.UnitUtils;
import com.solsalor.android.model.printer.FileInfo;

public class OctoPrintFileAdapter extends BaseCardAdapter {

    /**
     * Kept here rather than in the base adapter, and reassigned to each holder on every bind, so
     * reused holders always report to this listener.
     */
    private FileActionListener listener2;
    /**
     * Folder shown in the header; null stands for the root.
     */
    private FileInfo currentFolder;

    public OctoPrintFileAdapter(Context context, FileActionListener listener) {
        this.context = context;
        this.listener2 = listener;
    }

    @Override
    public void onBindItem(ItemViewHolder viewHolder, Object item, int position) {
        super.onBindItem(viewHolder, item, position);

        FileViewHolder holder = (FileViewHolder)viewHolder;
        FileInfo file = (FileInfo)item;
        holder.bind(context, file);
        holder.setListener(listener2);
    }

    @Override
    public void onBindHeader(ItemViewHolder viewHolder) {
        super.onBindHeader(viewHolder);
        FolderHeaderViewHolder holder = (FolderHeaderViewHolder)viewHolder;
        holder.bind(context, currentFolder);
        holder.setListener(listener2);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 is the folder header and 1 is a file row. Any other type returns null.
        switch (viewType) {
            case 0: // Header View
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        FolderHeaderViewHolder.layoutId, parent, false);
                return new FolderHeaderViewHolder(view, listener2);
            case 1: // Content View
                View contentView = LayoutInflater.from(parent.getContext()).inflate(
                        FileViewHolder.layoutId, parent, false);
                return new FileViewHolder(contentView, listener2);
        }
        return null;
    }

    /**
     * Every folder change also calls setHeaderEnabled(true), including a change to null for the
     * root.
     */
    public void setCurrentFolder(FileInfo currentFolder) {
        this.currentFolder = currentFolder;
        setHeaderEnabled(true);
    }

    /**
     * onNavigateUp takes no file because the header tracks its own folder. onNewFolder receives
     * that folder, which is null at the root.
     */
    public interface FileActionListener extends AdapterListener {
        void onOpenFolder(FileInfo file);
        void onSelect(FileInfo file);
        void onPrint(FileInfo file);
        void onNewFolder(FileInfo file);
        void onDelete(FileInfo file);
        void onNavigateUp();
    }

    public static class FileViewHolder extends ItemViewHolder implements View.OnClickListener {

        @LayoutRes public static int layoutId = R.layout.card_octoprint_file;
        private FileActionListener listener;

        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView sizeView;
        private TextView modelSizeView;
        private TextView filamentView;
        private TextView estimatedTimeView;
        private LinearLayout card;
        private LinearLayout infoContainer;
        private LinearLayout titleContainer;
        private ImageView printButton;
        private ImageView deleteButton;
        private ImageView selectButton;

        private FileInfo file;

        FileViewHolder(View view, AdapterListener listener) {
            super(view);
            card = view.findViewById(R.id.card_file);
            card.setOnClickListener(this);
            imageView = view.findViewById(R.id.imageView);
            titleView = view.findViewById(R.id.titleView);
            subtitleView = view.findViewById(R.id.subtitleView);
            sizeView = view.findViewById(R.id.sizeView);
            modelSizeView = view.findViewById(R.id.modelSizeView);
            filamentView = view.findViewById(R.id.filamentView);
            estimatedTimeView = view.findViewById(R.id.estimatedPrintTime);
            infoContainer = view.findViewById(R.id.infoContainer);
            titleContainer = view.findViewById(R.id.titleContainer);
            printButton = view.findViewById(R.id.printView);
            printButton.setOnClickListener(this);
            deleteButton = view.findViewById(R.id.deleteView);
            deleteButton.setOnClickListener(this);
            selectButton = view.findViewById(R.id.selectView);
            selectButton.setOnClickListener(this);

            titleContainer.setOnClickListener(this);

            // Details start collapsed, and taps on the card or title toggle them for files.
            infoContainer.setVisibility(View.GONE);

            setListener(listener);
        }

        public void setListener(AdapterListener listener) {
            // Any listener that is not a FileActionListener throws ClassCastException.
            this.listener = (FileActionListener)listener;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.card_file:
                case R.id.titleContainer:
                    // Folders are opened through the listener. For files, the tap only toggles the
                    // details panel locally and fires no callback.
                    if (file.type == FileInfo.FileType.FOLDER) {
                        if (listener != null) listener.onOpenFolder(file);
                    } else {
                        infoContainer.setVisibility(
                            infoContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    }
                    break;
                case R.id.printView:
                    if (listener != null) listener.onPrint(file);
                    break;
                case R.id.selectView:
                    if (listener != null) listener.onSelect(file);
                    break;
                case R.id.deleteView:
                    if (listener != null) listener.onDelete(file);
                    break;
            }
        }

        public void bind(Context context, FileInfo file) {
            this.file = file;
            titleView.setText(TextLinkUtils.capitalize(file.name));

            // Every optional view is hidden first, so a reused holder drops what the previous file
            // showed. This also collapses an expanded details panel when the holder is bound
            // again.
            imageView.setVisibility(View.GONE);
            printButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            infoContainer.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
            sizeView.setVisibility(View.GONE);
            modelSizeView.setVisibility(View.GONE);
            estimatedTimeView.setVisibility(View.GONE);
            filamentView.setVisibility(View.GONE);

            if (file.type == FileInfo.FileType.FOLDER) {
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_folder));
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorIcons));
                deleteButton.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);

                // The count line appears only when children is non-null. An empty list still shows
                // a count of 0, using the plural form the resources give for 0.
                if (file.children != null) {
                    subtitleView.setText(String.format(context.getResources().getQuantityString(
                            R.plurals.contains__d_elements, file.children.size()), file.children.size()));
                    subtitleView.setVisibility(View.VISIBLE);
                }
            } else {
                imageView.setVisibility(View.GONE);

                subtitleView.setText(String.format(
                        context.getString(R.string.uploaded__s),
                        TimeFormatUtils.formatDate(file.date)));
                subtitleView.setVisibility(View.VISIBLE);

                // The size is divided by 1,000,000, so 2,500,000 becomes 2.5. A size of 0 leaves
                // the line hidden.
                if (file.size != 0) {
                    sizeView.setText(String.format(context.getString(R.string.file_size____2f_mb),
                            (float)file.size/1000000f));
                    sizeView.setVisibility(View.VISIBLE);
                }

                printButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                FileInfo.FileAnalysis gcodeAnalysis = file.gcodeAnalysis;
                if (gcodeAnalysis != null) {
                    // The long cast applies before the multiplication, so an estimate of 3600
                    // reaches formatDuration as 3600000. A zero estimate leaves the line hidden.
                    if (gcodeAnalysis.estimatedPrintTime != 0) {
                        estimatedTimeView.setText(String.format(
                                context.getString(R.string.estimated_print_timr__s),
                                TimeFormatUtils.formatDuration((long)gcodeAnalysis.estimatedPrintTime*1000)));
                        estimatedTimeView.setVisibility(View.VISIBLE);
                    }

                    FileInfo.FileAnalysis.FilamentUsage filamentUsage = gcodeAnalysis.filament;
                    if (filamentUsage != null) {
                        // Only tool0's usage is read. A missing entry or a zero length leaves the
                        // filament line hidden.
                        FileInfo.FileAnalysis.FilamentUsage.ToolUsage toolUsage = filamentUsage.tool0;
                        if (toolUsage != null && toolUsage.length != 0) {
                            // The length is always formatted in the metric system.
                            filamentView.setText(
                                    String.format(
                                            context.getString(R.string.filament__s),
                                            UnitUtils.formatDistanceValue(toolUsage.length, UnitUtils.UnitSystem.METRIC)));
                            filamentView.setVisibility(View.VISIBLE);
                        }
                    }

                    FileInfo.FileAnalysis.Dimensions dimensions = gcodeAnalysis.dimensions;
                    if (dimensions != null) {
                        // The dimensions are passed as width, depth and height, in that order.
                        modelSizeView.setText(String.format(context.getString(R.string.model_size_s),
                                dimensions.width, dimensions.depth, dimensions.height));
                        modelSizeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public static class FolderHeaderViewHolder extends HeaderViewHolder implements View.OnClickListener {

        @LayoutRes public static int layoutId = R.layout.card_octoprint_header;
        private FileActionListener listener;

        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView newFolderButton;

        private FileInfo folder;

        FolderHeaderViewHolder(View view, AdapterListener listener) {
            super(view);
            titleView = view.findViewById(R.id.titleView);
            subtitleView = view.findViewById(R.id.subtitleView);
            imageView = view.findViewById(R.id.imageView);
            // The icon doubles as the up button. It is hidden at the root, so navigating up is
            // only offered inside a folder.
            imageView.setOnClickListener(this);
            newFolderButton = view.findViewById(R.id.newFolderView);
            newFolderButton.setOnClickListener(this);

            setListener(listener);
        }

        public void setListener(AdapterListener listener) {
            this.listener = (FileActionListener)listener;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imageView:
                    if (listener != null) listener.onNavigateUp();
                    break;
                case R.id.newFolderView:
                    // folder is null here when the root is shown.
                    if (listener != null) listener.onNewFolder(folder);
                    break;
            }
        }

        public void bind(Context context, FileInfo folder) {
            this.folder = folder;
            // A null folder is treated as the root: a fixed title, no subtitle and no up icon.
            if (this.folder != null) {
                titleView.setText(TextLinkUtils.capitalize(folder.name));
                imageView.setVisibility(View.VISIBLE);
                // The subtitle is hidden outright when children is null, so a reused header does
                // not show an old count.
                if (this.folder.children != null) {
                    subtitleView.setText(String.format(context.getResources().getQuantityString(
                            R.plurals.contains__d_elements, this.folder.children.size()),
                            this.folder.children.size()));
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            } else {
                // root folder
                titleView.setText(context.getString(R.string.octoprint_files));
                subtitleView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }
        }
    }
}
