/*
 * Static Android helpers that classify the screen, convert dp to pixels, create and read
 * MediaStore image records, toggle one shared progress dialog, read a stream into bytes, and scale
 * bitmaps. Most methods stand alone; only the progress dialog keeps state, in two static fields
 * that persist between calls. Bitmap loading works in two stages: an integer subsample during
 * decoding, then a matrix scale to the exact target. The two bitmap converters recycle their input
 * whenever they return a new bitmap, so callers must keep only the result.
 */
package jp.selveren.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ユーティリティクラス
 */
public final class Utils{
    /**
     * The private constructor keeps the class from being created, since every member is static.
     */
    private Utils(){
        // Do Nothing.
    }
    
    /**
     * タブレットか否かをdpiで判定
     * @return true:タブレット / false:スマートフォン
     */
    public static boolean IsTablet(Context con) {
        boolean isLargeScreen = false;
                    
        // 画面サイズの取得と、大きいか否かの判定
        int screenSize = con.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // Masking screenLayout keeps only the size bits, and only XLARGE counts, so LARGE and
        // smaller screens return false at once.
        if( screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ){
            isLargeScreen = true;
        }
        
        if(!isLargeScreen) {
            return false;
        }

        // XLargeサイズの画面では、160dpi / 213dpi / 240dpi / 320dpi がTablet
        DisplayMetrics metrics = con.getResources().getDisplayMetrics();
        // The density must be one of these four exact buckets, so an xlarge screen at 480 dpi, for
        // example, returns false.
        if( metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
            metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
            metrics.densityDpi == DisplayMetrics.DENSITY_TV ||
            metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ){
                
            return true;
        }                
        
        return false;
    }
    
