/*
 * Downloads one music entry over HTTP into a ".temp" file, then renames it to its final name and
 * reports progress and outcome to a Handler. If the temp file already exists, the download resumes
 * from its length with a Range header. run() drives the whole flow: network check, wake lock,
 * choosing between a fresh and a resumed download, checking the response code, a free-space check
 * and database update for fresh downloads, then a chunked copy until end of stream or cancel().
 * Messages use what 103 for progress, 104 for success and 107 for failure, with the status in
 * arg2.
 */
package cn.dradaria.music.adapter.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.download.db.MusicDBConfig;
import cn.dradaria.music.download.db.MusicDBHelper;
import cn.dradaria.music.externalutils.HttpHelper;
import cn.dradaria.music.externalutils.TextUtil;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.NetworkHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A runnable task for one entry; the owning thread calls run(), and another thread may call
 * cancel().
 */
final class DownloadTask implements Runnable {
    /**
     * Volatile so a cancel() from another thread is seen by the read loop, which checks it before
     * each read.
     */
    volatile boolean cancelled;
    private Context context;
    private Handler handler;
    private MusicDBHelper dbHelper;
    private MusicDownloadEntry entry;
    /**
     * Created per task and shut down in run's finally, so a task's client serves a single run.
     */
    private final DefaultHttpClient httpClient =HttpHelper.createHttpClient();
    private static final String TAG = "DownloadThread";
    protected DownloadTask(Context context, MusicDownloadEntry entry, Handler handler) {
        this.context = context;
        this.dbHelper = MusicDBHelper.getInstance(this.context, 
                "nubiaMp3DB.db", 2);
        this.entry = entry;
        this.handler = handler;
    }

    @Override
	public final void run() {
		// When default data is disabled the task returns before touching the entry: isRunning is
		// not set and no message is sent.
		if (!NetworkHelper.isDefaultDataEnabled(context)) {
			return;
		}
		entry.isRunning = true;
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); 
		PowerManager.WakeLock wakeLock = null;
		InputStream entityStream = null;
		FileOutputStream tempStream = null;
		int statusCode = 0;
		Uri downloadItemUri = null;
		
