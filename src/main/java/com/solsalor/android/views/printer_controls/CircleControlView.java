/*
 * Builds a round or rectangular printer control on a RelativeLayout. The caller styles the shape,
 * then adds a centered home icon and distance labels pinned to the top, bottom, left and right
 * edges. Each added child uses this view as its click listener. onClick turns a tap into a
 * CircleControlListener call that carries the axis set by setAxis, the current distanceFormatter
 * and, for labels, the Side stored in the label's tag. The constructor's layout params must be in
 * place before styleCircle, which resizes them rather than replacing them.
 */
package com.solsalor.android.views.printer_controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.solsalor.android.R;

public class CircleControlView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Null until setListener is called; taps before that are ignored.
	 */
	private CircleControlListener listener;
	private Context context;

	public enum Side {
    	TOP,
		BOTTOM,
		RIGHT,
		LEFT
	}

	public interface CircleControlListener {
		void onHomeClick(AxisView.Axis axis);
    	void onDistanceClick(AxisView.Axis axis, AxisView.AxisValue axisValue, Side side);
	}

	/**
	 * Passed to onDistanceClick on every label tap; set by setDistanceFormatter or addLabels, not
	 * by addLabel alone.
	 */
	public AxisView.AxisValue distanceFormatter;
	public AxisView.Axis axis;

	public CircleControlView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Centers the view in a RelativeLayout parent; styleCircle later reuses these same params, so
	 * the center rule survives its resize.
	 */
	private void init(Context context) {
		this.context = context;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
		this.setLayoutParams(params);
	}

	/**
	 * Adds only the TOP and BOTTOM labels; each call adds new label views and leaves earlier ones
	 * in place.
	 */
	public void setDistanceFormatter(AxisView.AxisValue distanceFormatter) {
    	this.distanceFormatter = distanceFormatter;
		this.addLabel(distanceFormatter, Side.TOP);
		this.addLabel(distanceFormatter, Side.BOTTOM);
	}

	@Override
	public void onClick(View v) {
		// Every label shares the id circleTextDistance, so the id only tells the home button from
		// a label, and the Side tag tells which label was hit.
		switch (v.getId()) {
			case R.id.homeButton:
				if (listener != null) listener.onHomeClick(this.axis);
				break;
			case R.id.circleTextDistance:
				Side side = (Side) v.getTag();
				if (listener != null) listener.onDistanceClick(this.axis, distanceFormatter, side);
				break;
		}
	}

	public void setAxis(AxisView.Axis axis) {
		this.axis = axis;
	}

	public void setListener(CircleControlListener listener) {
		this.listener = listener;
	}

	/**
	 * Sizes are raw pixels and size acts as a radius, so size 40 gives an 80x80 px view.
	 * borderWidth is in dp, so 2 dp at density 3 becomes a 6 px stroke. elevation is passed
	 * through as pixels.
	 */
	public void styleCircle(
		int size,
		@ColorRes int contentColor,
		int borderWidth,
		@ColorRes int borderColor,
		int elevation) {

		int borderWidthPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, this.getResources().getDisplayMetrics());

		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width  = size * 2;
		params.height = size * 2;
		this.setLayoutParams(params);

		this.setBackgroundResource(R.drawable.circle_control_printer);
		// The cast needs circle_control_printer to inflate as a GradientDrawable (a shape
		// drawable); any other drawable type throws ClassCastException.
		GradientDrawable drawable = (GradientDrawable) this.getBackground();
		drawable.setColor(context.getResources().getColor(contentColor));
		drawable.setCornerRadius(500); // Large radius rounds the shape into a circle

		drawable.setStroke(borderWidthPixel, context.getResources().getColor(borderColor));
		this.setBackground(drawable);
		this.setElevation(elevation);
	}

	/**
	 * Unlike styleCircle, builds fresh RelativeLayout params with width and height in pixels and
	 * re-adds the center rule. It sets no corner radius, so corners stay as the drawable resource
	 * defines them.
	 */
	public void styleRectangle(
			int height,
			int width,
			@ColorRes int contentColor,
			int borderWidth,
			@ColorRes int borderColor,
			int elevation) {

		int borderWidthPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, this.getResources().getDisplayMetrics());

		LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
		this.setLayoutParams(params);

		this.setBackgroundResource(R.drawable.circle_control_printer);
		GradientDrawable drawable = (GradientDrawable) this.getBackground();
		drawable.setColor(context.getResources().getColor(contentColor));
		drawable.setStroke(borderWidthPixel, context.getResources().getColor(borderColor));
		this.setBackground(drawable);
		this.setElevation(elevation);
	}

	/**
	 * Stores the formatter and adds all four labels in Side declaration order: TOP, BOTTOM, RIGHT,
	 * LEFT.
	 */
	public void addLabels(AxisView.AxisValue axisFormatter) {
    	this.distanceFormatter = axisFormatter;
		for (Side side : Side.values()) {
			this.addLabel(axisFormatter, side);
		}
	}

	public void addHomeButton(@DrawableRes int icon, @ColorRes int color) {
		ImageView image = new ImageView(context);
		image.setId(R.id.homeButton);
		image.setOnClickListener(this);
		this.addView(image);
		LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParams.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
		image.setLayoutParams(iconParams);
		image.setTag(icon);
		image.setImageDrawable(context.getResources().getDrawable(icon));
		// SRC_IN keeps the icon's alpha shape and fills it with the given color, so any icon
		// becomes a single-color glyph.
		image.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds one square, white, bold 11 sp label and pins it to the given edge; here the formatter
	 * only supplies the label text.
	 */
	public void addLabel(AxisView.AxisValue axisFormatter, Side side) {
		TextView text = new TextView(context);
		text.setId(R.id.circleTextDistance);
		text.setTextColor(context.getResources().getColor(R.color.colorWhite));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
		text.setTypeface(text.getTypeface(), Typeface.BOLD);
		text.setGravity(Gravity.CENTER);

		// The result of scaleForDensity is treated as dp and converted to pixels here.
		int sizeDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				AxisView.scaleForDensity(context, 33), context.getResources().getDisplayMetrics());
		LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.height = sizeDp;
		textParams.width = sizeDp;

		// TOP and RIGHT labels show format(false), while BOTTOM and LEFT show format(true).
		switch (side) {
			case TOP:
				textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, TRUE);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, TRUE);
				text.setText(axisFormatter.format(false));
				break;
			case BOTTOM:
				textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, TRUE);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
				text.setText(axisFormatter.format(true));
				break;
			case LEFT:
				textParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
				text.setText(axisFormatter.format(true));
				break;
			case RIGHT:
				textParams.addRule(RelativeLayout.CENTER_VERTICAL, TRUE);
				textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE);
				text.setText(axisFormatter.format(false));
				break;
		}

		text.setLayoutParams(textParams);
		text.setOnClickListener(this);
		// The tag carries the Side back to onClick, which casts it and forwards it to
		// onDistanceClick.
		text.setTag(side);
		this.addView(text);
	}



}
