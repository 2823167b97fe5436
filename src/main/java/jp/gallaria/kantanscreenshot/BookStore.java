/*
 * Books of saved pages, kept in the SharedPreferences file "books": one entry a book, its page
 * URIs in the order saved, one per line.
 */
package jp.gallaria.kantanscreenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

final class BookStore {
    private BookStore(){}
    private static SharedPreferences prefs(Context c){return c.getSharedPreferences("books",Context.MODE_PRIVATE);}
    static synchronized void add(Context c,String book,Uri page){String old=prefs(c).getString(book,null);prefs(c).edit().putString(book,old==null?page.toString():old+"\n"+page).commit();}
    static List<String> books(Context c){return new ArrayList<>(new TreeSet<>(prefs(c).getAll().keySet()));}
    static List<Uri> pages(Context c,String book){List<Uri> l=new ArrayList<>();for(String s:prefs(c).getString(book,"").split("\n"))if(!s.isEmpty())l.add(Uri.parse(s));return l;}
}
