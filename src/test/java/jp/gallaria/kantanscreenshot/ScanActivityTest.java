/*
 * Tests the scan screen through Launch by pressing buttons by their labels, and reads its private
 * fields and methods by reflection to check bitmaps, corners and status text. Pictures are drawn
 * in code with known colours and rectangles, so the expected corners, sizes and pixels follow from
 * the drawing. The static helpers are imported by BookActivityTest too.
 */
package jp.gallaria.kantanscreenshot;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    final Launch phone=new Launch();
    static final int PAPER=Color.rgb(230,220,200), INK=Color.rgb(30,30,30), TABLE=Color.rgb(50,45,40);

    /** Draws a w×h picture of colour bg with filled rectangles {colour,left,top,right,bottom}, as JPEG or PNG by its name. */
    static File picture(String name,int w,int h,int bg,int[]...rects)throws Exception{Bitmap b=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(b);c.drawColor(bg);Paint p=new Paint();for(int[]r:rects){p.setColor(r[0]);c.drawRect(r[1],r[2],r[3],r[4],p);}File f=new File("target",name);try(OutputStream o=new FileOutputStream(f)){b.compress(name.endsWith(".jpg")?Bitmap.CompressFormat.JPEG:Bitmap.CompressFormat.PNG,95,o);}return f;}
    /** A light page, 160..640 by 90..510, with a line of ink, on a dark table. */
    static File page()throws Exception{return picture("page.jpg",800,600,TABLE,new int[]{PAPER,160,90,640,510},new int[]{INK,220,150,580,170});}
    ScanActivity home()throws Exception{return (ScanActivity)phone.home();}
    ScanActivity open(File f)throws Exception{return (ScanActivity)phone.open(f);}
    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and throws when
     * the name is absent. The cast is unchecked, so a wrong type fails where the caller uses the
     * value.
     */
    @SuppressWarnings("unchecked") static <T> T get(Object o,String name)throws Exception{Field f=o.getClass().getDeclaredField(name);f.setAccessible(true);return (T)f.get(o);}
    /**
     * Invokes the first declared method with that name, whatever its parameters. An array argument
     * must be cast to Object, as the callers do, or varargs spreads its elements into separate
     * arguments.
     */
    static Object call(Object o,String name,Object...args)throws Exception{for(Method m:o.getClass().getDeclaredMethods())if(m.getName().equals(name)){m.setAccessible(true);return m.invoke(o,args);}throw new NoSuchMethodException(name);}
    static String text(Object a,String view)throws Exception{return ((TextView)get(a,view)).getText().toString();}
    /**
     * Corners are fractions of the picture's width and height, in the order top left, top right,
     * bottom right, bottom left, as the warp test's colours show.
     */
    static PointF[] corners(ScanActivity a)throws Exception{return (PointF[])call(get(a,"cornerView"),"cornersCopy");}
    static Bitmap source(ScanActivity a)throws Exception{return get(a,"source");}

    /**
     * Launch answers the camera by copying the queued file into the row the capture intent named.
     * That leaves one published row under Pictures/KantanScreenshot, and the picture loads at its
     * full 800 width.
     */
    @Test public void homeStartAsksTheCameraForAPendingRowThatIsDeletedOrPublished()throws Exception{
        ScanActivity a=home();
        assertEquals("撮影するか、画像を選んでください。",text(a,"status"));
        assertTrue(phone.media.rows.isEmpty());
        phone.images.add(page()); phone.press("📷 撮影");
        ContentValues row=phone.media.rows.values().iterator().next();
        assertEquals(1,phone.media.rows.size());
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("撮影原本_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("Pictures/KantanScreenshot",row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0,(int)row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(800,source(a).getWidth());
        assertEquals("四隅を確認して、保存ボタンを押してください。",text(a,"status"));
    }

    /**
     * The 3000×2000 file is tagged as turned 90°. Loaded at half size it is 1500×1000, and once
     * turned upright it is 1000×1500. The red square from the file's top left ends at the top
     * right, so pixel (990,10) is red.
     */
    @Test public void openWithLoadsSubsampledAndTurnedByExifOrSaysItIsUnreadable()throws Exception{
        File f=picture("tall.jpg",3000,2000,PAPER,new int[]{Color.RED,0,0,300,300});
        ExifInterface ex=new ExifInterface(f.getPath()); ex.setAttribute(ExifInterface.TAG_ORIENTATION,""+ExifInterface.ORIENTATION_ROTATE_90); ex.saveAttributes();
        ScanActivity a=open(f);
        assertEquals(1000,source(a).getWidth()); assertEquals(1500,source(a).getHeight());
        assertTrue(Color.red(source(a).getPixel(990,10))>200&&Color.green(source(a).getPixel(990,10))<60);
        assertEquals("四隅を確認して、保存ボタンを押してください。",text(a,"status"));
        assertEquals("画像を読み込めませんでした。",text(open(new File("target/none.jpg")),"status"));
    }

    @Test public void pickerLoadsTheChosenPicture()throws Exception{
        ScanActivity a=home();
        phone.images.add(picture("picked.png",500,400,PAPER)); phone.press("画像を選ぶ");
        assertEquals(500,source(a).getWidth());
        assertEquals("四隅を確認して、保存ボタンを押してください。",text(a,"status"));
    }

    /**
     * The paper spans 160..640 of 800 and 90..510 of 600, so the corners come out near (0.2,0.15)
     * and (0.8,0.85). A bare table has no page, so the corners fall back exactly to 0.04 in from
     * each edge.
     */
    @Test public void autoDetectFindsTheBrightPageOrFallsBackToTheInset()throws Exception{
        PointF[]c=corners(open(page()));
        assertEquals(.2f,c[0].x,.02f); assertEquals(.15f,c[0].y,.02f); assertEquals(.8f,c[2].x,.02f); assertEquals(.85f,c[2].y,.02f);
        ScanActivity a=open(picture("table.png",400,300,TABLE));
        phone.press("四隅を自動検出");
        c=corners(a); assertEquals(.04f,c[0].x,0); assertEquals(.04f,c[0].y,0); assertEquals(.96f,c[2].x,0); assertEquals(.96f,c[2].y,0);
        assertEquals("四隅を自動検出しました。ずれている○はドラッグで直せます。",text(a,"status"));
    }

    /**
     * A clockwise quarter turn makes 600×400 into 400×600 and moves the red square from the top
     * left to the top right, near x 390.
     */
    @Test public void rotateTurnsAQuarterClockwiseAndDetectsAgain()throws Exception{
        ScanActivity a=open(picture("wide.png",600,400,PAPER,new int[]{Color.RED,0,0,60,60}));
        phone.press("回転");
        assertEquals(400,source(a).getWidth()); assertEquals(Color.RED,source(a).getPixel(390,10));
        assertEquals("四隅を自動検出しました。ずれている○はドラッグで直せます。",text(a,"status"));
    }

    @Test public void draggingACornerMovesItClampedAndDropsThePreview()throws Exception{
        ScanActivity a=open(page());
        // Two presses build the preview and then hide it, leaving the corrected bitmap in place so
        // the drag can be seen to drop it.
        phone.press("補正を見る"); phone.press("補正を見る");
        assertNotNull(get(a,"corrected"));
        View v=get(a,"cornerView"); PointF c=corners(a)[0];
        // The formula takes the picture as fitted and centred in the view. In a 1600×1000 view, s
        // is 1000/600, the picture is about 1333 wide, and x starts about 133 in.
        float s=Math.min(v.getWidth()/800f,v.getHeight()/600f), x=(v.getWidth()-800*s)/2+c.x*800*s, y=(v.getHeight()-600*s)/2+c.y*600*s;
        long t=SystemClock.uptimeMillis();
        // The touch goes down on the corner, then moves and lifts 500 left and 250 up, far past
        // the picture's top left, so the corner must stop at (0,0).
        for(int[]m:new int[][]{{MotionEvent.ACTION_DOWN,0},{MotionEvent.ACTION_MOVE,-500},{MotionEvent.ACTION_UP,-500}})v.dispatchTouchEvent(MotionEvent.obtain(t,t,m[0],x+m[1],y+m[1]/2f,0));
        assertEquals(0,corners(a)[0].x,0); assertEquals(0,corners(a)[0].y,0);
        assertNull(get(a,"corrected"));
    }

    @Test public void previewTogglesAndEachModeGivesItsPixels()throws Exception{
        ScanActivity a=open(picture("flat.png",400,300,PAPER,new int[]{INK,40,130,360,170}));
        phone.press("補正を見る");
        assertTrue(get(a,"showingCorrected")); assertEquals("補正後の表示です。もう一度押すと元に戻ります。",text(a,"status"));
        Bitmap c=get(a,"corrected"); assertEquals(Color.rgb(255,255,226),c.getPixel(200,40)); assertEquals(Color.BLACK,c.getPixel(200,150));
        phone.press("補正を見る");
        assertFalse(get(a,"showingCorrected")); assertEquals("元の画像です。四隅を直せます。",text(a,"status"));
        // The mode button's label names the current mode, and each press steps to the next: カラー,
        // 文章くっきり, なし, then back. Any change drops the built preview.
        phone.press("補正：カラー");
        assertEquals("補正：文章くっきり",text(a,"modeBtn")); assertNull(get(a,"corrected"));
        phone.press("補正を見る");
        c=get(a,"corrected"); assertEquals(Color.WHITE,c.getPixel(200,40)); assertEquals(Color.BLACK,c.getPixel(200,150));
        phone.press("補正：文章くっきり"); phone.press("補正を見る");
        c=get(a,"corrected"); assertEquals(PAPER,c.getPixel(200,40)); assertEquals(INK,c.getPixel(200,150));
        phone.press("補正：なし");
        assertEquals("補正：カラー",text(a,"modeBtn"));
        // A preview shown by calling previewCorrection directly is also switched off and dropped
        // when the mode changes.
        call(a,"previewCorrection"); ((View)get(a,"modeBtn")).performClick(); phone.settle();
        assertFalse(get(a,"showingCorrected")); assertNull(get(a,"corrected"));
    }

    @Test public void warpMapsTheCornersQuadrilateralOntoTheRectangle()throws Exception{
        int[][]at={{100,100,Color.RED},{700,150,Color.GREEN},{650,700,Color.BLUE},{150,650,Color.YELLOW}};
        List<int[]> marks=new ArrayList<>(); PointF[]q=new PointF[4];
        // Each mark is a 16×16 square centred on a corner, and q holds the corners as fractions of
        // 800.
        for(int i=0;i<4;i++){marks.add(new int[]{at[i][2],at[i][0]-8,at[i][1]-8,at[i][0]+8,at[i][1]+8});q[i]=new PointF(at[i][0]/800f,at[i][1]/800f);}
        ScanActivity a=open(picture("quad.png",800,800,Color.GRAY,marks.toArray(new int[0][])));
        phone.press("補正：カラー"); phone.press("補正：文章くっきり");
        call(get(a,"cornerView"),"setCorners",(Object)q); phone.press("補正を見る");
        // The width is the mean of the top and bottom edges: (602.08+502.49)/2 = 552.29, which
        // rounds to 552. The height comes from a side edge, hypot(50,550) = 552.27, so it is also
        // 552.
        Bitmap c=get(a,"corrected"); int w=(int)Math.round((Math.hypot(600,50)+Math.hypot(500,50))/2);
        assertEquals(w,c.getWidth()); assertEquals(Math.round(Math.hypot(50,550)),c.getHeight());
        // One pixel in from each corner of the result lies inside that corner's mark, so each
        // corner of the quadrilateral lands on the matching corner of the rectangle.
        assertEquals(Color.RED,c.getPixel(1,1)); assertEquals(Color.GREEN,c.getPixel(w-2,1)); assertEquals(Color.BLUE,c.getPixel(w-2,c.getHeight()-2)); assertEquals(Color.YELLOW,c.getPixel(1,c.getHeight()-2));
    }

    @Test public void saveOnePageAddsItsJpegToTheNamedBookAndRemembersTheName()throws Exception{
        ShadowToast.reset(); home(); phone.press("1ページとして補正して保存");
        assertEquals("先に撮影してください",ShadowToast.getTextOfLatestToast()); phone.press("⌂ ホーム");
        ScanActivity a=open(page()); ((EditText)get(a,"bookName")).setText(" ");
        phone.press("補正を見る"); Bitmap c=get(a,"corrected"); phone.press("1ページとして補正して保存");
        List<Uri> pages=BookStore.pages(a,"本・資料"); assertEquals(1,pages.size());
        ContentValues row=phone.media.rows.get(pages.get(0));
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("本・資料_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(0,(int)row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        Bitmap saved=BitmapFactory.decodeFile(phone.media.file(pages.get(0)).getPath());
        // The saved JPEG has the preview's size, so what is saved is the corrected picture.
        assertEquals(c.getWidth(),saved.getWidth()); assertEquals(c.getHeight(),saved.getHeight());
        assertEquals("1ページ保存しました。「本・資料」にまとめています。続けて撮影できます。",text(a,"status"));
        ((EditText)get(a,"bookName")).setText("料理本"); phone.press("1ページとして補正して保存");
        // The last book name used comes back on the next scan screen.
        assertEquals("料理本",text(open(page()),"bookName"));
    }

    /** Saves a 1001-wide spread, left half red and right half blue, uncorrected; returns the book's pages' widths and left colours. */
    List<Integer> spread(String book,boolean toggleOrder)throws Exception{
        // drawRect excludes its right edge, so columns 0..499 are red and 500..1000 are blue.
        ScanActivity a=open(picture("spread.png",1001,700,Color.BLUE,new int[]{Color.RED,0,0,500,700}));
        phone.press("補正：カラー"); phone.press("補正：文章くっきり"); if(toggleOrder)phone.press("見開き順：右→左");
        // Full-frame corners and the なし mode keep the halves at their drawn sizes and colours.
        call(get(a,"cornerView"),"setCorners",(Object)new PointF[]{new PointF(0,0),new PointF(1,0),new PointF(1,1),new PointF(0,1)});
        ((EditText)get(a,"bookName")).setText(book); phone.press("見開きを左右ページに分けて保存");
        assertEquals("2ページ保存しました。「"+book+"」にまとめています。続けて撮影できます。",text(a,"status"));
        List<Integer> out=new ArrayList<>();
        for(Uri u:BookStore.pages(a,book)){Bitmap b=BitmapFactory.decodeFile(phone.media.file(u).getPath());out.add(b.getWidth());out.add(Color.red(b.getPixel(250,350))>200?Color.RED:Color.BLUE);}
        return out;
    }
    @Test public void spreadIsCutAtTheMiddleIntoTwoPagesInTheChosenOrder()throws Exception{
        // By default the right half, 501 wide and blue, comes first. Opening with adds no row, so
        // two spreads give four rows.
        assertEquals(List.of(501,Color.BLUE,500,Color.RED),spread("右から",false));
        assertEquals(List.of(500,Color.RED,501,Color.BLUE),spread("左から",true));
        assertEquals(4,phone.media.rows.size());
    }

    @Test public void homeAndBackCloseTheScreen()throws Exception{
        home(); phone.press("⌂ ホーム"); assertTrue(phone.screens.isEmpty());
        home(); phone.press("← 戻る"); assertTrue(phone.screens.isEmpty());
    }
}
