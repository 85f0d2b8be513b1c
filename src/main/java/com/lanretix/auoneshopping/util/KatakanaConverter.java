package com.lanretix.auoneshopping.util;

/**
 * カタカナをひらがなに変換するクラス
 *
 */
public final class KatakanaConverter {

	/** 変換対象の先頭（ァ） */
	private static final char KATAKANA_FIRST = '\u30A1';
	/** 変換対象の末尾（ヶ） */
	private static final char KATAKANA_LAST = '\u30F6';
	/** カタカナとひらがなのコードの差 */
	private static final int KATAKANA_TO_HIRAGANA = 0x60;

	private KatakanaConverter() {
	}

	/**
	 * カタカナをひらがなに変換する。
	 * <p>Only ァ (U+30A1) to ヶ (U+30F6) change; everything else, the long-vowel mark ー too,
	 * stays as it is.
	 *
	 * @param text 変換する文字列
	 * @return 変換後の文字列
	 */
	public static String toHiragana(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= KATAKANA_FIRST && c <= KATAKANA_LAST) {
				c = (char) (c - KATAKANA_TO_HIRAGANA);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
