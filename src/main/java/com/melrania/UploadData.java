/*
 * Sends either an in-memory byte array or a file to the server's /api/v2 endpoint as one POST body
 * on an AsyncTask background thread, prefixed by a one-line text header that carries the device id
 * and file suffix. The static upload entry points build a task, give it the next number from the
 * shared counter, register it in a class-wide JSONObject keyed by that id as text, report 0%
 * progress and start it, returning the id. The background method streams the body, passes progress
 * and the server's reply to the delegate, then unregisters the task; cancel also unregisters a
 * task by id.
 */
package com.melrania;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UploadData extends AsyncTask<String, Integer, Long> {
    private final static String TAG = "UploadData";
    
    /**
     * Registry of started but unfinished tasks, keyed by upload id as a decimal string. It is
     * created lazily on the first upload and set back to null once its last entry is removed;
     * changes to it are made under the UploadData.class lock.
     */
    static JSONObject   gActiveUploadsDict = null;
    /**
     * Next id to hand out: each new task takes the current value and then increments it, so the
     * first task gets 1 and leaves this at 2.
     */
    static int          gUploadId = 1;
    
    private int         mUploadId;
    private String      mFilePath = null;
    /**
     * When non-null, the whole body is built in memory, and this source is used instead of
     * mFilePath in doInBackground.
     */
    private byte[]      mPayloadByteArray;
    /**
     * Set only while a file body is being streamed, so the finally block can close it if an
     * exception skips the normal close.
     */
    private InputStream mFileInputStream = null;
    
    private final String mDeviceId;
    private final String mFileSuffix;
    private final UploadDataDelegate mDelegate;
    
    public interface UploadDataDelegate {
 		public void onUploadComplete(final boolean success, final int upload_id, final String url);
 		public void onUploadProgress(final int progress, final int upload_id);
	}
	
    /**
     * Callers pass one source and leave the other null; if both are given, the byte array wins
     * when the body is built.
     */
    private UploadData(String filePath, byte[] payloadByteArray,
    		final String device_id, final String fileSuffix, final UploadDataDelegate delegate) {
    	
        mFilePath = filePath;
        mPayloadByteArray = payloadByteArray;
        mDeviceId = device_id;
        mFileSuffix = fileSuffix;
        mDelegate = delegate;
        
        mUploadId = gUploadId;
        gUploadId++;
    }
    
    /**
     * Upload a byte[] array to the backend. This creates an asynchronous task to perform the upload.
     * Upon completion, delegate's onUploadComplete() method is called. When destroying the caller,
     * the caller is responsible for canceling all remaining uploads.
     */
    public static int upload(byte[] payloadData,
    		final String device_id, final String fileSuffix, final UploadDataDelegate delegate) {
    	// Passes a null file path so the byte array becomes the body.
    	return upload(null, payloadData,
    			device_id, fileSuffix, delegate);
    }
    
    /**
     * Upload a file to the backend. This creates an asynchronous task to perform the upload.
     * Upon completion, delegate's onUploadComplete() method is called. When destroying the caller,
     * the caller is responsible for canceling all remaining uploads.
     */
    public static int uploadFile(String filePath,
    		final String device_id, final String fileSuffix, final UploadDataDelegate delegate) {
    	// The given string is parsed as a Uri, and the path returned by realFilePathFromVideoUri
    	// is the one the background task later opens as a plain File.
    	final Uri uri = Uri.parse(filePath);
    	final String realPath = FPVideoCapture.realFilePathFromVideoUri(uri);
    	return upload(realPath, null, device_id, fileSuffix, delegate);
    }
    
    public static int upload(String filePath, byte[] payloadData,
    		final String device_id, final String fileSuffix, final UploadDataDelegate delegate) {
    	// Order matters: the task is registered before execute(), so cancel can find it as soon as
    	// the id is returned. The 0% progress callback runs on the calling thread before any
    	// background work starts.
    	UploadData ud = new UploadData(filePath, payloadData,
    			device_id, fileSuffix, delegate);
        
        synchronized (UploadData.class) {
            if (gActiveUploadsDict == null) gActiveUploadsDict = new JSONObject();
        
            try { 
                // Any exception from put is ignored; the task still runs, but cancel would then
                // not find it.
                gActiveUploadsDict.put(ud.getUploadIdAsString(), ud);
            }
            catch (Exception e) {}
        }
        
        ud.reportProgress(0);
        ud.execute();
        
        return ud.getUploadId();
    }
    
    /**
     * Remove the upload task with the given ID from the active uploads.
     */
    public static void cancel(int sessionId) {
        UploadData ud = null;
        try {
            // The id is looked up as its decimal string. If the registry is null or has no such
            // key, the exception is swallowed and ud stays null, so nothing is removed; on a hit,
            // the entry is removed.
            ud = (UploadData)gActiveUploadsDict.get(String.valueOf(sessionId));
            ud.cancel();
        } catch (Exception e) {}
        
        if (ud != null) ud.removeFromActiveUploadsDict();
    }
    
    private void cancel() {
    }
    
    private int getUploadId() { return mUploadId; }
    private String getUploadIdAsString() { return Integer.toString(mUploadId); }
    
    /**
     * Calls the delegate on whatever thread invokes this: the caller's thread from upload, and the
     * background thread from doInBackground.
     */
    private void reportProgress(final int progress) {
    	mDelegate.onUploadProgress(progress, mUploadId);
    }
    
	/**
	 * Performs the upload. Called on a background thread by the Android framework.
	 */
	@Override
	protected Long doInBackground(final String... params) {
        // params are ignored; all input comes from fields. success becomes true only on a 200
        // response whose body contains "http", and that body is passed on as the URL.
        boolean success = false;
        
    	final String server = Storage.getState("app", "server");
    	final String urlStr = server + "/api/v2";
        
        HttpURLConnection connection = null;
        String urlFromResponse = "";
      	
        try { 
            // Construct the request arguments and header.
            URL url = new URL(urlStr);
            connection = (HttpURLConnection)url.openConnection();

            // The header is a single JSON-like line ending in a newline, and the payload bytes
            // follow right after that newline in the same body.
            String rawRequestString = "{" +
            "action: 'Upload', " +
            "data: {command: 'upload', device_id: '" + mDeviceId + "', fileSuffix: '" + mFileSuffix + "'}}\n" ;
            // Encoded with the platform default charset, and its byte length counts toward the
            // fixed content length.
            byte[] argsByteArray = rawRequestString.getBytes();
            
            // Prepare the connection
            connection.setDoOutput(true);
            connection.setConnectTimeout( 20000 );
            
            long TOTAL_LENGTH = 0;  // the total body size
            int MAX_BUFFER_SIZE = 32768;
            // For a byte-array source, header and payload are copied into one array so the exact
            // length is known. For example, a 60-byte header and a 1000-byte payload give a
            // 1060-byte body written in one call, with no intermediate progress reported.
            if (mPayloadByteArray != null) {
            	byte[] HTTPBodyByteArray = new byte[argsByteArray.length + mPayloadByteArray.length];
            	System.arraycopy(argsByteArray, 0, HTTPBodyByteArray, 0, argsByteArray.length);
            	System.arraycopy(mPayloadByteArray, 0, HTTPBodyByteArray, argsByteArray.length, mPayloadByteArray.length);
                
                connection.setFixedLengthStreamingMode( HTTPBodyByteArray.length );
                connection.getOutputStream().write(HTTPBodyByteArray);
            } else if (mFilePath != null) {                                
                File file = new File(mFilePath);
                FileInputStream fileInputStream = new FileInputStream(file);
                mFileInputStream = new BufferedInputStream(fileInputStream);
                
                mFilePath = null;
                
                // Total length is header plus file size. In fixed-length mode the bytes written
                // must match this exactly, so the file must not change size during the upload.
                TOTAL_LENGTH = argsByteArray.length + file.length();  
                connection.setFixedLengthStreamingMode( (int)TOTAL_LENGTH );
                
                BufferedOutputStream HTTPBody = new BufferedOutputStream(connection.getOutputStream());
                HTTPBody.write(argsByteArray);  // write header
                // Example: a 100-byte header and a 9,900-byte file give a TOTAL_LENGTH of 10,000;
                // the header share rounds to 1, and min with 1 keeps this first report at no more
                // than 1.
                int percent_uploaded = (int)Math.round(100.0 * argsByteArray.length/(float)TOTAL_LENGTH);
                percent_uploaded = Math.min(percent_uploaded, 1);
                reportProgress(percent_uploaded);
        
                long total_bytes_written = argsByteArray.length; // the length of the header
                
                // The buffer is 32 KB, or the whole body if that is smaller; a 10,000-byte body is
                // read in 10,000-byte chunks.
                int bufferSize = (int)Math.min(TOTAL_LENGTH, MAX_BUFFER_SIZE);
                
                // create a buffer that holds the file data
                byte[] buffer = new byte[bufferSize];             
                int bytesRead = 0;
                // Progress counts the header bytes too, so the final chunk reaches round(100 *
                // TOTAL / TOTAL) = 100. The loop stops at end of stream, when read returns -1.
                while ( (bytesRead = mFileInputStream.read(buffer, 0, bufferSize)) > 0) {
                    //send data output stream (to server)
                    HTTPBody.write(buffer, 0, bytesRead);
                    total_bytes_written += bytesRead;
                    
                    percent_uploaded = (int)Math.round(100.0 * total_bytes_written/(float)TOTAL_LENGTH);
                    reportProgress(percent_uploaded);
                }
                
                mFileInputStream.close();
                    
                HTTPBody.flush();
                HTTPBody.close();
            } else {
                FPAPI.fpLog('e', TAG, "something is wrong: there were neither byteArray nor file to upload");
            }

            // Get the HTTP response from the server
            int http_status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, leaves success false and the
            // URL empty.
            if (http_status != 200) {
                FPAPI.fpLog('d', TAG, "error in upload. response code is " + http_status);
            } else {
                InputStream inputStream = new BufferedInputStream( connection.getInputStream() );
                final String responseString = readStream( inputStream );
                // The body is accepted as the uploaded file's URL if it contains "http" anywhere,
                // and it is passed on unparsed.
                if (responseString.indexOf("http") != -1) {
                    success = true;
                    urlFromResponse = responseString;
                    reportProgress(100);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a bad URL, a timeout, a missing file or an I/O error, is logged
            // and falls through to the completion callback with success false.
            FPAPI.fpLog('e', TAG, "Exception in UploadData::upload():", e);
        } finally {
            if (connection != null) connection.disconnect();
            try { if (mFileInputStream != null) mFileInputStream.close(); } catch (IOException e) {}
        }
        
        // Completion is reported on the background thread, not in onPostExecute, so delegate code
        // runs off the UI thread. The task then unregisters itself, and the returned 0 carries no
        // meaning.
        mDelegate.onUploadComplete(success, mUploadId, urlFromResponse);
        removeFromActiveUploadsDict();
        
        return 0L;
	}

	/**
	 * Converts a stream to a string
	 */
    private String readStream( InputStream is ) {
        // Reads one byte at a time from the caller's buffered stream until -1, then decodes with
        // the platform default charset. On an IOException it returns an empty string, which the
        // caller treats as failure because it lacks "http".
        String s = "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }
            s = bo.toString();
        } catch (IOException e) {
            // do nothing
        }
        return s;
    }
    
    /**
     * Drops this task's entry and resets the registry to null once it is empty, so the next upload
     * recreates it. Removing an id that is already gone changes nothing.
     */
    private void removeFromActiveUploadsDict() {
        synchronized (UploadData.class) {
            if (gActiveUploadsDict != null) {
            	gActiveUploadsDict.remove( getUploadIdAsString() );
            	if (gActiveUploadsDict.length() == 0) {
                    gActiveUploadsDict = null;
            	}
            }
        }
    }
    
}
