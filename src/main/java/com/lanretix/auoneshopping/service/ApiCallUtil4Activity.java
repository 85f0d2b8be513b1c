/*
 * Runs a subclass-supplied API call off the UI thread and routes the outcome back to UI callbacks.
 * A subclass implements proc, which runs in the background Task, and onSuccess. execute starts a
 * new Task; its doInBackground retries proc on IOException and packs the outcome into a
 * TaskResult. Its onPostExecute then dispatches on the status to onSuccess, onIOException,
 * onMaintenanceException, onApiFault or onCancel, and always calls onFinally afterwards. The error
 * handlers give feedback through whichever Activity field the constructor set: a BaseActivity gets
 * an error dialog, a plain Activity gets a toast.
 */
package com.lanretix.auoneshopping.service;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.activity.BaseActivity;
import com.lanretix.auoneshopping.activity.MainActivity;

import java.io.IOException;

/**
 * ライブラリ呼び出しを呼ぶときに使うユーティリティ
 * 
 */
public abstract class ApiCallUtil4Activity<T>
{
    // -------------------------------------------------
    // static
    // -------------------------------------------------
    /** リトライ回数 */
    static final int RETRY_MAX = 3;

    /** リトライ待ち */
    static final long RETRY_WAIT = 1000L;

    // -------------------------------------------------
    // field
    // -------------------------------------------------
    /** アクティビティ */
    Activity activity;

    /** リトライ回数 */
    int retryMax = RETRY_MAX;

    /** リトライ待ち */
    long retryWait = RETRY_WAIT;

    /** 基本アクティビティ */
    BaseActivity baseActivity;

    // -------------------------------------------------
    // constructor
    // -------------------------------------------------
    /**
     * コンストラクタ
     * 
     * @param activity BaseActivity
     */
    public ApiCallUtil4Activity(BaseActivity activity)
    {
        // Only baseActivity is set here; activity stays null, and the handlers test baseActivity
        // to choose a dialog over a toast.
        this.baseActivity = activity;
    }

    /**
     * コンストラクタ
     * 
     * @param activity activity
     */
    public ApiCallUtil4Activity(Activity activity)
    {
        // Leaves baseActivity null, so errors are shown as toasts carrying the exception's
        // message.
        this.activity = activity;
    }

