/*
 * Checks jp.co.belvirio widgets built in code inside a Robolectric activity: the looping
 * RoopListView, the Lazy list, grid and gallery, and CacheableImageView with its storage cache and
 * bitmap builder. It also checks ShownGoodsAdapter's images in reused cells and PopupToggleButton.
 * setUp calls AppTest.begin and makes a fresh activity for each test. thumb, goods and bitmap
 * build thumbnail addresses and Goods, and read the picture a cell shows. Tests that download
 * images wait with AppTest.settle before asserting.
 */
package jp.co.belvirio.android.util.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.auoneshopping.AppRunner;
import com.lanretix.auoneshopping.AppTest;
import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.adapter.ShownGoodsAdapter;
import com.lanretix.auoneshopping.dao.ImageCacheDao;
import com.lanretix.auoneshopping.entity.Goods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import jp.co.belvirio.android.util.adapter.RoopAdapter;

@RunWith(AppRunner.class)
public class BelvirioWidgetsTest {

    private Activity activity;

    @Before
    public void setUp() {
        AppTest.begin();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String thumb(int id) {
        // The same id always yields the same address, and ImageCacheDao.saveCache below stores
        // data under such an address.
        return "http://localhost/img/thumb/" + id + "_1.png";
    }

    private static Goods goods(int id) {
        Goods g = new Goods();
        g.id = id;
        g.thumbnailURL = thumb(id);
        return g;
    }

    private static Bitmap bitmap(View cell) {
        Drawable d = ((CacheableImageView) cell.findViewById(R.id.xcs_cell_image)).getDrawable();
        // Null when the cell shows no drawable or a non-bitmap one such as a ColorDrawable, so
        // tests can tell that a real picture arrived.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** A looping adapter over rows of text: the extra rows repeat the last and first ones. */
    private class Loop extends BaseAdapter implements RoopAdapter {
        final List<String> rows = new ArrayList<String>();

        /**
         * Wraps the list in dummySize rows from each end. With rows 0 to 19 and 5, rows 15 to 19
         * go in front and rows 0 to 4 at the back, 30 in all, with row 0 at index 5. A dummySize
         * above the row count makes subList throw, and each further call wraps the list again.
         */
        public void addForwardAndLast(int dummySize) {
            List<String> real = new ArrayList<String>(rows);
            rows.addAll(0, real.subList(real.size() - dummySize, real.size()));
            rows.addAll(real.subList(0, dummySize));
        }

        public int getCount() {
            return rows.size();
        }

        public Object getItem(int position) {
            return rows.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Makes a new row on every call, ignoring convertView, with a fixed 60 px height.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = new TextView(activity);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 60));
            row.setText(rows.get(position));
            return row;
        }
    }

    @Test
    public void aLoopingListMadeInCodeStartsOnItsFirstRow() {
        Loop loop = new Loop();
        for (int i = 0; i < 20; i++) {
            loop.rows.add("row " + i);
        }
        RoopListView list = new RoopListView(activity);
        list.setAdapter(loop);
        activity.setContentView(list);
        // idle runs the queued work, layout included, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();

        // The 20 real rows grow to 30, five dummy rows at each end, and index 5, the first row
        // shown, holds the real row 0.
        assertEquals(30, list.getCount());
        assertEquals(5, list.getFirstVisiblePosition());
        assertEquals("row 0", list.getItemAtPosition(5));
    }

    @Test
    public void listsLetGoOfTheirAdapter() {
        String[] rows = {"a", "b"};
        LazyListView list = new LazyListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        // Each of the three views must accept null after holding an adapter and then report none.
        list.setAdapter(null);
        assertNull(list.getAdapter());
        LazyGridView grid = new LazyGridView(activity);
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        grid.setAdapter(null);
        assertNull(grid.getAdapter());
        LazyGallery gallery = new LazyGallery(activity);
        gallery.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        gallery.setAdapter(null);
        assertNull(gallery.getAdapter());
    }

