/*
 * Queues bitmap downloads by URL, runs up to MAX_DOWNLOAD_TASK of them at once as AsyncTasks, and
 * caches the results in a shared BitmapPool. orderDownloadBitmap either answers from the cache or
 * attaches the listener to a queued DownloadContainer for that URL. startDownload then moves the
 * highest-priority containers into running BitmapDownloadTasks. When a task finishes,
 * completeDownload requeues a timed-out container or caches the bitmap and calls its listeners,
 * then starts the next download. containerList serves as the lock for queue changes, and the
 * single instance comes from getInstance.
 */
package com.lanretix.auoneshopping.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 画像のダウンロードを管理するクラス<br>
 * 同じ URL の画像を複数箇所からリクエストされても、<br>
 * ダウンロードは1回だけ行い、すべてのリクエストに個別に画像を通知する
 */
public class BitmapDownloader {
    /**
     * Created by getInstance and set back to null by cancelDownload; the next getInstance after
     * that builds a new instance and a new, empty bitmapPool.
     */
    private static BitmapDownloader bitmapDownloader= null;
    /**
     * The return value decides whether a listener stays registered on its container after being
     * called; on a cache hit in orderDownloadBitmap it is ignored.
     */
    public interface BitmapDownloadListener{
        /**
         * ダウンロード完了時のコールバック<br>
         * @param bitmap ダウンロードした画像
         * @return true：終了通知を解除する　false：終了通知を継続する
         */
        boolean onDownloadComplete(final Bitmap bitmap);
    }
    /**
     * Replaced on every getInstance call; each task reads it when its background work starts, so
     * the latest value is used.
     */
    private Resources resources;
    /**
     * ダウンロード要求キューを保持している
     */
    private List<DownloadContainer> containerList = new ArrayList<DownloadContainer>();
    /**
     * ダウンロード中のタスクを保持している
     */
    List<BitmapDownloadTask> downloadTaskList = new LinkedList<BitmapDownloadTask>();
    /**
     * ダウンロードした画像のキャッシュ
     */
    static BitmapPool bitmapPool ;
    /**
     * タイムアウト時間
     */
    static int DOWNLOAD_TIMEOUT = 2000;
    /**
     * ダウンロードできる同時最大スレッド数
     */
    static int MAX_DOWNLOAD_TASK = 3;
    /**
     * ダウンロードリトライの最大回数
     */
    static int MAX_RETRY_COUNT = 5;

    /**
     * ダウンロード要求を管理するコンテナ
     */
    private class DownloadContainer {
        /**
         * ダウンロード優先度
         */
        public PRIORITY priority = PRIORITY.NORMAL;
        /**
         * ダウンロード対象の URL
         */
        private URL url;
        /**
         * ダウンロードが完了した画像
         */
        private Bitmap bitmap;
        /**
         * タイムアウトが発生したかのフラグ<br>
         * true なら再キューイング、 false なら終了処理
         */
        private boolean timeoutFlag = false;
        /**
         * ダウンロードリトライのカウンタ
         */
        public int retryCounter = 0;
        /**
         * 画像が完成した時に通知するリスナ
         */
        private List<BitmapDownloadListener> listeners = new ArrayList<BitmapDownloader.BitmapDownloadListener>();

        public DownloadContainer(URL url) {
            this.url = url;
        }

        /**
         * A null priority falls back to NORMAL, so the field starts out non-null.
         */
        public DownloadContainer(URL url, PRIORITY priority) {
            this(url);
            if (priority == null) {
                this.priority = PRIORITY.NORMAL;
            } else {
                this.priority = priority;
            }
        }

        public DownloadContainer(URL url, PRIORITY priority, BitmapDownloadListener listener) {
            this(url, priority);
            // A null listener is not added, so callbackListeners has no null entries to call.
            if (listener != null) {
                addListener(listener);
            }
        }

        public PRIORITY getPriority() {
            return priority;
        }

        public void setPriority(PRIORITY priority) {
            // Priority only rises. For a NORMAL (1) container, a LOW (0) request leaves it NORMAL,
            // while a HIGH (2) request makes it HIGH.
            if (this.priority.value < priority.value) {
                this.priority = priority;
            }
        }

