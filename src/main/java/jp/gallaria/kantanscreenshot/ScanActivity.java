/*
 * Lets the user photograph or pick an image of a page, mark its four corners, and save a
 * flattened, contrast-adjusted copy. An image URI is decoded off the main thread into source.
 * detectCorners guesses the corners, and the user can drag them in CornerView. warpAndEnhance then
 * maps that quadrilateral onto an upright rectangle, and enhance applies the chosen mode. source,
 * corrected, mode, showingCorrected and the corner array are shared between the UI thread and the
 * single io worker, which runs decode, preview and save jobs one at a time in the order submitted.
 */
package jp.gallaria.kantanscreenshot;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScanActivity extends Activity {
    private static final int REQ_CAMERA = 2001;
    private static final int REQ_PICK = 2002;
    /**
     * One worker thread, so a save queued after a preview runs only once that preview has
     * finished.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * source is the decoded, EXIF-rotated image the corners refer to. corrected holds the last
     * preview result and is cleared whenever the corners, mode or source change, because it would
     * no longer match them.
     */
    private Bitmap source, corrected;
    private CornerView cornerView;
    private TextView status;
    private EditText bookName;
    private Button modeBtn, orderBtn;
    private int mode = 0; // 0:カラー軽補正 1:文章くっきり 2:補正なし
    /**
     * When true, the right half of a split spread is saved as page _1 and the left half as _2.
     */
    private boolean rightFirst = true;
    /**
     * While true, CornerView draws corrected without handles and ignores touches, and savePages
     * may reuse corrected instead of warping again.
     */
    private boolean showingCorrected = false;
    /**
     * MediaStore row created before the camera starts, kept so the result handler can publish it
     * or delete it.
     */
    private Uri cameraUri;
    /**
     * Converts dp to pixels by screen density; at density 2.625, dp(8) is 21.
     */
    private int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        buildUi();
        // Opened with an image URI, it loads that image directly; otherwise it goes straight to
        // the camera.
        if (getIntent().getData()!=null) loadUri(getIntent().getData()); else takePhoto();
    }
    @Override protected void onDestroy(){super.onDestroy();io.shutdown();}

    private void buildUi(){
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(234,246,255));
        LinearLayout top=new LinearLayout(this); top.setPadding(dp(8),dp(8),dp(8),dp(4));
        Button home=btn("⌂ ホーム"); home.setOnClickListener(v->finish());
        Button back=btn("← 戻る"); back.setOnClickListener(v->finish());
        top.addView(home); top.addView(back);
        TextView t=new TextView(this); t.setText("本・資料を平たく補正"); t.setTextSize(21); t.setTextColor(Color.rgb(13,71,161)); t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(dp(10),0,0,0);
        top.addView(t,new LinearLayout.LayoutParams(0,dp(52),1)); root.addView(top);

        ScrollView scroll=new ScrollView(this); LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(12),dp(4),dp(12),dp(16)); scroll.addView(form);
        root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        TextView guide=new TextView(this); guide.setText("四隅の○をページの角に合わせてください。自動検出もできます。週刊誌の見開きは、左右ページに分けて平たく保存できます。"); guide.setTextSize(16); guide.setLineSpacing(0,1.25f); form.addView(guide);
        cornerView=new CornerView(); form.addView(cornerView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(430)));
        status=new TextView(this); status.setTextSize(15); status.setPadding(0,dp(8),0,dp(4)); form.addView(status);

        LinearLayout tools=row(); Button shot=btn("📷 撮影"); shot.setOnClickListener(v->takePhoto()); Button pick=btn("画像を選ぶ"); pick.setOnClickListener(v->pick()); Button det=btn("四隅を自動検出"); det.setOnClickListener(v->autoDetect()); Button rot=btn("回転"); rot.setOnClickListener(v->rotateSource()); tools.addView(shot,weight()); tools.addView(pick,weight()); tools.addView(det,weight()); tools.addView(rot,weight()); form.addView(tools);
        // Cycling the mode drops any preview, since corrected was built with the previous mode.
        LinearLayout opts=row(); modeBtn=btn("補正：カラー"); modeBtn.setOnClickListener(v->{mode=(mode+1)%3; modeBtn.setText(mode==0?"補正：カラー":mode==1?"補正：文章くっきり":"補正：なし"); corrected=null;showingCorrected=false;cornerView.invalidate();}); orderBtn=btn("見開き順：右→左"); orderBtn.setOnClickListener(v->{rightFirst=!rightFirst; orderBtn.setText(rightFirst?"見開き順：右→左":"見開き順：左→右");}); Button pre=btn("補正を見る"); pre.setOnClickListener(v->previewCorrection()); opts.addView(modeBtn,weight()); opts.addView(orderBtn,weight()); opts.addView(pre,weight()); form.addView(opts);

        TextView bn=new TextView(this); bn.setText("本の名前（まとめる名前）"); bn.setTextSize(15); bn.setPadding(0,dp(12),0,dp(2)); form.addView(bn);
        // Starts from the last book name that savePages stored under "lastBook".
        bookName=new EditText(this); bookName.setSingleLine(true); bookName.setText(getSharedPreferences("settings",MODE_PRIVATE).getString("lastBook","本・資料")); form.addView(bookName);
        Button saveOne=bigBtn("1ページとして補正して保存"); saveOne.setOnClickListener(v->savePages(false)); form.addView(saveOne);
        Button saveSpread=bigBtn("見開きを左右ページに分けて保存"); saveSpread.setOnClickListener(v->savePages(true)); form.addView(saveSpread);
        Button books=btn("本としてまとめた一覧を開く（PDF変換）"); books.setOnClickListener(v->startActivity(new Intent(this,BookActivity.class))); form.addView(books, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(56)));
        setContentView(root);
    }

    private LinearLayout row(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l;}
    /**
     * Equal-width cell of fixed height for the button rows.
     */
    private LinearLayout.LayoutParams weight(){return new LinearLayout.LayoutParams(0,dp(54),1);}    
    private Button btn(String s){Button b=new Button(this);b.setText(s);b.setTextSize(15);b.setAllCaps(false);return b;}
    private Button bigBtn(String s){Button b=btn(s); b.setTextSize(18); b.setTextColor(Color.WHITE); b.setBackgroundColor(Color.rgb(21,101,192)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(62));p.setMargins(0,dp(6),0,dp(6));b.setLayoutParams(p);return b;}

    private void takePhoto(){
        // Creating a pending MediaStore entry first lets the camera app write the photo straight
        // into it. IS_PENDING keeps it hidden until MediaHelper.finishPending is called.
        ContentValues cv=new ContentValues();cv.put(MediaStore.Images.Media.DISPLAY_NAME,MediaHelper.stamp("撮影原本_",".jpg"));cv.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");cv.put(MediaStore.Images.Media.RELATIVE_PATH,Environment.DIRECTORY_PICTURES+"/KantanScreenshot");cv.put(MediaStore.Images.Media.IS_PENDING,1);cameraUri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cv);
        // If the insert failed, the camera is launched without an output URI, and its result is
        // then ignored because the handler needs cameraUri.
        Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); if(cameraUri!=null){i.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri); i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);}        
        try{startActivityForResult(i,REQ_CAMERA);}catch(Exception e){if(cameraUri!=null)getContentResolver().delete(cameraUri,null,null);toast("カメラを開けませんでした");}
    }
    private void pick(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*");startActivityForResult(i,REQ_PICK);}      
    /**
     * A successful capture is finished and loaded; a cancelled or failed capture deletes the empty
     * entry created in takePhoto. The prompt appears only on the non-OK path and only when no
     * image is loaded yet.
     */
    @Override protected void onActivityResult(int rc,int res,Intent data){super.onActivityResult(rc,res,data);if(res==RESULT_OK){if(rc==REQ_CAMERA&&cameraUri!=null){MediaHelper.finishPending(this,cameraUri,false);loadUri(cameraUri);return;}if(rc==REQ_PICK&&data!=null&&data.getData()!=null){loadUri(data.getData());}return;}else if(rc==REQ_CAMERA&&cameraUri!=null)getContentResolver().delete(cameraUri,null,null);if(source==null)status.setText("撮影するか、画像を選んでください。");}
    /**
     * Decoding runs on io; the new bitmap is installed and corners re-detected on the UI thread,
     * so CornerView never sees a half-loaded state.
     */
    private void loadUri(Uri u){status.setText("画像を読み込んでいます…");io.execute(()->{try{Bitmap b=decode(u,2400);runOnUiThread(()->{source=b;corrected=null;showingCorrected=false;cornerView.setBitmap(source);autoDetect();status.setText("四隅を確認して、保存ボタンを押してください。");});}catch(Exception e){runOnUiThread(()->status.setText("画像を読み込めませんでした。"));}});}                                      

    /**
     * Decodes in three passes, each on a fresh stream: bounds only, then subsampled pixels, then
     * EXIF orientation. The sample size doubles until the longer side fits max, so a 4032x3024
     * photo with max 2400 gets sample 2 and decodes to 2016x1512. Only the 90, 180 and 270
     * orientations rotate; any other tag value, or unreadable EXIF, leaves the image as decoded.
     */
    private Bitmap decode(Uri u,int max)throws Exception{BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;try(InputStream s=getContentResolver().openInputStream(u)){BitmapFactory.decodeStream(s,null,o);}int sample=1;while(Math.max(o.outWidth,o.outHeight)/sample>max)sample*=2;BitmapFactory.Options op=new BitmapFactory.Options();op.inSampleSize=sample;Bitmap b;try(InputStream s=getContentResolver().openInputStream(u)){b=BitmapFactory.decodeStream(s,null,op);}if(b==null)throw new Exception("decode");int rot=0;try(InputStream s=getContentResolver().openInputStream(u)){ExifInterface ex=new ExifInterface(s);int ori=ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);rot=ori==ExifInterface.ORIENTATION_ROTATE_90?90:ori==ExifInterface.ORIENTATION_ROTATE_180?180:ori==ExifInterface.ORIENTATION_ROTATE_270?270:0;}catch(Exception ignored){}if(rot!=0){Matrix m=new Matrix();m.postRotate(rot);Bitmap r=Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),m,true);if(r!=b)b.recycle();b=r;}return b;}
    /**
     * Turns the image a quarter clockwise; the old normalized corners would no longer fit, so they
     * are detected again.
     */
    private void rotateSource(){if(source==null)return;Matrix m=new Matrix();m.postRotate(90);source=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),m,true);corrected=null;showingCorrected=false;cornerView.setBitmap(source);autoDetect();}                                
    private void autoDetect(){if(source==null)return;PointF[]c=detectCorners(source);cornerView.setCorners(c);status.setText("四隅を自動検出しました。ずれている○はドラッグで直せます。");}                                      

    /**
     * Finds the bright page area on a copy scaled to 240 pixels wide. Gray values use 30/59/11
     * weights, and Otsu's method picks the threshold with the largest between-class variance, kept
     * within 90..210 (150 if the image has a single gray level). A row counts when more than 22%
     * of its pixels, about 53 of 240, are brighter; the box spans those rows and their bright
     * extents, padded by 2 pixels. If no row qualifies or the box is under 35% of either side, a
     * 4% inset is returned.
     */
    private PointF[] detectCorners(Bitmap b){int tw=240,th=Math.max(1,Math.round(tw*b.getHeight()/(float)b.getWidth()));Bitmap s=Bitmap.createScaledBitmap(b,tw,th,true);int[] px=new int[tw*th];s.getPixels(px,0,tw,0,0,tw,th);int[] gray=new int[tw*th];int[] hist=new int[256];for(int i=0;i<px.length;i++){int y=(Color.red(px[i])*30+Color.green(px[i])*59+Color.blue(px[i])*11)/100;gray[i]=y;hist[y]++;}int total=tw*th;double sum=0;for(int i=0;i<256;i++)sum+=i*hist[i];double sumB=0;int wB=0,threshold=150;double varMax=-1;for(int i=0;i<256;i++){wB+=hist[i];if(wB==0)continue;int wF=total-wB;if(wF==0)break;sumB+=i*hist[i];double mB=sumB/wB,mF=(sum-sumB)/wF;double v=(double)wB*wF*(mB-mF)*(mB-mF);if(v>varMax){varMax=v;threshold=i;}}int cutoff=Math.max(90,Math.min(210,threshold));int minX=tw,minY=th,maxX=-1,maxY=-1;for(int y=0;y<th;y++){int cnt=0;int localMinX=tw,localMaxX=-1;for(int x=0;x<tw;x++){if(gray[y*tw+x]>cutoff){cnt++;localMinX=Math.min(localMinX,x);localMaxX=Math.max(localMaxX,x);}}if(cnt>tw*0.22f){minX=Math.min(minX,localMinX);maxX=Math.max(maxX,localMaxX);minY=Math.min(minY,y);maxY=Math.max(maxY,y);}}s.recycle();float l,t,r,bo;if(maxX<0||maxX-minX<tw*.35f||maxY-minY<th*.35f){l=.04f;t=.04f;r=.96f;bo=.96f;}else{int pad=2;l=Math.max(0,minX-pad)/(float)tw;r=Math.min(tw-1,maxX+pad)/(float)tw;t=Math.max(0,minY-pad)/(float)th;bo=Math.min(th-1,maxY+pad)/(float)th;}return new PointF[]{new PointF(l,t),new PointF(r,t),new PointF(r,bo),new PointF(l,bo)};}

    /**
     * A second press returns to the original without recomputing. The corners are copied so
     * dragging during the work cannot change the input, and a result is dropped if the source, mode
     * or corners changed meanwhile.
     */
    private void previewCorrection(){if(source==null){toast("先に撮影してください");return;}if(showingCorrected){showingCorrected=false;cornerView.invalidate();status.setText("元の画像です。四隅を直せます。");return;}status.setText("平たく補正しています…");PointF[]pts=cornerView.cornersCopy();Bitmap src=source;int m=mode;io.execute(()->{Bitmap c=warpAndEnhance(src,pts);runOnUiThread(()->{if(src!=source||m!=mode||!Arrays.equals(pts,cornerView.cornersCopy())){status.setText("元の画像です。四隅を直せます。");return;}corrected=c;showingCorrected=true;cornerView.invalidate();status.setText("補正後の表示です。もう一度押すと元に戻ります。");});});} 

    /**
     * A preview is reused only while it is visible; otherwise the page is warped again from source
     * with the copied corners. Splitting cuts at width/2, the right half taking any odd pixel: a
     * 1001-wide page gives 500 and 501. Any exception while warping or saving ends in the failure
     * message.
     */
    private void savePages(boolean split){if(source==null){toast("先に撮影してください");return;}String name=bookName.getText().toString().trim();if(name.isEmpty())name="本・資料";getSharedPreferences("settings",MODE_PRIVATE).edit().putString("lastBook",name).apply();status.setText("補正して保存しています…");PointF[]pts=cornerView.cornersCopy();Bitmap src=source;String book=name;io.execute(()->{try{Bitmap out=corrected;if(out==null||!showingCorrected)out=warpAndEnhance(src,pts);int pages=1;if(split){int half=out.getWidth()/2;Bitmap left=Bitmap.createBitmap(out,0,0,half,out.getHeight());Bitmap right=Bitmap.createBitmap(out,half,0,out.getWidth()-half,out.getHeight());Bitmap first=rightFirst?right:left,second=rightFirst?left:right;BookStore.add(this,book,MediaHelper.saveBitmap(this,first,safe(book)+MediaHelper.stamp("_","_1.jpg")));BookStore.add(this,book,MediaHelper.saveBitmap(this,second,safe(book)+MediaHelper.stamp("_","_2.jpg")));pages=2;}else{BookStore.add(this,book,MediaHelper.saveBitmap(this,out,safe(book)+MediaHelper.stamp("_",".jpg")));}int saved=pages;runOnUiThread(()->{status.setText(saved+"ページ保存しました。「"+book+"」にまとめています。続けて撮影できます。");toast(saved+"ページ保存しました");});}catch(Exception e){runOnUiThread(()->status.setText("保存できませんでした。四隅を少し内側にして試してください。"));}});}                                      
    /**
     * Replaces each of \ / : * ? " < > | with an underscore so the name can form part of a file
     * name.
     */
    static String safe(String s){return s.replaceAll("[\\\\/:*?\"<>|]","_");}                          
    /**
     * Corners become pixel coordinates. Output width is the mean of the top and bottom edge
     * lengths within 300..1800, and height the mean of the left and right edges within 300..2400.
     * Each output pixel is mapped back through H into the source and sampled there, so the output
     * has no gaps.
     */
    private Bitmap warpAndEnhance(Bitmap src,PointF[]c){PointF[]pt=new PointF[4];for(int i=0;i<4;i++)pt[i]=new PointF(c[i].x*src.getWidth(),c[i].y*src.getHeight());double wTop=dist(pt[0],pt[1]),wBot=dist(pt[3],pt[2]),hL=dist(pt[0],pt[3]),hR=dist(pt[1],pt[2]);int outW=(int)Math.max(300,Math.min(1800,Math.round((wTop+wBot)/2)));int outH=(int)Math.max(300,Math.min(2400,Math.round((hL+hR)/2)));double[]H=homography(pt,outW,outH);int[]in=new int[src.getWidth()*src.getHeight()];src.getPixels(in,0,src.getWidth(),0,0,src.getWidth(),src.getHeight());int[]out=new int[outW*outH];for(int y=0;y<outH;y++)for(int x=0;x<outW;x++){double den=H[6]*x+H[7]*y+1;double sx=(H[0]*x+H[1]*y+H[2])/den,sy=(H[3]*x+H[4]*y+H[5])/den;out[y*outW+x]=bilinear(in,src.getWidth(),src.getHeight(),sx,sy);}Bitmap b=Bitmap.createBitmap(outW,outH,Bitmap.Config.ARGB_8888);b.setPixels(out,0,outW,0,0,outW,outH);return enhance(b);}                                
    private double dist(PointF a,PointF b){return Math.hypot(a.x-b.x,a.y-b.y);}
    /**
     * Solves for the eight coefficients of the projective map from the output rectangle corners to
     * the source points, with the ninth fixed at 1. Each corner pair gives two rows of the 8x9
     * system, reduced by Gauss-Jordan elimination with partial pivoting. A column whose pivot is
     * below 1e-9 is skipped rather than divided by.
     */
    private double[]homography(PointF[]s,int w,int h){PointF[]d={new PointF(0,0),new PointF(w-1,0),new PointF(w-1,h-1),new PointF(0,h-1)};double[][]A=new double[8][9];for(int i=0;i<4;i++){double x=d[i].x,y=d[i].y,u=s[i].x,v=s[i].y;A[i*2]=new double[]{x,y,1,0,0,0,-u*x,-u*y,u};A[i*2+1]=new double[]{0,0,0,x,y,1,-v*x,-v*y,v};}for(int r=0,c=0;r<8&&c<8;r++,c++){int p=r;for(int i=r+1;i<8;i++)if(Math.abs(A[i][c])>Math.abs(A[p][c]))p=i;double[]t=A[r];A[r]=A[p];A[p]=t;double piv=A[r][c];if(Math.abs(piv)<1e-9)continue;for(int j=c;j<9;j++)A[r][j]/=piv;for(int i=0;i<8;i++)if(i!=r){double f=A[i][c];for(int j=c;j<9;j++)A[i][j]-=A[r][j]*f;}}double[]hm=new double[8];for(int i=0;i<8;i++)hm[i]=A[i][8];return hm;}           
    /**
     * Points outside the image come back white, so areas beyond the source edge fill as blank
     * paper. x1 and y1 are clamped so a point exactly on the last row or column still reads valid
     * pixels.
     */
    private int bilinear(int[]p,int w,int h,double x,double y){if(x<0||y<0||x>w-1||y>h-1)return Color.WHITE;int x0=(int)Math.floor(x),y0=(int)Math.floor(y),x1=Math.min(w-1,x0+1),y1=Math.min(h-1,y0+1);double fx=x-x0,fy=y-y0;int c00=p[y0*w+x0],c10=p[y0*w+x1],c01=p[y1*w+x0],c11=p[y1*w+x1];int r=mix(Color.red(c00),Color.red(c10),Color.red(c01),Color.red(c11),fx,fy),g=mix(Color.green(c00),Color.green(c10),Color.green(c01),Color.green(c11),fx,fy),b=mix(Color.blue(c00),Color.blue(c10),Color.blue(c01),Color.blue(c11),fx,fy);return Color.rgb(r,g,b);}                                  
    /**
     * Weights the four neighbours by area; at fx=0.25, fy=0 the result is 0.75a+0.25b.
     */
    private int mix(int a,int b,int c,int d,double fx,double fy){return (int)Math.round(a*(1-fx)*(1-fy)+b*fx*(1-fy)+c*(1-fx)*fy+d*fx*fy);}                                  
    /**
     * Levels come from a histogram of every seventh pixel, and total is the number of samples
     * taken. low and high are the gray levels just past the darkest and brightest 1%, widened by
     * 20 each way when closer than 40. Every channel is then stretched so low maps to 0 and high
     * to 255. Mode 1 turns each pixel gray and steepens contrast around 145, so 200 becomes 255
     * after clamping and 100 becomes 56. Mode 0 pushes each channel 10% further from the pixel's
     * channel average.
     */
    private Bitmap enhance(Bitmap src){if(mode==2)return src;int w=src.getWidth(),h=src.getHeight(),n=w*h;int[]p=new int[n];src.getPixels(p,0,w,0,0,w,h);int[]hist=new int[256];for(int i=0;i<n;i+=7)hist[(Color.red(p[i])*30+Color.green(p[i])*59+Color.blue(p[i])*11)/100]++;int total=(n+6)/7,low=0,high=255,acc=0;for(int i=0;i<256;i++){acc+=hist[i];if(acc>total*.01){low=i;break;}}acc=0;for(int i=255;i>=0;i--){acc+=hist[i];if(acc>total*.01){high=i;break;}}if(high-low<40){low=Math.max(0,low-20);high=Math.min(255,high+20);}for(int i=0;i<n;i++){int r=stretch(Color.red(p[i]),low,high),g=stretch(Color.green(p[i]),low,high),b=stretch(Color.blue(p[i]),low,high);if(mode==1){int y=(r*30+g*59+b*11)/100;y=clamp((int)Math.round((y-145)*2.1+150));p[i]=Color.rgb(y,y,y);}else{int gray=(r+g+b)/3;r=clamp((int)Math.round(gray+(r-gray)*1.1));g=clamp((int)Math.round(gray+(g-gray)*1.1));b=clamp((int)Math.round(gray+(b-gray)*1.1));p[i]=Color.rgb(r,g,b);}}Bitmap out=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);out.setPixels(p,0,w,0,0,w,h);return out;}                                  
    /**
     * Keeps the divisor at least 1; with low 30 and high 230, a value of 130 maps to 128.
     */
    private int stretch(int v,int lo,int hi){return clamp((int)Math.round((v-lo)*255.0/Math.max(1,hi-lo)));}
    private int clamp(int v){return Math.max(0,Math.min(255,v));}
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}

    /**
     * Holds corners as fractions of the bitmap, ordered clockwise from top-left, and draws the
     * bitmap fitted and centred: a 2000x1500 image in a 1000x430 view scales by 0.2867 to about
     * 573x430, with its left edge at 213.5. A touch grabs the nearest corner within 48dp; dragging
     * clamps it to 0..1 and drops any preview. Touches are ignored while the corrected image is
     * shown. setCorners keeps the given array itself, while cornersCopy hands out copies for
     * background work.
     */
    private final class CornerView extends View{private Bitmap b;private PointF[]c=new PointF[]{new PointF(.04f,.04f),new PointF(.96f,.04f),new PointF(.96f,.96f),new PointF(.04f,.96f)};private int drag=-1;CornerView(){super(ScanActivity.this);setBackgroundColor(Color.rgb(38,50,56));}void setBitmap(Bitmap x){b=x;invalidate();}void setCorners(PointF[]x){c=x;invalidate();}PointF[]cornersCopy(){PointF[]o=new PointF[4];for(int i=0;i<4;i++)o[i]=new PointF(c[i].x,c[i].y);return o;}private RectF rect(Bitmap bmp){float s=Math.min(getWidth()/(float)bmp.getWidth(),getHeight()/(float)bmp.getHeight());float w=bmp.getWidth()*s,h=bmp.getHeight()*s;return new RectF((getWidth()-w)/2,(getHeight()-h)/2,(getWidth()+w)/2,(getHeight()+h)/2);}@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);Bitmap show=showingCorrected&&corrected!=null?corrected:b;if(show==null){Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setColor(Color.WHITE);p.setTextSize(dp(18));p.setTextAlign(Paint.Align.CENTER);canvas.drawText("撮影するとここに出ます",getWidth()/2f,getHeight()/2f,p);return;}RectF r=rect(show);canvas.drawBitmap(show,null,r,new Paint(Paint.FILTER_BITMAP_FLAG));if(showingCorrected)return;Paint line=new Paint(Paint.ANTI_ALIAS_FLAG);line.setColor(Color.rgb(255,193,7));line.setStrokeWidth(dp(3));line.setStyle(Paint.Style.STROKE);for(int i=0;i<4;i++){PointF a=view(c[i],r),bb=view(c[(i+1)%4],r);canvas.drawLine(a.x,a.y,bb.x,bb.y,line);}Paint dot=new Paint(Paint.ANTI_ALIAS_FLAG);dot.setColor(Color.argb(220,33,150,243));Paint ring=new Paint(Paint.ANTI_ALIAS_FLAG);ring.setColor(Color.WHITE);ring.setStyle(Paint.Style.STROKE);ring.setStrokeWidth(dp(3));for(PointF pt:c){PointF v=view(pt,r);canvas.drawCircle(v.x,v.y,dp(17),dot);canvas.drawCircle(v.x,v.y,dp(17),ring);}}private PointF view(PointF p,RectF r){return new PointF(r.left+p.x*r.width(),r.top+p.y*r.height());}@Override public boolean onTouchEvent(MotionEvent e){if(b==null||showingCorrected)return false;RectF r=rect(b);if(e.getActionMasked()==MotionEvent.ACTION_DOWN){drag=-1;double best=dp(48);for(int i=0;i<4;i++){PointF v=view(c[i],r);double d=Math.hypot(e.getX()-v.x,e.getY()-v.y);if(d<best){best=d;drag=i;}}return drag>=0;}if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&drag>=0){c[drag].x=Math.max(0,Math.min(1,(e.getX()-r.left)/r.width()));c[drag].y=Math.max(0,Math.min(1,(e.getY()-r.top)/r.height()));corrected=null;invalidate();return true;}if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL){drag=-1;return true;}return false;}}
}
