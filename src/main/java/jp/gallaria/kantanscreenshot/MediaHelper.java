/*
 * MediaStore rows for the app's files. A row is inserted pending (hidden from other apps), written,
 * then published by finishPending; a row that could not be written is deleted instead.
 */
package jp.gallaria.kantanscreenshot;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class MediaHelper {
    private MediaHelper(){}
    /**
     * prefix + local date and time to the second + suffix, as in 撮影原本_20261218_135501.jpg.
     */
    static String stamp(String prefix,String suffix){return prefix+new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date())+suffix;}
    static void finishPending(Context c,Uri u,boolean delete){if(delete){c.getContentResolver().delete(u,null,null);return;}ContentValues cv=new ContentValues();cv.put(MediaStore.MediaColumns.IS_PENDING,0);c.getContentResolver().update(u,cv,null,null);}
    static Uri saveBitmap(Context c,Bitmap b,String name)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();b.compress(Bitmap.CompressFormat.JPEG,92,o);return save(c,MediaStore.Images.Media.EXTERNAL_CONTENT_URI,Environment.DIRECTORY_PICTURES+"/KantanScreenshot",name,"image/jpeg",o.toByteArray());}
    /**
     * Writes data into a new pending row of table under dir and publishes it; throws, leaving no
     * row, when the row can't be made or written.
     */
    static Uri save(Context c,Uri table,String dir,String name,String mime,byte[]data)throws IOException{ContentValues cv=new ContentValues();cv.put(MediaStore.MediaColumns.DISPLAY_NAME,name);cv.put(MediaStore.MediaColumns.MIME_TYPE,mime);cv.put(MediaStore.MediaColumns.RELATIVE_PATH,dir);cv.put(MediaStore.MediaColumns.IS_PENDING,1);Uri u=c.getContentResolver().insert(table,cv);if(u==null)throw new IOException("insert "+name);try(OutputStream out=c.getContentResolver().openOutputStream(u)){out.write(data);}catch(Exception e){finishPending(c,u,true);throw new IOException("write "+name,e);}finishPending(c,u,false);return u;}
}
