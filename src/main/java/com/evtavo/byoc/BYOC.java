/*
 * Runs cloud jobs for sensors one at a time from a FIFO queue: uploading a sensor's JSON snapshot,
 * downloading every stored sensor file, and posting sensor histories. uploadSensorData,
 * refreshAirMentorData and processSensorHistory each check sign-in, create the main-looper Handler
 * if it is missing, append a BYOCDataTask and call processBYOCDataTask. That method removes tasks
 * until one starts an asynchronous job, then returns with the busy flag still set. The job's
 * completion posts to BYOCHandler, which clears the flag and calls processBYOCDataTask again, so
 * the next task starts only after the current one ends or BYOC_TIMEOUT passes with no activity.
 * Transfer callbacks refresh BYOCCommandTime, the shared timestamp this watchdog measures, while
 * login and reportFUB act directly without the queue.
 */
package com.evtavo.byoc;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.acer.aop.accounts.AccountApi;
import com.acer.aop.httpclient.EventReportApi;
import com.acer.aop.serviceclient.CcdiClient;
import com.acer.aop.serviceclient.CloudFileAccess;
import com.evtavo.airmentor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BYOC {

    public static final String AOP_TAG = "AOP_TAG";

    /**
     * Request codes are offsets from this base, so the login code is 4001 and the ask-permissions
     * code is 4002.
     */
    public static final int ACTIVITY_RESULT_AOP_BASE = 4000;

    public static final int ACTIVITY_RESULT_AOP_LOGIN = ACTIVITY_RESULT_AOP_BASE + 1;
    public static final int ACTIVITY_RESULT_AOP_ASK_PERMISSIONS = ACTIVITY_RESULT_AOP_BASE + 2;

    public static final String HISTORY_EVENT_TYPE = "AirMentor15MIN";

    /**
     * processNext downloads only cloud paths that start with this prefix, which has no leading
     * slash, while uploads are sent to REMOTE_ROOT_1, which has one.
     */
    public static final String REMOTE_ROOT = "AIRMENTOR_SENSOR/";
    public static final String REMOTE_ROOT_1 = "/AIRMENTOR_SENSOR/";
    /**
     * Charset used to encode the snapshot file that uploadSensorData writes.
     */
    public static final String AOP_JSON_ENCODING = "UTF-8";

    public static Map<String, JSONObject> AOPData = new HashMap<>();

    /**
     * Maps a sensor MAC to the handle of its latest upload. A new upload for the same MAC cancels
     * the stored handle first, and onFinish removes the entry only while it still holds that
     * upload's own handle, so a late finish from an older upload keeps the newer entry.
     */
    public static HashMap<String, Long> BYOC_CLOUD_FILE_ACEESS =
            new HashMap<String, Long>();

    /**
     * FIFO queue: the entry points append at the end and processBYOCDataTask removes from index 0.
     */
    private static ArrayList<BYOCDataTask> BYOCDataTasks = new ArrayList<BYOCDataTask>();
    /**
     * Created on the main looper by whichever entry point runs first, always before a task is
     * queued; every completion callback posts its queue-resume step here.
     */
    private static Handler BYOCHandler = null;
    /**
     * True while a task started by processBYOCDataTask has not reported completion. The running
     * task's completion callback clears it through BYOCHandler.
     */
    private static boolean isProcessBYOCDataTask = false;
    /**
     * The task taken last from the queue. A completion of any other task, one the watchdog gave up
     * on, leaves the busy flag and the queue to the task now running.
     */
    private static BYOCDataTask BYOCRunningTask = null;
    /**
     * Cache directory captured by refreshAirMentorData before a refresh task is queued;
     * TaskRetrieveAirMentorData downloads into it.
     */
    private static String BYOCcachedPath = null;
    /**
     * Time of the last observed activity in milliseconds, null until the first processBYOCDataTask
     * call; it is reset when a task starts and by transfer or progress callbacks.
     */
    private static Long BYOCCommandTime;
    /**
     * Idle limit of 60000 ms, after which a busy task is treated as stalled.
     */
    private static long BYOC_TIMEOUT = 60000;


    /**
     * Shows the account welcome screen with one banner item carrying the logo, using
     * activityResultId as the request code. It always returns true, so the result says nothing
     * about whether sign-in succeeded.
     */
    public static boolean login(Context context,
            int activityResultId) {

        AccountApi accountApi = new AccountApi(context);
        ArrayList<AccountApi.BannerItem> items = new ArrayList<AccountApi.BannerItem>();
        AccountApi.BannerItem item = new AccountApi.BannerItem();
        item.itemType = 0;
        item.icon_id = R.drawable.byoc_ic_byoc_logo;

        items.add(item);
        accountApi.showWelcome(
                activityResultId,
                true,
                items, R.drawable.byoc_welcome_background,
                false, R.drawable.byoc_login_button);

        return true;
    }

    /**
     * Reports first use for a Bluetooth device, but only while the client is signed in; otherwise
     * it does nothing. The device address serves as both thing name and client id. If reportIotFub
     * throws, the exception is logged and the FUB flags are not written, so the caller can try
     * again later.
     */
    public static void reportFUB(CcdiClient ccdiClient,
            Context context,
            BluetoothDevice bluetoothDevice,
            SharedPreferences devicePreference) {

        try {
            boolean isLoggedIn = ccdiClient.isLoggedIn();
            if (isLoggedIn) {

                Log.i(BYOC.AOP_TAG, "reportFUB:" + bluetoothDevice.getAddress());

                String thingsName = bluetoothDevice.getAddress();
                String clientId = bluetoothDevice.getAddress();

                // Milliseconds are divided by 1000 to give whole seconds, for example 12345678 ms
                // becomes 12345.
                long fubTime = Calendar.getInstance().getTimeInMillis() / 1000;
                String fubModel = "Air Mentor Pro";

                // A missing SKU defaults to SKU1 and keeps the first model string; only SKU2, in
                // any letter case, selects the other one.
                String type = devicePreference.getString("SKU", "SKU1");
                if (type.equalsIgnoreCase("SKU2"))
                    fubModel = "Air Mentor";

                String version = devicePreference.getString("version", "");
                String manufacturer = "CoAsia";
                String deviceClass = "Air Mentor";
                String soc_type = "Android";

                String section_id = "";

                EventReportApi eventReportApi = ccdiClient.getEventReportApi();

                eventReportApi.reportIotFub(
                        fubModel,
                        thingsName,
                        clientId,
                        fubTime,
                        deviceClass,
                        version,
                        manufacturer,
                        soc_type,
                        section_id);

                Log.i(BYOC.AOP_TAG, "reportFUB DONE:" + bluetoothDevice.getAddress());
                SharedPreferences.Editor editor = devicePreference.edit();
                editor.putBoolean("FUB", true);
                // FUB_VERSION is set only when a version was stored; for example, an empty stored
                // version writes FUB true and leaves FUB_VERSION untouched.
                if (version != null && version.length() > 0)
                    editor.putBoolean("FUB_VERSION", true);
                editor.apply();
            }
        } catch (Exception e) {
            Log.e(BYOC.AOP_TAG, "reportIotFub:" + e.toString());
        }
    }

    /**
     * Starts the next queued task unless one is already running. Tasks whose client is signed out,
     * or whose job fails to start or throws, are dropped and the loop moves on. It returns as soon
     * as a job starts, leaving the busy flag set for that job's completion to clear. While a task
     * is busy and not stalled, a call only leaves its new task waiting in the queue. It returns
     * true in every case.
     */
    public static boolean processBYOCDataTask() {
        // The first call seeds the timestamp, so the idle measurement starts at zero.
        if (BYOCCommandTime == null) {
            BYOCCommandTime = Calendar.getInstance().getTimeInMillis();
        }

        // A running task that shows no activity for BYOC_TIMEOUT ms is considered stalled. Its
        // late completion is ignored, as the next task taken is then the running one.
        if ((Calendar.getInstance().getTimeInMillis() - BYOCCommandTime) > BYOC_TIMEOUT) {
            isProcessBYOCDataTask = false;
        }

        if (!isProcessBYOCDataTask) {
            isProcessBYOCDataTask = true;
            // The new task gets a full BYOC_TIMEOUT window from the moment it starts.
            BYOCCommandTime = Calendar.getInstance().getTimeInMillis();
            // The loop goes on only past tasks that were skipped or failed; a task that started
            // returns from the method instead.
            while (BYOCDataTasks.size() > 0) {


                Log.i(BYOC.AOP_TAG, "Count of UploadSensorDataTasks :" +
                        String.valueOf(BYOCDataTasks.size()));

                final BYOCDataTask task = BYOCDataTasks.remove(0);
                // Recorded before the job starts, so its completion callbacks can tell whether
                // they still own the queue.
                BYOCRunningTask = task;

                Log.i(BYOC.AOP_TAG, "Count of UploadSensorDataTasks :" +
                        String.valueOf(BYOCDataTasks.size()));

                // The task codes come from BYOCDataTask's constructors: 0 is a file upload, 1 is a
                // cloud refresh and 2 is a history upload.
                if (task.getTask() == 0) {
                    try {
                        final CcdiClient ccdiClient = task.getCcdiClient();

                        final String sensorMac = task.getSensorMac();
                        final String filePath = task.getLocalFilePath();

                        boolean isLoggedIn = ccdiClient.isLoggedIn();
                        if (!isLoggedIn) {
                            Log.i(AOP_TAG, "CcdiClient is not signed in" + sensorMac);
                            // A signed-out upload is dropped rather than queued again.
                            continue;
                        }


                        Log.i(AOP_TAG, "processUploadSensorDataTask-TASK 0:" + sensorMac);

                        final CloudFileAccess cloudFileAccess = ccdiClient.getCloudFileAccess();


                        try {
                            // An earlier upload still recorded for this sensor is cancelled first;
                            // if the cancel fails, it is only logged and the new upload still
                            // starts.
                            if (BYOC.BYOC_CLOUD_FILE_ACEESS.containsKey(sensorMac)) {
                                long lastHandler = BYOC.BYOC_CLOUD_FILE_ACEESS.get(sensorMac).longValue();
                                cloudFileAccess.cancelAsyncTransfer(lastHandler);
                            }
                        } catch (Exception e) {
                            Log.e(AOP_TAG, "cancelAsyncTransfer failed:" + e.toString());
                        }

                        Log.i(BYOC.AOP_TAG, "uploadSensorData file path:" + filePath);

                        long handler = cloudFileAccess.uploadFileAsync(filePath,
                                REMOTE_ROOT_1,
                                new CloudFileAccess.OnTransferProgressListener() {
                                    @Override
                                    public void onStart(long l, long l1) {
                                        BYOCCommandTime = Calendar.getInstance().getTimeInMillis();
                                    }

                                    @Override
                                    public void onProgress(long l, long l1) {
                                    }


                                    @Override
                                    public void onFinish(final long handler, final int result) {
                                        BYOCCommandTime = Calendar.getInstance().getTimeInMillis();
                                        if (result != 200) {
                                            Log.e(BYOC.AOP_TAG,
                                                    String.format("uploadFileAsync(%s),handler:%d, result:%d",
                                                    sensorMac, handler, result));
                                        } else {
                                            Log.i(BYOC.AOP_TAG,
                                                    String.format("uploadFileAsync(%s),handler:%d, result:%d",
                                                    sensorMac, handler, result));
                                        }

                                        if (BYOC.BYOC_CLOUD_FILE_ACEESS.containsKey(sensorMac)) {
                                            long lastHandler = BYOC.BYOC_CLOUD_FILE_ACEESS.get(sensorMac).longValue();
                                            if (lastHandler == handler) {
                                                BYOC.BYOC_CLOUD_FILE_ACEESS.remove(sensorMac);
                                            }
                                        }

                                        // Resuming through BYOCHandler puts the busy flag and the
                                        // queue back on the main looper, and it keeps the next
                                        // task from starting inside the transfer callback.
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // A completion from a task the watchdog already gave
                                                // up on must not clear the flag of the task now
                                                // running.
                                                if (BYOCRunningTask != task) {
                                                    return;
                                                }
                                                isProcessBYOCDataTask = false;
                                                Log.i(BYOC.AOP_TAG, "SET isProcessBYOCDataTask to FALSE-uploadFileAsync");
                                                processBYOCDataTask();
                                            }
                                        };
                                        BYOC.BYOCHandler.post(runnable);
                                    }

                                });
                        // Recorded so that a later upload for this sensor can cancel this one.
                        BYOC_CLOUD_FILE_ACEESS.put(sensorMac, Long.valueOf(handler));
                        Log.i(BYOC.AOP_TAG, String.format("uploadFileAsync(%s),handler:%d",
                                sensorMac, handler));
                        // A zero handle means the transfer never started, so no onFinish will
                        // resume the queue and the loop moves to the next task.
                        if (handler == 0) {
                            Log.e(BYOC.AOP_TAG, "uploadFileAsync failed");
                            continue;
                        }
                        // The busy flag stays set until onFinish or the watchdog clears it.
                        return true;
                    } catch (Exception e) {
                        // A thrown upload is logged and dropped, and the loop continues with the
                        // next task.
                        Log.e(AOP_TAG, "uploadFileAsync Exception:" + e.toString());
                    }
                } else if (task.getTask() == 1) {
                    final BYOCDataTask.OnRefreshAirMentorData onRefreshAirMentorData =
                            task.getOnRefreshAirMentorData();

                    Log.i(AOP_TAG, "refreshAirMentorData-TASK1");
                    try {
                        if (onRefreshAirMentorData != null) {
                            // onStart is reported before the sign-in check, so a signed-out
                            // refresh is dropped after onStart without receiving onFinish.
                            onRefreshAirMentorData.onStart();
                        }

                        CcdiClient ccdiClient = task.getCcdiClient();

                        boolean isLoggedIn = ccdiClient.isLoggedIn();
                        if (!isLoggedIn) {
                            Log.i(AOP_TAG, "CcdiClient is not signed in");
                            continue;
                        }


                        Log.i(AOP_TAG, "AccountId--" +
                                ccdiClient.getAccountId());

                        CloudFileAccess cloudFileAccess = ccdiClient.getCloudFileAccess();

                        CloudFileAccess.FileChangeInfo fileChangeInfo = new CloudFileAccess.FileChangeInfo();
                        // A synchronous listing that fills fileChangeInfo; 0 means success.
                        int result = cloudFileAccess.getAllFiles(fileChangeInfo);
                        if (result == 0) {
                            final ArrayList<CloudFileAccess.CloudFileInfo> cloudFileInfos =
                                    fileChangeInfo.cloudFileList;
                            Log.i(AOP_TAG, "CloudFileAccess:LIST---" + String.valueOf(cloudFileInfos.size()));
                            for (CloudFileAccess.CloudFileInfo cloudFileInfo : cloudFileInfos) {
                                Log.i(AOP_TAG, "CloudFileAccess:LIST---" + cloudFileInfo.path);
                            }

                            // The timer is reset because the listing itself may have used up part
                            // of the idle window.
                            BYOCCommandTime = Calendar.getInstance().getTimeInMillis();

                            // Downloads the listed sensor files one after another, and processNext
                            // is called directly to start the first download here. Its OnTaskDone
                            // posts the queue-resume step, and its onProgress keeps the watchdog
                            // from firing between files.
                            new TaskRetrieveAirMentorData(BYOCHandler, cloudFileAccess, cloudFileInfos,
                                    onRefreshAirMentorData, new BYOCDataTask.OnTaskDone() {

                                @Override
                                public void onFinish(Object tag) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (BYOCRunningTask != task) {
                                                return;
                                            }
                                            isProcessBYOCDataTask = false;
                                            Log.i(AOP_TAG, "SET isProcessBYOCDataTask to FALSE-TaskRetrieveAirMentorData");
                                            processBYOCDataTask();
                                        }
                                    };
                                    BYOC.BYOCHandler.post(runnable);
                                }

                                @Override
                                public void onProgress(Object tag) {
                                    BYOCCommandTime = Calendar.getInstance().getTimeInMillis();
                                }

                            }).processNext();
                            return true;
                        } else {
                            // On a listing error the caller receives onFinish(null) and the loop
                            // tries the next task.
                            Log.e(AOP_TAG, "get all files error" + String.valueOf(result));
                            if (onRefreshAirMentorData != null) {
                                onRefreshAirMentorData.onFinish(null);
                            }
                        }
                    } catch (Exception e) {
                        // A thrown refresh also reports onFinish(null), but the exception is not
                        // logged.
                        if (onRefreshAirMentorData != null) {
                            onRefreshAirMentorData.onFinish(null);
                        }
                    }
                } else if (task.getTask() == 2) {
                    try {
                        Log.i(AOP_TAG, "processSensorHistory-TASK2");

                        CcdiClient ccdiClient = task.getCcdiClient();

                        JSONArray histories = task.getHistories();

                        boolean isLoggedIn = ccdiClient.isLoggedIn();
                        if (!isLoggedIn) {
                            Log.i(AOP_TAG, "CcdiClient is not signed in");
                            continue;
                        }

                        // When its tag is a BYOCDataTask, onFinish first hands the histories to
                        // the caller's own OnTaskDone on the thread that invoked it, then resumes
                        // the queue through BYOCHandler.
                        UploadHistoryRunnableProcess runnableProcess =
                                new UploadHistoryRunnableProcess(task, new BYOCDataTask.OnTaskDone() {
                            @Override
                            public void onFinish(Object tag) {

                                if (tag instanceof BYOCDataTask) {
                                    BYOCDataTask dataTask = (BYOCDataTask) tag;
                                    BYOCDataTask.OnTaskDone onTaskDone = dataTask.getTaskDone();
                                    if (onTaskDone != null) {
                                        onTaskDone.onFinish(dataTask.getHistories());
                                    }
                                }
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BYOCRunningTask != task) {
                                            return;
                                        }
                                        isProcessBYOCDataTask = false;
                                        Log.i(AOP_TAG, "SET isProcessBYOCDataTask to FALSE-TaskRetrieveAirMentorData");
                                        processBYOCDataTask();
                                    }
                                };
                                BYOC.BYOCHandler.post(runnable);
                            }

                            @Override
                            public void onProgress(Object tag) {
                                // Each history step refreshes the timestamp, so a long batch is
                                // not mistaken for a stall.
                                BYOCCommandTime = Calendar.getInstance().getTimeInMillis();
                            }
                        });
                        Thread thread = new Thread(runnableProcess);
                        // The reports go over the network, so they run on a thread of their own;
                        // onFinish resumes the queue on BYOCHandler.
                        thread.start();

                        return true;
                    } catch (Exception e) {
                        Log.e(AOP_TAG, "EventReportApi Exception:" + e.toString());
                    }
                }
            }

            // Reached when the queue is empty or every remaining task was skipped, so nothing is
            // left running.
            isProcessBYOCDataTask = false;

            Log.i(AOP_TAG, "SET isProcessBYOCDataTask to FALSE-END");

        }
        return true;
    }

    /**
     * Writes dataString to a private file named after the MAC with its colons removed, for example
     * AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.json, then queues an upload of that file. true means
     * only that the upload was queued. false means the client is signed out or the write threw.
     */
    public static boolean uploadSensorData(CcdiClient ccdiClient,
            Context context,
            String sensorMac,
            String dataString) {
        try {
            boolean isLoggedIn = ccdiClient.isLoggedIn();
            if (!isLoggedIn) {
                return false;
            }

            Log.i(BYOC.AOP_TAG, "uploadSensorData:" + sensorMac);

            if (BYOCHandler == null)
                BYOCHandler = new Handler(context.getMainLooper());


            String fileName = sensorMac.replace(":", "");
            fileName += ".json";

            // MODE_PRIVATE replaces any earlier snapshot for the same sensor, so a queued upload
            // sends whatever the file holds when that upload starts.
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(dataString.getBytes(AOP_JSON_ENCODING));
            fos.close();

            String filePath =
                    context.getFileStreamPath(fileName).getAbsolutePath();

            Log.i(BYOC.AOP_TAG, "uploadSensorData file path:" + filePath);


            // The task keeps the path rather than the data, so the file must stay in place until
            // the upload runs.
            BYOCDataTasks.add(new BYOCDataTask(ccdiClient, sensorMac, filePath));

            processBYOCDataTask();


            return true;
        } catch (Exception e) {
            Log.e(AOP_TAG, "uploadSensorData Exception:" + e.toString());
        }
        return false;
    }

    /**
     * Queues a cloud refresh whose results reach the listener asynchronously. true means only that
     * the task was queued; false means the client is signed out or setup threw.
     */
    public static boolean refreshAirMentorData(CcdiClient ccdiClient,
            Context context,
            final BYOCDataTask.OnRefreshAirMentorData onRefreshAirMentorData) {
        try {
            boolean isLoggedIn = ccdiClient.isLoggedIn();
            if (!isLoggedIn) {
                return false;
            }

            if (BYOCHandler == null)
                BYOCHandler = new Handler(context.getMainLooper());

            // Set once, before the refresh task is queued, so processNext never downloads into a
            // null directory.
            if (BYOCcachedPath == null)
                BYOCcachedPath = context.getCacheDir().toString();

            Log.i(AOP_TAG, "Add refreshAirMentorData task");
            BYOCDataTasks.add(new BYOCDataTask(ccdiClient,
                    onRefreshAirMentorData));
            processBYOCDataTask();


            return true;
        } catch (Exception e) {
            Log.e(AOP_TAG, "refreshAirMentorData Exception:" + e.toString());
        }


        return false;
    }

    /**
     * Queues a history upload; onTaskDone later receives the same histories array once the upload
     * ends. true means only that the task was queued.
     */
    public static boolean processSensorHistory(CcdiClient ccdiClient,
            Context context,
            JSONArray histories,
            final BYOCDataTask.OnTaskDone onTaskDone) {
        try {
            boolean isLoggedIn = ccdiClient.isLoggedIn();
            if (!isLoggedIn) {
                return false;
            }

            if (BYOCHandler == null)
                BYOCHandler = new Handler(context.getMainLooper());


            Log.i(AOP_TAG, "Add processSensorHistory task");
            BYOCDataTasks.add(new BYOCDataTask(ccdiClient,
                    histories,
                    onTaskDone));

            processBYOCDataTask();


            return true;


        } catch (Exception e) {
            Log.e(AOP_TAG, "refreshAirMentorData Exception:" + e.toString());
        }


        return false;
    }

    /**
     * Downloads the listed cloud files one at a time into BYOCcachedPath and parses each into
     * jsonResults. Each download's onFinish posts processNext to the handler, so the walk goes on
     * there after one file at a time. Once the list is used up, or a download fails to start, it
     * passes jsonResults to the refresh listener and tag to onTaskDone. tag is never reassigned,
     * so onTaskDone always receives null.
     */
    public static class TaskRetrieveAirMentorData implements Runnable {
        CloudFileAccess cloudFileAccess;
        Iterator<CloudFileAccess.CloudFileInfo> iterator;
        /**
         * Collects parsed objects from successful downloads, in list order, across every
         * processNext call.
         */
        JSONArray jsonResults = new JSONArray();
        Handler handler;
        BYOCDataTask.OnRefreshAirMentorData onRefreshAirMentorData;
        BYOCDataTask.OnTaskDone onTaskDone;
        Object tag = null;

        class TaskRetrieveAirMentorDataProgressListener implements CloudFileAccess.OnTransferProgressListener {
            File targetFile;

            /**
             * Deleting any old copy first makes the exists check in onFinish refer only to a file
             * this download produced, not one left by an earlier refresh.
             */
            public TaskRetrieveAirMentorDataProgressListener(String filePath) {
                targetFile = new File(filePath);
                if (targetFile.exists()) {
                    try {
                        targetFile.delete();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onStart(long l, long l1) {
                Log.i(BYOC.AOP_TAG, "downloadFileAsync:onStart --> " + targetFile);
                BYOCCommandTime = Calendar.getInstance().getTimeInMillis();
            }

            @Override
            public void onProgress(long l, long l1) {
            }

            @Override
            public void onFinish(final long l, final int result) {
                BYOCCommandTime = Calendar.getInstance().getTimeInMillis();
                Log.i(BYOC.AOP_TAG, "downloadFileAsync:onFinish --> " + targetFile);
                if (result == 200) {
                    if (targetFile.exists()) {
                        try {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(new FileInputStream(targetFile), "UTF8"));
                            StringBuffer sb = new StringBuffer();
                            String tmp = null;
                            // readLine drops line breaks, which is harmless in JSON; for example,
                            // {"a":, a line break and then 1} join into {"a":1}.
                            while ((tmp = in.readLine()) != null) {
                                sb.append(tmp);
                            }
                            in.close();

                            String jsonString = sb.toString();
                            JSONObject jsonObject = new JSONObject(jsonString);
                            jsonResults.put(jsonObject);

                            Log.i(AOP_TAG, jsonObject.toString());
                        } catch (Exception e) {
                        }
                    }
                }

                // processNext is posted whatever the result, so one failed download does not stop
                // the rest.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        processNext();
                    }
                };
                handler.post(runnable);
            }
        }

        /**
         * The iterator is taken now, so the list must not change until retrieval ends, or
         * ArrayList's iterator throws.
         */
        public TaskRetrieveAirMentorData(Handler handler,
                CloudFileAccess cloudFileAccess,
                ArrayList<CloudFileAccess.CloudFileInfo> cloudFileInfos,
                BYOCDataTask.OnRefreshAirMentorData onRefreshAirMentorData,
                BYOCDataTask.OnTaskDone onTaskDone) {
            this.cloudFileAccess = cloudFileAccess;
            this.iterator = cloudFileInfos.iterator();
            this.onRefreshAirMentorData = onRefreshAirMentorData;
            this.handler = handler;
            this.onTaskDone = onTaskDone;
        }

        @Override
        public void run() {

            processNext();
        }

        /**
         * Skips empty paths and any path not starting with REMOTE_ROOT; for example,
         * AIRMENTOR_SENSOR/x.json is fetched, while /AIRMENTOR_SENSOR/x.json is skipped.
         */
        public void processNext() {
            while (iterator.hasNext()) {
                CloudFileAccess.CloudFileInfo cfi = iterator.next();
                if (cfi.path.length() <= 0 ||
                        !cfi.path.startsWith(REMOTE_ROOT))
                    continue;


                if (onRefreshAirMentorData != null) {
                    // The listener sees each matching path before its download starts.
                    onRefreshAirMentorData.onProgress(cfi.path);
                }

                try {
                    // The local name is the last path segment, for example
                    // AIRMENTOR_SENSOR/AABBCCDDEEFF.json is saved as AABBCCDDEEFF.json in the
                    // cache directory.
                    String[] names = cfi.path.split("/");
                    String filename = names[names.length - 1];

                    Log.i(BYOC.AOP_TAG, "processNext:" + cfi.path);


                    long handleAccess = cloudFileAccess.downloadFileAsync(cfi.path,
                            BYOCcachedPath,
                            new TaskRetrieveAirMentorDataProgressListener(
                                    BYOCcachedPath + File.separator + filename));

                    Log.i(BYOC.AOP_TAG, "processNext handler:" + String.valueOf(handleAccess));
                    // A nonzero handle means the download is running; returning pauses the walk
                    // until its onFinish posts processNext.
                    if (handleAccess != 0) {
                        return;
                    }
                } catch (Exception e) {
                    // An exception skips only this file, and the walk goes on with the next one.
                    continue;
                }
                // A download that could not be started ends the retrieval
                break;
            }

            // The listener receives whatever was collected, which may be an empty array.
            if (onRefreshAirMentorData != null) {
                onRefreshAirMentorData.onFinish(jsonResults);
            }
            if (onTaskDone != null) {
                onTaskDone.onFinish(tag);
            }
        }
    }
}
