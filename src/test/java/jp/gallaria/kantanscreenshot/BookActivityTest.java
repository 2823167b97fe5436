package jp.gallaria.kantanscreenshot;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static jp.gallaria.kantanscreenshot.ScanActivityTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    final Launch phone=new Launch();

    /**
     * Works on the scan screen in front. It sets that screen's book name field, saves with the
     * given button, and returns the activity so it can serve as a Context.
     */
    ScanActivity saveInto(String book,String button)throws Exception{ScanActivity a=(ScanActivity)phone.screens.peek();((EditText)get(a,"bookName")).setText(book);phone.press(button);return a;}

    @Test public void listSaysWhenThereIsNoBookYet()throws Exception{
        phone.images.add(page()); phone.home();
        phone.press("本としてまとめた一覧を開く（PDF変換）");
        assertTrue(phone.screens.peek() instanceof BookActivity);
        assertEquals("まだ本がありません。ページを保存するとここに並びます。",text(phone.screens.peek(),"status"));
    }

    @Test public void listShowsEachBookAndItsPdfHasThePagesInOrder()throws Exception{
        phone.open(page());
        // A split save adds two pages to A and a single save adds one, giving A three pages and B
        // one.
        ScanActivity a=saveInto("A","見開きを左右ページに分けて保存"); saveInto("A","1ページとして補正して保存"); saveInto("B","1ページとして補正して保存");
        phone.press("本としてまとめた一覧を開く（PDF変換）");
        List<String> texts=phone.screenTexts();
        assertTrue(texts.toString(),texts.containsAll(List.of("A（3ページ）","B（1ページ）","[PDFに変換]")));
        phone.press("PDFに変換");
        // The PDF is the only row in the Downloads table; the page rows are in the images table.
        Uri pdf=null; for(Uri u:phone.media.rows.keySet())if(u.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))pdf=u;
        ContentValues row=phone.media.rows.get(pdf);
        assertEquals("application/pdf",row.getAsString(MediaStore.MediaColumns.MIME_TYPE)); assertEquals(0,(int)row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("PDFにしました：Download/KantanScreenshot/"+row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),text(phone.screens.peek(),"status"));
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("A_\\d{8}_\\d{6}\\.pdf"));
        String body=new String(Files.readAllBytes(phone.media.file(pdf).toPath()),StandardCharsets.ISO_8859_1);
        List<String> boxes=new ArrayList<>(); Matcher m=Pattern.compile("/MediaBox\\[0 0 (\\d+) (\\d+)]").matcher(body); while(m.find())boxes.add(m.group(1)+"x"+m.group(2));
        List<String> sizes=new ArrayList<>(); for(Uri u:BookStore.pages(a,"A")){BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeFile(phone.media.file(u).getPath(),o);sizes.add(o.outWidth+"x"+o.outHeight);}
        // Page 1 is half a spread and page 3 is a whole page, so their sizes differ, and one size
        // shared by all pages would fail.
        assertEquals(sizes,boxes); assertNotEquals(sizes.get(0),sizes.get(2));
        assertTrue(body.contains("/Count 3"));
    }

    @Test public void pdfOfABookWithAMissingPageFailsAndLeavesNoFile()throws Exception{
        phone.open(page());
        ScanActivity a=saveInto("A","見開きを左右ページに分けて保存");
        assertTrue(phone.media.file(BookStore.pages(a,"A").get(1)).delete());
        phone.press("本としてまとめた一覧を開く（PDF変換）"); phone.press("PDFに変換");
        assertEquals("PDFにできませんでした。開けないページがあります。",text(phone.screens.peek(),"status"));
        // Only the two page rows remain, because reading the missing page throws before
        // MediaHelper.save inserts a row.
        assertEquals(2,phone.media.rows.size());
    }

}
