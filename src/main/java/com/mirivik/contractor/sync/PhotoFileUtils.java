/*
 * Handles photo files kept in HPA folders under a storage root that is external storage when
 * available and the data directory otherwise. It parses rational GPS coordinate text, reads and
 * formats file sizes, and writes bitmaps as JPEG, including rotated copies of images whose
 * rotation degree is not 0. Deleting a file is followed by a media scanner notification so indexes
 * drop it. deleteCachedPhoto deletes only paths inside the photo or compress folder, and only
 * while the save_photo preference is false.
 */
package com.mirivik.contractor.sync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.alderen.mobile.android.lib.util.ImageFileUtils;
import com.alderen.mobile.android.lib.util.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PhotoFileUtils {

    private static int kilobyte = 1024;

    /**
     * value holds three comma-separated "num/den" rationals for degrees, minutes and seconds. For
     * example, "40/1,30/1,0/1" gives 40 + 30/60 + 0/3600 = 40.5, or -40.5 when ref is "S" or "W".
     * A null value or ref returns 0, and malformed text throws.
     */
    public final static float parseCoordinate(String value, String ref) {

        float coord = 0;

        if (value != null && ref != null) {
            String[] result = value.split(",");

            String[] degrees = result[0].split("/");
            double degreesValue =
                Double.parseDouble(degrees[0].trim())
                    / Double.parseDouble(degrees[1].trim());

            String[] minutes = result[1].split("/");
            double minutesValue =
                Double.parseDouble(minutes[0].trim())
                    / Double.parseDouble(minutes[1].trim());

            String[] seconds = result[2].split("/");
            double secondsValue =
                Double.parseDouble(seconds[0].trim())
                    / Double.parseDouble(seconds[1].trim());

            double coordValue =
                (degreesValue + (minutesValue / 60) + (secondsValue / 3600));
            if (ref.equals("S") || ref.equals("W")) {
                coordValue *= -1;
            }

            coord = (float) coordValue;

        }

        return coord;
    }

    /**
     * get size
     */
    public final static long getFileSize(File file) {
        // available() on a file stream gives the bytes left to read, which is the file size. A
        // missing file, or an error before the read, returns 0.
        long size = 0;
        try {
            if (file.exists()) {
                FileInputStream fis = null;
                fis = new FileInputStream(file);
                size = fis.available();
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }
    
    public static  String getStorageRoot(){
        if(StorageUtils.hasExternalStorage()){
            return Environment.getExternalStorageDirectory().getPath();
        }else{
            return Environment.getDataDirectory().getPath();
        }
    }
    
    /**
     * Formats a size in bytes as whole MB or KB; any other unit gives MB with two decimals.
     * @param size
     * @param formatStr    "MB" or "KB"
     * @return
     */
    public static String formatFileSize(long size, String formatStr) {
        String result = "";
        // A dot separator in every locale, so Double.valueOf below can read the text back.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        if ("MB".equals(formatStr))
        {
            // Rounds up to whole megabytes: 1,500,000 bytes is about 1.43, which becomes 2 and
            // prints "2MB" once the trailing ".0" is stripped.
            double valueMB = Math.ceil((double) size / (kilobyte * kilobyte));
            result =
                String.format("%sMB", BigDecimal.valueOf(valueMB).stripTrailingZeros()
                    .toPlainString());
        } else if ("KB".equals(formatStr))
        {
            // Rounds up to whole kilobytes: 1536 bytes is 1.5, which becomes 2 and gives "2KB".
            double valueKB = Math.ceil((double) size / kilobyte);
            result =
                String.format("%sKB", BigDecimal.valueOf(valueKB).stripTrailingZeros()
                    .toPlainString());
        } else {
            // Two decimals, then back through Double: 1572864 bytes formats as "1.50", which
            // prints as "1.5MB". For 1000 bytes the pattern gives ".00", which prints as "0.0MB"
            // and is replaced below by "0.01MB".
            result = String.format("%sMB", Double.valueOf(df.format(size / 1048576D)));
            if ("0.0MB".equals(result))
            {
                result = "0.01MB";
            }
        }
        return result;
    }

     /**
      * dirPath must end with a separator, because the file name is appended directly. The path is
      * returned even when writing fails.
      */
     public final static String saveBitmap(Bitmap bitmap, String dirPath, String fileName, int quality){
         // Creates the folder first so the output stream can open the file.
         ImageFileUtils.createDirectory(dirPath);
         String path = dirPath + fileName;
         try
         {
             FileOutputStream fos =
                 new FileOutputStream(path);
             BufferedOutputStream bos =
                 new BufferedOutputStream(fos);
             // Always JPEG, whatever the file name says; quality is the 0 to 100 compression
             // level.
             bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
             bos.flush();
             bos.close();
         } catch (IOException e)
         {
             e.printStackTrace();
         }
    
         return path;
     }
     
     /**
      * Returns null when the image needs no rotation or when any step fails. Otherwise it writes a
      * rotated copy with the same file name under dirPath and returns the new path.
      */
     public final static String compressRotatedImage(String path, String dirPath, int quality) {
         
         String savePath = null;
         // An angle of 0 returns null before the file is opened.
         int rotateImageAngle = ImageFileUtils.getRotationDegree(path);
         
         if (rotateImageAngle == 0) {
             return null;
         }
         
         try {
             
             //根据图片的filepath获取到一个FileInputStream  
             FileInputStream fis = new FileInputStream(path);
             //将FileInputStream解码成Bitmap  
             BitmapFactory.Options options = new BitmapFactory.Options();
             options.inJustDecodeBounds = false;
             // Decodes at full size with a large scratch buffer for the decoder.
             options.inSampleSize = 1;
             options.inTempStorage = new byte[6164480];
             
             Bitmap bmp = BitmapFactory.decodeStream(fis, null, options);  
             //创建一个新的Matrix  
             Matrix matrix = new Matrix();  
             //设置matrix的旋转角度  
             matrix.postRotate(rotateImageAngle);  
             //根据原始的bmp绘制后执行矩阵操作并返回一个新的bitmap  
             Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),bmp.getHeight(), matrix, true);  
             // The source stream and bitmap are released once the rotated copy exists, before
             // writing it, to lower peak memory.
             fis.close();
             bmp.recycle();
             System.gc();
             
             // Keeps the original file name, so when dirPath is the image's own folder, the
             // original is overwritten.
             savePath = saveBitmap(rotatedBitmap, dirPath, new File(path).getName(), quality);
             rotatedBitmap.recycle();
             System.gc();
         } catch (Exception e) {
             e.printStackTrace();
         }
         
         return savePath;
     }
     
    /**
     * 删除图片
     * @param context 上下文
     */
    public final static void deleteImageFile(Context context, File path) {
        if (path == null || !path.exists()) {
            return;
        }

        // The scanner is notified whatever delete returns.
        path.delete();
        notifyMediaScanner(context, path);
    }
    
    
    public static void scanMediaFile(Context context, String path)
    {
        // Before KitKat a scan-file broadcast is sent; from KitKat on, MediaScannerConnection
        // scans the path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            context.sendBroadcast(intent);

        } else
        {
            MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
        }
    }
    
    
    
    /**
     * 获取图片缓存目录
     */
    public final static String getPicCacheDir() {
        return getStorageRoot() + "/HPA/picCache/";
    }
    
    public final static void notifyMediaScanner(Context context, File file) {
        // From KitKat on, both the storage root and the file are scanned. Older versions get a
        // media-mounted broadcast for all external storage instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context,
                new String[]{ Environment.getExternalStorageDirectory().toString() },
                null, null);
            MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {}
                });
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
    
    public static void deleteCachedPhoto(Context context, String path) {
        // Deletes only a non-empty path inside the photo or compress folder, and only when the
        // save_photo preference is false (false if unset).
        if (!TextUtils.isEmpty(path)
            && !(Boolean)PrefsUtils.getPref("save_photo", false)
            && (path.contains(getPhotoDir()) || path.contains(getCompressDir ()))) {
            deleteImageFile(context, new File(path));
        }
    }
        
  //获取图片存放目录
    public final static String getPhotoDir() {
        return getStorageRoot() + "/HPA/photo/";
    }
    
  //获取图片的原始图片压缩目录
    public final static String getCompressDir() {
        return getStorageRoot() + "/HPA/picCompress/";
    }
    
}