    /**
     * DPをPIXに変換
     * @param con Context
     * @param dp DP
     * @return 変換後のPIX
     */
    public static int convertDPtoPX(Context con, float dp) {
        final float scale = con.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds a positive result to the nearest pixel; 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int)(dp * scale + 0.5f);
    }

    
    /**
     * テーブルにイメージを登録する。
     * 
     * @param con Context クラス
     * @param title 画像タイトル
     * @param destPath 画像のフルパス
     */
    public static void registAndroidDB(Context con, String title, String destPath) {
        // The record points the media table at an existing file path, and the MIME type is always
        // JPEG whatever the file holds; the Uri returned by insert is not kept.
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = con.getContentResolver();
        values.put(Images.Media.TITLE, title);
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.DATA, destPath);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    /**
     * Retrieves an image path from an Uri.
     */
    public static String makeMediaPathFromUri(Context con, Uri uri) {
        ContentResolver cr = con.getContentResolver();
        String[] columns = { Media.DATA };
        // Null comes back both when the provider gives no cursor and when the cursor has no rows.
        Cursor c1 = cr.query(uri, columns, null, null, null);
        if (c1 == null) {
            return null;
        }
        // Index 0 is the DATA column, because the projection holds only that one column.
        String imgPath = c1.moveToFirst() ? c1.getString(0) : null;
        c1.close();
        
        return imgPath;
    }
    
    /**
     * 画像格納用のContentProviderにレコード作成して、保存先のUriを返す。
     */
    public static Uri makeCameraImageJpgUri(Context context, String fname) {
        if (fname == null) {
            // A null name becomes the current time in milliseconds plus ".jpg".
            fname = System.currentTimeMillis() +".jpg";
        }
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fname);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
             
        // The record has no DATA path of its own; the caller gets the new row's Uri as a place to
        // write the image, or null if the insert fails.
        Uri imageUri = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return imageUri;
    }
    
    /**
     * 最後に登録されたカメラ画像のUriを返す
     */
    public static Uri makeLatestRegistedCameraImageUri(Context c) {
        ContentResolver contentResolver = c.getContentResolver();
        // Sorting by datetaken descending puts the newest image in the first row, and the null
        // projection returns every column, so _ID can be read.
        Cursor cursor = Images.Media.query(
                contentResolver,
                Images.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                "datetaken DESC");

        // 画像が存在すれば、得られる
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        // The row id is appended to the external images Uri, which gives a Uri for that single
        // image.
        String imageId = cursor.getString(cursor.getColumnIndexOrThrow(Images.Media._ID));
        cursor.close();
        Uri uri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        
        return uri;
    }
    
    /**
     * These fields are shared by all callers and keep a reference to the last Context between
     * calls.
     */
    private static ProgressDialog progressDialog = null;
    private static Context progressDialogContext = null;
    /**
     * Each call toggles one shared dialog. It returns true when the dialog is shown and false when
     * it is dismissed. Another Context gets a new dialog of its own.
     */
    public static boolean switchProgd(Context c, String title, String message) {
        // Contexts are compared by identity, so any different Context object replaces the stored
        // dialog with a fresh one.
        if (progressDialog == null || progressDialogContext != c) {
            progressDialog = new ProgressDialog(c);
            progressDialogContext = c;
        }
        
        // The dialog's visibility decides the direction, so a show and its matching dismiss must
        // pass the same Context.
        if (!progressDialog.isShowing()) {
            // A null title or message keeps whatever text an earlier call on the same dialog set.
            if (title != null)
                progressDialog.setTitle(title);
            if (message != null)
                progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The second setProgressStyle call is the one in effect, so the dialog shows a
            // spinner.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            return true;
        } else {
            progressDialog.dismiss();
            return false;
        }        
    }
    
    /**
     * Reads the stream in 512-byte chunks until read returns -1; returns null on IOException, and
     * leaves the input stream open.
     */
    public static byte[] cvtInputStream2ByteArray(InputStream is) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int read;
        try {
            while ((read = is.read(buf, 0, buf.length)) != -1) {
                o.write(buf, 0, read);
            }
            o.flush();
            
            // buf is reused to hold the whole result, so the method's return value is either the
            // collected bytes or null.
            buf = o.toByteArray();
            o.close();
        } catch (IOException e) {
            e.printStackTrace();
            buf = null;
        }

        return buf;
    }
    
    /**
     * 指定されたサイズ内に入るようにBitmapをバイト配列からデコードする.
     * doScaleUp=trueで拡大可能、falseで過度な拡大をしない。
     *  
     * @param arry 画像データ
     * @param width 描画想定の幅
     * @param height 描画想定の高さ
     * @param doScaleUp 指定サイズと元画像のサイズが一致しているか超えていてもより大きく拡大するか、否か.
     * @return 新しいBitmap
     */
    public static Bitmap createBitmapWithinSpecificSize(byte[] arry, int width, int height, boolean doScaleUp) {
        Bitmap bm = null;
        
        // まずは画像Size確認
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(arry), null, options);
        
        // scaleを出す 
        int scale = 1;
        if(width > 0) {
            // Integer division gives the subsample factor, and the larger ratio wins so both sides
            // fit; a 1000x800 image into 300x300 gives 3 from the width and 2 from the height, so
            // the factor is 3.
            scale = options.outWidth / width;
        }
        if(height > 0) {
            int tmp = options.outHeight / height;
            if(tmp > scale) {
                scale = tmp;
            }
        }
        
        // A source smaller than the target gives 0, which is clamped to 1, meaning no subsampling.
        if(scale < 1) {
            scale = 1;
        }
        
        // scaleに合わせて縮小して読み込む
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(arry);
            bm = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Data that is not an image decodes to nothing.
            if(bm == null) {
                return null;
            }
            
            // 端数に合わせて拡大/縮小
            if(doScaleUp || (width > 0 && width <= bm.getWidth()) || (height > 0 && height <= bm.getHeight())) {
                Matrix matrix = new Matrix();
                float sclW = 1;
                float sclH = 1;
                if(width > 0) {
                    sclW = (float)width / bm.getWidth();
                }
                if(height > 0) {
                    sclH = (float)height / bm.getHeight();
                }
                
                // When height is 0 this ratio has no meaning, but the test below then falls
                // through to the width branch by way of height <= 0.
                float typh = (float)width/height; // 指定サイズの幅/高さ
                float bmph = (float)bm.getWidth()/(float)bm.getHeight(); // 画像の幅/高さ
                                
                float scl = 1f;
                // An image that is wider relative to the target is fitted by width, otherwise by
                // height; 500x400 into 300x300 gives a ratio of 1.25 against 1, so the scale is
                // 0.6 and the result is 300x240.
                if (width > 0 && (bmph >= typh || height <= 0)) {
                    scl = sclW;
                } else if (height > 0) {                    
                    scl = sclH;
                }
                matrix.setScale(scl, scl);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);    
            } else {
                System.out.println("image-w, h: " + bm.getWidth() + ", " + bm.getHeight());
            }
            
        } catch (IOException e) {
            e.printStackTrace();
            bm = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bm = null;
        }

        return bm;
    }
    
    /**
     * 指定されたサイズ内に入るようにBitmapを拡大/縮小する.
     * doScaleUp=trueで拡大可能、falseで過度な拡大をしない。
     *  
     * @param bm 元画像
     * @param width 描画想定の幅
     * @param height 描画想定の高さ
     * @param doScaleUp 指定サイズと元画像のサイズが一致しているか超えていてもより大きく拡大するか、否か.
     * @return 新しいBitmap
     */
    public static Bitmap cvtBitmapWithinSpecificSize(Bitmap bm, int width, int height, boolean doScaleUp) {
        Bitmap retBm = bm;
        
        int bm_w = bm.getWidth();
        int bm_h = bm.getHeight();
        // Scaling runs when either side exceeds the target or when doScaleUp is set.
        if((bm_w > width || bm_h > height) || doScaleUp) {
            Matrix matrix = new Matrix();
             
            float sclW = 1;
            float sclH = 1;
            if(width > 0) {
                sclW = (float)width / bm_w;
            }
            if(height > 0) {
                sclH = (float)height / bm_h;
            }
            // The smaller factor is chosen so both sides fit; 800x600 into 400x400 gives 0.5
            // against 0.667, so the result is 400x300.
            float scl = sclW;
            if (height > 0 && sclH < sclW) {
                scl = sclH;
            }
            matrix.setScale(scl, scl);
            // Filtering is off here, unlike the smoothed copy in createBitmapWithinSpecificSize.
            retBm = Bitmap.createBitmap(bm, 0, 0, bm_w, bm_h, matrix, false);
            // The input is recycled whenever a scaled copy is made, so callers must use only the
            // returned bitmap afterwards. At a scale of 1 the input itself may come back.
            if (retBm != bm) bm.recycle();
        }

        return retBm;
    }
    
    public static Bitmap cvtScaledBitmap(Bitmap src, float scl){
        // Adding 0.5 rounds to the nearest pixel. For example, 101 pixels at 0.5 gives 51. The
        // source is recycled unless it comes back itself, so only the result may be used afterwards.
        Bitmap ret = Bitmap.createScaledBitmap(src, (int)(src.getWidth() * scl + .5f), (int)(src.getHeight() * scl + .5f), false);
        if (ret != src) src.recycle();
        
        return ret;
    }
    
    /**
     * Gets the Display size.
     * 
     * @param activity the activity
     * @return the point
     */
    @SuppressLint("NewApi") // SDKバージョンの判定をしているので
    public static Point getScreenSize(Activity activity) {
        Display disp = activity.getWindowManager().getDefaultDisplay();
        int version = Build.VERSION.SDK_INT;

        Point ret = new Point();
        // Display.getSize exists only from HONEYCOMB_MR2 onward, so older versions use getWidth
        // and getHeight; this check is why the lint annotation is on the method.
        if (version >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            disp.getSize(ret);
        } else {
            ret.x = disp.getWidth();
            ret.y = disp.getHeight();
        }
        return ret;
    }
}