		// URI of this entry's row, keyed by mId; used only for the total_bytes update on fresh
		// downloads.
		downloadItemUri = ContentUris.withAppendedId(MusicDBConfig.DownloadItemColumns.getContentUri(),entry.mId);
		BeanLog.d(TAG,"+++DownloadThread,run,id:"+ entry.mMusicId);
		int bytesSoFar = 0;
		String tempFileName = "";
		int size;
		String percent;
		int oldPercent = 0;
		boolean continuingDownload = false;
		long timeLimit = 0;
		long timeNow = 0;
		try {

			byte data[] = new byte[4096];
			percent = null;
			wakeLock = createWakeLock(context);
			String path = entry.mFileName;
			String save = entry.mSavePath;
			String savePath = entry.mSaveName;
			String postfix = entry.mPostFix; 
			// Falls back to the default download directory, and below to mFileName when no save
			// name is set.
			if(TextUtil.isEmpty(save)){
				save = DownloadPaths.downloadPath;
				BeanLog.d(TAG,"savepath is null,use the default save path :"+save);
			}
			if(TextUtil.isEmpty(savePath)){
				savePath = path;
			}
			// For example, save "/sdcard/music" and name "song" give "/sdcard/music/song.temp".
			String checkTempfile = save + File.separator + savePath + ".temp";
			tempFileName = checkTempfile;
			BeanLog.d(TAG,"check temp file :"+checkTempfile);
			File f = new File(checkTempfile);
			// Resume path: the existing file is opened for appending and its length becomes the
			// start offset; the Content-Length branch below is skipped, so percent is used only
			// for logging.
			if(f.exists()){
				long fileLength = f.length();
				BeanLog.d(TAG,"tempFile exist and the fileLength:"+fileLength);
	            tempStream = new FileOutputStream(tempFileName, true);
				bytesSoFar= (int)fileLength;
				if (entry.mTotalBytes != -1) {
		                percent = Long.toString(entry.mTotalBytes);
			    }
				continuingDownload = true;
			}else{
				BeanLog.d(TAG,"tempFile is  not exist,");
				File parent = f.getParentFile();
				if(!parent.exists()){
					parent.mkdirs();
				}
			}
			String url = entry.mUrl;
			BeanLog.d(TAG,"mDownloadEntry.mUrl = " + entry.mUrl);
			HttpGet request = new HttpGet(url);
			if(continuingDownload){
				// For example, 1000 bytes already on disk sends "bytes=1000-", and the server must
				// then answer 206.
				request.addHeader("RANGE", "bytes=" + (bytesSoFar) + "-");
			}
			HttpResponse response = httpClient.execute(request);
			statusCode = response.getStatusLine().getStatusCode();
			BeanLog.d(TAG, "http response,statusCode:"+statusCode);
			// A fresh download requires 200 and a resume requires 206. Any other code aborts and
			// is forwarded if isErrorStatus accepts it, otherwise it is mapped to 495.
			if((!continuingDownload && statusCode != 200) || (continuingDownload && statusCode != 206)){
				BeanLog.d(TAG,"+++http error " + statusCode + " for "
	                        + url);
                request.abort();
                sendStatusMessage(107, DownloadPaths.isErrorStatus(statusCode) ? statusCode : 495);
                return;
			}else{
				BeanLog.d(TAG,"+++received response for " + url + ",continuingDownload:"
                        + continuingDownload);
			}
			if(!continuingDownload){
				Header header = response.getFirstHeader("Content-Length");
                if (header != null) {
                    percent = header.getValue();
                }
                // With no Content-Length header the task stops here and reports status 495.
                if(percent == null){
                	BeanLog.d(TAG,"content length is zero");
                	request.abort();
                	entry.mDownloadStatus = 495;
                	sendStatusMessage(107, 495);
                	return;
                }
                // percent is non-null here, so the header is parsed. A non-numeric header throws
                // NumberFormatException, which the RuntimeException handler reports as 491.
                SaveFileResult saveResult = generateSaveFile(save, savePath, ".temp", (percent != null) ? Integer.parseInt(percent) : 0);
                // An empty path signals failure, and status then carries 498, 492 or 499 from
                // generateSaveFile.
                if(TextUtil.isEmpty(saveResult.path)){
                	statusCode = saveResult.status;
                	entry.mDownloadStatus = statusCode;
                	request.abort();
                	BeanLog.d(TAG,"error: generateSaveFile,error,status:"+statusCode);
                	sendStatusMessage(107, statusCode);
                	return;
                }else{
                	tempFileName = saveResult.path;
                	tempStream = saveResult.stream;
                }
                
                BeanLog.d(TAG, "writing " + url + " to " + tempFileName);
                // Stores mFileName as _data along with the postfix and the expected total in the
                // entry's row.
                ContentValues updateValues = new ContentValues();
                updateValues.put("_data", path);
                updateValues.put("postfix", postfix);
                int total = (percent != null) ? Integer.parseInt(percent) : -1;
                updateValues.put("total_bytes", total);
                int rowsUsed = dbHelper.update(downloadItemUri, updateValues, null, null);
                BeanLog.v("threadErr", rowsUsed+" "+total+" "+downloadItemUri.toString());
                entry.mTotalBytes = Integer.parseInt(percent);
			}
			entityStream = response.getEntity().getContent();
			// A cancel takes effect only between chunks, and the partial temp file is left on
			// disk.
			while(!cancelled){
				size = entityStream.read(data);
				// End of stream records the bytes actually held.
				if(size == -1){
					BeanLog.d(TAG,"download11 2");
					entry.mCurrentBytes = bytesSoFar;
					break;
				}
				// Reopens the temp file for appending if neither branch above left a stream open.
				if(tempStream == null){
					try{
						tempStream = new FileOutputStream(tempFileName, true);
					}catch(IOException ioex){
						handleWriteError(ioex, request);
						return;
					}
				}
				try {
					tempStream.write(data, 0, size);
					bytesSoFar += size;
				} catch (IOException ioex) {
					handleWriteError(ioex, request);
					return;
				}
				timeNow = System.currentTimeMillis();
				// Progress is throttled to more than 4096 new bytes and more than 1000 ms since
				// the last report. timeLimit starts at 0, so the first report comes on the second
				// 4096-byte chunk (8192 bytes).
				if (((bytesSoFar - oldPercent) > 4096
						&& (timeNow - timeLimit) > 1000L)) {
						BeanLog.d(TAG,"download process notify,downloaded "+bytesSoFar+", contentLength:"+percent);
						entry.mCurrentBytes = bytesSoFar;
						sendStatusMessage(103, entry.getDownloadStatus());
						timeLimit = timeNow;
						oldPercent = bytesSoFar;
				} else {
					// Between reports, reaching the expected total still marks the entry's current
					// bytes as complete.
					if(bytesSoFar >= entry.mTotalBytes){
						BeanLog.d(TAG,"download11 1");
						entry.mCurrentBytes = entry.mTotalBytes;
					}
				}
			}
			// Also evaluated after a cancel, so a cancelled task whose progress already reached
			// the total still finishes as a success.
			if(entry.mCurrentBytes >= entry.mTotalBytes){
				// The final name uses mFileName plus the postfix, not the save name. If that file
				// already exists, the temp file is deleted instead of being renamed over it.
				String realFileName = new File(save, path + "." + postfix).getPath();
				File file = new File(tempFileName);
				File file2 = new File(realFileName);
				BeanLog.d(TAG, "+++success,rename temp:"+tempFileName+",to real:"+realFileName);
	            if (file2.exists()) {
		      	       file.delete();
	            } else {
		      	       file.renameTo(new File(realFileName));
	            }
	            // The total is reset to the bytes actually written.
	            entry.mTotalBytes = bytesSoFar;
	            entry.mCurrentBytes = entry.mTotalBytes;
	            entry.mData = realFileName;
	            entry.mDownloadStatus = 200;
	            //在此表明下载成功了
	            sendStatusMessage(104,200);
			} else if (!cancelled) {
				// The stream ended short of the total; the temp file stays for a later resume.
				entry.mDownloadStatus = 495;
				sendStatusMessage(107, 495);
			}
			BeanLog.d(TAG, "download thread has complete for path = " + entry.mData);
            BeanLog.d(TAG, "download thread has complete  id = (" + entry.mMusicId + "), currentbytes: "
                    + entry.mCurrentBytes + ", mTotalBytes"+entry.mTotalBytes);
		}catch(FileNotFoundException fex){
			BeanLog.d(TAG, "file error : FileNotFoundException for " + tempFileName + " : " + fex);
			fex.printStackTrace();
			entry.mDownloadStatus = 492;
			sendStatusMessage(107, 492);
			return;
		}catch(IOException ioex){
			BeanLog.d(TAG, " IOException : " + entry.mMusicId + "  ex : " + ioex);
			ioex.printStackTrace();
			entry.mDownloadStatus = 495;
			sendStatusMessage(107, 495);
			return ;
		}catch(RuntimeException ex){
			BeanLog.d(TAG, "+++Exception for id " + entry.mMusicId +",ex:"+ex);
			ex.printStackTrace();
			entry.mDownloadStatus = 491;
			sendStatusMessage(107, 491);
			return;
		}finally{
			// Runs on every exit, including the early returns, so the entry is always marked idle
			// and the wake lock, client and stream are released.
			entry.isRunning = false;
			entry.mHasActiveThread = false;
			if(wakeLock != null){
				wakeLock.release();
				wakeLock = null;
			}
			if(httpClient != null){
				httpClient.getConnectionManager().shutdown();
			}
			if(tempStream != null){
                try {
                    tempStream.close();
                } catch (IOException ex) {
  			      BeanLog.d(TAG, "+++Exception when closing the file after download : " + ex);
                }
            }
		}
	}

    // Reports a failure while opening or writing the temp file and aborts the request
    private void handleWriteError(IOException ioex, HttpGet request) {
        BeanLog.d(TAG, "write file error,ex:" + ioex.toString());
        int status;
        // Out-of-space is detected only by this text within the message. Every other write failure maps
        // to 492.
        if (ioex.getMessage() != null && ioex.getMessage().contains("No space left on device")) {
            // 498 matches the out-of-space status returned by generateSaveFile.
            status = 498;
        } else {
            status = 492;
        }
        entry.mDownloadStatus = status;
        sendStatusMessage(107, status);
        request.abort();
    }
    
    /**
     * Only sets the flag. run sends no failure message for a cancelled, incomplete download.
     */
    public final void cancel() {
        cancelled = true;
    }
    
    /**
     * Does nothing when no handler was given. arg1 carries the entry id and obj the entry itself.
     */
    private void sendStatusMessage(int what, int status){
    	if (handler != null) {
            Message message = handler.obtainMessage(what);
            message.arg1 = entry.mId;
            message.arg2 = status;
            message.obj = entry;
            BeanLog.d(TAG, "sendDownloadMessage :  what = " + what +" status = " +status);
            handler.sendMessage(message);
        }
    }
	/**
	 * Outcome of generateSaveFile: a path and an open stream with status 0 on success, or an empty
	 * path, a null stream and an error status.
	 */
	final class SaveFileResult{
		String path;
		FileOutputStream stream;
		int status;
		public SaveFileResult(String path,FileOutputStream stream,int status){
			this.path = path;
			this.stream = stream;
			this.status = status;
		}
	}
    /**
     * Picks the storage root whose path string is contained in savePath and checks free space
     * there, keeping 4 blocks in reserve. For example, 4096-byte blocks with 100 available allow
     * 96 × 4096 = 393,216 bytes, so a 400,000-byte file gets 498. A null storage list gives 499.
     * If no root matches, base stays null, and the NullPointerException from getPath reaches run's
     * RuntimeException handler as 491.
     */
    private SaveFileResult generateSaveFile(String savePath, String fileName,String mExtension,
            long totalBytes_) {
        BeanLog.d(TAG, "+++generateSaveFile,savePath:"+savePath+",saveName:"+fileName+",postFix:"+mExtension);
        File base = null, file = null;
        FileOutputStream tempStream = null;
        String statFsPath = null;
        ArrayList<File> paths = MusicUtils.getStorageFile(context);
        if (paths != null) {
            for (int i = 0; i < paths.size(); i++) {
                if (savePath.contains(paths.get(i).toString())) {
                    statFsPath = paths.get(i).getPath();
                    BeanLog.d(TAG, "File:" + paths.get(i).getPath());
                    StatFs stat = new StatFs(statFsPath);
                    long bsize;
                    bsize = stat.getBlockSize();
                    long availables = stat.getAvailableBlocks() - 4;
                    if (availables * bsize < totalBytes_) {
                        BeanLog.d(TAG, "+++download aborted - not enough free space");
                        return new SaveFileResult("", null,498);
                    }
                    base = new File(savePath);
                    // mkdir creates only the last directory level; run has already called mkdirs
                    // on the temp file's parent.
                    if (!base.isDirectory() && !base.mkdir()) {
                        // Can't create the base directory. Just give up then
                        BeanLog.d(TAG, "file error :  can't create base directory " + base.getPath());
                        return new SaveFileResult("", null,492);                    }
                }
            }
            String base_path = base.getPath();
            String realFileName = base_path + File.separator + fileName + mExtension;
            file = new File(realFileName);
            // An existing file is left untouched; a "-<millis>" suffix makes a new name, which the
            // append-mode open below then creates.
            if (file.exists()) {
                realFileName = realFileName + "-" + System.currentTimeMillis();
            } else {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    BeanLog.d(TAG, "file error: newFile.createNewFile");
                    return new SaveFileResult("", null,492);
                }
            }
            try {
                tempStream = new FileOutputStream(realFileName, true);
            } catch (Exception e) {
                BeanLog.d(TAG, "file error: FileOutputStream error");
                return new SaveFileResult("", null,492);
            }
            return new SaveFileResult(realFileName, tempStream,0);
        }
        return new SaveFileResult("", null,499);
    }

    /**
     * Acquires a partial wake lock so the CPU keeps running with the screen off; run releases it
     * in its finally block.
     */
    private PowerManager.WakeLock createWakeLock(Context context_) {
        int wakelockType = PowerManager.PARTIAL_WAKE_LOCK;
        PowerManager.WakeLock wakeLock = ((PowerManager) context_.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(wakelockType, "DownloadHelper");
        wakeLock.acquire();
        return wakeLock;
    }
    
    

}