        public URL getUrl() {
            return url;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * 終了通知リスナの登録
         * @param listener
         */
        void addListener (BitmapDownloadListener listener) {
            listeners.add(listener);
        }

        /**
         * @return 登録されている終了通知リスナのリスト
         */
        public List<BitmapDownloadListener> getListeners() {
            return listeners;
        }

        /**
         * ダウンロード完了時にリスナを呼び出し、true を返したリスナを一覧から外す
         */
        void callbackListeners () {
            // Listeners to drop are collected first and removed after the loop, because removing
            // from listeners while the for-each walks it would throw
            // ConcurrentModificationException.
            List<BitmapDownloadListener> removeList = new ArrayList<BitmapDownloader.BitmapDownloadListener>();

            for (BitmapDownloadListener listener : listeners) {
                if (listener.onDownloadComplete(bitmap)) {
                    removeList.add(listener);
                }
            }
            listeners.removeAll(removeList);
        }

        public boolean isTimeoutFlag() {
            return timeoutFlag;
        }

        public void setTimeoutFlag(boolean timeoutFlag) {
            this.timeoutFlag = timeoutFlag;
        }
    }

    /**
     * ダウンロードタスクの管理
     */
    private class BitmapDownloadTask extends AsyncTask<URL, Void, DownloadContainer> {
        /**
         * タスク完了時に参照するオブジェクト
         */
        private DownloadContainer container;

        public BitmapDownloadTask(DownloadContainer container) {
            this.container = container;
        }

        @Override
        protected DownloadContainer doInBackground(URL... params) {
            try {
                // Runs on the background thread. ImageUtil returns null instead of throwing for
                // bad URIs and other I/O errors, so those cases end as a completed download with a
                // null bitmap and are not retried.
                Bitmap bitmap = ImageUtil.getBitmapImageFromUrl(params[0], DOWNLOAD_TIMEOUT, BitmapDownloader.this.resources);
                container.setBitmap(bitmap);
            } catch (SocketTimeoutException e) {
                // Only a socket timeout sets the flag, which makes completeDownload requeue the
                // container instead of notifying its listeners.
                container.setTimeoutFlag(true);
            }
            return container;
        }

        @Override
        protected void onPostExecute(DownloadContainer container) {
            super.onPostExecute(container);
            // AsyncTask calls onPostExecute on the main thread, so completeDownload and the
            // startDownload it triggers run there.
            completeDownload(this, container);
        }
    }

    /**
     * ダウンロード優先度
     */
    public static enum PRIORITY {
        /**
         * startDownload and setPriority compare value; a higher value is downloaded sooner.
         */
        HIGH(2), NORMAL(1), LOW(0);

        int value;
        PRIORITY(int value) {
            this.value = value;
        }
    }

    private BitmapDownloader(Resources resources){
        this.resources = resources;
    }

    /**
     * インスタンスの取得
     * @param resources リソース
     * @return インスタンス
     */
    public static BitmapDownloader getInstance(Resources resources){
        // The pool is created only together with a new instance, so the cache lasts as long as the
        // singleton does.
        if(bitmapDownloader == null){
            bitmapDownloader = new BitmapDownloader(resources);
            bitmapPool =new BitmapPool();
        }else{
            bitmapDownloader.resources = resources;
        }
        return bitmapDownloader;
    }

    /**
     * 画像ダウンロードを設定する<br>
     * 優先度は NORMAL
     *
     * @param url ダウンロードするURL
     * @param listener 終了通知のリスナ
     */
    public void orderDownloadBitmap (URL url, BitmapDownloadListener listener) {
        orderDownloadBitmap(url, listener, null);
    }

    /**
     * 画像ダウンロードの順番待ち行列に設定する<br>
     * 既に配列にある URL の場合はリスナを追加し、優先度を変更する<br>
     * キャッシュに存在する場合はダウンロードせずに直接通知する<br>
     * @param url ダウンロードするURL
     * @param listener 終了通知のリスナ
     * @param priority ダウンロード優先度
     */
    public void orderDownloadBitmap(URL url, BitmapDownloadListener listener, PRIORITY priority) {
        synchronized (containerList) {
            // 古いリスナを削除する
            for (DownloadContainer container : containerList) {
                // A listener waits on at most one URL: it is removed from every queued container
                // and every running task before it is registered for this request, so it only
                // receives the latest one.
                if (container.getListeners().contains(listener)) {
                    container.getListeners().remove(listener);
                }
            }
            // ダウンロード中のリスナも削除する
            for (BitmapDownloadTask task : downloadTaskList) {
                // The running download still finishes and is cached, but this listener is no
                // longer called for it.
                task.container.getListeners().remove(listener);
            }

            // すでにダウンロードした場合はここで終了
            Bitmap cachedBitmap = bitmapPool.get(url);
            // A cache hit notifies at once, still inside the lock, and skips startDownload.
            if (cachedBitmap != null){
                listener.onDownloadComplete(cachedBitmap);
                return;
            }

            // 既にキューに存在する URL ならばリスナを追加して優先度を引き継ぐ
            DownloadContainer container = null;
            for (DownloadContainer item : containerList) {
                // Only queued containers are matched. A URL whose download is already running is
                // not in containerList, so it gets a new container and is fetched again.
                if (item.url.equals(url)) {
                    container = item;
                    if (listener != null) {
                        item.addListener(listener);
                    }
                    // A missing priority counts as NORMAL, which raises a LOW container but never
                    // lowers one.
                    if (priority == null) {
                        item.setPriority(PRIORITY.NORMAL);
                    } else {
                        item.setPriority(priority);
                    }
                }
            }

            // キューに存在しない
            if (container == null) {
                container = new DownloadContainer(url, priority, listener);
                containerList.add(container);
            }
        }

        // startDownload synchronizes on containerList itself.
        startDownload();
    }

