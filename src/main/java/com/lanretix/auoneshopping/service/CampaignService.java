package com.lanretix.auoneshopping.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.content.CampaignDownloadReceiver;
import com.lanretix.auoneshopping.content.CampaignNotificationReceiver;
import com.lanretix.auoneshopping.dao.CampaignDao;
import com.lanretix.auoneshopping.entity.Campaign;
import com.lanretix.auoneshopping.manager.PreferenceManager;
import com.lanretix.auoneshopping.notification.BaseNotification;
import com.lanretix.auoneshopping.notification.NotificationFactory;
import com.lanretix.auoneshopping.util.AuthUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャンペーンの処理を集約したサービス.<br>
 * Service aggregated the process of the Campaign Processing.<br>
 */
public class CampaignService {
    /**
     * ログIDを表す文字列.<br>
     * String representing the log id.<br>
     */
    private static final String LOG = "CampaignService";
    /**
     * プリファレンスキーを表す文字列.<br>
     * String representing the preference key.<br>
     */
    private static final String PREFERENCE_KEY = CampaignService.class.getName();
    /**
     * 次の通知時刻を示すプリファレンスキーを表す文字列.<br>
     * String representing the preference key indicating the next NOTIFICATION_TIME.<br>
     */
    private static final String PREFERENCE_NEXT_NOTIFICATION_TIME = "PREFERENCE_NEXT_NOTIFICATION_TIME";
    /**
     * 次のダウンロード時刻を示すプリファレンスキーを表す文字列.<br>
     * String representing the preference key indicating the next DOWNLOAD_TIME.<br>
     */
    private static final String PREFERENCE_NEXT_DOWNLOAD_TIME = "PREFERENCE_NEXT_DOWNLOAD_TIME";
    /**
     * ダウンロードデータ種別を表す文字列:1.<br>
     * String representing the download data type: 1.<br>
     */
    private static final String DOWNLOAD_DATA_TYPE_ENABLE = "N";
    /**
     * ダウンロードデータ種別を表す文字列:2.<br>
     * String representing the download data type: 2.<br>
     */
    private static final String DOWNLOAD_DATA_TYPE_DISABLE = "Y";

    /**
     * 次の通知に合わせる処理の時間間隔.<br>
     * Time interval process of matching to the next notification.<br>
     */
    private int mNextNotificationIntervalField;
    /**
     * 次の通知までの場合の間隔数値.<br>
     * Space value of the case up to the next notification.<br>
     */
    private int mNextNotificationIntervalAmount;
    /**
     * 通知日時が過ぎている場合の通知間隔.<br>
     * Notification interval when the notification date and time has passed.<br>
     */
    private int mNotificationOverIntervalField;
    /**
     * 通知日時が過ぎている場合の通知間隔:数値.<br>
     * Notification interval when the notification date and time has passed: numeric.<br>
     */
    private int mNotificationOverIntervalAmount;
    /**
     * ダウンロードエラーの間隔.<br>
     * Interval of the download error.<br>
     */
    private int mDownloadErrorIntervalField;
    /**
     * ダウンロードエラーの間隔:数値.<br>
     * Interval number value of the download error.<br>
     */
    private int mDownloadErrorIntervalAmount;
    /**
     * キャンペーンの通知時間を示す時間(朝).<br>
     * Time shown the notification time of the Campaign (morning).<br>
     */
    private int mMorningNotificationHour;
    /**
     * キャンペーンの通知時間を示す分(朝).<br>
     * Points shown the notification time of the Campaign (morning).<br>
     */
    private int mMorningNotificationMinute;
    /**
     * キャンペーンの通知時間を示す時間(昼).<br>
     * Time shown the notification time of the Campaign (noon).<br>
     */
    private int mNooningNotificationHour;
    /**
     * キャンペーンの通知時間を示す分(昼).<br>
     * Points shown the notification time of the Campaign (noon).<br>
     */
    private int mNooningNotificationMinute;
    /**
     * キャンペーンの通知時間を示す時間(夜).<br>
     * Time shown the notification time of the Campaign (night).<br>
     */
    private int mEveningNotificationHour;
    /**
     * キャンペーンの通知時間を示す分(夜).<br>
     * Points shown the notification time of the Campaign (night).<br>
     */
    private int mEveningNotificationMinute;
    /**
     * コンテキスト.<br>
     * context.<br>
     */
    private final Context mContext;

