package com.solsalor.android.actions;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solsalor.android.activities.CameraActivity;
import com.solsalor.android.activities.CameraQRActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Picks files from the camera (CameraActivity, code 13), the QR scanner (CameraQRActivity, code 11),
 * the gallery or the document picker. Picked content is copied into the app's cache dir, so
 * FileItem.getFile() is always a real file; the type comes from the extension. Results come back
 * through handleActivityResult, sorted into images, videos and other files.
 */
public class FilePicker {

    public static final int REQUEST_QR = 11;
    public static final int REQUEST_CAMERA = 13;
    public static final int REQUEST_GALLERY = 14;
    public static final int REQUEST_DOCUMENT = 17;

    public enum FileType {
        IMAGE, VIDEO, STL, GCODE, ZIP, PP_CURA, PP_SIMPLIFY3D, PP_SLIC3R;

        /**
         * Lowercase extension without the dot; null when the extension is not known.
         */
        public static FileType fromExtension(String extension) {
            switch (extension) {
                case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic":
                    return IMAGE;
                case "mp4": case "3gp": case "mkv": case "webm": case "mov": case "avi":
                    return VIDEO;
                case "stl":
                    return STL;
                case "gcode": case "gco":
                    return GCODE;
                case "zip":
                    return ZIP;
                case "curaprofile":
                    return PP_CURA;
                case "fff":
                    return PP_SIMPLIFY3D;
                case "ini":
                    return PP_SLIC3R;
            }
            return null;
        }
    }

    /**
     * A picked file: name without extension, lowercase extension ("" when none) and its type.
     */
    public static class FileItem implements Serializable {
        public String path;
        public String name;
        public String extension;
        public FileType type;

        public FileItem(File file) {
            path = file.getPath();
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            name = dot > 0 ? fileName.substring(0, dot) : fileName;
            extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase() : "";
            type = FileType.fromExtension(extension);
        }

        public File getFile() {
            return path != null ? new File(path) : null;
        }
    }

    public interface PickerCallback {
        void onImagesPicked(ArrayList<FileItem> images);
        void onVideosPicked(ArrayList<FileItem> videos);
        void onOtherFilesPicked(ArrayList<FileItem> files);
        void onCodeScanned(String code);

        /**
         * Called when a pick ends with nothing: cancelled, or no file of an allowed type.
         */
        default void onPickerClosed() {
        }
    }

    private Activity activity;
    private Fragment fragment;
    private Context context;
    private ArrayList<FileType> allowedTypes;
    private boolean cameraFront = false;
    private int pendingRequest = -1;
    private Runnable pendingLaunch;

