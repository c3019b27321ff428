/*
 * Shows the differences between two print profiles, one ParamChange per card, with a row for each
 * profile. The holder finds both value rows once and, on bind, writes the key and value with a
 * marker and colors chosen by the change type.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.model.ParamChange;

public class PrintProfileDiffAdapter extends BaseCardAdapter {

	public PrintProfileDiffAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onBindItem(ItemViewHolder holder, Object item, int position) {
		super.onBindItem(holder, item, position);
		PrintProfileDiffHolder profileDiffHolder = (PrintProfileDiffHolder) holder;
		ParamChange profileDiff = (ParamChange) item;
		profileDiffHolder.bindProfileDiff(this.context, profileDiff);
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View baseView = LayoutInflater.from(parent.getContext()).inflate(PrintProfileDiffHolder.layoutId, parent, false);
		return new PrintProfileDiffHolder(baseView);
	}

	public static class PrintProfileDiffHolder extends ItemViewHolder {


		@LayoutRes
		public static int layoutId = R.layout.card_print_profile_diff;

		private TextView firstValueView;
		private TextView secondValueView;
		private LinearLayout firstRow;
		private LinearLayout secondRow;

		PrintProfileDiffHolder(View view){
			super(view);
			this.firstValueView = view.findViewById(R.id.value1);
			this.secondValueView = view.findViewById(R.id.value2);
			// Each row is the parent of its value view, so the layout must place each value
			// TextView directly inside a LinearLayout.
			this.firstRow = (LinearLayout) this.firstValueView.getParent();
			this.secondRow = (LinearLayout) this.secondValueView.getParent();
		}

		public void bindProfileDiff(Context context, ParamChange profileDiff) {
			// Both rows are made visible first because the holder is recycled and ADDED or REMOVED
			// hide the first row. INVISIBLE there keeps the row's space in the layout, unlike
			// GONE.
			firstRow.setVisibility(View.VISIBLE);
			secondRow.setVisibility(View.VISIBLE);
			switch (profileDiff.changeType) {
				// ADDED uses only value2. The second row shows it with "+" in the accent color,
				// and the first row is hidden, as the first profile has no such key. For key
				// "speed" and value2 "60" the second row reads "+ speed = 60".
				case ADDED:
					if(profileDiff.value2 != null) {
						this.secondValueView.setText(String.format("+ %s = %s", profileDiff.key, profileDiff.value2));
						this.secondRow.setBackgroundColor(context.getResources().getColor(R.color.colorAccentAlpha));
						this.secondValueView.setTextColor(context.getResources().getColor(R.color.colorAccent));
						this.firstRow.setVisibility(View.INVISIBLE);
					}
					break;
				// CHANGE shows both sides with a bullet, value1 in the first row and value2 in the
				// second, both in the loading colors. For example, key "speed" with 50 and 60
				// gives rows reading "• speed = 50" and "• speed = 60".
				case CHANGE:
					if(profileDiff.value1 != null) {
						this.firstValueView.setText(String.format("\u2022 %s = %s", profileDiff.key, profileDiff.value1));
					}
					if(profileDiff.value2 != null) {
						this.secondValueView.setText(String.format("\u2022 %s = %s", profileDiff.key, profileDiff.value2));
					}
					this.firstRow.setBackgroundColor(context.getResources().getColor(R.color.colorLoadingAlpha));
					this.firstValueView.setTextColor(context.getResources().getColor(R.color.colorLoading));
					this.secondRow.setBackgroundColor(context.getResources().getColor(R.color.colorLoadingAlpha));
					this.secondValueView.setTextColor(context.getResources().getColor(R.color.colorLoading));
					break;
				// REMOVED mirrors ADDED using value1: the second row is red with "-", and the
				// first row is hidden.
				case REMOVED:
					if(profileDiff.value1 != null) {
						this.secondValueView.setText(String.format("- %s = %s", profileDiff.key, profileDiff.value1));
						this.secondRow.setBackgroundColor(context.getResources().getColor(R.color.colorRedAlpha));
						this.secondValueView.setTextColor(context.getResources().getColor(R.color.colorRed));
						this.firstRow.setVisibility(View.INVISIBLE);
					}
					break;
			}
		}
	}
}
