/*
 * A user's printer as sent by the server, extending Printer's physical settings with identity,
 * image, model publication and a list of connections. Connections are looked up by type, and
 * updateConnection replaces any entry of the same type. toPrintConfig copies this printer into a
 * new PrinterProfile with nested volume, extruder and per-axis settings. isOctoprint reports
 * whether an OctoPrint connection carries an API key.
 */
package com.solsalor.android.model;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.solsalor.android.model.printer.PrinterProfile;

import java.io.Serializable;
import java.util.ArrayList;

public class Printer2 extends Printer implements Serializable {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("model_printer_id")
    @Expose
    public String modelPrinterId;

    @SerializedName("image_url")
    @Expose
    public String imageUrl;

    @SerializedName("connections")
    @Expose
    public ArrayList<Connection> connections;

    @SerializedName("model_printer")
    @Expose
    public Publication2 modelPrinter;

    @SerializedName("print_time_remaining")
    @Expose
    public int printTimeRemaining;

    public String lastError = null;

    public Connection getConnection(Connection.ConnectionType type) {
        if (connections != null) {
            for (Connection connection : connections) {
                // Returns the first connection of that type; later ones of the same type are never
                // returned.
                if (connection.type == type) {
                    return connection;
                }
            }
        }
        return null;
    }

    public boolean hasApiKey(Connection.ConnectionType type) {
        boolean hasApiKey = false;
        Connection conn = getConnection(type);
        if (conn != null) {
            // Only OCTOPRINT can make the result true; SOLSALOR yields false even when its
            // connection has a key.
            switch (type) {
                case OCTOPRINT: {
                    if (conn.apiKey != null) {
                        hasApiKey = true;
                    }
                    break;
                }
            }
        }
        return hasApiKey;
    }

    public PrinterProfile toPrintConfig() {
        PrinterProfile pc = new PrinterProfile();
        pc.id = id;
        // Appends " - Solsalor" once: "Ender" becomes "Ender - Solsalor". A title that already
        // contains the suffix is kept as is, and null stays null.
        pc.name = title != null && !title.contains(" - Solsalor") ? title + " - Solsalor" : title;
        pc.model = modelPrinter == null ? null : modelPrinter.title;
        // Marks the built profile as the current one.
        pc.current = true;
        pc.heatedChamber = heatedChamber;
        pc.heatedBed = heatedBed;

        pc.volume = new PrinterProfile.Volume();
        // The enum constant's name is lower-cased for the profile; a null form factor falls back
        // to "rectangular" and a null origin to "lowerleft".
        pc.volume.formFactor = formFactor != null ? formFactor.name().toLowerCase() : "rectangular";
        pc.volume.origin = origin != null ? origin.name().toLowerCase() : "lowerleft";
        // Height comes from zSize and depth from ySize, so the vertical axis maps to height.
        pc.volume.width = xSize;
        pc.volume.height = zSize;
        pc.volume.depth = ySize;

        pc.extruder = new PrinterProfile.Extruder();
        pc.extruder.count = extruders;
        // The value is in hundredths of a millimetre: 40 becomes 0.4f. Casting before dividing
        // keeps the fraction.
        pc.extruder.nozzleDiameter = (float) nozzleDiameter / 100;

        pc.axes = new PrinterProfile.Axes();

        pc.axes.x = new PrinterProfile.AxisSettings();
        pc.axes.x.inverted = this.xInverted;
        pc.axes.x.speed = this.xSpeed;

        pc.axes.y = new PrinterProfile.AxisSettings();
        pc.axes.y.inverted = this.yInverted;
        pc.axes.y.speed = this.ySpeed;

        pc.axes.z = new PrinterProfile.AxisSettings();
        pc.axes.z.inverted = this.zInverted;
        pc.axes.z.speed = this.zSpeed;

        pc.axes.e = new PrinterProfile.AxisSettings();
        pc.axes.e.inverted = this.eInverted;
        pc.axes.e.speed = this.eSpeed;

        return pc;
    }

    public void updateConnection(Connection connection) {
        if (connections == null) {
            connections = new ArrayList<>();
        }
        // When no connection of that type exists, remove(null) changes nothing, so the method both
        // inserts and replaces. Only the first match is removed.
        connections.remove(getConnection(connection.type));
        connections.add(connection);
    }

    public boolean isOctoprint() {
        if (hasApiKey(Connection.ConnectionType.OCTOPRINT)) {
            return true;
        }
        return false;
    }

    public void loadImage(Context ctx, ImageView imageView) {
        Glide.with(ctx).load(imageUrl).centerCrop().into(imageView);
    }

}
