/*
 * Lets the user pick a picture from a camera app or a content source, resolves the result to a
 * file path and shrinks that file in place. startImageIntent makes a camera output URI in the
 * public Pictures folder, keeps it in cameraImageUri and starts a chooser. Afterwards,
 * getPathFromUri(source) reads that stored URI for CAMERA, or queries the media store for STORAGE.
 * resizeImage reads the EXIF orientation, rotates and scales the bitmap to 800 pixels wide, writes
 * it back as JPEG and has the media scanner index it. The same instance must be used from
 * startImageIntent through the path lookup, because the camera URI is kept only in this object.
 */
package com.evletra.expert.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.evletra.expert.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageHelper {

    public static final String FILE_NAME = "evletra";
    public static final String FILE_EXTENSION = ".jpg";
    public static String DIRECTORY_NAME = "Evletra-Pics";
    /**
     * Request code given to startActivityForResult; the caller's result handler matches on it.
     */
    public static final int PICTURE_REQUEST_CODE = 3000;
    /**
     * CAMERA and STORAGE are the source values getPathFromUri accepts.
     */
    public static final int CAMERA = 0;
    public static final int STORAGE = 1;
    /**
     * Target width in pixels; resizeImage derives the height from the aspect ratio.
     */
    public static final int RESIZE_WIDTH = 800;
    public static final Logger LOGGER = Logger.getInstance(ImageHelper.class);

    /**
     * Set by startImageIntent and read by getPathFromUri(int); it is null until the first start.
     */
    private Uri cameraImageUri;
    private int androidAPIversion = Build.VERSION.SDK_INT;

    /**
     * Creates the Pictures/Evletra-Pics folder if needed. Returns a file URI for a new image
     * file in it, which is not created here.
     */
    private Uri buildCameraUri() {
        Uri imageUri;

        File imagesFolder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), DIRECTORY_NAME);
        LOGGER.d("imagesFolder -- name: " + imagesFolder.getName());
        LOGGER.d("imagesFolder -- toString: " + imagesFolder.toString());
        imagesFolder.mkdirs();

        File image = new File(imagesFolder, generateRandomImageFileName());
        imageUri = Uri.fromFile(image);

        return imageUri;
    }

    /**
     * The random UUID makes each name unique, e.g. evletra<uuid>.jpg.
     */
    private String generateRandomImageFileName() {
        String fileName = ImageHelper.FILE_NAME + UUID.randomUUID().toString() + ImageHelper.FILE_EXTENSION;
        LOGGER.d("fileName: " + fileName);
        return fileName;
    }

    public void startImageIntent(Activity activity) {
        // Each start makes a new URI and replaces the earlier one, so only the latest capture can
        // be found by getPathFromUri(int).
        cameraImageUri = buildCameraUri();

        List<Intent> cameraIntents = new ArrayList<Intent>();

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = Utils.getContext().getPackageManager();

        /**
         * We need to get all activities which may intent
         * to capture the image
         * then create new intents from this list
         */
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent is made per capture activity, all with the same output URI, so
        // whichever app the user picks writes to that one file.
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // The component and package pin each copy to that single activity, so the chooser
            // lists it as its own entry.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraIntents.add(intent);
        }

        //Filesystem.
        final Intent galleryIntent = new Intent();
        // Any image type through ACTION_GET_CONTENT; this becomes the chooser's main entry, and
        // the camera intents are added as extra entries.
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, Utils.getContext().getString(R.string.select_profile_image_source));

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        // A camera pick is later resolved from cameraImageUri, not from the returned result.
        activity.startActivityForResult(chooserIntent, PICTURE_REQUEST_CODE);
    }

    /**
     * Uses the URI from the most recent startImageIntent, so it must be called on that same
     * instance.
     */
    public String getPathFromUri(int source) {
        return getPathFromUri(cameraImageUri, source);
    }

    public String getPathFromUri(Uri imageUri, int source) {
        String path = null;

        LOGGER.d("imageUri: " + imageUri);

        // CAMERA takes the path straight from the file URI on every API level. STORAGE queries a
        // content provider, adding a document-id lookup from KitKat on. Any other source value
        // returns null.
        switch (source) {
            case CAMERA:
                if (isBeforeKitKat()) {
                    path = imageUri.getPath();
                } else {
                    path = imageUri.getPath();
                }
                break;
            case STORAGE:
                if (isBeforeKitKat()) {
                    path = getRealPathFromUri(imageUri);
                } else {
                    path = getRealPathFromUriKitKat(imageUri);
                }
                break;
        }

        return path;
    }

    /**
     * KITKAT is API 19, the level at which DocumentsContract became available.
     */
    private boolean isBeforeKitKat() {
        return androidAPIversion < Build.VERSION_CODES.KITKAT;
    }

    /**
     * get uri from content, valid for android version above KitKat (API version 19)
     * when getRealPathFromUri doenst work
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getRealPathFromUriKitKat(Uri imageUri) {
        LOGGER.d("getRealPathFromUriKitKat: %s", imageUri.toString());
        String path;
        try {
            String wholeID = DocumentsContract.getDocumentId(imageUri);
            // Document ids look like type:number, so image:42 yields 42, the media row _ID; an id
            // with no colon throws here and is caught below.
            String id = wholeID.split(":")[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";

            LOGGER.d("document wholeID: %s", wholeID);
            LOGGER.d("document id as a number: %s", id);

            // Looks the id up among external images and reads the DATA column, which holds the
            // file path.
            Cursor cursor = Utils.getContext().getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            // Empty string, not null, when no row matches.
            path = "";
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            LOGGER.e(e.toString());
            // getDocumentId throws IllegalArgumentException for a URI that is not a document URI,
            // and an id without a colon has no media row id, so the plain content query is tried
            // instead.
            path = getRealPathFromUri(imageUri);
        }
        return path;
    }

    public String getRealPathFromUri(Uri uri) {
        LOGGER.d("getRealPathFromUri: %s", uri.toString());
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        // Queries the URI itself for the DATA column; returns null when the provider gives no
        // cursor or no rows.
        Cursor cursor = Utils.getContext().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Asks the media scanner to index one file path so galleries see the rewritten image; env and
     * the callback are only logged.
     */
    private void scanExternalStorage(String imageFolderName) {
        File env = Environment.getExternalStorageDirectory();
        LOGGER.d("env.toString: " + env.toString());

        MediaScannerConnection.scanFile(Utils.getContext(), new String[]{imageFolderName}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                LOGGER.d("Scanned " + path);
                LOGGER.d("-> uri=" + uri);
            }
        });
    }

    public void resizeImage(String photoPath) {
        Bitmap photo = BitmapFactory.decodeFile(photoPath);
        // A file that cannot be decoded only logs a warning and is left untouched.
        if (photo != null) {
            int bitmapHeight = photo.getHeight();
            int bitmapWidth = photo.getWidth();
            try {
                int orientation = getOrientationOfImage(photoPath);
                // if we are angleing our image - we need to swap x and y dimensions
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    int swapValue = bitmapHeight;
                    bitmapHeight = bitmapWidth;
                    bitmapWidth = swapValue;
                    LOGGER.d("swap dimensions ");
                    LOGGER.d("swap width " + bitmapWidth);
                    LOGGER.d("swap height " + bitmapHeight);
                }

                // Example: a 4000x3000 photo tagged ROTATE_90 is treated as 3000x4000, giving an
                // aspect ratio of 0.75 and newHeight = (int)(800 / 0.75) = 1066.
                float aspectRatio = bitmapWidth / (float) bitmapHeight;
                int newHeight = (int) (RESIZE_WIDTH / aspectRatio);

                resizeImage(photo, photoPath, RESIZE_WIDTH, newHeight);
                photo.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                LOGGER.e("IOExceotion", e);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                LOGGER.e("OutOfMemoryException", e);
            }
        } else {
            LOGGER.w("Could not read photo! Path: " + photoPath);
        }
    }

    private void resizeImage(Bitmap image, String photoPath, int newWidth, int newHeight) throws IOException, OutOfMemoryError {
        LOGGER.d("resizeImage width: " + newWidth);
        LOGGER.d("resizeImage height: " + newHeight);

        // Rotates first so the stored pixels match the EXIF orientation; the target size was
        // already computed with swapped dimensions, so it fits the rotated bitmap.
        int angle = getDegreesToRotate(photoPath);

        Bitmap resizedBitmap = rotate(image, angle);


        // The file is rewritten only when the rotated image is larger than the target in some
        // dimension; a smaller image keeps its original file.
        if (resizedBitmap != null && (resizedBitmap.getWidth() > newWidth || resizedBitmap.getHeight() > newHeight)) {
            resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, newWidth, newHeight, false);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 40, fully buffered in memory before the file is opened.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
            File f = new File(photoPath);
            f.createNewFile();
            // Opening the stream truncates the existing file, and the new bytes then replace its
            // content.
            FileOutputStream fileOutput = new FileOutputStream(f);
            try {
                fileOutput.write(bytes.toByteArray());
            } finally {
                // Closes the stream even when write throws.
                fileOutput.close();
            }

            scanExternalStorage(f.toString());
        }
        // When the angle is 0 and no scaling happens, this is the same bitmap the caller decoded.
        resizedBitmap.recycle();
    }

    /**
     * Only the three plain rotation tags map to 90, 180 or 270; mirrored, normal and undefined
     * orientations give 0.
     */
    private int getDegreesToRotate(String photoPath) throws IOException {

        int rotatedBy = 0;
        int orientation = getOrientationOfImage(photoPath);
        LOGGER.d("orientation: " + orientation);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotatedBy = 180;
            LOGGER.d("rotatedBy 180 degrees");
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotatedBy = 90;
            LOGGER.d("rotatedBy 90 degrees");
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotatedBy = 270;
            LOGGER.d("rotatedBy 270 degrees");
        }
        return rotatedBy;
    }

    private int getOrientationOfImage(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // Images without an orientation tag are treated as not rotated
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    }

    private Bitmap rotate(Bitmap bitmap, int rotationAngleDegree) throws OutOfMemoryError {
        // A null bitmap or a zero angle returns the input unchanged.
        if (rotationAngleDegree != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            // The bitmap rotates about its centre; createBitmap returns a new bitmap sized to the
            // rotated bounds, so 90 and 270 swap width and height.
            matrix.setRotate(rotationAngleDegree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
