/*
 * Stand-in for the Acer cloud SDK's cloud file access (com.acer.aop.serviceclient.CloudFileAccess,
 * not served). The signed-in account's cloud is a local folder, <files dir>/acer-cloud/<accountId>/,
 * so upload, list and download do real work. Only the members the app calls.
 */
package com.acer.aop.serviceclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.acer.aop.accounts.SignInActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Files of the signed-in account. Transfers return a handle at once and run later on the main
 * thread, reporting onStart, onProgress and onFinish(handle, 200) there, so the caller has stored
 * the handle before onFinish arrives (BYOC matches them).
 */
public class CloudFileAccess {

    private static final String TAG = "CloudFileAccess";

    /** Transfer handles, unique in the process; 0 means "not started". */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    /** Handles of transfers queued and not yet run; cancelAsyncTransfer takes one out. */
    private static final Set<Long> PENDING = Collections.synchronizedSet(new HashSet<Long>());

    private final Context mContext;

    public interface OnTransferProgressListener {
        /** The transfer starts; totalSize in bytes. */
        void onStart(long handle, long totalSize);
        /** transferred bytes so far. */
        void onProgress(long handle, long transferred);
        /** result 200 on success, 404 when the source is missing, 500 when it could not be written. */
        void onFinish(long handle, int result);
    }

    /** One cloud file: path is relative to the cloud root, without a leading slash. */
    public static class CloudFileInfo {
        public String path;
    }

    /** Filled by getAllFiles with every cloud file. */
    public static class FileChangeInfo {
        public ArrayList<CloudFileInfo> cloudFileList = new ArrayList<CloudFileInfo>();
    }

    CloudFileAccess(Context context) {
        mContext = context;
    }

    /**
     * Stores the local file under remoteFolder ("/AIRMENTOR_SENSOR/") with its own name, replacing
     * an earlier copy. Returns the transfer handle, or 0 when nobody is signed in.
     */
    public long uploadFileAsync(String localPath, String remoteFolder, OnTransferProgressListener listener) {
        File root = cloudRoot();
        if (root == null) {
            return 0;
        }
        File source = new File(localPath);
        return transfer(source, new File(new File(root, strip(remoteFolder)), source.getName()), listener);
    }

    /**
     * Copies the cloud file at remotePath ("AIRMENTOR_SENSOR/AABBCCDDEEFF.json") to
     * localDir/<its last path segment>. Returns the transfer handle, or 0 when nobody is signed in.
     */
    public long downloadFileAsync(String remotePath, String localDir, OnTransferProgressListener listener) {
        File root = cloudRoot();
        if (root == null) {
            return 0;
        }
        File source = new File(root, strip(remotePath));
        return transfer(source, new File(localDir, source.getName()), listener);
    }

    /** Drops a transfer that has not run yet; it then does nothing and reports nothing. */
    public void cancelAsyncTransfer(long handle) {
        PENDING.remove(handle);
    }

    /**
     * Lists every file of the cloud, paths relative to its root without a leading slash, sorted.
     * Returns 0 on success, -1 when nobody is signed in.
     */
    public int getAllFiles(FileChangeInfo fileChangeInfo) {
        File root = cloudRoot();
        if (root == null) {
            return -1;
        }
        ArrayList<String> paths = new ArrayList<String>();
        list(root, "", paths);
        Collections.sort(paths);
        fileChangeInfo.cloudFileList.clear();
        for (String path : paths) {
            CloudFileInfo info = new CloudFileInfo();
            info.path = path;
            fileChangeInfo.cloudFileList.add(info);
        }
        return 0;
    }

    /** The signed-in account's folder, null when nobody is signed in. */
    private File cloudRoot() {
        long accountId = SignInActivity.getSignedInAccountId(mContext);
        if (accountId == 0) {
            return null;
        }
        return new File(new File(mContext.getFilesDir(), "acer-cloud"), String.valueOf(accountId));
    }

    private static String strip(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private static void list(File dir, String prefix, ArrayList<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                list(file, prefix + file.getName() + "/", paths);
            } else {
                paths.add(prefix + file.getName());
            }
        }
    }

    /** Queues the copy on the main thread and returns its handle. */
    private static long transfer(final File source, final File target, final OnTransferProgressListener listener) {
        final long handle = NEXT_HANDLE.getAndIncrement();
        PENDING.add(handle);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!PENDING.remove(handle)) {
                    return;
                }
                listener.onStart(handle, source.length());
                int result = 200;
                if (!source.isFile()) {
                    result = 404;
                } else {
                    try {
                        copy(source, target);
                        listener.onProgress(handle, source.length());
                    } catch (IOException e) {
                        Log.e(TAG, "transfer " + source + " -> " + target + ": " + e);
                        result = 500;
                    }
                }
                listener.onFinish(handle, result);
            }
        });
        return handle;
    }

    private static void copy(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
