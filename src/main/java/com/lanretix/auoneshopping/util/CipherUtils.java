/*
 * Encrypts and decrypts with a javax.crypto Cipher whose transformation, key bytes, key algorithm
 * and initial vector are read from string resources once, at construction. The String methods
 * convert between text and a lowercase hex form. The byte methods go straight through doFinal. Any
 * cipher error is logged and turns the result into null.
 */
package com.lanretix.auoneshopping.util;

import android.content.Context;
import android.util.Log;

import com.lanretix.auoneshopping.R;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号・復号化を行うヘルパークラスです。
 *
 */
public final class CipherUtils {
	
	/** ログ出力用タグ */
	private static final String TAG = "CipherUtils";

	/**
	 * コンテクスト
	 */
	private Context mContext;
	
	/**
	 * 変換の仕方を表す文字列
	 */
	private String mTransformation;

	/**
	 * 暗号キー
	 */
	private SecretKeySpec mSecretKey;

	/**
	 * 初期 Vector
	 */
	private IvParameterSpec mIvParameterSpec;

	/**
	 * コンストラクタです。<br />
	 * 暗号化に使用する変数は文字列リソースから読み込みます。
	 * @param context コンテクスト
	 */
	public CipherUtils(Context context) {
		mContext = context;
		// initialize must run before any doFinal, because it fills the transformation, key and IV
		// that doFinal uses.
		initialize();
	}
	
	/**
	 * 暗号化された値を取得します。
	 * @param value 暗号化する値
	 * @return 暗号化された値
	 */
	public final String encrypt(String value) {
		byte[] encrypted = null;
		// A null or empty input skips encryption, and toHexString(null) then returns null.
		if (value != null && value.length() > 0) {
			encrypted = encrypt(value.getBytes());
		}
		return toHexString(encrypted);
	}
	
	/**
	 * 暗号化された値を取得します。
	 * @param value 暗号化する値
	 * @return 暗号化された値
	 */
	public final byte[] encrypt(byte[] value) {
		return doFinal(Cipher.ENCRYPT_MODE, value);
	}
	
	/**
	 * 復号化された値を取得します。
	 * @param value 復号化する値
	 * @return 復号化された値
	 */
	public final String decrypt(String value) {
		byte[] decrypted = null;
		if (value != null && value.length() > 0) {
			decrypted = decrypt(toBytes(value));
		}
		// Decoding with the default charset mirrors the getBytes call in encrypt, so a round trip
		// returns the original text.
		return decrypted != null ? new String(decrypted) : null; 
	}

	/**
	 * 復号化された値を取得します。
	 * @param value 復号化する値
	 * @return 復号化された値
	 */
	public final byte[] decrypt(byte[] value) {
		return doFinal(Cipher.DECRYPT_MODE, value);
	}

	/**
	 * 設定された内容に対する暗号化・復号化を行い結果を返します。
	 * @param mode 暗号化・復号化
	 * @param value 暗号化・復号化する値
	 * @return 暗号化・復号化された値
	 */
	private final byte[] doFinal(int mode, byte[] value) {
		byte[] result = null;
		try {
			// A new Cipher is built on each call, so no cipher state carries over between calls.
			// The key and IV stay the same, so equal inputs give equal outputs.
			Cipher cipher = Cipher.getInstance(mTransformation);
			cipher.init(mode, mSecretKey, mIvParameterSpec);
			result = cipher.doFinal(value);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage() != null ? "NoSuchAlgorithmException " + e.getMessage() : "NoSuchAlgorithmException");
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, e.getMessage() != null ? "NoSuchPaddingException " + e.getMessage() : "NoSuchPaddingException");
		} catch (InvalidKeyException e) {
			Log.e(TAG, e.getMessage() != null ? "InvalidKeyException " + e.getMessage() : "InvalidKeyException");
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, e.getMessage() != null ? "IllegalBlockSizeException " + e.getMessage() : "IllegalBlockSizeException");
		} catch (BadPaddingException e) {
			Log.e(TAG, e.getMessage() != null ? "BadPaddingException " + e.getMessage() : "BadPaddingException");
		} catch (InvalidAlgorithmParameterException e) {
			Log.e(TAG, e.getMessage() != null ? "InvalidAlgorithmParameterException " + e.getMessage() : "InvalidAlgorithmParameterException");
		}
		// Stays null when any of the caught exceptions occurs.
		return result;
	}

	/**
	 * バイナリをHEX文字列に変換します。
	 * @param value HEX文字列に変換するバイナリ
	 * @return HEX文字列
	 */
	private final static String toHexString(byte[] value) {
		StringBuilder builder = null;
		if (value != null) {
			builder = new StringBuilder();
			for (int i = 0; i < value.length; i++) {
				// Each byte becomes exactly two lowercase hex digits; a byte of -1 becomes "ff".
				builder.append(String.format("%02x", value[i]));
			}
		}
		return builder != null ? builder.toString() : null;
	}

	/**
	 * HEX文字列をバイナリに変換します。
	 * @param value バイナリに変換するHEX文字列
	 * @return バイナリ
	 */
	private final static byte[] toBytes(String value) {
		byte[] result = null;
		if (value != null && value.length() > 0) {
			int length = value.length();
			result = new byte[length / 2];
			for (int i = 0; i < length; i += 2) {
				// Each pair of characters forms one byte. Example: "3f" gives (3 << 4) + 15 = 63.
				// The string is expected to have an even length.
				result[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4) + Character.digit(value.charAt(i + 1), 16));
			}
		}
		return result;
	}

	/**
	 * 変換に利用する情報を読み込みます。
	 */
	private final void initialize() {
		mTransformation = mContext.getString(R.string.aus_cipher_algorithm);
		
		String secretKey = mContext.getString(R.string.aus_cipher_secret_key);
		String algorithm = mContext.getString(R.string.aus_cipher_secret_key_algorithm);
		// The key bytes come from the resource string's default-charset encoding, so their count
		// must suit the configured key algorithm.
		mSecretKey = new SecretKeySpec(secretKey.getBytes(), algorithm);
		
		String initialVector = mContext.getString(R.string.aus_cipher_initial_vector);
		// The IV is rebuilt the same way and reused for every call.
		mIvParameterSpec = new IvParameterSpec(initialVector.getBytes());
	}

}
