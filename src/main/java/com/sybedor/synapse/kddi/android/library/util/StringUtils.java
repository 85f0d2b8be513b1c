package com.sybedor.synapse.kddi.android.library.util;

import android.os.Build;
import android.text.format.Time;
import android.util.TimeFormatException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文字列に関する処理のユーティリティクラスです。文字列のチェックや検索を行ないます。
 *
 */
public final class StringUtils {

    /**
     * コンストラクタ隠蔽
     */
    private StringUtils() {
    }

    /**
     * 文字列の内容が{@code null}もしくは空文字(長さ0)であるかのチェックを行います。
     *
     * @param string 対象の文字列
     * @return 文字列がnullもしくは空文字(長さ0)の場合は true を、そうでなければ false を返します。
     *
     */
    public static boolean isNullOrEmpty(final String string) {
        // A whitespace-only string counts as non-empty.
        return string == null || string.length() < 1;
    }

    /**
     * 引数が{@code null}の場合に空文字に置き換えた文字列を生成します。
     *
     * @param string 置き換え元の文字列
     * @return {@code string}が{@code null}ではなければそのままの値を返します。{@code null}の場合は空文字を返します。
     *
     */
    public static String nullToEmpty(final String string) {
        return string == null ? "" : string;
    }

    /**
     * 複数の文字列のいずれかの内容が{@code null}もしくは空文字(長さ0)であるかのチェックを行います。
     *
     * @param strings 対象の文字列(可変長引数)
     * @return {@code strings}が{@code null}の場合や、一つでも文字列がnullもしくは空文字(長さ0)の場合は true を、
     *         そうでなければ false を返します。
     *
     */
    public static boolean hasNullOrEmpty(final String... strings) {
        // A null array returns true, while an empty argument list returns false.
        if (strings != null) {
            for (String key : strings) {
                if (isNullOrEmpty(key)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Expires日時文字列を{@code long}値のミリ秒に変換します。形式が異なる場合は引数で指定したデフォルト値を返します。
     *
     * @param dateString    変換対象の日時文字列
     * @param defaultParam 変換できなかった場合に使用するデフォルト値
     * @return 変換できた場合は変換結果の日時の値を、できなかった場合やdateStringの書式が異なる場合は
     *         defaultParamを返します。
     *
     */
    public static long parseExpiresDateString(final String dateString,
                                              final long defaultParam) {
        long result = defaultParam;

        // Expiresの日時フォーマット(RFC 1123)
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        try {
            // 変換
            Date date = sdf.parse(dateString);
            // 変換結果がnullでなければその結果を代入
            if (date != null) {
                // A null result from parse leaves the default in place.
                result = date.getTime();
            }

        } catch (ParseException e) {
            // 例外が発生した場合はデフォルト値
            result = defaultParam;
        }

        return result;
    }

    /**
     * ISO 8601形式の日時文字列を{@code long}値のミリ秒に変換します。形式が異なる場合は引数で指定したデフォルト値を返します。
     *
     * @param iSO8601String ISO 8601形式の日時文字列
     * @param defaultParam  変換できなかった場合に使用するデフォルト値
     * @return 変換できた場合は変換結果の日時の値を、できなかった場合やiSO8601Stringがnullの場合やiSO8601Stringの書式が異なる場合は
     *         defaultParamを返します。
     *
     */
    public static long getTime(final String iSO8601String, final long defaultParam) {
        long result = defaultParam;
        // A null or empty input returns defaultParam without parsing.
        if (!StringUtils.isNullOrEmpty(iSO8601String)) {

            // Below API 8 a separate path pads the string before parse3339.
            if (Build.VERSION.SDK_INT < 8) {
                // API Level 7以下では独自のパーサーを使う
                result = parse3339Eclair(iSO8601String, defaultParam);
            } else {
                Time time = new Time();
                try {
                    // 変換
                    time.parse3339(iSO8601String);

                } catch (TimeFormatException te) {
                    // 例外が発生した場合はデフォルト値
                    return result;
                }

                // With true, toMillis ignores the parsed DST flag and works the offset out itself.
                result = time.toMillis(true);
            }
        }

        return result;
    }

    /**
     * API Level 8未満のAndroidでISO8601文字列をパーズします。
     *
     * @param iSO8601String ISO8601文字列
     * @param defaultParam  パーズに失敗した場合に返すdefault値
     * @return パーズ結果。パーズができなかった場合はdefault値
     */
    private static long parse3339Eclair(final String iSO8601String, long defaultParam) {
        String targetString = iSO8601String;

        long result = defaultParam;

        // 日時の直後がタイムゾーンのオフセットの場合はミリ秒(.000)を補う
        String sign;
        try {
            // Index 19 is the character right after the 19-character "yyyy-MM-ddTHH:mm:ss" part.
            // Strings of 19 characters or fewer return the default.
            sign = String.valueOf(iSO8601String.charAt(19));// 日時の直後に来る文字を取得
        } catch (IndexOutOfBoundsException e) {
            // 文字列の長さが足りない場合(IndexOutOfBounds)
            return result;
        }
        // Example: "...ss+09:00" becomes "...ss.000+09:00". A string that already has a fraction
        // has '.' at index 19, falls to the last branch and yields the default.
        if (sign.equals("+") || sign.equals("-")) {
            // +09:00 or -09:00の場合
            StringBuilder stringBuilder = new StringBuilder(iSO8601String);
            stringBuilder.insert(19, ".000");
            targetString = stringBuilder.toString();
        } else if (sign.equals("Z")) {
            // Z(UTC)の場合
        } else {
            // それ以外は処理しない
            return result;
        }

        Time time = new Time();

        try {
            // 変換
            time.parse3339(targetString);

        } catch (TimeFormatException te) {
            // 例外が発生した場合はデフォルト値
            return result;
        }

        // As in getTime, the DST flag is ignored when converting.
        result = time.toMillis(true);

        return result;

    }
}