    @Test
    public void aGalleryMadeInCodeLoadsTheSelectedImage() {
        LazyGallery gallery = new LazyGallery(activity);
        gallery.setAdapter(new BaseAdapter() {
            // Two cells for ids 1000028 and 1000029, each a lazy CacheableImageView given its
            // thumbnail address.
            public int getCount() {
                return 2;
            }

            public Object getItem(int position) {
                return thumb(1000028 + position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = LayoutInflater.from(activity).inflate(R.layout.xcs_cell, null, false);
                CacheableImageView image = (CacheableImageView) cell.findViewById(R.id.xcs_cell_image);
                image.setLazy(true);
                image.setImageURI(Uri.parse((String) getItem(position)));
                return cell;
            }
        });
        activity.setContentView(gallery);
        AppTest.settle();

        // getSelectedView is the selected cell; a bitmap there shows that the lazy image was
        // loaded and set.
        assertTrue(bitmap(gallery.getSelectedView()) != null);
    }

    @Test
    public void aStoredImageGoesThroughTheBitmapBuilder() {
        String url = thumb(1000006);
        // Bytes that are not a picture go into storage under the thumbnail's address, so the view
        // finds stored data for it.
        new ImageCacheDao(activity).saveCache(url, "no picture".getBytes());
        View cell = LayoutInflater.from(activity).inflate(R.layout.xcs_cell, null, false);
        CacheableImageView image = (CacheableImageView) cell.findViewById(R.id.xcs_cell_image);
        image.setStorageCacheStrategy(new ImageCacheDao(activity));
        Drawable noImage = new ColorDrawable(Color.GRAY);
        image.setNoImageResource(noImage);
        final List<byte[]> read = new ArrayList<byte[]>();
        image.setBitmapBuilder(new CacheableImageView.BitmapBuilder() {
            public Bitmap build(byte[] imageByteData) {
                // this builder reads no picture from such data
                read.add(imageByteData);
                return null;
            }
        });

        image.setImageURI(Uri.parse(url));
        // The builder ran exactly once, before setImageURI returned.
        assertEquals(1, read.size());
        // With the builder returning null, the view falls back to the very drawable given to
        // setNoImageResource.
        assertSame(noImage, image.getDrawable());
    }

    @Test
    public void aReusedCellKeepsItsNewImageWhenTheOldDownloadEnds() {
        ShownGoodsAdapter adapter = new ShownGoodsAdapter(activity, new Goods[] {goods(1000028), goods(1000006)});
        ListView parent = new ListView(activity);
        // the second goods' picture is already in memory
        adapter.getView(1, null, parent);
        // settle lets this first load finish, so the picture for 1000006 is ready for the reuse
        // below.
        AppTest.settle();

        View cell = adapter.getView(0, null, parent);
        // The cell from position 0, whose download for 1000028 is still open, comes back as
        // convertView for position 1 and must show that picture at once.
        adapter.getView(1, cell, parent);
        Bitmap shown = bitmap(cell);
        assertTrue(shown != null);
        AppTest.settle();
        // After the old download ends, the cell must still hold the same Bitmap and not one for
        // 1000028.
        assertSame(shown, bitmap(cell));
    }

    @Test
    public void aPopupButtonMadeInCodeOpensAndClosesItsPopup() {
        PopupToggleButton button = new PopupToggleButton(activity);
        TextView popup = new TextView(activity);
        popup.setText("menu");
        button.setPopupView(popup);
        final List<String> events = new ArrayList<String>();
        button.setOnPopupListener(new PopupToggleButton.OnPopupListener() {
            public void onPopup(View popupView) {
                events.add("popup");
            }

            public void onDismiss(View popupView) {
                events.add("dismiss");
            }
        });
        LinearLayout root = new LinearLayout(activity);
        root.addView(button);
        activity.setContentView(root);
        // idle lets the button attach and lay out before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // The first click opens the popup and attaches it to a window; the second closes it.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isAttachedToWindow());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener heard one open and then one close, and the closed popup keeps no parent.
        assertEquals("[popup, dismiss]", events.toString());
        assertNull(popup.getParent());
    }
}
