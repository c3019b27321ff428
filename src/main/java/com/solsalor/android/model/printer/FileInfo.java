/*
 * Describes one entry of a printer's file listing as Gson reads it: name, path, kind, origin,
 * size, hash, links and, for analysed files, print time, filament use and dimensions. Folder
 * entries hold nested entries in children, so a listing forms a tree of FileInfo objects. FileList
 * wraps the top level of that tree, and JobInfo reuses FileInfo and its FilamentUsage.
 */
package com.solsalor.android.model.printer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FileInfo {

    /**
     * Gson turns an unknown type string into null, so callers must handle a null type.
     */
    public enum FileType {
        @SerializedName("model")MODEL,
        @SerializedName("machine_code")MACHINE_CODE,
        @SerializedName("folder")FOLDER
    }

    public enum FileOrigin {
        @SerializedName("sdcard")SDCARD,
        @SerializedName("local")LOCAL
    }

    /**
     * Package-private, so only code in this package can name the type of refs.
     */
    class FileRefs {
        @Expose
        @SerializedName("resource")
        public String resource;
        @Expose
        @SerializedName("download")
        public String download;
    }

    public class FileAnalysis {
        public class FilamentUsage {
            public class ToolUsage {
                @Expose
                @SerializedName("length")
                public float length;
                @Expose
                @SerializedName("volume")
                public float volume;
            }

            /**
             * Only the first tool is mapped. Gson ignores entries for any other tool in the JSON.
             */
            @Expose
            @SerializedName("tool0")
            public ToolUsage tool0;
        }

        public class Dimensions {
            @Expose
            @SerializedName("width")
            public float width;
            @Expose
            @SerializedName("depth")
            public float depth;
            @Expose
            @SerializedName("height")
            public float height;
        }

        /**
         * A float here, while JobInfo declares its own estimatedPrintTime as a long.
         */
        @Expose
        @SerializedName("estimatedPrintTime")
        public float estimatedPrintTime;
        @Expose
        @SerializedName("filament")
        public FilamentUsage filament;
        @Expose
        @SerializedName("dimensions")
        public Dimensions dimensions;
    }

    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("path")
    public String path;
    @Expose
    @SerializedName("type")
    public FileType type;
    @Expose
    @SerializedName("typePath")
    public ArrayList<String> typePath;
    @Expose
    @SerializedName("hash")
    public String hash;
    @Expose
    @SerializedName("size")
    public long size;
    @Expose
    @SerializedName("date")
    public long date;
    @Expose
    @SerializedName("origin")
    public FileOrigin origin;
    @Expose
    @SerializedName("refs")
    public FileRefs refs;
    @Expose
    @SerializedName("gcodeAnalysis")
    public FileAnalysis gcodeAnalysis;
    /**
     * Nested entries of a folder; recurse through them to walk the tree. Null when the key is
     * absent.
     */
    @Expose
    @SerializedName("children")
    public ArrayList<FileInfo> children;

}
