package com.lanretix.auoneshopping.activity;

import com.lanretix.auoneshopping.R;

import org.apache.commons.lang.StringUtils;

/**
 * 検索条件の入力チェック
 *
 */
public final class SearchValidator {

	/** キーワードの最大文字数 */
	private static final int KEYWORD_MAX_LENGTH = 100;

	private SearchValidator() {
	}

	/**
	 * キーワード検索の入力チェックを行う。
	 *
	 * @param input キーワード
	 * @return 0 when the keyword can be searched, else the string resource id of the error message:
	 *         LIST1001 when it is null or only whitespace, LIST1002 when it is over 100 characters
	 */
	public static int validate(String input) {
		if (StringUtils.isBlank(input)) {
			return R.string.LIST1001;
		}
		if (input.length() > KEYWORD_MAX_LENGTH) {
			return R.string.LIST1002;
		}
		return 0;
	}

	/**
	 * 絞り込み検索の入力チェックを行う。
	 * <p>An empty keyword is fine when a category is chosen. A null category, or one of 0 or
	 * less (ListingFilterInfo keeps such ids as null), means all categories.
	 *
	 * @param keyword キーワード
	 * @param notKeyword 除外キーワード
	 * @param categoryId カテゴリID（null可）
	 * @return 0 when the filter can be searched, else the string resource id of the error message:
	 *         LIST1002 when the keyword is over 100 characters, LIST1003 when the not-keyword is,
	 *         LIST1004 when there is neither a keyword nor a category
	 */
	public static int validateForListhingFilter(String keyword, String notKeyword, Integer categoryId) {
		if (keyword != null && keyword.length() > KEYWORD_MAX_LENGTH) {
			return R.string.LIST1002;
		}
		if (notKeyword != null && notKeyword.length() > KEYWORD_MAX_LENGTH) {
			return R.string.LIST1003;
		}
		if (StringUtils.isBlank(keyword) && (categoryId == null || categoryId <= 0)) {
			return R.string.LIST1004;
		}
		return 0;
	}
}
