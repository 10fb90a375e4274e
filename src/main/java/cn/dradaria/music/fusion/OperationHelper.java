/*
 * Copies a list of files and folders to a target location on one shared background thread while
 * holding a partial wake lock, and reports progress to the caller through the Handler it was built
 * with. paste queues a task that takes the lock and checks destination capacity against the
 * combined size of the inputs. It then copies each entry recursively through copy and copyFile,
 * sends message 8 and releases the lock. Because the executor is static, paste calls from every
 * instance run one after another in submission order.
 */
package cn.dradaria.music.fusion;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.util.BeanLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class OperationHelper {

    private static final String TAG = OperationHelper.class.getSimpleName();
    private Context mContext;
    private Handler mHandler;
    /**
     * One thread shared by all instances, so two pastes never write at the same time; a second
     * paste waits until the first task ends.
     */
    private static final Executor OPERATION_EXECUTOR = Executors.newFixedThreadPool(1);

    public OperationHelper(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void paste(final String destPath, final String targetPath,
            final ArrayList<File> files) {

        // paste returns at once, and all copying and Handler messages happen on the executor
        // thread, so the files need not exist yet when paste returns.
        OPERATION_EXECUTOR.execute(new Runnable() {

            // Starts null so that if acquireWakeLock throws, the finally block skips the release.
            WakeLock wakeLock = null;

            @Override
            public void run() {
                try {
                    wakeLock = acquireWakeLock();
                    // pasteForCopy may already have sent message 9; message 8 follows in either
                    // case, because nothing here checks the outcome.
                    pasteForCopy(destPath, targetPath, files);
                    // copy finished
                    mHandler.sendEmptyMessage(8);
                } finally {
                    // Released in finally so an exception thrown while copying does not keep the
                    // CPU awake.
                    releaseWakeLock(wakeLock);
                }
            }
        });
    }

    private void pasteForCopy(String destPath, String targetPath, ArrayList<File> files) {
        boolean hasEnoughSpace = false;
        // The capacity check runs once for the whole batch before any byte is written, so when it
        // fails nothing is copied.
        long totalSize = MusicUtils.countTotalSize(files);
        hasEnoughSpace = MusicUtils.storageHasEnoughCapacity(destPath, totalSize);
        if (hasEnoughSpace) {
            // The boolean from copy is not checked here, so a failed entry does not stop the
            // entries after it.
            for (File f : files) {
                copy(f.getPath(), targetPath);
            }
        } else {
            // not enough space in the destination storage
            mHandler.sendEmptyMessage(9);
        }
    }

    /**
     * Returns true only when this entry copied and, for a folder, everything beneath it did too.
     * The path from reconstructPath becomes the target for the children, so a folder tree is
     * mirrored level by level.
     */
    private boolean copy(String sourcePath, String targetPath) {
        String newPath = MusicUtils.reconstructPath(sourcePath, targetPath);
        File source = new File(sourcePath);
        File target = new File(newPath);
        boolean createFolderSuccess = false;
        boolean copyFileSuccess = false;
        if (source.isDirectory()) {
            // create the corresponding folder
            createFolderSuccess = target.mkdirs() || target.isDirectory();
            File[] files = source.listFiles();
            // listFiles gives null on an I/O error; then no children are copied and the folder
            // still counts as copied, the same as an empty folder.
            if (files != null) {
                // loop for processing the sub file of current directory
                for (File f : files) {
                    boolean success = copy(f.getPath(), newPath);
                    // The first failing child skips its remaining siblings, and every enclosing
                    // level then returns false; files copied before it stay on disk.
                    if (!success) {
                        // make no sense to continue copying
                        return false;
                    }
                }
            }
            copyFileSuccess = true;
        } else {
            // copy the file directly
            createFolderSuccess = true;
            copyFileSuccess = copyFile(source, target);
        }

        if (createFolderSuccess && copyFileSuccess) {
            // Successfully copied the target
            return true;
        } else {
            // Problems in copying the current directory
            return false;
        }
    }

    /**
     * Streams source into target in chunks; FileOutputStream truncates an existing target. Any
     * exception, such as a missing source or an unwritable target, is logged and gives false.
     */
    private boolean copyFile(File source, File targetFile) {
        BufferedInputStream reader = null;
        BufferedOutputStream writer = null;
        try {
            // Read in the source through BufferedInputStream
            reader = new BufferedInputStream(new FileInputStream(source));
            // Write out the source through BufferedOutputStream
            writer = new BufferedOutputStream(new FileOutputStream(targetFile));
            // Set byte buffer, its size is 100K
            byte[] buff = new byte[100 * 1024];
            // Holds the byte count of each read, from 1 up to 102400 (100 * 1024); read returns -1
            // only at end of stream.
            int len = 0;
            // Read in the bytes while writing out
            while ((len = reader.read(buff)) != -1) {
                writer.write(buff, 0, len);
                // Flushing after every chunk pushes each block on to the file stream instead of
                // holding it in the buffered writer.
                writer.flush();
            }
            return true;
        } catch (FileNotFoundException e) {
            // Problems in copying the current file
            BeanLog.e(TAG, "copyFile FileNotFoundException");
            return false;
        } catch (Exception e) {
            // Problems in copying the current file
            BeanLog.e(TAG, "copyFile Exception");
            return false;
        } finally {
            // Runs after the return value is fixed, so a close failure only prints a stack trace
            // and never turns true into false.
            closeStream(reader, writer);
        }
    }

    /**
     * Each stream is closed in its own try, so a failure closing the reader still lets the writer
     * close.
     */
    private void closeStream(BufferedInputStream reader, BufferedOutputStream writer) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private WakeLock acquireWakeLock() {
        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off so a long copy is not
        // suspended.
        WakeLock wakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        wakeLock.acquire();
        // With reference counting off, the single release in releaseWakeLock frees the lock.
        wakeLock.setReferenceCounted(false);
        return wakeLock;
    }

    private void releaseWakeLock(WakeLock wakeLock) {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
