/*
 * The start: stands in for the phone and a person under Robolectric, and does no more than they
 * would. It starts the app as the home screen does, or with -Dopen=FILE as "open with" does;
 * answers the camera and the document picker with the next file of -Dimages=a.jpg,b.jpg
 * (cancelled when none is left); taps the buttons named in -Dpress=label,label,… in order on the
 * screen in front; prints the screen's texts after each step and, at the end, the MediaStore
 * stand-in's rows with their files. Left out of the plain test run; the tests drive the app
 * through it too.
 */
package jp.gallaria.kantanscreenshot;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    MediaStoreStub media=Robolectric.setupContentProvider(MediaStoreStub.class,"media");
    final Deque<Activity> screens=new ArrayDeque<>();
    final Deque<File> images=new ArrayDeque<>();

    @Test public void start()throws Exception{
        for(String s:System.getProperty("images","").split(","))if(!s.isEmpty())images.add(new File(s));
        String open=System.getProperty("open");
        if(open==null)home();else open(new File(open));
        print(open==null?"home screen":"open with "+open);
        for(String label:System.getProperty("press","").split(","))if(!label.isEmpty()){if(screens.isEmpty())break;press(label);print("press "+label);}
        System.out.println("== MediaStore stand-in");
        for(Map.Entry<Uri,ContentValues>r:media.rows.entrySet())System.out.println(r.getKey()+" "+r.getValue()+" -> "+media.file(r.getKey())+" ("+media.file(r.getKey()).length()+" bytes)");
    }

    Activity home()throws Exception{return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));}
    Activity open(File f)throws Exception{return start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f),"image/*"));}
    /** Starts the activity that the manifest resolves the intent to, in front, and settles. */
    Activity start(Intent i)throws Exception{i.setPackage(RuntimeEnvironment.getApplication().getPackageName());ResolveInfo r=RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i,0);screens.push(Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class),i).setup().get());settle();return screens.peek();}
    /** Taps the first button with this label on the screen in front, then settles. */
    void press(String label)throws Exception{View b=find(screen(),label);if(b==null)throw new AssertionError("no button "+label);b.performClick();settle();}
    private static View find(View v,String label){if(v instanceof Button&&label.contentEquals(((Button)v).getText()))return v;if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++){View f=find(((ViewGroup)v).getChildAt(i),label);if(f!=null)return f;}return null;}

    /**
     * Waits until the front activity's io worker has done its jobs and their results are posted,
     * answers what it asked for, drops it when it finished, and starts what it started.
     */
    void settle()throws Exception{
        while(!screens.isEmpty()){Activity a=screens.peek();Field f=a.getClass().getDeclaredField("io");f.setAccessible(true);((ExecutorService)f.get(a)).submit(()->{}).get();shadowOf(Looper.getMainLooper()).idle();
            if(a.isFinishing()){screens.pop();continue;}
            Intent n=shadowOf(a).getNextStartedActivity();if(n==null)return;
            if(MediaStore.ACTION_IMAGE_CAPTURE.equals(n.getAction())||Intent.ACTION_OPEN_DOCUMENT.equals(n.getAction()))answer(a,n);else start(n);}
    }
    private void answer(Activity a,Intent n)throws Exception{File f=images.poll();if(f==null){shadowOf(a).receiveResult(n,Activity.RESULT_CANCELED,null);return;}
        if(Intent.ACTION_OPEN_DOCUMENT.equals(n.getAction())){shadowOf(a).receiveResult(n,Activity.RESULT_OK,new Intent().setData(Uri.fromFile(f)));return;}
        try(OutputStream o=a.getContentResolver().openOutputStream(n.getParcelableExtra(MediaStore.EXTRA_OUTPUT,Uri.class))){Files.copy(f.toPath(),o);}shadowOf(a).receiveResult(n,Activity.RESULT_OK,null);}

    private int toasts;
    private void print(String step){System.out.println("== "+step+(screens.isEmpty()?": the app is closed":" ("+screens.peek().getClass().getSimpleName()+")"));if(!screens.isEmpty())for(String t:screenTexts())System.out.println("  "+t);if(ShadowToast.shownToastCount()>toasts){toasts=ShadowToast.shownToastCount();System.out.println("  toast: "+ShadowToast.getTextOfLatestToast());}}
    View screen(){return screens.peek().findViewById(android.R.id.content);}
    List<String> screenTexts(){return texts(screen(),new ArrayList<>());}
    /** The texts in a view, buttons' in brackets. */
    private static List<String> texts(View v,List<String> out){if(v instanceof TextView&&((TextView)v).getText().length()>0)out.add(v instanceof Button?"["+((TextView)v).getText()+"]":((TextView)v).getText().toString());if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)texts(((ViewGroup)v).getChildAt(i),out);return out;}
}
