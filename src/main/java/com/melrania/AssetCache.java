/*
 * Copies entries out of the zip that FileUtils supplies into a cache directory under the
 * non-assets location, and looks up files already cached there. getCachePath works out that
 * directory once and remembers it, and both public methods build their paths by appending to it.
 * cacheAssetFile reads the whole entry into memory before writing it out. When caching fails for a
 * path containing image-info.js, a one-space file is written instead and no exception is thrown.
 */
package com.melrania;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssetCache {

	private static final String TAG = "AssetCache";

	/**
	 * Stays null until a getCachePath call succeeds, so a failed location lookup is tried again on
	 * the next call.
	 */
	private static String cachePath = null;

	/**
	 * ends with a '/' so subpaths can be appended directly
	 */
	private static String getCachePath() throws FileNotFoundException {
		if (cachePath != null) {
			return cachePath;
		}

		String filesLocation = FileUtils.getFpNonAssetsPath();
		if (filesLocation == null) {
			throw new FileNotFoundException("Unable to get the non assets file location");
		}
		 	
		cachePath = filesLocation + "Fingerprint.cache/";
		
		return cachePath;
	}

	public static File loadCacheFile(String filePath) {
		File cacheFile = null;
		try {
			// Returns null both when the file is absent and when the cache directory cannot be
			// resolved, so callers cannot tell the two apart.
			cacheFile = new File(getCachePath() + filePath);
			if (!cacheFile.exists()) {
				cacheFile = null;
			}
		} catch (FileNotFoundException e) {
		}

		return cacheFile;
	}

	public static void cacheAssetFile(String assetFilePath, String cacheFilePath) throws IOException {
		FPAPI.fpLog('d', TAG, "caching asset <" + assetFilePath + "> at <" + cacheFilePath + ">");

		// Strips one leading slash so the name matches a zip entry name, e.g. "/img/a.png" becomes
		// "img/a.png"; an empty path throws StringIndexOutOfBoundsException here, which the
		// IOException handler below does not catch.
		if (assetFilePath.charAt(0) == '/') {
			assetFilePath = assetFilePath.substring(1, assetFilePath.length());
		}

		try {
			ZipFile zipFile =  FileUtils.getFpZip();
			ZipEntry zipFileEntry = zipFile.getEntry(assetFilePath);
			if (zipFileEntry == null) {
				throw new FileNotFoundException("Missing file: <" + assetFilePath + ">");
			}
			InputStream is = zipFile.getInputStream(zipFileEntry);
			int bytesPerStep = 1024;
			// getSize returns -1 when the size is unknown, and Math.max then picks 1024; a
			// 3000-byte entry gets a 3000-byte buffer.
			int size = (int)zipFileEntry.getSize();
			// a zero-length buffer would never reach end of stream
			byte[] buf = new byte[Math.max(size, bytesPerStep)];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();  
			int readNumBytes = 0;
			while ((readNumBytes = is.read(buf, 0, buf.length)) != -1) {  
				bos.write(buf, 0, readNumBytes);  
			}  
			bos.flush();  
			buf = bos.toByteArray();
			is.close();

			File file = new File(getCachePath() + cacheFilePath);
			File parentDir = file.getParentFile();
			// The result of mkdirs is not checked; if the directory cannot be made, the
			// FileOutputStream below throws instead.
			parentDir.mkdirs();
			FileOutputStream out = new FileOutputStream(file.getAbsolutePath());

			try {
				out.write(buf);
			} finally {
				out.close();
			}

		} catch (IOException e) {
			// Any IOException lands here, including a missing entry, a read failure or a write
			// failure; only paths containing image-info.js are rescued.
			if (cacheFilePath.contains("image-info.js"))
			{
				FPAPI.fpLog('e', TAG, "MISSING image-info.js FILE, but allowing to run " + cacheFilePath);
				File file = new File(getCachePath() + cacheFilePath);
				File parentDir = file.getParentFile();
				parentDir.mkdirs();
				FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
				
				byte[] junkData = {' '};
				out.write(junkData);
				out.close();
				
				return;				
			}
			
			// The thrown exception carries only the asset path, not the underlying cause.
			throw new IOException("Unable to cache asset file <" + assetFilePath + ">");
		}
	}
}
