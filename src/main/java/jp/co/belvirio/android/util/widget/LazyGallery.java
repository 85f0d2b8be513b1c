/*
 * A Gallery that starts deferred loads in the CacheableImageView views inside its children. Loads
 * run when the selected item changes, and on the first layout after the adapter reports a data
 * change so that the new children exist first. Each load walks every child tree and calls notify
 * with ROAD_LEVEL_STORAGE. addItems and clear pass through to an adapter that implements Addable
 * and do nothing otherwise.
 */
package jp.co.belvirio.android.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import java.util.Collection;

import jp.co.belvirio.android.util.adapter.Addable;

public class LazyGallery  extends Gallery {
	
	private static final String LOG = "LazyGallery";

	/**
	 * Set by the adapter observer and cleared in onLayout, so a burst of changes before one layout
	 * leads to a single load pass.
	 */
	private boolean mDataSetChanged;
	private DataSetObserver mDataSetObserver;
	
	private class DataSetObserver extends android.database.DataSetObserver {
		@Override
		public void onChanged() {
			Log.d(LOG, "++ データが変更されたよ ++");
			mDataSetChanged = true;
		}
	}
	
	/**
	 * 選択アイテムが変更された場合は画像ロード処理を開始します。
	 */
	private OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Log.d(LOG, "++ Selectedが変更されたよ ++　position = " + position);
			loadImages(CacheableImageView.ROAD_LEVEL_STORAGE);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	public LazyGallery(Context context) {
		this(context, null);
	}
	
	public LazyGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LazyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// With this off, selection callbacks come only for the item a fling ends on, so
		// intermediate items don't start loads.
		setCallbackDuringFling(false);
		
		// 選択変更を検知する
		setOnItemSelectedListener(mOnItemSelectedListener);
	}
	
	public void addItems(Collection collection){
		Adapter adapter = getAdapter();
		if(adapter instanceof Addable) {
			((Addable)adapter).addItems(collection);
		}
	}
	
	public void clear(){
		Adapter adapter = getAdapter();
		if(adapter instanceof Addable) {
			((Addable)adapter).clear();
		}
	}
	
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Unregisters the current observer from the incoming adapter; the IllegalStateException
		// thrown when that adapter doesn't hold it is ignored.
		if (mDataSetObserver != null && adapter != null) {
			try {
				adapter.unregisterDataSetObserver(mDataSetObserver);
			} catch(IllegalStateException e) {
				// ignore
			}
		}
		mDataSetObserver = new DataSetObserver();
		// A null adapter clears the gallery.
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		super.setAdapter(adapter);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mDataSetChanged) {
			
			mDataSetChanged = false;
			loadImages(CacheableImageView.ROAD_LEVEL_STORAGE);
		}
	}
	
	/**
	 * 画像ロード処理を開始します。
	 * 親Viewの制御については何も行わないため、別途設定が必要です。
	 */
	private void loadImages(int roadLevel) {
		// Covers only the children the gallery currently holds, not every adapter item.
		int xCount = getChildCount();
		for (int x = 0; x < xCount; x++) {
			View view = getChildAt(x);
			applyCacheImage(view, roadLevel);
		}
	}
	
	/**
	 * キャッシュする画像を適用します。
	 * @param view キャッシュする画像の画像を含むView一覧
	 * @param roadLevel ロードするレベル
	 */
	private void applyCacheImage(View view, int roadLevel) {
		// Descends through nested ViewGroups to find image views at any depth.
		if (view instanceof CacheableImageView) {
			CacheableImageView observer = (CacheableImageView)view;
			observer.notify(roadLevel);
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			int count = viewGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				View inner = viewGroup.getChildAt(i);
				applyCacheImage(inner, roadLevel);
			}
		}
	}
}
