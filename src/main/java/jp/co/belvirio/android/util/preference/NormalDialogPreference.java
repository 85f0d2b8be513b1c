/*
 * A dialog preference that, once its dialog closes, forwards the outcome to an optional listener:
 * onPositive when the dialog closed with a positive result, onNegative otherwise. The listener can
 * be set or replaced at any time before the dialog closes.
 */
package jp.co.belvirio.android.util.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class NormalDialogPreference extends DialogPreference {

    /**
     * NormalDialogPreference イベント処理インタフェース
     */
    public interface OnDialogPreferenceListener {
        /** positive ボタン押下 */
        public void onPositive();
        /** negative ボタン押下 */
        public void onNegative();
    }
    
    
    /**
     * NormalDialogPreference イベントのリスナ
     */
    private OnDialogPreferenceListener mOnDialogPreferenceListener;
    
    /**
     * Passing null turns the callbacks off, and the preference then behaves as a plain dialog
     * preference.
     */
    public void setOnDialogPreferenceListener(OnDialogPreferenceListener listener) {
        this.mOnDialogPreferenceListener = listener;
    }
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     */
    public NormalDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle デフォルトの定義スタイル
     */
    public NormalDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The superclass close handling runs first, so the listener sees the state after standard
        // processing; with no listener set, nothing more happens.
        super.onDialogClosed(positiveResult);
        if (mOnDialogPreferenceListener != null) {
            if (positiveResult) {
            	mOnDialogPreferenceListener.onPositive();
            } else {
            	mOnDialogPreferenceListener.onNegative();
            }
        }
    }
}
