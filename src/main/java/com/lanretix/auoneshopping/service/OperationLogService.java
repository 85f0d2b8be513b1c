/*
 * Records user operations in a local store and uploads them to the server in the background on a
 * schedule. stamp writes one OperationLog, stamped with the current time, through OperationLogDao.
 * upload starts an UploadTask, which sends the stored logs as JSON built by createJson, deletes
 * the IDs the server lists in its reply, and books the next attempt with reserve. reserve stores
 * the booked time in private SharedPreferences and sets an AlarmManager alarm aimed at
 * OperationLogUploadReceiver. wakeUp compares the stored time with the clock, and treats a missing
 * time as a first run that it logs and uploads at once.
 */
package com.lanretix.auoneshopping.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.content.OperationLogUploadReceiver;
import com.lanretix.auoneshopping.dao.OperationLogDao;
import com.lanretix.auoneshopping.entity.OperationLog;
import com.lanretix.auoneshopping.util.AuthUtils;
import com.lanretix.auoneshopping.util.CipherUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OperationLogService
{
    /**
     * The codes below are passed to stamp as operation IDs; OPERATION_TEST is the only negative
     * one.
     */
    public static final int OPERATION_TEST = -1;

    public static final int OPERATION_LOG_INITIAL_BOOT = 10103;
    public static final int OPERATION_LOG_START = 10101;
    public static final int OPERATION_LOG_STOP = 10102;
    public static final int OPERATION_LOG_START_XCS = 10301;

    public static final int OPERATION_LOG_NOTIFICATION_BAR = 10201;
    public static final int OPERATION_LOG_NOTIFICATION_VOICE = 10202;

    public static final int OPERATION_LOG_RELOAD_XCS = 20101;
    public static final int OPERATION_LOG_RELOAD_SIMPLE_DETAIL = 20102;
    public static final int OPERATION_LOG_RELOAD_DETAIL = 20103;

    public static final int OPERATION_LOG_OPTION_MYPAGE = 20201;
    public static final int OPERATION_LOG_OPTION_RECOMMEND = 20202;
    public static final int OPERATION_LOG_OPTION_RANKING = 20203;
    public static final int OPERATION_LOG_OPTION_NEXT = 20204;
    public static final int OPERATION_LOG_OPTION_RELOAD = 20205;
    public static final int OPERATION_LOG_OPTION_PREFERENCE = 20206;
    public static final int OPERATION_LOG_OPTION_SHOPPING_CART = 20207;
    public static final int OPERATION_LOG_OPTION_POINT = 20208;
    public static final int OPERATION_LOG_OPTION_HELP = 20209;

    public static final int OPERATION_LOG_MENU_TOP = 20301;
    public static final int OPERATION_LOG_MENU_HISTORY = 20302;
    public static final int OPERATION_LOG_MENU_SEARCH = 20303;
    public static final int OPERATION_LOG_MENU_CATEGORY = 20304;
    public static final int OPERATION_LOG_MENU_RANKING = 20305;
    public static final int OPERATION_LOG_MENU_XCS = 20306;
    public static final int OPERATION_LOG_MENU_FAVORITE = 20307;
    public static final int OPERATION_LOG_MENU_INFO = 20308;
    public static final int OPERATION_LOG_MENU_OTHER = 20309;
    public static final int OPERATION_LOG_MENU_MOBAGE = 20310;

    public static final int OPERATION_LOG_PREFERENCE_CHANGE_NOTIFICATION_METHOD_OFF = 30101;
    public static final int OPERATION_LOG_PREFERENCE_CHANGE_NOTIFICATION_METHOD_STATUS_BAR = 30102;
    public static final int OPERATION_LOG_PREFERENCE_CHANGE_NOTIFICATION_METHOD_VOICE = 30103;
    public static final int OPERATION_LOG_PREFERENCE_CHANGE_TOP_XCS = 30104;
    public static final int OPERATION_LOG_PREFERENCE_CHANGE_TOP_WEB = 30105;

    public static final int OPERATION_LOG_VIEW_TOP = 40101;
    public static final int OPERATION_LOG_VIEW_HISTORY = 40107;
    public static final int OPERATION_LOG_VIEW_LOGIN = 40108;

    /**
     * インスタンス生成
     * @param context コンテキスト
     */
    public OperationLogService(Context context)
    {
        mContext = context;
    }

    /**
     * ログ送信の設定があるかどうかの判定
     * @return true：あり、false：なし
     */
    public boolean hasConfiguration()
    {
        // The stored time is read with -1 as its default. The result is false before the first
        // reserve and after removeConfiguration, and true for any other stored value.
        return getReservedTime() != INVALID_RESERVED_TIME;
    }

    /**
     * ログ送信の設定を削除
     */
    public void removeConfiguration()
    {
        SharedPreferences preference = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preference.edit();
        // Only the booked time is removed; stored logs and any alarm already set are left in
        // place, so the next wakeUp behaves as on a first run.
        editor.remove(PREFERENCE_RESERVED_TIME);
        editor.commit();
    }

    /**
     * 送信予約時刻の取得
     * @return the reservedTime
     */
    public long getReservedTime()
    {
        SharedPreferences preference = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Epoch milliseconds as written by reserve, or -1 when nothing has been booked.
        long uploadTime = preference.getLong(PREFERENCE_RESERVED_TIME, INVALID_RESERVED_TIME);
        return uploadTime;
    }

    /**
     * 予約時刻を過ぎていればログ送信を行う。
     * 予約が無い場合は初回起動ログを記録して送信する。
     */
    public void wakeUp()
    {
        if (hasConfiguration())
        {
            long reservedTime = getReservedTime();
            Calendar calendar = Calendar.getInstance();
            // A booked time equal to now counts as due. When the time is still ahead, this call
            // does nothing.
            if (reservedTime <= calendar.getTimeInMillis())
            {
                upload();
            }
        }
        else
        {
            // 起動ログを登録して即座に送信する
            stamp(OPERATION_LOG_INITIAL_BOOT);
            // stamp inserts synchronously before the task starts, so the initial boot entry is
            // already stored when the task reads from the DAO.
            upload();
        }
    }

    /**
     * アップロード予約処理をシステムに登録する。
     * @param date 予約する日付
     */
    public void reserve(Date date)
    {
        // アップロード時刻の設定
        SharedPreferences preference = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preference.edit();
        // This stored time is what wakeUp compares against, and it is the same instant given to
        // the alarm below.
        editor.putLong(PREFERENCE_RESERVED_TIME, date.getTime());
        editor.commit();

        // アラーム発動時に呼ばれるReceiverの設定
        Intent intent = new Intent(mContext, OperationLogUploadReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this
        // receiver, so only the newest booking stays pending.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // アラームの設定
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, date.getTime(), sender);
    }

    /**
     * ログ情報をサーバーへとアップロードを非同期にて行う。
     */
    public void upload()
    {
        // A fresh task is made on every call because an AsyncTask instance can be executed only
        // once. The caller's thread returns immediately.
        UploadTask task = new UploadTask(mContext);
        task.execute();
    }

    /**
     * 動作ログの記録を行う。
     * @param opearationID 動作ID
     */
    public void stamp(int opearationID)
    {
        // Used for operations with no target item or touch point; all four extra values are
        // recorded as 0.
        stamp(opearationID, 0, 0, 0, 0);
    }

    /**
     * 動作ログの記録を行う。
     * @param opearationID 動作ID
     * @param itemId 対象項目ID
     * @param keyItemId キーとなる項目IDとなる。商品詳細ページなどのイメージになる。
     * @param xPosition タッチ位置(x軸)
     * @param yPosition タッチ位置(y軸)
     */
    public void stamp(int opearationID, int itemId, int keyItemId, int xPosition, int yPosition)
    {
        // Each call opens its own DAO and inserts one row on the caller's thread.
        OperationLogDao dao = new OperationLogDao(mContext);

        OperationLog entity = new OperationLog();
        entity.opeartionId = opearationID;
        entity.logDate = new Date();
        entity.itemId = itemId;
        entity.keyItemId = keyItemId;
        entity.xPosition = xPosition;
        entity.yPosition = yPosition;

        dao.insert(entity);
    }

    /**
     * 全ての操作ログを削除する。
     */
    public void clear()
    {
        OperationLogDao dao = new OperationLogDao(mContext);
        // Deletes the stored logs but leaves the upload booking untouched.
        dao.deleteAll();
    }

    /**
     * Builds the request body by hand. If encryption returns null, the deviceID is written as an
     * empty string. Each log's toString output is inserted unchanged into the operations array, so
     * the entries must already be valid JSON.
     */
    public String createJson(ArrayList<OperationLog> array)
    {
        // deviceIDとして端末IMEIとSIM製造番号を連結
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = tm.getDeviceId() + tm.getSimSerialNumber();

        // deviceIDを暗号化
        CipherUtils cipher = new CipherUtils(mContext);
        String encryptedId = cipher.encrypt(deviceID);

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"requestData\": {");
        sb.append("\"deviceID\": \"").append(encryptedId == null ? "" : encryptedId).append("\"");
        sb.append(", \"os\": \"android\"");
        sb.append(", \"operations\": [");

        // A comma goes between entries but not after the last one; for example, logs a, b and c
        // give [a,b,c], and an empty list gives [].
        for (int i = 0; i < array.size(); i++)
        {
            sb.append(array.get(i).toString());
            if (i < array.size() - 1)
            {
                sb.append(",");
            }
        }

        sb.append("]");
        sb.append("}");
        sb.append("}");

        return sb.toString();
    }

    /**
     * 操作ログをサーバーへアップロードするタスク
     */
    private class UploadTask extends AsyncTask<String, String, String>
    {
        private Context mmContext;

        public UploadTask(Context context)
        {
            mmContext = context;
        }

        /**
         * バックグランドでの処理
         */
        @Override
        protected String doInBackground(String... params)
        {
            Calendar calendar = Calendar.getInstance();

            OperationLogDao dao = new OperationLogDao(mmContext);
            // The same calendar is later the starting point for the one-hour and one-day retry
            // times.
            ArrayList<OperationLog> array = dao.find(calendar.getTime());

            // アップロード対象がない場合には一日後に予約
            if (array.size() > 0)
            {
                // ログを送信
                String json = createJson(array);

                HttpClient client = AuthUtils.getHttpClient(mContext.getResources(), 1000);

                Resources r = mmContext.getResources();
                String url = "https://" + r.getString(R.string.domain) + r.getString(R.string.operation_log_upload_url);

                try
                {
                    HttpPost request = new HttpPost(url);

                    ArrayList<NameValuePair> parameterList = new ArrayList<NameValuePair>(2);
                    parameterList.add(new BasicNameValuePair("json", json));

                    request.setEntity(new UrlEncodedFormEntity(parameterList, "UTF-8"));

                    HttpResponse response = client.execute(request);

                    // Every status below 400 takes this path, not only 200. A reply without the
                    // expected JSON then throws, and the catch below books a retry.
                    if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST)
                    {
                        JSONObject jsonobject = new JSONObject(EntityUtils.toString(response.getEntity()));

                        // The reply must hold responseData.result, with a removes array of integer
                        // log IDs and a nextUploadDate string; getJSONObject and getJSONArray
                        // throw when a key is missing.
                        JSONObject responseData = jsonobject.getJSONObject("responseData");
                        JSONObject resultData = responseData.getJSONObject("result");

                        JSONArray removes = resultData.getJSONArray("removes");

                        int count = removes.length();
                        int[] removeIDs = new int[count];
                        for (int i = 0; i < count; i++)
                        {
                        	removeIDs[i] = removes.getInt(i);
                        }

                        // Only the IDs the server lists are deleted; any other log stays stored.
                        dao.delete(removeIDs);

                        // nextUploadDate must use the yyyy-MM-dd HH:mm:ss pattern and is read in
                        // the device's default time zone. Any other format throws a ParseException
                        // and leads to the one-hour retry.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date nextUploadDate = fmt.parse(resultData.getString("nextUploadDate"));

                        reserve(nextUploadDate);
                    }
                    else
                    {
                        // For example, an error reply while the task runs at 10:00 books the next
                        // attempt for 11:00.
                        calendar.add(Calendar.HOUR, 1);
                        reserve(calendar.getTime());
                    }
                }
                catch(Exception e)
                {
                    // A network, JSON or date parsing failure all land here and book a retry one
                    // hour after the task started.
                    calendar.add(Calendar.HOUR, 1);
                    reserve(calendar.getTime());
                }
            }
            else
            {
                // 一日後に予約
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // Adding to DAY_OF_MONTH rolls over into the next month when needed and keeps the
                // same clock time.
                reserve(calendar.getTime());
            }

            // The task's result is not used.
            return null;
        }
    }

    /**
     * SharedPreferenceのKey
     */
    private static final String PREFERENCE_KEY = OperationLogService.class.getName();

    /**
     * SharedPreferenceに保存する予定時刻の項目名
     */
    private static final String PREFERENCE_RESERVED_TIME = "reserved_time";

    /**
     * 無効な予定時刻
     */
    private static final int INVALID_RESERVED_TIME = -1;

    /**
     * ログに出力する際のタグ文字列
     */
    private static final String LOG = OperationLogService.class.getSimpleName();

    /**
     * コンテキスト
     */
    private final Context mContext;
}