    public FilePicker(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public FilePicker(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    public void setCameraFront(boolean front) {
        cameraFront = front;
    }

    /**
     * Opens CameraActivity for a photo, a video or both, as the types allow. multiple has no
     * effect: the camera returns one capture.
     */
    public void launchCamera(boolean multiple, ArrayList<FileType> types) {
        allowedTypes = types;
        boolean image = types == null || types.contains(FileType.IMAGE);
        boolean video = types == null || types.contains(FileType.VIDEO);
        String[] permissions = video ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                : new String[]{Manifest.permission.CAMERA};
        if (!checkPermissions(REQUEST_CAMERA, permissions, () -> launchCamera(multiple, types))) {
            return;
        }
        // CameraActivity starts with the facing saved under "cameraInUse".
        if (cameraFront) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("cameraInUse", CameraActivity.CameraFacing.FRONT.toString()).apply();
        }
        CameraActivity.CaptureMode mode = image && video ? CameraActivity.CaptureMode.BOTH
                : video ? CameraActivity.CaptureMode.VIDEO : CameraActivity.CaptureMode.IMAGE;
        if (fragment != null) {
            CameraActivity.start(context, fragment, mode, false);
        } else {
            CameraActivity.start(activity, mode, false);
        }
    }

    public void launchCameraQr() {
        if (!checkPermissions(REQUEST_QR, new String[]{Manifest.permission.CAMERA}, this::launchCameraQr)) {
            return;
        }
        if (fragment != null) {
            CameraQRActivity.start(context, fragment);
        } else {
            CameraQRActivity.start(activity);
        }
    }

    /**
     * System picker for images and/or videos.
     */
    public void launchGalleryPicker(boolean multiple, ArrayList<FileType> types) {
        allowedTypes = types;
        ArrayList<String> mimeTypes = new ArrayList<>();
        if (types == null || types.contains(FileType.IMAGE)) {
            mimeTypes.add("image/*");
        }
        if (types == null || types.contains(FileType.VIDEO)) {
            mimeTypes.add("video/*");
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.size() == 1 ? mimeTypes.get(0) : "*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startForResult(intent, REQUEST_GALLERY);
    }

    /**
     * System document picker. Models, G-codes and slicer profiles have no reliable MIME type, so
     * any file can be chosen and only those of the allowed types are reported.
     */
    public void launchDocumentPicker(boolean multiple, ArrayList<FileType> types) {
        allowedTypes = types;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startForResult(intent, REQUEST_DOCUMENT);
    }

    /**
     * Results of other request codes are ignored, so every result can be passed here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, PickerCallback callback) {
        if (requestCode != REQUEST_QR && requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY && requestCode != REQUEST_DOCUMENT) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onPickerClosed();
            return;
        }
        ArrayList<FileItem> items = new ArrayList<>();
        switch (requestCode) {
            case REQUEST_QR:
                callback.onCodeScanned(data.getStringExtra("code"));
                return;
            case REQUEST_CAMERA:
                String path = data.getStringExtra("image") != null ? data.getStringExtra("image") : data.getStringExtra("video");
                if (path != null) {
                    items.add(new FileItem(new File(path)));
                }
                break;
            default:
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        items.addAll(loadFromUri(clipData.getItemAt(i).getUri()));
                    }
                } else if (data.getData() != null) {
                    items.addAll(loadFromUri(data.getData()));
                }
                break;
        }

        ArrayList<FileItem> images = new ArrayList<>();
        ArrayList<FileItem> videos = new ArrayList<>();
        ArrayList<FileItem> others = new ArrayList<>();
        for (FileItem item : items) {
            if (allowedTypes != null && !allowedTypes.contains(item.type)) {
                continue;
            }
            if (item.type == FileType.IMAGE) {
                images.add(item);
            } else if (item.type == FileType.VIDEO) {
                videos.add(item);
            } else {
                others.add(item);
            }
        }
        if (images.size() > 0) {
            callback.onImagesPicked(images);
        }
        if (videos.size() > 0) {
            callback.onVideosPicked(videos);
        }
        if (others.size() > 0) {
            callback.onOtherFilesPicked(others);
        }
        if (images.size() + videos.size() + others.size() == 0) {
            callback.onPickerClosed();
        }
    }

    /**
     * Runs the launch that waited for these permissions once they are all granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != pendingRequest || pendingLaunch == null) {
            return;
        }
        Runnable launch = pendingLaunch;
        pendingLaunch = null;
        pendingRequest = -1;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (grantResults.length > 0) {
            launch.run();
        }
    }

    /**
     * Copies the content into the app's cache dir under its display name. A zip is unpacked and
     * its entries are returned instead. The list is empty when the content cannot be read.
     */
    public ArrayList<FileItem> loadFromUri(Uri uri) {
        ArrayList<FileItem> items = new ArrayList<>();
        String fileName = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(0) != null ? new File(cursor.getString(0)).getName() : null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fileName == null) {
            fileName = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "file_" + System.currentTimeMillis();
        }
        // Providers may name content without an extension: take it from the MIME type.
        if (!fileName.contains(".")) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (extension != null) {
                fileName = fileName + "." + extension;
            }
        }

        File file = new File(context.getCacheDir(), fileName);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            copy(in, file);
        } catch (Exception e) {
            e.printStackTrace();
            return items;
        }

        FileItem item = new FileItem(file);
        if (item.type == FileType.ZIP) {
            try {
                items.addAll(readZipEntries(file.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            items.add(item);
        }
        return items;
    }

    /**
     * Unpacks every file entry of the zip into files/zip/ (by entry file name) and returns them.
     */
    public ArrayList<FileItem> readZipEntries(String path) throws IOException {
        ArrayList<FileItem> items = new ArrayList<>();
        File dir = new File(context.getFilesDir(), "zip");
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = new File(entry.getName()).getName();
                if (entry.isDirectory() || name.isEmpty()) {
                    continue;
                }
                File file = new File(dir, name);
                copy(zip, file);
                items.add(new FileItem(file));
            }
        }
        return items;
    }

    /**
     * Decodes the image at path, scaled down by powers of two to at most 1024 px a side. Null when
     * it is no image.
     */
    public static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1024) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void startForResult(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * True when every permission is held. Otherwise asks for them (the answer arrives in
     * onRequestPermissionsResult) and keeps launch to run once they are granted.
     */
    private boolean checkPermissions(int requestCode, String[] permissions, Runnable launch) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        pendingRequest = requestCode;
        pendingLaunch = launch;
        if (fragment != null) {
            fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        return false;
    }
}
