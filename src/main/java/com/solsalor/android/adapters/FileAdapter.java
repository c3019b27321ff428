/*
 * Lists Design files as cards whose delete and edit buttons call the FileAdapterListener with the
 * bound Design. The adapter has one view type, and bind fills a subtitle from the file's size,
 * pending status or ready flag.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.model.AppConfig;
import com.solsalor.android.model.Design;
import com.solsalor.android.network.api.ConfigApi;

import java.io.File;

public class FileAdapter extends BaseCardAdapter {

	public FileAdapter(Context context, FileAdapterListener listener) {
		super();
		this.context = context;
		this.setListener(listener);
	}

	@Override
	public void onBindItem(ItemViewHolder holder, Object item, int position) {
		super.onBindItem(holder, item, position);
		FileSelectionHolder filesHolder = (FileSelectionHolder) holder;
		Design currentFile = (Design) item;
		filesHolder.bind(this.context, currentFile);
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View baseView = LayoutInflater.from(parent.getContext()).inflate(FileSelectionHolder.layoutId, parent, false);
		return new FileSelectionHolder(baseView, this.getListener());
	}

	public static class FileSelectionHolder extends ItemViewHolder implements View.OnClickListener{


		@LayoutRes
		public static int layoutId = R.layout.card_file_selection;

		private ImageView deleteButton;
		private ImageView editButton;
		private TextView titleView;
		private TextView subtitleView;

		private Design file;

		private FileAdapterListener listener;

		/**
		 * The listener is cast to FileAdapterListener, so a non-null listener of another type
		 * throws ClassCastException here.
		 */
		FileSelectionHolder(View view, AdapterListener listener){
			super(view);
			this.deleteButton = view.findViewById(R.id.deleteView);
			this.editButton = view.findViewById(R.id.editView);
			this.titleView = view.findViewById(R.id.titleView);
			this.subtitleView = view.findViewById(R.id.subtitleView);
			this.deleteButton.setOnClickListener(this);
			this.editButton.setOnClickListener(this);
			this.setListener(listener);
		}

		public void setListener(AdapterListener listener) {
			this.listener = (FileAdapterListener) listener;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.deleteView:
					if(listener != null){
						listener.onDeleteClick(this.file);
					}
					break;
				case R.id.editView:
					if(listener != null){
						listener.onEditClick(this.file);
					}
					break;

			}
		}

		/**
		 * The subtitle can be written up to three times and the last match wins: ready overrides a
		 * pending status, which overrides the size. It starts hidden, so a file with none of these
		 * shows only its title.
		 */
		public void bind(Context context, Design file) {
			this.file = file;
			this.titleView.setText(this.file.title);
			this.subtitleView.setVisibility(View.GONE);

			if(file.getMediaFile() != null){
				this.subtitleView.setVisibility(View.VISIBLE);
				this.subtitleView.setTextColor(context.getResources().getColor(R.color.colorWhite));
				if (file.getMediaFile().localPath != null) {
					// A local copy is measured on disk, otherwise the stored size is used. Bytes
					// divided by 1048576 give megabytes; for example, 3145728 bytes passes 3.0 to
					// the format.
					float filesize = (float) new File(file.getMediaFile().localPath).length() / (1024 * 1024);
					this.subtitleView.setText(String.format(context.getString(R.string.file_size____2f_mb), filesize));
				} else {
					this.subtitleView.setText(String.format(context.getString(R.string.file_size____2f_mb), (float) file.getMediaFile().size / (1024 * 1024)));
				}
			}

			if(file.pendingStatus != null){
				this.subtitleView.setVisibility(View.VISIBLE);
				this.subtitleView.setTextColor(context.getResources().getColor(R.color.colorRed));
				switch (file.pendingStatus) {
					case FILE_TO_BIG:
						this.subtitleView.setText(context.getString(R.string.file_too_large));
						break;
					case NO_SPACE_IN_CLOUD:
						// Only this case loads the app config, to put the formatted maximum
						// storage into the message.
						AppConfig config = ConfigApi.loadConfig(context);
						this.subtitleView.setText(String.format(context.getString(R.string.not_enough_storage__upgrade_to_premium_and_get__s_storage), config.formatMaxStorage(true)));
						break;
					// Any other pending status shows the invalid-file text.
					default:
						this.subtitleView.setText(context.getString(R.string.invalid_file));

				}
			}

			if(file.ready){
				this.subtitleView.setVisibility(View.VISIBLE);
				this.subtitleView.setTextColor(context.getResources().getColor(R.color.colorAccent));
				this.subtitleView.setText(context.getString(R.string.file_uploaded));
			}
		}
	}

	public interface FileAdapterListener extends AdapterListener {
		void onDeleteClick(Design file);
		void onEditClick(Design file);
	}

}
