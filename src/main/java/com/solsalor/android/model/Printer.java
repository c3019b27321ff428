/*
 * Gson-mapped printer description: form factor, origin, heating, extruder count, nozzle, build
 * size per axis, G-code flavor, and inversion and speed for each axis. The nested enums carry
 * display text, either localized through a Context or as a fixed title, and formatDimension
 * formats one axis size through UnitUtils.
 */
package com.solsalor.android.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.R;
import com.solsalor.android.helpers.UnitUtils;

import java.io.Serializable;

public class Printer implements Serializable {
	
	public static enum FormFactor {
		@SerializedName("rectangular") RECTANGULAR, 
		@SerializedName("circular") CIRCULAR;
		
		/**
		 * The label comes from a string resource for each shape; the empty default is reached only
		 * by a constant without a case.
		 */
		public String getLabel(Context context) {
			switch(this) {
			case CIRCULAR:
				return context.getString(R.string.circular);
			case RECTANGULAR:
				return context.getString(R.string.rectangular);
			default:
				return "";
			}
		}
	}
	
	public static enum Origin {
		@SerializedName("lowerleft") LOWERLEFT, 
		@SerializedName("center") CENTER;
		
		public String getLabel(Context context) {
			switch(this) {
			case LOWERLEFT:
				return context.getString(R.string.lower_left);
			case CENTER:
				return context.getString(R.string.center);
			default:
				return "";
			}
		}
	}

	/**
	 * Each constant keeps a fixed display title, set once by the constructor and read through
	 * getTitle; the JSON key is separate from this title.
	 */
	public static enum GcodeFlavor {
		@SerializedName("reprap") REPRAP("RepRap (Marlin/Sprinter)"), 
		@SerializedName("repetier") REPETIER("Repetier"), 
		@SerializedName("teacup") TEACUP("Teacup"),
		@SerializedName("makerware") MAKERWARE("MakerWare (MakerBot)"), 
		@SerializedName("sailfish") SAILFISH("Sailfish (MakerBot)"),
		@SerializedName("mach3") MACH3("Sailfish (MakerBot)"), 
		@SerializedName("machinekit") MACHINEKIT("Machinekit"), 
		@SerializedName("smoothieware") SMOOTHIEWARE("Smoothieware"), 
		@SerializedName("ultigcode") ULTIGCODE("Ultigcode"),		
		@SerializedName("griffin") GRIFFIN("Griffin");
		
		private String title;
		
		private GcodeFlavor(String title) {
			this.title = title;
		}
		
		public String getTitle() {
			return title;
		}

	}

	public static enum Axis {
		@SerializedName("X") X, 
		@SerializedName("Y") Y,
		@SerializedName("Z") Z;
	}
	
	@Expose @SerializedName("form_factor")
	public FormFactor formFactor;
	
	@Expose @SerializedName("origin")
	public Origin origin;

	@Expose @SerializedName("heated_bed")
	public boolean heatedBed;

	@Expose @SerializedName("heated_chamber")
	public boolean heatedChamber;


	@Expose @SerializedName("extruders")
	public int extruders;


	@Expose @SerializedName("nozzle_diameter")
	public int nozzleDiameter;
	
	/**
	 * Sizes are whole ints; formatDimension widens them to float before formatting.
	 */
	@Expose @SerializedName("x")
	public int xSize;
	
	@Expose @SerializedName("y")
	public int ySize;

	@Expose @SerializedName("z")
	public int zSize;

	@Expose @SerializedName("gcode_flavor")
	public GcodeFlavor gcodeFlavor;


	@Expose @SerializedName("x_inverted")
	public boolean xInverted;
	
	/**
	 * Printer has an implicit no-arg constructor, so Gson runs these initializers and leaves the
	 * defaults 6000, 6000, 200 and 300 when a speed key is missing from the JSON.
	 */
	@Expose @SerializedName("x_speed")
	public int xSpeed = 6000;

	@Expose @SerializedName("y_inverted")
	public boolean yInverted;
	
	@Expose @SerializedName("y_speed")
	public int ySpeed = 6000;
	

	@Expose @SerializedName("z_inverted")
	public boolean zInverted;
	
	@Expose @SerializedName("z_speed")
	public int zSpeed = 200;
	

	@Expose @SerializedName("e_inverted")
	public boolean eInverted;
	
	@Expose @SerializedName("e_speed")
	public int eSpeed = 300;
	
	
	/**
	 * Picks the size field for the given axis and divides it by 1.0F to make a float, so an xSize
	 * of 200 becomes 200.0, then passes it to UnitUtils with the context; a null axis throws
	 * NullPointerException at the switch.
	 */
	public String formatDimension(Context ctx, Axis axis) {

		switch(axis) {
		case X:
			return UnitUtils.formatTemperature(ctx, xSize/1.0F);
		case Y:
			return UnitUtils.formatTemperature(ctx, ySize/1.0F);		
		case Z:
			return UnitUtils.formatTemperature(ctx, zSize/1.0F);
		default:
			return "";
		}
	}

}
