/*
 * Loads image files as drawables or as bitmaps shrunk toward a requested size, and writes bitmaps
 * out as JPEG. A shrunk load reads the file twice: first only its dimensions, then its pixels with
 * a power-of-two sample size computed from those dimensions.
 */
package com.galronor.treadmill.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件读写.
 */
public class ImageUtil {

    // 文件不存在或无法解码时返回 null
    public static Drawable getDrawable(Context context, String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // 按目标大小缩小采样读取图片
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the pass fills outWidth and outHeight without allocating pixel
        // memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Clearing the flag is required, or the second decode would again return only bounds and
        // no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A request of zero or less in either dimension means no downsampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // The loop doubles the factor while half the image still meets the request in both
        // dimensions, so neither side ends up smaller than asked. For example, a 4000x3000 image
        // with a 1000x750 request has halves of 2000x1500. Factor 1 passes and becomes 2, and 2
        // passes (1000 and 750) and becomes 4. At 4 the check fails, so the result is 4 and the
        // image decodes at 1000x750.
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    // 保存为 jpg
    public static void saveBitampToFile(Bitmap bitmap, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked, so a directory that cannot be created shows up
            // as an exception from the stream opening.
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // JPEG has no alpha channel, so any transparency in the bitmap is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            out.close();
        }
    }
}
