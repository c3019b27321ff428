/*
 * Top-level file listing: the entries plus free space, kept as a raw string.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FileList {
    @Expose
    @SerializedName("files")
    public ArrayList<FileInfo> files;
    @Expose
    @SerializedName("free")
    public String free;
}