    /**
     * 次の通知に合わせる処理間の間隔を設定する.<br>
     * Set the interval between the processing to match to the next notification.<br>
     *
     * @param field
     *            インターバル.<br>
     *            Interval.<br>
     * @param amount
     *            間隔の数値.<br>
     *            Interval numerical.<br>
     */
    public void setNextNotificationInterval(final int field, final int amount) {
        mNextNotificationIntervalField = field;
        mNextNotificationIntervalAmount = amount;
    }

    /**
     * 通知日時を過ぎた場合の間隔を設定する.<br>
     * Set the interval of when the notification date and time has passed.<br>
     *
     * @param field
     *            インターバル.<br>
     *            Interval.<br>
     * @param amount
     *            間隔の数値.<br>
     *            Interval numerical.<br>
     */
    public void setNotificationOverInterval(final int field, final int amount) {
        mNotificationOverIntervalField = field;
        mNotificationOverIntervalAmount = amount;
    }

    /**
     * ダウンロードエラー時の再試行間隔を設定する.<br>
     * Set the retry interval used after a download error.<br>
     *
     * @param field
     *            インターバル.<br>
     *            Interval.<br>
     * @param amount
     *            間隔の数値.<br>
     *            Interval numerical.<br>
     */
    public void setDownloadErrorInterval(final int field, final int amount) {
        mDownloadErrorIntervalField = field;
        mDownloadErrorIntervalAmount = amount;
    }

    /**
     * 朝の通知時刻を設定する.<br>
     * Set the Morning notification time.<br>
     *
     * @param hour
     *            時間数値.<br>
     *            Time numerical.<br>
     * @param minute
     *            分数値.<br>
     *            Minutes numerical.<br>
     */
    public void setMorningNotificationTime(final int hour, final int minute) {
        mMorningNotificationHour = hour;
        mMorningNotificationMinute = minute;
    }

    /**
     * 昼の通知時刻を設定する.<br>
     * Set the Noon notification time.<br>
     *
     * @param hour
     *            時間数値.<br>
     *            Time numerical.<br>
     * @param minute
     *            分数値.<br>
     *            Minutes numerical.<br>
     */
    public void setNooningNotificationTime(final int hour, final int minute) {
        mNooningNotificationHour = hour;
        mNooningNotificationMinute = minute;
    }

    /**
     * 夜の通知時刻を設定する.<br>
     * Set the evening notification time.<br>
     *
     * @param hour
     *            時間数値.<br>
     *            Time numerical.<br>
     * @param minute
     *            分数値.<br>
     *            Minutes numerical.<br>
     */
    public void setEveningNotificationTime(final int hour, final int minute) {
        mEveningNotificationHour = hour;
        mEveningNotificationMinute = minute;
    }

