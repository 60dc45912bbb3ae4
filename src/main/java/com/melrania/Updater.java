/*
 * Manages downloaded content under the Fingerprint.cache folder: it confines every caller path to
 * that folder, downloads and unzips into it, moves or deletes directories, and reports versions.
 * The singleton instance is the delegate for DownloadFile and Unzipper. Each started job registers
 * its session id in gSessions, progress callbacks are clamped and forwarded to that session's
 * FPNativeResult, and completion sends a final result and drops the session. getVersions merges
 * seed versions from the bundled zip with those of the minor and major folders, and deleteIfOlder
 * uses them to remove outdated overlays.
 */
package com.melrania;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class Updater implements DownloadFile.DownloadDelegateInterface,
        Unzipper.UnzipperDelegate {
    private static final String TAG = "Updater";
    private static Updater gInstance;
    /**
     * Maps a session id, as a decimal string, to the FPNativeResult that receives its progress;
     * null when no session is open.
     */
    static JSONObject gSessions = null;
    /**
     * JSON text of the seed versions, computed once per process from the bundled zip.
     */
    private static String gSeedVersionStr = null;

    public static Updater get() {
        if (gInstance == null) {
            gInstance = new Updater();
        }

        return gInstance;
    }

    private Updater() {
    }

    /**
     * Rejects any path that resolves outside the cache folder. Example: "minor/core" passes, while
     * "../x" canonicalises to a sibling of Fingerprint.cache and throws IllegalArgumentException.
     */
    public static String getPath(String path) {
        String s = FileUtils.getSDCardFileReferenceForNonAssetFile("")
        		.toString();
        String result = s+"/Fingerprint.cache/" + path;
        if (!isInsideFolder(s + "/Fingerprint.cache", result)) {
            throw new IllegalArgumentException("Path outside cache folder: " + path);
        }
        return result;
    }

    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // Appending the separator keeps a sibling such as "Fingerprint.cache2" from passing
            // the prefix test; a canonicalisation failure counts as outside.
            return targetPath.equals(basePath)
                    || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Appends the platform line separator after every line, the last one included, so callers trim
     * the result.
     */
    public static String readFile(String pathname) throws IOException {
        File file = new File(pathname);
        StringBuilder fileContents = new StringBuilder((int) file.length());
        Scanner scanner = new Scanner(file);
        String lineSeparator = System.getProperty("line.separator");

        try {
            while (scanner.hasNextLine()) {
                fileContents.append(scanner.nextLine() + lineSeparator);
            }

            return fileContents.toString();
        } finally {
            scanner.close();
        }
    }

    /**
     * Returns a fresh object parsed from the cached text on each call, so getVersions can add
     * "minor" and "major" entries without altering the cache. Any failure yields an empty object.
     */
    private static JSONObject getCachedSeedVersion() {
        JSONObject o = null;
        
        try {
        	if (gSeedVersionStr == null) {
        		o = new JSONObject();
        		getSeedVersion(o);
        		gSeedVersionStr = o.toString();
        	}
	        o = new JSONObject(gSeedVersionStr);
        } catch (Exception e) {
        	o = new JSONObject();
        }
        
        return o;
    }
    
    private static void getSeedVersion(JSONObject versions) {
		// Matches only top-level entries: "core/version.txt" gives "core", while "a/b/version.txt"
		// is skipped.
		Pattern pattern = Pattern.compile("^[^/]+/version.txt$");
		List<String> allMatches = new ArrayList<>();
    	ZipFile zipFile = FileUtils.getFpZip();
        Enumeration<? extends ZipEntry> e = zipFile.entries();
        while(e.hasMoreElements()) {
            ZipEntry zipEntry = e.nextElement();
            if (pattern.matcher(zipEntry.getName()).matches()) {
            	allMatches.add(zipEntry.getName().split("/")[0]);
            }
        }
        for (String item : allMatches) {
			String version = "";
			String uriPath = item+"/version.txt";
			try {
				ZipFile fpZip = FileUtils.getFpZip();
				ZipEntry entry = fpZip.getEntry(uriPath);
				InputStream assetFileStream = fpZip.getInputStream(entry);                  
				// The buffer is sized from the entry's declared size; if any step throws, the
				// version stays an empty string.
				byte[] buffer = new byte[(int) entry.getSize()];
				assetFileStream.read(buffer);
				assetFileStream.close();
				version = new String(buffer);
			} catch (Exception ex) {
			}
			
            if (version == null) {
                version = "";
            } else {
                version = version.trim();
            }

            JSONObject d = versions.optJSONObject("seed");

            if (d == null) {
                d = new JSONObject();

                try {
                    versions.put("seed", d);
                } catch (Exception ex) {
                }
            }

            try {
                // Builds {"seed": {dir: version, ...}} inside the caller's object.
                d.put(item, version);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * dir must end with a separator because names are appended directly, as getPath("minor/")
     * ensures. Returns false for a missing, unreadable or empty folder and true otherwise, even
     * when no subdirectory was recorded.
     */
    public static boolean collectVersions(JSONObject versions, String name,
            String dir) {
        String[] items = new File(dir).list();

        if (items == null) {
            return false;
        }

        if (items.length == 0) {
            return false;
        }

        for (String file : items) {
            String item = dir + file;

            File itemFile = new File(item);

            if (itemFile.isDirectory()) {
                // The substring is just the entry name, so an index of 0 means a dot-prefixed
                // name, which is skipped.
                int dotIndex = item.substring(dir.length(), item.length())
                        .indexOf(".");

                if (dotIndex == 0) {
                    continue;
                }

                String uriPath = file + "/version.txt";
                String cacheFilePath = name + "/" + uriPath;
                // The version file is read through AssetCache under name/dir/version.txt; if it is
                // not cached yet, caching is attempted once and the lookup repeated.
                File cacheFile = AssetCache.loadCacheFile(cacheFilePath);

                if (cacheFile == null) {
                    try {
                        AssetCache.cacheAssetFile(uriPath, cacheFilePath);
                        cacheFile = AssetCache.loadCacheFile(cacheFilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String version = "";

                if (cacheFile != null) {
                    try {
                        version = readFile(cacheFile.getPath());
                    } catch (IOException e) {
                    }
                }

                if (version == null) {
                    version = "";
                } else {
                    version = version.trim();
                }

                JSONObject d = versions.optJSONObject(name);

                if (d == null) {
                    d = new JSONObject();

                    try {
                        versions.put(name, d);
                    } catch (Exception ex) {
                    }
                }

                try {
                    d.put(file, version);
                } catch (Exception ex) {
                }
            }
        }

        return true;
    }

    /**
     * Creates the minor and major folders if absent so collectVersions can list them; the result
     * has the shape {"seed": {...}, "minor": {...}, "major": {...}}, each key present only when it
     * has entries.
     */
    public static JSONObject getVersions() {
        JSONObject versions = getCachedSeedVersion();

        String minor = getPath("minor/");
        File minorFile = new File(minor);
        minorFile.mkdirs();
        collectVersions(versions, "minor", minor);

		String major = getPath("major/");
        File majorFile = new File(major);
        majorFile.mkdirs();
        collectVersions(versions, "major", major);

         return versions;

    }

    public static void sessionStart(int sessionId) {
        if (gSessions == null) {
            gSessions = new JSONObject();
        }

        FPWebView.FPNativeResult nativeResult = new FPWebView.FPNativeResult();

        try {
            // A repeated id replaces the earlier result object.
            gSessions.put(Integer.toString(sessionId), nativeResult);
        } catch (Exception e) {
        }
    }

    /**
     * Expects a session registered by sessionStart. Sends 100 on success or -1 on failure with the
     * second argument false, unlike progress updates, then removes the session; the map is nulled
     * once empty so later progress calls return early.
     */
    public static void sessionEnd(boolean bSuccessful, int sessionId) {
        FPWebView.FPNativeResult nativeResult = (FPWebView.FPNativeResult) gSessions.opt(Integer
                .toString(sessionId));
        nativeResult.callback(bSuccessful ? 100 : -1, false);

        gSessions.remove(Integer.toString(sessionId));

        if (gSessions.length() == 0) {
            gSessions = null;
        }
    }

    public static void sessionProgress(int percent, int sessionId) {
        if (gSessions == null) {
            return;
        }

        FPWebView.FPNativeResult nativeResult = (FPWebView.FPNativeResult) gSessions.opt(Integer
                .toString(sessionId));

        // Capped at 99 so that 100 is reported only by sessionEnd; for example 150 becomes 99 and
        // -5 becomes 0.
        if (percent < 0) {
            percent = 0;
        } else if (percent > 99) {
            percent = 99;
        }
        
        if (nativeResult == null) {
           	FPAPI.fpLog('d', TAG, "In Updater::sessionProgress, nativeResult is null!");
        } else {
            nativeResult.callback(percent, true);
        }
    }

    @Override
    public void onDownloadProgress(int percent, int sessionId) {
        sessionProgress(percent, sessionId);
    }

    @Override
    public void onDownloadComplete(boolean bSuccessful, int sessionId) {
        sessionEnd(bSuccessful, sessionId);
    }

    /**
     * The parent folder is created before the download starts; the returned session id is then
     * registered so its callbacks reach a result object.
     */
    public static void download(String url, String path) {
        path = getPath(path);

        File pathFile = new File(path);
        String pathParent = pathFile.getParent();
        File pathParentFile = new File(pathParent);
        pathParentFile.mkdirs();

        int sessionId = DownloadFile.download(url, path, Updater.get());
        sessionStart(sessionId);
    }

    @Override
    public void onUnzipProgress(int percent, int sessionId) {
        sessionProgress(percent, sessionId);
    }

    @Override
    public void onUnzipComplete(boolean bSuccessful, int sessionId) {
        sessionEnd(bSuccessful, sessionId);
    }

    /**
     * Both the archive path and the target folder go through getPath, so neither may leave the
     * cache folder.
     */
    public static void unzip(String path, String dir) {
        path = getPath(path);
        dir = getPath(dir);

        File dirFile = new File(dir);
        dirFile.mkdirs();

        int sessionId = Unzipper.unzip(path, dir, Updater.get());
        sessionStart(sessionId);
    }

    /**
     * Returns true when nothing exists at the path; otherwise returns the result of the directory
     * or file deletion.
     */
    public static boolean deepDelete(File path) {
        boolean bResult = true;

        if (path.exists()) {
            if (path.isDirectory()) {
                bResult = Helper.deleteDirectory(path);
            } else {
                bResult = path.delete();
            }
        }

        return bResult;
    }

    /**
     * Returns true whatever the deletion result.
     */
    public static boolean deletePath(String pathRaw) {
        String path = getPath(pathRaw);
        File pathFile = new File(path);
        deepDelete(pathFile);
        return true;
    }

    /**
     * Deletes the destination first so the rename can take its place; returns the rename result.
     */
    public static boolean replaceDirectory(String dstDirRaw, String srcDirRaw) {
        String dstDir = getPath(dstDirRaw);
        String srcDir = getPath(srcDirRaw);

        File dstDirFile = new File(dstDir);
        deepDelete(dstDirFile);

        File srcDirFile = new File(srcDir);
        return srcDirFile.renameTo(dstDirFile);
    }

    /**
     * Merges srcDir into dstDir, then deletes srcDir, and always returns true.
     */
    public static boolean overlayDirectory(String dstDirRaw, String srcDirRaw) {
        String dstDir = getPath(dstDirRaw);
        String srcDir = getPath(srcDirRaw);

        File dstDirFile = new File(dstDir);
        dstDirFile.mkdirs();

        File srcDirFile = new File(srcDir);

        for (File file : Helper.deepListFiles(srcDirFile)) {
            String src = file.getAbsolutePath();
            // Maps each source file to the same relative path under dstDir. Example: srcDir
            // ".../tmp" and file ".../tmp/core/a.js" give dstDir + "/core/a.js".
            String dst = dstDir + src.substring(srcDir.length());

            File srcFile = new File(src);

            boolean bSrcIsDirectory = false;
            boolean bDstExists = false;
            boolean bDstIsDirectory = false;

            if (srcFile.exists()) {
                bSrcIsDirectory = srcFile.isDirectory();
            }

            File dstFile = new File(dst);
            bDstExists = dstFile.exists();

            if (bDstExists) {
                bDstIsDirectory = dstFile.isDirectory();

                // Two directories are merged; any other pairing, such as a file over a directory,
                // first deletes the destination.
                if (!bSrcIsDirectory || !bDstIsDirectory) {
                    deepDelete(dstFile);
                    bDstExists = false;
                }
            }

            if (bSrcIsDirectory) {
                if (!bDstExists) {
                    dstFile.mkdirs();
                }
            } else {
                // Files are moved, not copied, so the source tree holds little by the final
                // delete.
                srcFile.renameTo(dstFile);
            }
        }

        deepDelete(srcDirFile);

        return true;
    }

    public static void refresh() {
        FPAPI.get().restartWebViews(true, true);
    }

    /**
     * Only "X.Y" with two integer parts is understood: "2.10" gives 2 and 10, while "1.2.3", "" or
     * "a.b" give 0.
     */
    public static int parseVersion(String v, boolean wantMajor) {
        int r = 0;
        try {
            String[] parts = v.split("\\.");
            if (parts.length == 2) {
                if (wantMajor) {
                    r = Integer.parseInt(parts[0]);
                } else {
                    r = Integer.parseInt(parts[1]);
                }
            }
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * Compares numerically, so "1.9" is older than "1.10"; a missing version parses as 0.0, so ""
     * is older than "1.0" but "1.0" is not older than "".
     */
    public static boolean versionIsOlderThan(String versionA, String versionB) {
        int aMajor = parseVersion(versionA, true);
        int aMinor = parseVersion(versionA, false);
        int bMajor = parseVersion(versionB, true);
        int bMinor = parseVersion(versionB, false);

        boolean bIsOlder = false;

        if (aMajor < bMajor) {
            bIsOlder = true;
        } else if (aMajor == bMajor) {
            bIsOlder = (aMinor < bMinor);
        }

        return bIsOlder;
    }

    /**
     * Compares the JSON text of the current seed versions with the copy saved in the "FPSEED"
     * preferences; on a change or first run the cached "seed" folder is deleted. The current text
     * is saved in every case.
     */
    private static void deleteSeedCacheIfNeeded(JSONObject seed) {
    	FPAPI.fpLog('d', TAG, "deleteSeedCacheIfNeeded start");
    	
        SharedPreferences settings = FPAPI.get().getActivity()
        		.getSharedPreferences("FPSEED", 0);
        String lastSeed = settings.getString("version", null);
        String currentSeed = seed.toString();
	    
        FPAPI.fpLog('d', TAG, "deleteSeedCacheIfNeeded lastSeed: "+lastSeed);
    	FPAPI.fpLog('d', TAG, "deleteSeedCacheIfNeeded lastSeed: "+currentSeed);

	    if (lastSeed == null || !lastSeed.equals(currentSeed)) {
	    	// clear out any cached seed files
	    	File f = AssetCache.loadCacheFile("seed");
	    	FPAPI.fpLog('d', TAG, "deleteSeedCacheIfNeeded deleting dir: "+f);
	    	if (f != null) {
	    		Helper.deleteDirectory(f);
	    	}
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("version", currentSeed);
        editor.commit();
    }

    public static void deleteIfOlder() {
        JSONObject versions = getVersions();

        JSONObject seed = versions.optJSONObject("seed");

        if (seed == null) {
            seed = new JSONObject();
        }
        
        deleteSeedCacheIfNeeded(seed);

        JSONObject major = versions.optJSONObject("major");

        if (major == null) {
            major = new JSONObject();
        }

        JSONObject minor = versions.optJSONObject("minor");

        if (minor == null) {
            minor = new JSONObject();
        }

        // Only directories listed in the seed are checked. Example: seed "2.0", major "1.5", minor
        // "1.8" for the same dir: minor is not older than major but is older than seed, so it is
        // dropped, and major is dropped too.
        for (Iterator<String> iter = seed.keys(); iter.hasNext();) {
            String dir = iter.next();

            String seedVersion = seed.optString(dir);
            String majorVersion = major.optString(dir);
            String minorVersion = minor.optString(dir);

            if (!minorVersion.isEmpty()) {
                String path = "minor/" + dir;

                if (versionIsOlderThan(minorVersion, majorVersion)) {
                    FPAPI.fpLog('d', TAG, "Deleting older overlay(1): "
                    		+path);
                    // A null source is used here to remove the overlay folder.
                    replaceDirectory(path, null);
                }

                if (versionIsOlderThan(minorVersion, seedVersion)) {
                    FPAPI.fpLog('d', TAG, "Deleting older overlay(2): "
                    		+path);
                    replaceDirectory(path, null);
                }
            }

            if (!majorVersion.isEmpty()) {
                String path = "major/" + dir;

                if (versionIsOlderThan(majorVersion, seedVersion)) {
                	FPAPI.fpLog('d', TAG, "Deleting older overlay(3): "
                    		+path);
                    replaceDirectory(path, null);
                }
            }
        }
    }

}