    /**
     * 同時ダウンロード数に空きがある間、順番待ち行列から優先度の高いものを実行する
     */
    private void startDownload() {
        // キューが空の場合は何もしない
        if (containerList.isEmpty()) {
            // This quick check runs before taking the lock; the loop below checks again inside it.
            return;
        }

        synchronized (containerList) {
            // 最大同時ダウンロード数に設定されている数だけタスクを実行する
            while (downloadTaskList.size() < MAX_DOWNLOAD_TASK) {
                // キューが空になるまでループ
                if (containerList.isEmpty()) {
                    break;
                }

                // 優先度が高いものを取得
                DownloadContainer container = null;
                // Picks the highest value, and on a tie the strict comparison keeps the earlier
                // container, so queue order holds within a priority. Example: for LOW, HIGH(a),
                // HIGH(b), HIGH(a) is chosen.
                for (DownloadContainer item : containerList) {
                    if (container == null) {
                        container = item;
                    } else if (container.getPriority().value < item.getPriority().value) {
                        container = item;
                    }
                }

                // 新しいダウンロードタスクを起動
                if (container != null) {
                    // Cleared before each attempt so that a flag left by an earlier timeout does
                    // not requeue a retry that succeeds.
                    container.setTimeoutFlag(false);
                    BitmapDownloadTask downloadTask = new BitmapDownloadTask(container);
                    downloadTask.execute(container.getUrl());
                    downloadTaskList.add(downloadTask);
                    // Once running, the container is counted only in downloadTaskList. The loop
                    // ends at MAX_DOWNLOAD_TASK tasks or when the queue is empty.
                    containerList.remove(container);
                }
            }
        }
    }

    /**
     * 完了したタスクのリスナをコールバックし、タイムアウト時は再キューイングする
     *
     * @param asyncTask 実行タスク
     * @param container 完了報告の返ってきたコンテナ
     */
    private void completeDownload (BitmapDownloadTask asyncTask, DownloadContainer container) {
        if (container.isTimeoutFlag()) {
            container.retryCounter++;
            // With MAX_RETRY_COUNT at 5, the sixth timeout makes retryCounter 6 and stops
            // retrying. The listeners then get a null bitmap, because only a successful attempt
            // sets it.
            if (container.retryCounter > MAX_RETRY_COUNT) {
                // 最大リトライ数を超えたら終了
                container.callbackListeners();
            } else {
                // キューに再追加
                synchronized (containerList) {
                    // Requeued with its listeners, priority and retryCounter intact, so
                    // startDownload below can pick it up again right away.
                    containerList.add(container);
                }
            }
        } else {
            // コンテナに登録されている終了通知リスナをコールバックする
            bitmapPool.put(container.url, container.bitmap);
            container.callbackListeners();
        }

        // リストから今回の情報を外す
        downloadTaskList.remove(asyncTask);

        // 次のバックグラウンドタスクを出す
        startDownload();
    }
    /***
     * すべての画像ダウンロード処理をキャンセルする
     */

    public void cancelDownload(){
        // AsyncTask calls onCancelled instead of onPostExecute for cancelled tasks, so
        // completeDownload does not run for them and their listeners are not called.
        taskFinished();
        if(bitmapDownloader !=null){
            bitmapDownloader =null;
        }
    }
    /***
     * 未完了の画像ダウンロード処理をキャンセル、終了させる
     */
    private void taskFinished() {
        if(downloadTaskList!=null){
            Iterator<BitmapDownloadTask> ite=downloadTaskList.iterator();
            BitmapDownloadTask task;
            while(ite.hasNext()){
                task=ite.next();

                if(!task.isCancelled()){
                    // cancel(false) lets background work already in progress run on without
                    // interruption.
                    task.cancel(false);
                }
                // Removing through the iterator keeps the walk valid while the list shrinks.
                ite.remove();
            }
        }
    }



}