    /**
     * コンストラクタ.<br>
     * Constructor.<br>
     *
     * @param context
     *            コンテキスト.<br>
     *            Context.<br>
     */
    public CampaignService(final Context context) {

        //コンテキストを取得 Get the context
        mContext = context;

        //リソースを取得 Gets the resources
        final Resources resources = mContext.getResources();

        //次の通知に合わせる処理の時間間隔を設定 Set the time interval process of which aligns with the next notification
        setNextNotificationInterval(resources.getInteger(R.integer.campaign_service_interval_field_case_common),
                resources.getInteger(R.integer.campaign_service_interval_amount_case_common));

        //通知時間を超えてしまった場合の間隔 Interval If you'll go over the notification time
        setNotificationOverInterval(resources.getInteger(R.integer.campaign_service_interval_field_case_over),
                resources.getInteger(R.integer.campaign_service_interval_amount_case_over));

        //ダウンロードエラーの場合の間隔 Interval for download errors
        setDownloadErrorInterval(resources.getInteger(R.integer.campaign_service_interval_field_case_download_error),
                resources.getInteger(R.integer.campaign_service_interval_amount_case_download_error));

        //朝昼夜の通知時刻を設定 Set the notification times for morning, noon and evening
        setMorningNotificationTime(resources.getInteger(R.integer.campaign_service_hour_morning), resources
                .getInteger(R.integer.campaign_service_minute_moning));
        setNooningNotificationTime(resources.getInteger(R.integer.campaign_service_hour_nooning), resources
                .getInteger(R.integer.campaign_service_minute_nooning));
        setEveningNotificationTime(resources.getInteger(R.integer.campaign_service_hour_evening), resources
                .getInteger(R.integer.campaign_service_minute_evening));
    }

    /**
     * 次の通知と、次のダウンロードの設定を行う.<br>
     * Sets the following notifications and, it shall download the settings.<br>
     */
    public void wakeUp() {
        final SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        final long nextDownloadTime = preferences.getLong(PREFERENCE_NEXT_DOWNLOAD_TIME, -1L);
        if (nextDownloadTime == -1L) {
            download();
        } else if (nextDownloadTime > System.currentTimeMillis()) {
            reserveDownload(new Date(nextDownloadTime));
        } else {
            reserveDownload(new Date(System.currentTimeMillis() + (24 * 60 * 60 * 1000L)));
        }
        final long nextNotificationTime = preferences.getLong(PREFERENCE_NEXT_NOTIFICATION_TIME, 0L);
        if (nextNotificationTime > System.currentTimeMillis()) {
            reserveNotification(new Date(nextNotificationTime));
        } else {
            reserveNotification(getNextNotificationDate());
        }
    }

    /**
     * プリファレンス変更時の処理を行う.<br>
     * Performs processing at the time of change preferences.<br>
     *
     * @param newValue
     *            変更された値.<br>
     *            Modified value.<br>
     */
    public void notifyPreferenceChanged(final String newValue) {
        final Date notifyDate = getNextNotificationDate(newValue);
        final long notificationTime = notifyDate.getTime();
        if (notificationTime > System.currentTimeMillis()) {
            reserveNotification(notifyDate);
        } else {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(notificationTime);
            cal.add(mNotificationOverIntervalField, mNotificationOverIntervalAmount);
            reserveNotification(cal.getTime());
        }
    }

