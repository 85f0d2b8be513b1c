/*
 * Shows a list of image URLs as swipeable, zoomable pages on an OpenGL surface.
 * TouchMotionDelegate fills the shared TouchMotionStatus queues. doFrame, driven by AnimationLoop,
 * drains those queues into the pan offset x/y, the zoom percentage scale and the page index, and
 * eases them back after release. The inner Renderer reads the same fields each frame and draws
 * three panels for the previous, current and next page, using textures from TextureManager. It
 * also runs queued texture removals on the GL thread. TextureManager is only created once the
 * surface has a size, so nextPage does nothing before then.
 */
package com.lanretix.auoneshopping.viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanretix.auoneshopping.R;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ViewerActivity extends Activity implements AnimationLoop.Animatable, TouchMotionStatusHolder {

    static final int BITMAP_DEFAULT_WIDTH = 320;
    static final int BITMAP_DEFAULT_HEIGHT = 320;

    static final int TEXTURE_SIZE = TextureManager.TEXTURE_SIZE;

    public static final String INTENT_EX_INDEX = "image_index";
    public static final String INTENT_EX_TITLE = "name";
    public static final String INTENT_EX_IMAGE_URL = "image_url";

    /**
     * Calls doFrame repeatedly while the activity is in the foreground; it is started in onResume
     * and stopped in onPause and onDestroy.
     */
    AnimationLoop loop;
    int bitmapWidth;
    int bitmapHeight;
    /**
     * Surface size in pixels, stored by onSurfaceChanged; it sets the projection and the pan
     * limits computed in doFrame.
     */
    int width;
    int height;
    GLSurfaceView glSurfaceView;
    /**
     * Width one page occupies: the full surface width in portrait, half of it in landscape; it is
     * also the spacing between neighbouring panels and the distance of one page slide.
     */
    int panelWidth;
    /** スワイプ用状態保持 */
    TouchMotionStatus touchMotionStatus;

    /**
     * Longest press in milliseconds for an up event to still count as a tap.
     */
    private final int CLICK_TIME = 500;
    /**
     * Largest movement in pixels between down and up for a tap; it is compared squared, so no
     * square root is needed.
     */
    private final float CLICK_DISTANCE = 10f;
    /**
     * Position and time of the last down event, read back on the matching up event for tap
     * detection.
     */
    PointF downPoint;
    long clickTime;
    /** スケール変換用 */
    float scale;
    /** ページ位置 */
    int page;
    /** スワイプ処理中のタッチイベント数格納 */
    int actionCount;
    /** スワイプ射影判定フラグ */
    boolean releaseFlag;
    /** カレントのX */
    float x;
    /** 現在のY */
    float y;
    /** 1回のページ送りで進むページ数 */
    int nextPage;
    /** スワイプループ動作フラグ */
    boolean pagingFlag;
    /** 初期スケールのデフォルト値 */
    private final float SCALE_DEF = 100f;
    /** 各ページ格納用 */
    PageProvider pageProvider;
    SubMenu openMenu;
    SubMenu addMenu;

    /** 複数テクスチャー管理クラス */
    TextureManager textureManager;
    /** Loadingテクスチャー */
    int loadingTextureId = -1;
    /** Loading出力用ビットマップ */
    Bitmap loadingBitmap;
    /** スレッド通知用ハンドラ */
    Handler handler;
    /** ページ数表示TextView */
    TextView pageText;
    /** 不要テクスチャー削除用 */
    StatusQueue<TextureManager.Remover> textureRemover = new StatusQueue<TextureManager.Remover>();

    /**
     * When errorFlag is true, doFrame and onDrawFrame return at once, freezing both animation and
     * drawing.
     */
    boolean initFlag;
    boolean errorFlag;

    static final int BOOKMARK = 100000;
    static final int BM_SUBMENU = 2;
    static final int BM_MENU_OPEN = 0;
    static final int BM_MENU_ADD = 1;

    /**
     * Time of the last accepted tap, used by onClick to ignore taps closer than 300 ms apart.
     */
    long lastClickTime;

    long pageRefleshBorder = 1000;
    long pageRefleshTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the custom title is
        // requested first and its layout is set afterwards.
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_image_viewer);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
        findViewById(R.id.button_reload).setVisibility(View.GONE);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        glSurfaceView = new GLSurfaceView(this);

        // The renderer runs on the GL thread but reads and writes this activity's fields directly
        // (x, y, scale, page, width, height).
        Renderer renderer = new Renderer();
        glSurfaceView.setRenderer(renderer);
        frameLayout.addView(glSurfaceView);
        Button b;
        b = (Button) findViewById(R.id.button_previous);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                nextPage(-1);
            }
        });
        b = (Button) findViewById(R.id.button_next);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                nextPage(+1);
            }
        });

        /** UIを 別スレッドから更新する場合のハンドラ */
        handler = new Handler();

        /** Loading画像をBitmap化 */
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            // Decoding and scaling run off the UI thread; the result is a TEXTURE_SIZE square so
            // it can be uploaded as a texture as is.
            @Override protected Bitmap doInBackground(Void... params) {
                Bitmap src = BitmapFactory.decodeResource(ViewerActivity.this.getResources(), R.drawable.image_cache_loading);
                /** テクスチャーサイズのBitmapに拡大描画する */
                Bitmap dest = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(dest);
                Paint p = new Paint();
                // Stretches the whole source onto the whole destination, ignoring aspect ratio.
                c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, dest.getWidth(), dest.getHeight()), p);
                /** 元のBitmapを解放 */
                src.recycle();
                return dest;
            }
            // Runs on the UI thread; onDrawFrame keeps checking loadingBitmap and uploads it once
            // it is non-null.
            @Override protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                /** 格納 */
                ViewerActivity.this.loadingBitmap = result;
            }
        };
        task.execute();

        touchMotionStatus = new TouchMotionStatus();
        scale = SCALE_DEF;

        // The text update is posted to the handler, so it runs after onCreate returns, by which
        // time init has set pageText and pageProvider.
        setPageText();

        Rect bounds = new Rect(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight());
        TouchDelegate delegate = new TouchMotionDelegate(bounds,
            glSurfaceView, this, new TouchDelegate(bounds,
                glSurfaceView) {
                @Override public boolean onTouchEvent(MotionEvent event) {
                    boolean isEvent = false;
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            downPoint = new PointF(event.getX(), event.getY());
                            clickTime = System.currentTimeMillis();
                            isEvent = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            long time = System.currentTimeMillis();
                            // A tap needs both a short press and a small move. For example, a move
                            // of 6 px by 8 px gives 36 + 64 = 100, which is not below 100, so a
                            // move of exactly 10 px is not a tap.
                            if (time - clickTime < CLICK_TIME) {
                                PointF p = new PointF(event.getX(), event.getY());
                                float distanceX = (downPoint.x - p.x);
                                float distanceY = (downPoint.y - p.y);
                                if (distanceX * distanceX + distanceY * distanceY < CLICK_DISTANCE * CLICK_DISTANCE)
                                    onClick(p);
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                    }
                    // Only ACTION_DOWN reports the event as handled.
                    return isEvent;
                }
            });
        glSurfaceView.setTouchDelegate(delegate);
        loop = new AnimationLoop();
        loop.add(this);
        // textureManager is still null at this point, so init only sets up page state; textures
        // are first loaded in onSurfaceChanged.
        init(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the page list and title and jumps to the requested index.
        init(intent);

    }

    private void init(Intent intent) {
        TextView tv = (TextView)findViewById(R.id.textView_title);
        String title = intent.getStringExtra(INTENT_EX_TITLE);
        tv.setText(title);

        ArrayList<String> list = intent.getStringArrayListExtra(INTENT_EX_IMAGE_URL);
        // If the extra is missing the list is empty, so getLength is 0 and setPage ignores any
        // index.
        if(list == null)
            list = new ArrayList<String>();
        pageText = (TextView) findViewById(R.id.tv_page);
        pageProvider = new PageProviderImpl(list, getResources());
        initOrientation(getResources().getConfiguration());
        // Index 0 is used when the intent has no index extra.
        setPage(intent.getIntExtra(INTENT_EX_INDEX, 0));

        if(textureManager != null)
            textureManager.initTexture(pageProvider, page, getResources());
    }

    @Override protected void onPause() {
        super.onPause();
        // Stopping the loop and freeing the textures here is undone by onResume, which restarts
        // the loop and reloads textures around the current page.
        loop.stop();
        if(textureManager != null)
            textureManager.destroy();
    }

    @Override protected void onResume() {
        super.onResume();
        loop.start(50);
        if(textureManager != null)
            textureManager.initTexture(pageProvider, page, getResources());
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        loop.stop();
        if(textureManager != null)
            textureManager.destroy();
    }

    /**
     * Splits the surface into thirds with a 300 ms debounce. With width 720, x < 240 goes back, x
     * > 480 goes forward, and the middle third does nothing.
     */
    void onClick(PointF p) {
        long time = System.currentTimeMillis();
        if (lastClickTime + 300 < time) {
            lastClickTime = time;
            int left = width / 3;
            int right = width * 2 / 3;
            if (p.x < left) {
                nextPage(-1);
            } else if (right < p.x) {
                nextPage(+1);
            }
        }
    }

    /** 画面回転時に表示ページ数を切り替える */
    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initOrientation(newConfig);
    };

    /**
     * Sets how many pages one step moves and pulls page back into a valid position for the new
     * orientation; pageProvider must already exist.
     */
    private void initOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            /** 1ページ表示 */
            nextPage = 1;
            if (pageProvider.getLength() <= page)
                page = pageProvider.getLength() - 1;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            /** ２ページmode表示 */
            nextPage = 2;
            // Landscape shows pages in pairs starting at an even index, so an odd page rounds up
            // (3 becomes 4), unless it is the last page.
            if (page % 2 > 0 && page + 1 < pageProvider.getLength())
                page++;
        }
    }

    /**
     * An out-of-range index is ignored entirely. A valid one also resets zoom to 100 and pan to
     * the centre, so the new page starts unzoomed.
     */
    public void setPage(int num) {
        if (num >= 0 && pageProvider.getLength() > num) {
            page = num;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (page % 2 > 0 && page + 1 < pageProvider.getLength())
                    page++;
            }
            scale = SCALE_DEF;
            x = 0f;
            y = 0f;
            setPageText();
        }
    }

    /**
     * ページを送る
     * @param num 送る方向（-1:前、+1:次）
     */
    public void nextPage(int num) {
        // Paging is ignored until the surface has created the texture manager.
        if(textureManager == null)
            return;
        // Moves one step of nextPage pages in direction num, e.g. landscape with num = -1 goes
        // from page 4 to page 2.
        page += nextPage * num;
        // At either end the page is clamped and only the text changes; no slide animation is
        // started.
        if (page < 0) {
            page = 0;
            setPageText();
        } else if (pageProvider.getLength() <= page) {
            page = pageProvider.getLength() - 1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (page % 2 > 0 && page + 1 < pageProvider.getLength())
                    page++;
            }
            setPageText();

        } else {
            // Shifts the view by one step so the old page stays where it was and then slides in.
            // For example, portrait, width 720, scale 100 and num +1 gives x += 720, and doFrame
            // eases x back to 0.
            x += panelWidth * nextPage * (scale / 100f) * num;
            pagingFlag = true;
            setPageText();
        }
    }

    @Override public TouchMotionStatus getTouchMotionStatus() {
        return touchMotionStatus;
    }

    /**
     * Called by AnimationLoop for each frame. While fingers are down it applies the queued pinch
     * and move input with clamping. After release it may turn the page and then eases x, y and
     * scale back within limits.
     */
    @Override public void doFrame(int tpf) {
        if (errorFlag)
            return;
        actionCount = touchMotionStatus.getActionCount();
        float sign, p;
        if (actionCount == 0) {
            if (releaseFlag) {
                releaseFlag = false;
                // A page turns only when the drag went past the zoomed overhang by more than a
                // third of a panel. At scale 100 with panelWidth 720, |x| must reach 240; a
                // positive x turns to the previous page.
                if (!(Math.abs(x) < (width * (scale / 100f)) / 2f - width / 2) && !pagingFlag
                    && (width * (scale/100f) / 2f - width / 2) + panelWidth / 3 <= Math.abs(x)) {
                    nextPage(- (int) Math.signum(x));
                }
            }

            /** 初期幅外なら射影管理 */
            if (width * (scale / 100f) / 2f - width / 2 <= Math.abs(x)) {
                /** シフトする */
                sign = Math.signum(x);
                // p is how far x lies beyond the overhang limit. Each frame removes p²/2500 + p/5
                // + 5, e.g. 720 → 363.64 → about 233, so large offsets shrink fast and small ones
                // still finish.
                p = Math.abs(x) - ((width * (scale / 100f)) / 2f - width / 2);
                x -= (p * p / 2500f + p / 5f + 5f) * sign;
                /** シフトの結果に符号が反転したら */
                if (Math.signum(x) != sign)
                    x = 0;

                // While a page slide runs, y and scale are also eased back so the new page ends
                // unzoomed and centred.
                if (pagingFlag) {
                    sign = Math.signum(y);
                    p = Math.abs(y);
                    y -= (p * p / 2500f + p / 5f + 5f) * sign;
                    if (Math.signum(y) != sign)
                        y = 0;

                    /** scaleの射影 */
                    p = scale - 100f;
                    // Example: scale 200 gives p = 100, a step of 10 + 20 + 5 = 35, so the next
                    // value is 165.
                    scale -= p * p / 1000f + p / 5f + 5f;
                    if (scale <= 100f) {
                        /** 初期scaleに収束 */
                        scale = 100f;
                        pagingFlag = false;
                        y = 0;
                    }
                }
            }
        } else {
            float dx;
            float dy;
            // Two or more pointers means a pinch; the queued scale steps are summed and their
            // focus points averaged.
            if (2 <= actionCount) {
                List<ScaleState> scaleList = touchMotionStatus.getScaleQueue().poll();
                if (scaleList.size() != 0) {
                    dx = 0;
                    dy = 0;
                    float st = 0;
                    for (ScaleState s : scaleList) {
                        st += s.value;
                        dx += s.o.x;
                        dy += s.o.y;
                    }
                    dx /= scaleList.size();
                    dy /= scaleList.size();
                    // Moves the averaged focus from top-left screen coordinates to the centre
                    // origin used by the projection and by x/y.
                    dx += (-width / 2);
                    dy += (-height / 2);
                    if (scale + st < 100f) {
                        scale = 100f;
                    } else {
                        // Shifts the pan in proportion to the zoom change so the point under the
                        // fingers stays roughly still while zooming.
                        x -= (dx - x) * st / scale;
                        y -= (dy - y) * st / scale;
                        scale += st;
                        /** 初期幅外なら射影管理 */
                        p = Math.abs(x);
                        if (width * (scale / 100f) / 2f - width / 2 < p) {
                            x = (width * (scale / 100f) / 2f - width / 2) * Math.signum(x);
                        }
                    }
                }
            }
            // Drag deltas are applied for any number of pointers, after any pinch.
            List<MoveState> moveList = touchMotionStatus.getMoveQueue().poll();
            for (MoveState m : moveList) {
                x += m.dx;
                y += m.dy;
            }

            /** カレントのyから倍率範囲を抽出 */
            p = Math.abs(y);
            // Limits y to the vertical overhang of the zoomed image; at scale 100 the limit is 0,
            // so y cannot move.
            if (height * (scale / 100f) / 2f - height / 2 < p) {
                /** 範囲外なら射影 */
                y = (height * (scale / 100f) / 2f - height / 2) * Math.signum(y);
            }
            // Tells the next frame with no pointers that a gesture just ended, so the page-turn
            // check runs once.
            releaseFlag = true;
        }
    }

    class Renderer implements GLSurfaceView.Renderer {

        /**
         * Panels for page - 1, page and page + 1, placed one panelWidth apart so a slide reveals
         * the neighbour.
         */
        ViewPanel[] viewPanels = new ViewPanel[3];

        @Override public void onDrawFrame(GL10 gl) {
            if (errorFlag)
                return;

            /** Loading画像格納 */
            if (0 < loadingTextureId) {

            } else {
                if (loadingBitmap != null) {
                    // loadingTextureId stays -1 until the background task has produced the bitmap,
                    // then it is uploaded once.
                    loadingTextureId = TextureManager.getTextureId(loadingBitmap, gl);
                }
            }

            /** 画面クリア */
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // Translation is applied after scaling, so panels are zoomed about the centre and then
            // shifted by the pan offset.
            gl.glTranslatef(x, y, 0f);
            gl.glScalef(scale / 100f, scale / 100f, 0f);

            for (int i = 0; i < viewPanels.length; i++) {
                ViewPanel r = viewPanels[i];
                gl.glPushMatrix();
                // Panel 0 asks for page - 1 and panel 2 for page + 1, so these ids can fall
                // outside the list at either end.
                int id = page + i - 1;
                int textureId = (textureManager == null) ? 0 : textureManager.getTextureId(id, gl);
                if (textureId == TextureManager.TEXTURE_LOADING)
                    /** 読み込み中はLoading画像を出力 */
                    r.setTexturId(loadingTextureId);
                else if (textureId == TextureManager.TEXTURE_NONE)
                    r.setTexturId(null);
                else
                    r.setTexturId(textureId);
                r.onDrawFrame(gl);
                gl.glPopMatrix();
            }
            /** 不要テクスチャーを削除 */
            List<TextureManager.Remover> removeList = textureRemover.poll();
            for (TextureManager.Remover remover : removeList) {
                remover.exec(gl);
            }
        }

        @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
            ViewerActivity.this.width = width;
            ViewerActivity.this.height = height;

            /** 描画サイズ」のいわば作業サイズ変更 */
            gl.glViewport(0, 0, width, height);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Bottom and top are given as +height/2 and -height/2, so the origin is the centre and
            // y grows downward like touch coordinates.
            gl.glOrthof(-width / 2, width / 2, height / 2, -height / 2, -100.0f, 100.0f);

            /** 「画像描画」ポリゴンと通常の二次元ポリゴン描画時の手前後ろ合成に関する */
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LEQUAL);

            gl.glEnable(GL10.GL_TEXTURE_2D);

            /** 背景のクリア色（灰色、不透明） */
            gl.glClearColor(0.5f, 0.5f, 0.5f, 1);

            // Only the first surface creates the manager and loads textures; later size changes
            // reuse it.
            if (textureManager == null) {
                /** 画像サイズを仮に320x320とする */
                bitmapWidth = BITMAP_DEFAULT_WIDTH;
                bitmapHeight = BITMAP_DEFAULT_HEIGHT;
                textureManager = new TextureManager(textureRemover);
                textureManager.initTexture(pageProvider, page, getResources());
            }

            /** 縦向きは1ページ、横向きは2ページ分のパネル幅 */
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                /** 画面横幅を格納 */
                panelWidth = width;
            } else {
                /** 画面半分の横幅を格納 */
                panelWidth = width / 2;
            }

            // Panels are rebuilt on every size change so their size follows panelWidth, and they
            // are placed at -panelWidth, 0 and +panelWidth.
            for (int i = 0; i < viewPanels.length; i++) {
                viewPanels[i] = new ViewPanel(panelWidth, height, bitmapWidth, bitmapHeight);
                /** テクスチャーID選出 */
                int id = page + i - 1;
                // No texture is requested for a negative id, so on the first page the left panel
                // keeps no texture here.
                if (id >= 0) {
                    int textureId = textureManager.getTextureId(id, gl);
                    viewPanels[i].setTexturId(textureId);
                }
                viewPanels[i].init(gl);
                viewPanels[i].o.x = (i - 1) * panelWidth;
            }
        }

        @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        /**
         * Uploads bmp as a linearly filtered 2D texture and returns its GL name. The bitmap is
         * recycled, so callers must not use it afterwards; this must run on the GL thread.
         */
        public int getTextureId(GL10 gl, Bitmap bmp) {
            int[] textures = new int[1];
            gl.glGenTextures(1, textures, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            bmp.recycle();
            return textures[0];
        }
    }

    public void invalidate() {
        glSurfaceView.invalidate();
    }

    /**
     * Posts to the UI-thread handler so it can be called from any thread. It reads page when it
     * runs, not when posted, and shows it one-based, e.g. page 0 of 5 shows "1/5".
     */
    void setPageText() {
        handler.post(new Runnable() {
            @Override public void run() {
                pageText.setText((page+1) + "/" + pageProvider.getLength());
            }
        });
    }

}
