/*
 * Checks the picture helpers. It covers the chooser that offers camera apps and the gallery, and
 * the path lookup for camera and content URIs against a fake media provider. It also covers the
 * sample-size factor and the resize that turns an EXIF-rotated JPEG upright and rewrites it 800
 * pixels wide. Photos are generated in a temporary folder with a known color on each half, so the
 * rotation shows in the pixels.
 */
package com.evletra.expert.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
// real pixels, so the rotation can be seen (needs --add-opens java.base/java.io in surefire's argLine)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Stands in for the system media provider: every image _data lies under /sdcard/DCIM. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns are whatever was asked for, but each row holds one value, so callers
            // must ask for a single column or addRow throws.
            MatrixCursor c = new MatrixCursor(projection);
            // The id is the first selection argument when there is one and the last path segment
            // otherwise, so both lookup styles produce the same file name.
            String id = args != null ? args[0] : uri.getLastPathSegment();
            c.addRow(new Object[]{"/sdcard/DCIM/img" + id + ".jpg"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void offersTheCameraAppsAndTheGalleryAndResolvesBothPaths() {
        // Registers one camera activity, so the chooser must list exactly one capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(Utils.getContext().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ImageHelper helper = new ImageHelper();
        // Launched for a result through a chooser, with the gallery request as its main intent and
        // the camera captures as extras.
        helper.startImageIntent(activity);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageHelper.PICTURE_REQUEST_CODE, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent gallery = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Parcelable[] initial = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, initial.length);
        Intent capture = (Intent) initial[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("com.example.camera.Capture", capture.getComponent().getClassName());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera path comes from the helper itself and must equal the file the capture intent
        // writes to.
        String cameraPath = helper.getPathFromUri(ImageHelper.CAMERA);
        assertEquals(output.getPath(), cameraPath);
        // A file in the app's picture folder, named with a 36-character lower-case UUID.
        assertTrue(cameraPath.matches(".*/Pictures/Evletra-Pics/evletra[-0-9a-f]{36}\\.jpg"));

        // Registered under the media authority so that the helper's query reaches it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaProvider());
        // %3A decodes to a colon, so the document id "image:42" gives 42 after the colon, which is
        // passed as a selection argument.
        assertEquals("/sdcard/DCIM/img42.jpg", helper.getPathFromUri(
                Uri.parse("content://com.android.providers.media.documents/document/image%3A42"), ImageHelper.STORAGE));
        // A plain media URI carries its id, 43, as the last segment.
        assertEquals("/sdcard/DCIM/img43.jpg", helper.getPathFromUri(
                Uri.parse("content://media/external/images/media/43"), ImageHelper.STORAGE));
        // a document id without a colon, as the downloads provider gives, is read by the plain query
        ShadowContentResolver.registerProviderInternal("com.android.providers.downloads.documents", new MediaProvider());
        assertEquals("/sdcard/DCIM/img44.jpg", helper.getPathFromUri(
                Uri.parse("content://com.android.providers.downloads.documents/document/44"), ImageHelper.STORAGE));
    }

    @Test
    public void sampleSizeShrinksALargeImageToTheRequestedSize() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.outWidth = 4000;
        bounds.outHeight = 3000;
        // For a 4000x3000 bound and a 1000x1000 target the expected factor is 3, so the factor is
        // not held to a power of two.
        assertEquals(3, ImageUtils.calculateInSampleSize(bounds, 1000, 1000));
    }

    /** A landscape 1600x1200 photo, red left and blue right, with the camera's EXIF orientation tag. */
    private File photo(int orientation) throws Exception {
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[1600 * 1200];
        for (int i = 0; i < pixels.length; i++) {
            // i % 1600 is the column, so columns 0 to 799 are red and 800 to 1599 are blue.
            pixels[i] = i % 1600 < 800 ? Color.RED : Color.BLUE;
        }
        photo.setPixels(pixels, 0, 1600, 0, 0, 1600, 1200);
        File file = tmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        // Compressed first and tagged afterwards, because the EXIF orientation is written into the
        // finished file.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void resizeImageTurnsThePhotoUprightAndRewritesIt800Wide() throws Exception {
        // Turning 1600x1200 by 90 gives 1200x1600, and scaling that to 800 wide gives 1600 × 800 /
        // 1200 ≈ 1066.7, cut to 1066.
        File file = photo(ExifInterface.ORIENTATION_ROTATE_90);
        // Works in place, so the same path is decoded afterwards.
        new ImageHelper().resizeImage(file.getPath());

        Bitmap resized = BitmapFactory.decodeFile(file.getPath());
        assertEquals(800, resized.getWidth());
        assertEquals(1066, resized.getHeight());
        // upright: the red left half is now on top, the blue right half below
        for (int x : new int[]{100, 700}) {
            assertTrue(Color.red(resized.getPixel(x, 100)) > 200 && Color.blue(resized.getPixel(x, 100)) < 60);
            assertTrue(Color.blue(resized.getPixel(x, 966)) > 200 && Color.red(resized.getPixel(x, 966)) < 60);
        }

        // turned the other way, the portrait keeps its proportions too
        File other = photo(ExifInterface.ORIENTATION_ROTATE_270);
        // 270 turns the other way, so the colors swap ends, but the size stays the same.
        new ImageHelper().resizeImage(other.getPath());
        Bitmap portrait = BitmapFactory.decodeFile(other.getPath());
        assertEquals(800, portrait.getWidth());
        assertEquals(1066, portrait.getHeight());
    }
}
