/*
 * Plays registered Animations on one View one after another: each add hooks the previous
 * animation's end callback to start the newly added one on the same View, and startAnimation
 * starts the first, after which the chain runs itself.
 */
package jp.co.belvirio.android.util.view.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * 事前に登録したAnimationを順次実行するクラスです。
 *
 */
public class SequenceAnimationSet {
	
	/** 
	 * 対象のView
	 */
	private View mView;
	
	/**
	 * List形式のAnimation
	 */
	private ArrayList<Animation> mAnimations;

	/**
	 * コンストラクタです。
	 * 
	 * @param view 対象のView
	 */
	public SequenceAnimationSet(View view) {
		mView = view;
		mAnimations = new ArrayList<Animation>();
	}
	
	/**
	 * Replaces any listener already set on the previous animation, so only the last added
	 * animation can keep a listener of its own.
	 */
	public void add(final Animation anim) {
		if (!mAnimations.isEmpty()) {
			Animation before = mAnimations.get(mAnimations.size() -1);
			before.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					mView.startAnimation(anim);
				}
				
			});
		}
		mAnimations.add(anim);
	}
	
	/**
	 * 追加されたAnimationの実行を開始します。
	 */
	public void startAnimation() {
		if (!mAnimations.isEmpty()) {
			mView.startAnimation(mAnimations.get(0));
		}
	}
}