    // -------------------------------------------------
    // protected method
    // -------------------------------------------------
    /**
     * IOException発生時に呼ばれる
     * 
     * @param e IOException
     */
    protected void onIOException(IOException e)
    {
        if (baseActivity != null)
        {
            // Shows a fixed network-error string; the exception's own message is not shown on this
            // path.
            baseActivity.showErrorDialog(baseActivity.getString(R.string.text_alert_network_error));
        }
        else
        {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * MaintenanceException発生時に呼ばれる
     * 
     * @param e MaintenanceException
     */
    protected void onMaintenanceException(MaintenanceException e)
    {
        // Picks the one non-null Activity, whichever constructor was used.
        Activity act = baseActivity != null ? baseActivity : activity;
        Intent intent = new Intent(act, MainActivity.class);
        // Tells MainActivity to open a URL page, with the maintenance exception's url as the page
        // to show.
        intent.putExtra("PAGE_MOVE_KEY", BaseActivity.PAGE_MOVE_URL);
        intent.putExtra("general_url", e.url);
        act.startActivity(intent);
    }

    /**
     * APIで不正が発生したときに呼ばれる
     * 
     * @param e ApiFaultException
     */
    protected void onApiFault(ApiFaultException e)
    {
        Activity act = baseActivity != null ? baseActivity : activity;
        String message = null;
        String errorId = e.getErrorId();
        if (errorId != null)
        {
            // Treats the server's error id as the name of a string resource; getIdentifier returns
            // 0 when no such resource exists. Example: errorId "E100" with no matching string and
            // exception message "returned error id" gives the error_noid text followed by " :
            // returned error id".
            int id = act.getResources().getIdentifier(errorId, "string", act.getPackageName());
            if (id == 0)
            {
                message = act.getString(R.string.error_noid);
                if (e.getMessage() != null)
                {
                    message = message + " : " + e.getMessage();
                }
            }
            else
            {
                message = act.getString(id);
            }
        }
        else
        {
            // Without an error id, the generic error_noid text is used, with the exception message
            // appended when there is one.
            message = act.getString(R.string.error_noid);
            if (e.getMessage() != null)
            {
                message = message + " : " + e.getMessage();
            }
        }
        if (baseActivity != null)
        {
            baseActivity.showErrorDialog(message);
        }
        else
        {
            // The toast path shows only the exception message, not the message built above.
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * キャンセル時に呼ばれる
     */
    protected void onCancel()
    {
    }

    /**
     * 終了時に呼ばれる
     */
    protected void onFinally()
    {
    }

    // -------------------------------------------------
    // abstract method
    // -------------------------------------------------
    /**
     * APIを呼ぶ
     * 
     * @return 実行結果
     * 
     * @throws InterruptedException
     * @throws IOException
     * @throws MaintenanceException
     * @throws ApiFaultException
     */
    abstract protected T proc() throws InterruptedException, IOException, MaintenanceException,
            ApiFaultException;

    /**
     * 成功時に呼ばれる
     * 
     * @param result
     */
    abstract protected void onSuccess(T result);

    // -------------------------------------------------
    // public method
    // -------------------------------------------------
    /**
     * APIを呼ぶメソッド
     */
    public void execute()
    {
        // An AsyncTask instance can execute only once, so each call creates a new Task and starts
        // an independent run.
        Task task = new Task();
        task.execute(new Void[] {});
    }

    // -------------------------------------------------
    // private class
    // -------------------------------------------------
    /**
     * タスクステータス
     */
    enum TaskStatus
    {
        /** 正常 */
        Ok,
        /** キャンセル */
        Cancell,
        /** メンテナンス */
        Maintenance,
        /** API実行エラー*/
        ApiError,
        /** 入出力エラー*/
        IOError
    }
    // -------------------------------------------------
    // private class
    // -------------------------------------------------
    /**
     * タスク実行結果
     * 
     * @param <V>
     */
    class TaskResult<V>
    {
        /** 実行結果値 */
        V value;
        /** 実行ステータス */
        TaskStatus status;
        /** ApiFaultException */
        ApiFaultException apiFaultException;
        /** MaintenanceException */
        MaintenanceException maintenanceException;
        /** IOException */
        IOException ioException;

        /**
         * コンストラクタ
         */
        public TaskResult()
        {
        }
        
        /**
         * コンストラクタ
         * @param value 戻り値
         */
        public TaskResult(V value)
        {
            // A value result is always Ok. The status-only constructor below leaves value null and
            // is used for every failure; the matching exception field is filled in afterwards.
            this.value = value;
            this.status = TaskStatus.Ok;
        }

        /**
         * コンストラクタ
         * @param status タスクステータス
         */
        public TaskResult(TaskStatus status)
        {
            this.status = status;
        }
    }

    /**
     * 非同期にAPIを実行するクラス
     * 
     */
    class Task extends AsyncTask<Void, Void, TaskResult<T>>
    {
        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected TaskResult<T> doInBackground(Void... params)
        {
            // Every path through an iteration assigns ret, so the value returned is never null.
            TaskResult<T> ret = null;
            // 少なくとも1回は実行する
            int cnt = 0;
            // Only an IOException leads to another try; success, interruption, cancellation,
            // maintenance and API faults break out at once. Example with retryMax 3 and proc
            // failing every time: the attempt at cnt 0 fails, ++cnt=1 < 3, wait 1000 ms, second
            // attempt, ++cnt=2 < 3, wait, third attempt, ++cnt=3 ends the loop. That gives three
            // attempts, two waits and an IOError result holding the last exception. A retryMax of
            // 0 or less still gives one attempt, because the test comes after the body.
            do
            {
                if (cnt != 0)
                {
                    try
                    {
                        // Waits before each retry but not before the first attempt; an interrupt
                        // during the wait counts as cancellation.
                        Thread.sleep(retryWait);
                    }
                    catch (InterruptedException e)
                    {
                        ret = new TaskResult<T>(TaskStatus.Cancell);
                        break;
                    }
                }
                // Checked before each attempt so that a cancelled task does not call proc again.
                if (isCancelled())
                {
                    ret = new TaskResult<T>(TaskStatus.Cancell);
                    break;
                }
                try
                {
                    T t = proc();
                    ret = new TaskResult<T>(t);
                    break;
                }
                catch (IOException e)
                {
                    ret = new TaskResult<T>(TaskStatus.IOError);
                    // No break here: the loop condition decides whether to retry, and the last
                    // IOException is kept if the retries run out.
                    ret.ioException = e;
                }
                catch (InterruptedException e)
                {
                    ret = new TaskResult<T>(TaskStatus.Cancell);
                    break;
                }
                catch (MaintenanceException e)
                {
                    ret = new TaskResult<T>(TaskStatus.Maintenance);
                    ret.maintenanceException = e;
                    break;
                }
                catch (ApiFaultException e)
                {
                    ret = new TaskResult<T>(TaskStatus.ApiError);
                    ret.apiFaultException = e;
                    break;
                }
            }
            while (++cnt < retryMax);
            return ret;
        }

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(TaskResult<T> result)
        {
            try
            {
                // Runs on the UI thread, so the handlers may touch views; the finally block makes
                // onFinally run even if a handler throws.
                switch (result.status)
                {
                    case IOError:
                        onIOException(result.ioException);
                        break;
                    case Maintenance:
                        onMaintenanceException(result.maintenanceException);
                        break;
                    case ApiError:
                        onApiFault(result.apiFaultException);
                        break;
                    case Cancell:
                        onCancel();
                        break;
                    case Ok:
                        onSuccess(result.value);
                        break;
                    default:
                        // Reached only if TaskStatus gains a value that has no case here.
                        throw new IllegalArgumentException("status : " + result.status);
                }
            }
            finally
            {
                onFinally();
            }
        }

        /*
         * (非 Javadoc)
         * 
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled()
        {
            try
            {
                // When a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                // so onFinally is called here as well.
                super.onCancelled();
            }
            finally
            {
                onFinally();
            }
        }
    }
}
