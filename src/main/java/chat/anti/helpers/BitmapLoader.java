/*
 * Loads PNG avatars from assets and named raw resources as bitmaps sized by screen density times a
 * caller scale. It can also measure an avatar without decoding its pixels, decode a byte array
 * with a power-of-two sample size that fits a pixel budget, and rebuild a bitmap by parking its
 * pixels in a memory-mapped file. All methods are static. The two full loaders are synchronized on
 * the class, so they never decode at the same time. The asset and resource readers print failures
 * and return null.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class BitmapLoader {

    /**
     * Decodes only the image header, so no pixel memory is allocated, and returns a Pair of height
     * first, then width, each multiplied by density and scale and passed through
     * ChatActions.toInt. For example, a 100 by 80 PNG at density 2.0 and scale 1.5 gives 300.0 and
     * 240.0. Returns null when the asset cannot be opened.
     */
    public static final Pair<Integer,Integer> getAvatarSize(final String filename, final Context context, final float scale) {

        Intrinsics.checkParameterIsNotNull(filename, "filename");
        Intrinsics.checkParameterIsNotNull(context, "context");
        final float density = context.getResources().getDisplayMetrics().density;
        Pair<Integer,Integer> size = null;
        try {
            InputStream stream = context.getAssets().open("avatars/" + filename + ".png");
            InputStream imageStream = new BufferedInputStream(stream);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeStream(imageStream, null, opts);
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
            imageStream.close();
            int heightPx = opts.outHeight;
            int widthPx = opts.outWidth;
            size = new Pair<>(ChatActions.toInt(heightPx * density * scale), ChatActions.toInt(widthPx * density * scale));
        } catch (Error err) {
            err.printStackTrace();
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return size;
    }

    public static final synchronized Bitmap loadRawBitmap(final String filename, final Context context, final float scale) {
        Intrinsics.checkParameterIsNotNull(filename, "filename");
        Intrinsics.checkParameterIsNotNull(context, "context");
        int imageResId = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
        Bitmap scaledBitmap = null;
        final float density = context.getResources().getDisplayMetrics().density;
        // getIdentifier returns 0 when no raw resource has this name, so the method returns null
        // without reading anything.
        if (0 != imageResId) {
            try {
                InputStream stream = context.getResources().openRawResource(imageResId);
                InputStream imageStream = new BufferedInputStream(stream);
                Bitmap originalBmp;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                originalBmp = BitmapFactory.decodeStream(imageStream, null, opts);
                imageStream.close();
                // decodeStream returns null for data it cannot decode; the NullPointerException
                // that follows is caught below and null is returned.
                int heightPx = originalBmp.getHeight();
                int widthPx = originalBmp.getWidth();
                // The target size is truncated by the int cast: a 64x64 image at density 3.0 and
                // scale 0.5 becomes 96x96. A zero size makes createScaledBitmap throw
                // IllegalArgumentException, which ends as a null return.
                scaledBitmap = Bitmap.createScaledBitmap(originalBmp, (int) (widthPx * density * scale), (int) (heightPx * density * scale), true);
                // createScaledBitmap can return the same object when the size is unchanged, so the
                // original is recycled only if a new bitmap was made.
                if (!Intrinsics.areEqual(originalBmp, scaledBitmap) && null != originalBmp) {
                    originalBmp.recycle();
                }
            } catch (Error err) {
                err.printStackTrace();
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }
        return scaledBitmap;
    }

    /**
     * Supplies a scale of 1.0 when bit 2 of the mask is set, and otherwise passes scale through.
     */
    public static Bitmap loadRawBitmap$default(String filename, Context context, float scale, int mask, Object marker) {
        // Bit value 4 flags the third parameter, scale, as omitted; marker is never read.
        if ((mask & 4) != 0) {
            scale = 1.0f;
        }
        return loadRawBitmap(filename, context, scale);
    }

    /**
     * Same decode, scale and recycle steps as loadRawBitmap, but the source is
     * avatars/<filename>.png in assets.
     */
    public static final synchronized Bitmap loadAvatarBitmap(final String filename, final Context context, final float scale) {

        Intrinsics.checkParameterIsNotNull(filename, "filename");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Bitmap scaledBitmap = null;
        final float density = context.getResources().getDisplayMetrics().density;
        try {
            InputStream stream = context.getAssets().open("avatars/" + filename + ".png");
            InputStream imageStream = new BufferedInputStream(stream);
            Bitmap originalBmp;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            originalBmp = BitmapFactory.decodeStream(imageStream, null, opts);
            imageStream.close();
            int heightPx = originalBmp.getHeight();
            int widthPx = originalBmp.getWidth();
            scaledBitmap = Bitmap.createScaledBitmap(originalBmp, (int) (widthPx * density * scale), (int) (heightPx * density * scale), true);
            if (!Intrinsics.areEqual(originalBmp, scaledBitmap) && null != originalBmp) {
                originalBmp.recycle();
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return scaledBitmap;
    }

    public static final Bitmap decodeSampled(byte[] data, Activity activity) {

        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        // Pixel budget of 1,500,000, lowered to 750,000 when ChatActions.isBelowMarshmallow() is
        // true.
        int maxPixels = 1500000;
        if (ChatActions.isBelowMarshmallow()) {
            maxPixels = 750000;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        int scale=0;
        int area = 0;

        // doubles the sample size until the decoded bounds fit the pixel budget
        while ((area == 0 || area > maxPixels)) {
            // Sample sizes run 1, 2, 4 and so on, with area == 0 forcing the first pass. A
            // 4000x3000 image gives 3,000,000 pixels at 2, then 750,000 at 4, which fits, so 4 is
            // used.
            if (scale == 0) scale = 1; else scale *= 2;
            opts.inSampleSize = scale;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            area = opts.outHeight * opts.outWidth;
        }

        opts.inSampleSize = scale;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }


    /**
     * Copies the pixels into a memory-mapped file, recycles the original, and copies the pixels
     * back into a blank bitmap with the same width, height and config. Null input gives null. An
     * Exception before the new bitmap exists returns the input.
     */
    public static final Bitmap recycleViaFile(Bitmap bitmapToRecycle, Context context) {

        Intrinsics.checkParameterIsNotNull(context, "context");
        RandomAccessFile memoryFile;
        FileChannel inChannel;
        Bitmap recycledBitmap = null;
        if (null != bitmapToRecycle) {
            File file;
            MappedByteBuffer byteBuffer;
            try {
                file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "temp.txt");
                memoryFile = new RandomAccessFile(file, "rw");
                int w = bitmapToRecycle.getWidth();
                int h = bitmapToRecycle.getHeight();
                Bitmap.Config conf = bitmapToRecycle.getConfig();
                inChannel = memoryFile.getChannel();
                // The mapping holds rowBytes times height: a 100-pixel-wide ARGB_8888 bitmap has
                // 400 bytes per row, so 50 rows need 20,000 bytes.
                byteBuffer = inChannel.map(FileChannel.MapMode.READ_WRITE, 0, bitmapToRecycle.getRowBytes() * h);
                bitmapToRecycle.copyPixelsToBuffer(byteBuffer);
                // cleaning bitmap from memory
                bitmapToRecycle.recycle();
                recycledBitmap = Bitmap.createBitmap(w, h, conf);
            } catch (FileNotFoundException e) {
                recycledBitmap = bitmapToRecycle;
                e.printStackTrace();
                return recycledBitmap;
            } catch (Exception e) {
                recycledBitmap = bitmapToRecycle;
                e.printStackTrace();
                return recycledBitmap;
            }
            try {
                // copyPixelsToBuffer left the position after the written data, and
                // copyPixelsFromBuffer reads from the current position, so it must be rewound
                // first.
                byteBuffer.position(0);
                recycledBitmap.copyPixelsFromBuffer(byteBuffer);
                inChannel.close();
                memoryFile.close();
                file.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return recycledBitmap;
    }
}