    /**
     * 次のダウンロードを予約する.<br>
     * Book the following download.<br>
     *
     * @param nextDownloadTime
     *            次にダウンロード予定の時刻.<br>
     *            Time of the next download and scheduled next time.<br>
     */
    public void reserveDownload(final Date nextDownloadTime) {
        if (nextDownloadTime != null) {
            final long current = System.currentTimeMillis();
            long next = nextDownloadTime.getTime();

            //次回ダウンロードの時刻が過ぎていた場合は、一日後にダウンロードを行う。 If the time of the next download is past, to download the day after
            if (next < current) {
                next = current + (24 * 60 * 60 * 1000L);
            }

            //プリファレンスマネージャにダウンロードの時間を書き込む Write the time of download to the preference manager
            final SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(PREFERENCE_NEXT_DOWNLOAD_TIME, next);
            editor.commit();

            //アラームマネージャの登録 Registration of the alarm manager
            final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            final PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext,
                    CampaignDownloadReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, next, operation);
        }
    }

    /**
     * 次回の通知を予約する.<br>
     * Reserve the following notification.<br>
     *
     * @param nextNotificationDate
     *            次に通知予定の時刻.<br>
     *            Next time of the notification planned.<br>
     */
    public void reserveNotification(final Date nextNotificationDate) {
        //プリファレンスマネージャに通知の時間を書き込む Writing the time of the notification in the preference manager
        final SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREFERENCE_NEXT_NOTIFICATION_TIME, nextNotificationDate.getTime());
        editor.commit();

        //アラームマネージャの登録 Registration of the alarm manager
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext,
                CampaignNotificationReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextNotificationDate.getTime(), operation);
    }

    /**
     * 現在の通知日時を取得する.<br>
     * You can get the current notification time.<br>
     *
     * @return 現在の通知日時.<br>
     *         The current notification date and time.<br>
     */
    public final Date getCurrentReserveDate() {
        final long millsecond = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE).getLong(
                PREFERENCE_NEXT_NOTIFICATION_TIME, 0L);
        return new Date(millsecond);
    }

    /**
     * 次回の通知日時を取得する.<br>
     * You can get the following notification time.<br>
     *
     * @return 次回の通知日時.<br>
     *         The following notification time.<br>
     */
    public Date getNextNotificationDate() {
        final String timePreference = PreferenceManager.getInstance(mContext).getNotificationTime();
        return getNextNotificationDate(timePreference);
    }

    /**
     * プリファレンスから次の通知日時を取得する.<br>
     * You can get the following notification time from the preferences.<br>
     *
     * @param timePreference
     *            通知時刻プリファレンスの値.<br>
     *            The value of the notification time preferences.<br>
     * @return 次の通知時刻.<br>
     *         The following notification time.<br>
     */
    private Date getNextNotificationDate(final String timePreference) {

        //通知時間プリファレンスから次のキャンペーン通知日時を取得する。 Get the following campaign notification time from the notification time preference.
        final int[] time = getNotificationTimeByName(timePreference);

        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, time[0]);
        cal.set(Calendar.MINUTE, time[1]);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        //通知時間が過ぎていた場合は、設定された間隔だけ後にずらす。 If the notification time has passed, shift it later by the configured interval.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.add(mNextNotificationIntervalField, mNextNotificationIntervalAmount);
        }
        return cal.getTime();
    }

    /**
     * プリファレンスの値から次のキャンペーンの通知時刻を取得する.<br>
     * You'll receive an alert time of the following Campaign from the value of the preference.<br>
     *
     * @param name
     *            チェックする値.<br>
     *            The value to be checked.<br>
     * @return 時刻(時、分).<br>
     *         Time (hour, minutes).<br>
     */
    private int[] getNotificationTimeByName(final String name) {

        final Resources resources = mContext.getResources();
        final int[] result = new int[2];
        //名称から日時を取得する。 You'll receive a date and time from the name.
        if (resources.getString(R.string.label_preference_notification_time_item_morning).equals(name)) {
            result[0] = mMorningNotificationHour;
            result[1] = mMorningNotificationMinute;
        } else if (resources.getString(R.string.label_preference_notification_time_item_daytime).equals(name)) {
            result[0] = mNooningNotificationHour;
            result[1] = mNooningNotificationMinute;
        } else if (resources.getString(R.string.label_preference_notification_time_item_evening).equals(name)) {
            result[0] = mEveningNotificationHour;
            result[1] = mEveningNotificationMinute;
        } else {
            //どれも当てはまらないときは夕方の時間にする When none of applies, you have to evening time
            result[0] = mEveningNotificationHour;
            result[1] = mEveningNotificationMinute;
        }

        return result;
    }

    /**
     * ダウンロードを行う.<br>
     * Request a download.<br>
     */
    public void download() {
        final Resources resources = mContext.getResources();
        String downloadURL = "https://" + resources.getString(R.string.domain)
                + resources.getString(R.string.campaign_download_url);
        downloadURL = downloadURL + "?time=" + System.currentTimeMillis();
        final DownloadTask task = new DownloadTask();
        task.execute(downloadURL);
    }

    /**
     * 通知処理を行う.<br>
     * Performs the notification processing.<br>
     */
    public void notification() {

        //通知の作成を行う。 Create a notification.
        final BaseNotification notification = NotificationFactory.createNotification(mContext);
        if (notification != null) {
            final Date date = new Date();
            final CampaignDao dao = new CampaignDao(mContext);
            final ArrayList<Campaign> list = dao.find(date);
            if (!list.isEmpty()) {
                final Campaign campaign = list.get(0);
                notification.notify(campaign);
                dao.delete(campaign.code);
            }

            //次の通知を予約する。 Reserve the following notification.
            reserveNotification(getNextNotificationDate());
        }
    }

    /**
     * キャンペーンのダウンロード処理を行うタスク.<br>
     * Tasks that perform the download process of campaign.<br>
     */
    private class DownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(final String... args) {

            //HTTPクライアントを作成 Create an HTTP client
            final HttpClient httpClient = AuthUtils.getHttpClient(mContext.getResources());
            final String downloadURL = args[0];

            try {
                //ダウンロード Download
                final HttpGet request = new HttpGet(downloadURL);
                final HttpResponse response = httpClient.execute(request);
                if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
                    //ステータスコードが400未満の場合のみ、パースを行う。 Parse only when the status code is below 400.
                    final CampaignParser parser = new CampaignParser();
                    final ResponseDto dto = parser.parse(response);
                    if (dto != null) {
                        final CampaignDao dao = new CampaignDao(mContext);

                        //DBに無い有効なものは追加し、既存のものは更新または削除する。 Insert new enabled entries, update or delete existing ones.
                        for (final CampaignDto entity : dto.campaigns) {
                            final Campaign findEntity = dao.find(entity.code);
                            if ((findEntity == null) && DOWNLOAD_DATA_TYPE_ENABLE.equals(entity.type)) {
                                dao.insert(entity);
                            } else if (findEntity != null) {
                                //有効な場合は更新し、それ以外は削除する。 Update when enabled, otherwise delete.
                                if (DOWNLOAD_DATA_TYPE_ENABLE.equals(entity.type)) {
                                    dao.update(entity);
                                } else {
                                    dao.delete(entity.code);
                                }
                            }
                        }

                        //次回ダウンロードを予約 Book each time the following download
                        reserveDownload(dto.nextDownloadDate);
                    }
                } else {
                    //エラーステータスの場合は、エラー時の間隔でリトライする。 On an error status, retry after the error interval.
                    final Calendar cal = Calendar.getInstance();
                    cal.add(mDownloadErrorIntervalField, mDownloadErrorIntervalAmount);
                    final Date nextDownloadDate = cal.getTime();
                    reserveDownload(nextDownloadDate);
                }
            } catch (final Exception e) {
                //エラーがあった場合は、エラー時の間隔の後に再度ダウンロードを行う。 If an error occurs, download again after the error interval.
                final Calendar cal = Calendar.getInstance();
                cal.add(mDownloadErrorIntervalField, mDownloadErrorIntervalAmount);
                final Date nextDownloadDate = cal.getTime();
                reserveDownload(nextDownloadDate);
            }

            return null;
        }

    }

    /**
     * キャンペーンの解析を行うオブジェクト.<br>
     * Objects perform analysis of the Campaign.<br>
     */
    private class CampaignParser {

        /**
         * レスポンスを解析する.<br>
         * parse of the response.<br>
         * 
         * @param response
         *            サーバーからのレスポンス.<br>
         *            The response from the server.<br>
         * @return レスポンスの実体.<br>
         *         The substance of the response.<br>
         * @throws ParseException
         *             解析に失敗した場合.<br>
         *             If row analysis has failed.<br>
         * @throws JSONException
         *             JSONの変換に失敗した場合.<br>
         *             If the conversion of JSON has failed.<br>
         * @throws IOException
         *             IOエラー.<br>
         *             IO error.<br>
         * @throws java.text.ParseException
         *             日付変換に失敗した場合.<br>
         *             If the date conversion has failed.<br>
         */
        public ResponseDto parse(final HttpResponse response) throws ParseException, JSONException, IOException,
                java.text.ParseException {
            final JSONObject jsonObj = new JSONObject(EntityUtils.toString(response.getEntity()));
            return parse(jsonObj);
        }

        /**
         * JSON形式の文字列からキャンペーンの解析を行う.<br>
         * Performs the analysis of the campaign from the string in JSON format.<br>
         * 
         * @param jsonStr
         *            入力文字列.<br>
         *            Input string.<br>
         * @return 出力.<br>
         *         Output.<br>
         * @throws JSONException
         *             JSONの変換に失敗した場合.<br>
         *             If the conversion of JSON has failed.<br>
         * @throws java.text.ParseException
         *             日付変換に失敗した場合.<br>
         *             If the date conversion has failed.<br>
         */
        public ResponseDto parse(final String jsonStr) throws JSONException, java.text.ParseException {
            final JSONObject jsonObj = new JSONObject(jsonStr);
            return parse(jsonObj);
        }

        /**
         * JSONの解析を行う.<br>
         * Performs the parse of JSON.<br>
         * 
         * @param jsonObj
         *            入力値.<br>
         *            Input value.<br>
         * @return 出力値.<br>
         *         Output value.<br>
         * @throws JSONException
         *             JSONの変換に失敗した場合.<br>
         *             If the conversion of JSON has failed.<br>
         * @throws java.text.ParseException
         *             日付変換に失敗した場合.<br>
         *             If the date conversion has failed.<br>
         */
        private ResponseDto parse(final JSONObject jsonObj) throws JSONException, java.text.ParseException {

            final JSONObject responseData = jsonObj.getJSONObject("pushListInfo");

            final String nextDownLoadDate = responseData.getString("nextDownloadDate");
            final JSONArray datas = responseData.getJSONArray("pushInfo");
            final int count = datas.length();
            final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            final ResponseDto responseDto = new ResponseDto();
            responseDto.nextDownloadDate = fmt.parse(nextDownLoadDate);
            final CampaignDto[] campaigns = new CampaignDto[count];
            for (int i = 0; i < count; i++) {

                final JSONObject obj = datas.getJSONObject(i);

                //新規作成 To create a new
                final CampaignDto entity = new CampaignDto();
                entity.code = obj.getString("id");
                //削除フラグ Delete flag
                entity.type = obj.getString("delFlg");
                //データがある場合のみセット。 Set only when the data is present.
                if (obj.has("voiceKind")) {
                    entity.voiceType = obj.getString("voiceKind");
                }
                if (obj.has("startDate")) {
                    entity.notifyBeginDate = fmt.parse(obj.getString("startDate"));
                }
                if (obj.has("endDate")) {
                    entity.notifyEndDate = fmt.parse(obj.getString("endDate"));
                }
                if (obj.has("title")) {
                    entity.title = obj.getString("title");
                }
                if (obj.has("comment")) {
                    entity.body = obj.getString("comment");
                }
                if (obj.has("linkUrl")) {
                    entity.url = obj.getString("linkUrl");
                }

                campaigns[i] = entity;
            }

            responseDto.campaigns = campaigns;
            return responseDto;
        }
    }

    /**
     * レスポンスの戻り値を表すDTO.<br>
     * DTO that represents the return value of the response.<br>
     */
    public class ResponseDto {
        /**
         * キャンペーンの配列.<br>
         * Array of campaigns.<br>
         */
        public CampaignDto[] campaigns;
        /**
         * 次回のダウンロード日時.<br>
         * The next download time.<br>
         */
        public Date nextDownloadDate;
    }

    /**
     * キャンペーン値のDTO.<br>
     * DTO values of the Campaign.<br>
     */
    public class CampaignDto extends Campaign {
        /**
         * 削除フラグを表す種別.<br>
         * Type holding the delete flag value.<br>
         */
        public String type;
    }
}
