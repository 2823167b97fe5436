/*
 * Lists the books that BookStore holds with their page counts, and turns a book into one PDF on
 * the io worker: each saved JPEG becomes a page of its own size, embedded as it is. The PDF is
 * built in memory first, so a page that can't be read leaves no file behind.
 */
package jp.gallaria.kantanscreenshot;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds its screen in code with no layout resource, and reads the book list and page counts once
 * in onCreate. convert reads the book's pages afresh each time its button is pressed.
 */
public class BookActivity extends Activity {
    /**
     * A single worker runs conversions one after another in the order pressed, never two at once.
     * Launch finds this field by the name io to wait for the work, so renaming it breaks the
     * tests.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private TextView status;
    /**
     * Converts density-independent pixels to screen pixels, rounding: at density 2.0, dp(8) is 16
     * and dp(52) is 104.
     */
    private int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(234,246,255));
        LinearLayout top=new LinearLayout(this); top.setPadding(dp(8),dp(8),dp(8),dp(4));
        Button back=btn("← 戻る"); back.setOnClickListener(v->finish()); top.addView(back);
        TextView t=new TextView(this); t.setText("本の一覧とPDF変換"); t.setTextSize(21); t.setTextColor(Color.rgb(13,71,161)); t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(dp(10),0,0,0);
        // Width 0 with weight 1 gives the title whatever width the back button leaves in the row.
        top.addView(t,new LinearLayout.LayoutParams(0,dp(52),1)); root.addView(top);
        ScrollView scroll=new ScrollView(this); LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(12),dp(4),dp(12),dp(16)); scroll.addView(form);
        // Height 0 with weight 1 lets the scroll area fill the height below the top bar.
        root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // The status line is the first child of the scrolled form, above the book rows, and it is
        // where progress and results are shown.
        status=new TextView(this); status.setTextSize(15); status.setPadding(0,dp(8),0,dp(4)); form.addView(status);
        // Books arrive sorted by name, because BookStore collects the keys in a TreeSet.
        List<String> books=BookStore.books(this); if(books.isEmpty())status.setText("まだ本がありません。ページを保存するとここに並びます。");
        // The count comes from BookStore.pages, which skips empty lines. Each button's lambda
        // captures its own book, so a press converts that row's book.
        for(String book:books){LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); TextView name=new TextView(this); name.setText(book+"（"+BookStore.pages(this,book).size()+"ページ）"); name.setTextSize(17); row.addView(name,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); Button pdf=btn("PDFに変換"); pdf.setOnClickListener(v->convert(book)); row.addView(pdf,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(54))); form.addView(row);}
        setContentView(root);
    }
    /**
     * shutdown refuses new jobs but lets a running conversion finish.
     */
    @Override protected void onDestroy(){super.onDestroy();io.shutdown();}
    /**
     * setAllCaps(false) keeps the labels as written instead of upper-casing them.
     */
    private Button btn(String s){Button b=new Button(this);b.setText(s);b.setTextSize(15);b.setAllCaps(false);return b;}

    /**
     * Names the PDF from the book as ScanActivity names its pages and saves it under
     * Download/KantanScreenshot.
     */
    private void convert(String book){status.setText("「"+book+"」をPDFにしています…");io.execute(()->{try{String name=ScanActivity.safe(book)+MediaHelper.stamp("_",".pdf"),dir=Environment.DIRECTORY_DOWNLOADS+"/KantanScreenshot";MediaHelper.save(this,MediaStore.Downloads.EXTERNAL_CONTENT_URI,dir,name,"application/pdf",pdf(BookStore.pages(this,book)));runOnUiThread(()->status.setText("PDFにしました："+dir+"/"+name));}catch(Exception e){runOnUiThread(()->status.setText("PDFにできませんでした。開けないページがあります。"));}});}
    /**
     * Objects: 1 catalog, 2 page tree, then page, contents and image for each picture, the page
     * measuring the picture's pixels in points.
     */
    private byte[] pdf(List<Uri> pages)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();List<Integer> off=new ArrayList<>();StringBuilder kids=new StringBuilder();for(int i=0;i<pages.size();i++)kids.append(3+i*3).append(" 0 R ");o.writeBytes(ascii("%PDF-1.4\n"));obj(o,off,"/Type/Catalog/Pages 2 0 R",null);obj(o,off,"/Type/Pages/Kids["+kids+"]/Count "+pages.size(),null);for(Uri u:pages){byte[]jpg;try(InputStream s=getContentResolver().openInputStream(u)){jpg=s.readAllBytes();}BitmapFactory.Options b=new BitmapFactory.Options();b.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(jpg,0,jpg.length,b);if(b.outWidth<=0)throw new IOException("not a picture: "+u);int w=b.outWidth,h=b.outHeight,p=off.size()+1;obj(o,off,"/Type/Page/Parent 2 0 R/MediaBox[0 0 "+w+" "+h+"]/Resources<</XObject<</Im "+(p+2)+" 0 R>>>>/Contents "+(p+1)+" 0 R",null);obj(o,off,"",ascii("q "+w+" 0 0 "+h+" 0 0 cm /Im Do Q"));obj(o,off,"/Type/XObject/Subtype/Image/Width "+w+"/Height "+h+"/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode",jpg);}int xref=o.size();StringBuilder t=new StringBuilder("xref\n0 "+(off.size()+1)+"\n0000000000 65535 f \n");for(int a:off)t.append(String.format(Locale.US,"%010d 00000 n \n",a));t.append("trailer\n<</Size ").append(off.size()+1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");o.writeBytes(ascii(t.toString()));return o.toByteArray();}
    /**
     * Records the byte offset where the object starts, then numbers it by the list's new size, so
     * objects are numbered from 1 in the order written; pdf() relies on this for its fixed
     * references. For the first picture two objects already exist, so its page is 3, its contents
     * 4 and its image 5, matching the kids entry 3+0*3. The next picture gets 6, 7 and 8. A
     * stream's /Length is its byte count, and the offsets become the xref table.
     */
    private void obj(ByteArrayOutputStream o,List<Integer> off,String dict,byte[]stream){off.add(o.size());o.writeBytes(ascii(off.size()+" 0 obj\n<<"+dict+(stream==null?">>":"/Length "+stream.length+">>stream\n")));if(stream!=null){o.writeBytes(stream);o.writeBytes(ascii("\nendstream"));}o.writeBytes(ascii("\nendobj\n"));}
    /**
     * The PDF syntax written here is plain ASCII; the book name goes only into the file name,
     * never into these bytes.
     */
    private byte[] ascii(String s){return s.getBytes(StandardCharsets.US_ASCII);}
}
