/*
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks. Each
 * inserted row keeps its values and a real file, target/media/<RELATIVE_PATH>/<id>_<DISPLAY_NAME>;
 * update changes the values, delete drops the row and its file, openFile opens the file.
 */
package jp.gallaria.kantanscreenshot;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {
    final Map<Uri,ContentValues> rows=new LinkedHashMap<>();
    private long next;
    @Override public boolean onCreate(){return true;}
    File file(Uri u){ContentValues v=rows.get(u);return v==null?null:new File("target/media/"+v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH),u.getLastPathSegment()+"_"+v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));}
    @Override public synchronized Uri insert(Uri table,ContentValues v){Uri u=ContentUris.withAppendedId(table,++next);rows.put(u,new ContentValues(v));File f=file(u);f.getParentFile().mkdirs();try{new FileOutputStream(f).close();}catch(IOException e){rows.remove(u);return null;}return u;}
    @Override public synchronized int update(Uri u,ContentValues v,String where,String[]args){ContentValues row=rows.get(u);if(row==null)return 0;row.putAll(v);return 1;}
    @Override public synchronized int delete(Uri u,String where,String[]args){File f=file(u);if(f==null)return 0;f.delete();rows.remove(u);return 1;}
    @Override public synchronized ParcelFileDescriptor openFile(Uri u,String mode)throws FileNotFoundException{File f=file(u);if(f==null||!f.exists())throw new FileNotFoundException(u.toString());return ParcelFileDescriptor.open(f,ParcelFileDescriptor.parseMode(mode));}
    @Override public String getType(Uri u){ContentValues v=rows.get(u);return v==null?null:v.getAsString(MediaStore.MediaColumns.MIME_TYPE);}
    /**
     * Every query gives null in this stub, whereas the MediaStore provider answers a query with a
     * Cursor of the matching rows.
     */
    @Override public Cursor query(Uri u,String[]projection,String where,String[]args,String order){return null;}
}
