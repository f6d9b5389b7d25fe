/*
 * Writes leveled log lines (0 verbose, 1 info, 2 warn, 3 error) to stdout or logcat, and appends
 * them to a file with a level mark, a timestamp and, optionally, process, thread and user ids.
 * Every logging entry point ends in writeLog, which drops levels below minLevel, then does the
 * console output, then the file write. The file sits in a directory picked by getLogDir, which
 * scans storage for a writable "zlog" folder with at least 1 MiB free, caches it in logDir and
 * leaves a note in the old file when it moves. All settings and throttle timestamps are static
 * fields, and setAppContext enables the storage scan.
 */
package app.logging;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日志打印工具类：输出到控制台或logcat，并追加写入日志文件。
 * 等级：0 = [v]，1 = [i]，2 = [w]，3 = [e]
 */
public class LogUtils {

    /**
     * Size limit in bytes: 150 * 1024 * 1024 = 157,286,400. writeLog deletes the file once it is
     * larger than this, and a value of 0 or less turns the check off.
     */
    private static long maxFileSize = 150*1024*1024; // 日志文件最大大小

    /**
     * 输出到控制台，否则输出到logcat
     */
    private static boolean printToStdout = false;
    /**
     * Only consulted when printToStdout is false, because writeLog sends console output to one of
     * the two, never both.
     */
    private static boolean logcatEnabled = true;

    /**
     * Switches the file half of writeLog on or off independently of the console output.
     */
    private static boolean fileLogEnabled = true;
    /**
     * Used as the name inside the resolved log directory and, with useRelativePath, on its own
     * relative to the working directory.
     */
    private static String logFileName = "silog.txt";

    /**
     * 默认显示进程号
     */
    public static boolean includeProcessIds = true;

    /**
     * Stays null until setAppContext runs; without it getLogDir skips the storage scan and goes
     * straight to logDir or the external-storage fallback.
     */
    private static Context appContext;
    /**
     * getLogDir keeps a preset or cached value as long as it has at least 1 MiB free.
     */
    public static File logDir; // 自定义日志文件保存目录

    private static boolean fallbackWarn = false; // 为true时非error等级的logcat输出统一按warn
    private static boolean errorMode = false; // 为true时logcat输出统一按error
    /**
     * Compared against the numeric level in writeLog, so a value of 2 drops levels 0 and 1 from
     * the console and the file alike.
     */
    static int minLevel = 0; // 最小日志等级

    /**
     * When true, the file is resolved by bare name and the pid/tid/uid columns are left out of
     * each line.
     */
    private static boolean useRelativePath = false;

    /**
     * Shared by all tags, so a throttled warn under one tag also silences throttled warns under
     * any other tag for the window.
     */
    private static long lastThrottledTime = 0;

    /**
     * Kept apart from lastThrottledTime so that reports of failed file writes are throttled
     * independently of throttled warnings.
     */
    private static long lastErrorTime = 0;

    /**
     * 设置应用上下文，getLogDir据此在应用的存储中查找日志文件夹
     */
    public static void setAppContext(Context context) {
        // Stores the application-level context, so the static field does not hold on to the
        // particular component passed in.
        appContext = context.getApplicationContext();
    }

    /**
     * 以error等级（[e]）记录到默认日志文件
     *
     * @param tag
     * @param output
     */
    public static void logError(String tag, String output) {
        logToDefaultFile(3, tag, output);
    }

    /**
     * 以warn等级（[w]）记录到默认日志文件
     *
     * @param tag
     * @param output
     */
    public static void logWarn(String tag, String output) {
        logToDefaultFile(2, tag, output);
    }

    /**
     * 以等级0（[v]）记录到默认日志文件
     *
     * @param tag
     * @param output
     */
    public static void logVerbose(String tag, String output) {
        logToDefaultFile(0, tag, output);
    }

    /**
     * Prefixes the message via formatTagged; for example, where "init" and input "ok" are logged
     * at level 3 as "-init::ok".
     */
    public static void logErrorAt(String tag, String where, String input) {
        logError(tag, formatTagged(where, input));
    }

    public static void logWarnAt(String tag, String where, String input) {
        logWarn(tag, formatTagged(where, input));
    }

    public static void logVerboseAt(String tag, String where, String input) {
        logVerbose(tag, formatTagged(where, input));
    }

    /**
     * Null arguments show up as the text "null" through string concatenation.
     */
    static String formatTagged(String where, String input) {
        return "-" + where + "::" + input;
    }

    /**
     * 按指定等级打印tag和output
     *
     * @param type
     * @param tag
     * @param output
     */
    public static void logLevel(int type, String tag, String output) {
        // Level 1 goes through the throttled path, which logs as warn. Any value other than 1, 2
        // or 3, including 0, is also logged as warn, so this method never produces [v] or [i]
        // lines.
        switch (type) {
            case 1:
                logThrottled(tag, output);
                break;
            case 2:
                logWarn(tag, output);
                break;
            case 3:
                logError(tag, output);
                break;
            default:
                logWarn(tag, output);
                break;
        }
    }

    /**
     * Uses a fixed 5000 ms window. Like the other throttled methods it synchronizes on the class,
     * so the time check and the update happen together.
     */
    public synchronized static void logThrottled(String tag, String output) {
        logWarnThrottled(tag, output, 5000L);
    }

    /**
     * 在throttleMillis时间内最多记录一次warn日志
     */
    public synchronized static void logWarnThrottled(String tag, String output, long throttleMillis) {
        long now = System.currentTimeMillis();
        // Strictly greater: with a 5000 ms window, a call exactly 5000 ms after the last logged
        // one is dropped and one at 5001 ms is written. Dropped messages are lost, not queued.
        if (now - lastThrottledTime > throttleMillis) {
            // The stamp is set before logging, and the whole write, including the file append,
            // runs while holding the class lock.
            lastThrottledTime = now;
            logWarn(tag, output);
        }
    }

    public synchronized static void logThrottledAt(String tag, String where, String input) {
        logWarnThrottled(tag, formatTagged(where, input), 5000L);
    }

    static void logToDefaultFile(int type, String tag, String output) {
        // Resolves the file anew on each call, so getLogDir's free-space check and directory
        // switch run for every line.
        writeLog(type, tag, output, getLogFile());
    }

    /**
     * 按类型记录日志
     *
     * @param type
     * @param tag
     * @param output
     * @param file
     */
    public static void writeLog(int type, String tag, String output, File file) {

        // Filtering comes first, so levels below minLevel reach neither the console nor the file.
        if (type < LogUtils.minLevel) {
            return;
        }

        // 若未输入Tag, 赋默认标签 "LogUtils"
        if (tag == null || tag.length()==0) {
            tag = "LogUtils";
        }

        // 空log, 赋空串避免空指针
        if (output == null || output.length()==0) {
            output = "";
        }

        // 输出到控制台
        if (LogUtils.printToStdout) {
            System.out.println(tag + ": " + output);
        }

        // 输出到日志系统logcat
        else if (logcatEnabled) {
            // realType only affects logcat; the file mark below still uses the original type.
            // errorMode wins when both modes are set.
            int realType = type;
            // 根据模式决定logcat输出的等级
            if (isErrorMode()) { // 以error级别记录任何log
                realType = 3;
            } else if (isWarnMode()) { // 非error级别的记录为warn
                switch (type) {
                    case 3:
                        realType = 3;
                        break;
                    default:
                        realType = 2;
                        break;
                }
            }
            logToLogcat(realType, tag, output);
        }

        if (fileLogEnabled) { // 记录到具体的日志文件
            // A null file comes from getLogDir finding no directory; only a short notice is
            // printed and nothing is written.
            if (file == null) {
                if (LogUtils.printToStdout) {
                    System.out.println(tag + ": log 2 null file");
                } else if (logcatEnabled) {
                    logToLogcat(2, tag, "log 2 null file");
                }
                return;
            }

            // 超过上限则删除日志文件
            if (maxFileSize > 0 && file != null && file.exists() && file.isFile() && file.length() > maxFileSize) {
                if (LogUtils.printToStdout) {
                    System.out.println("LogUtils log(type, tag, outPut, file) log文件大小已达上限，删除重新写入...");
                }
                if (logcatEnabled) {
                    logToLogcat(2, "LogUtils", "log(type, tag, outPut, file) log文件大小已达上限，删除重新写入...");
                }
                // The size is checked before this line is added, so the file can pass the limit by
                // one line before the next call deletes it and starts over.
                file.delete();
            }

            // 输出到具体log文件
            String mark = "";
            // 等级标志
            switch (type) {
                case 1:
                    mark = "[i]";
                    break;
                case 2:
                    mark = "[w]";
                    break;
                case 3:
                    mark = "[e]";
                    break;
                default:
                    mark = "[v]";
                    break;
            }

            FileOutputStream fos = null;
            try {
                // 确保目录存在
                ensureDirectory(file.getParentFile());
                fos = new FileOutputStream(file, true); // 追加写入文件（append)
                // 配置日期格式化实例
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // 获取当前日期时间
                String dateStr = sdf.format(new Date());

                String outPutStr = "";

                // With ids, a line reads [w]|yyyy-MM-dd HH:mm:ss|pid|tid|uid|tag|message followed
                // by CRLF; without them the three id columns are absent.
                if (!useRelativePath && LogUtils.includeProcessIds) {
                    int pid = android.os.Process.myPid(); // 进程id
                    int tid = android.os.Process.myTid(); // 当前线程id
                    int uid = android.os.Process.myUid(); // 当前app的uid
                    outPutStr = mark + "|" + dateStr + "|" + pid + "|" + tid + "|" + uid + "|" + tag + "|" + output + "\r\n";
                } else {
                    outPutStr = mark + "|" + dateStr + "|" + tag + "|" + output + "\r\n";
                }

                // Encodes with the platform default charset, so how non-ASCII text is stored
                // depends on the device setting.
                byte[] bytes = outPutStr.getBytes();
                fos.write(bytes, 0, bytes.length);
                fos.flush();
            } catch (Exception e) {
                // Errors such as a missing directory or missing permission are reported and not
                // rethrown; the logcat report is limited to one per 5000 ms.
                if (LogUtils.printToStdout) {
                    System.out.println("log(type, tag, outPut, file) log 2 file might not working, no permission? Exception: " + e);
                }
                if (logcatEnabled) {
                    logErrorThrottled(tag, "log(type, tag, outPut, file) log 2 file might not working, no permission? Exception: " + e, 5000);
                }
            } finally {
                // A close failure is ignored because the bytes were already flushed.
                if (null != fos) {
                try {
                    fos.close();
                } catch (IOException ex) {

                }
                }
            }
        }
    }

    /**
     * Writes straight to logcat instead of going through writeLog, so reporting a failed file
     * write does not start another file write.
     */
    private synchronized static void logErrorThrottled(String tag, String err, long throttleMillis) {
        long now = System.currentTimeMillis();
        if (now - lastErrorTime > throttleMillis) {
            lastErrorTime = now;
            logToLogcat(3, tag, err);
        }
    }

    /**
     * 输出到日志系统logcat
     *
     * @param type
     * @param tag
     * @param output
     */
    private static void logToLogcat(int type, String tag, String output) {
        // Values outside 1–3, including 0 and negatives, map to verbose.
        switch (type) {
            case 1:
                Log.i(tag, output);
                break;
            case 2:
                Log.w(tag, output);
                break;
            case 3:
                Log.e(tag, output);
                break;
            default:
                Log.v(tag, output);
                break;
        }
    }

    /**
     * 获取默认的日志文件路径
     *
     * @return 日志文件
     */
    public static File getLogFile() {
        // With useRelativePath the directory lookup is skipped entirely, so no storage scan or
        // directory switch takes place.
        return resolveLogFile(useRelativePath?null:getLogDir());
    }

    private static File resolveLogFile(File logFileDir) {
        if (useRelativePath) {
            // Resolved against the process working directory, not against any app storage.
            return new File(logFileName);
        }
        if (logFileDir == null) {
            return null;
        } else {
            // 获取默认的日志文件路径
            return new File(logFileDir, logFileName);
        }
    }

    /**
     * 获取默认的日志文件夹
     *
     * @return
     */
    public static File getLogDir() {
        // 1024*1024 = 1,048,576 bytes. getFreeSpace returns 0 when a path cannot be queried, so an
        // unreadable logDir also falls through to the scan.
        if (logDir != null && getFreeSpace(logDir.getAbsolutePath()) >= 1024*1024) {
            return logDir;
        }

        File logFileDir = null;

        if (appContext != null) {
            logFileDir = findWritableDir(appContext, "zlog", 1024*1024);
        }

        if (logFileDir == null) {
            // When the scan finds nothing, an existing logDir is kept even with less than 1 MiB
            // free.
            if (logDir != null)
                return logDir;
            try {
                // 备用：外部存储根目录下的zlog文件夹
                logFileDir = new File(Environment.getExternalStorageDirectory(), "zlog");// 日志文件夹
                // The result is ignored, so the fallback folder is adopted even if it could not be
                // created; writeLog tries to create the parent directory again before each write.
                ensureDirectory(logFileDir);
            } catch (Exception e) {
                if (LogUtils.printToStdout) {
                    System.out.println("getLogFileDir() substitute Exception: " + e);
                } else if (logcatEnabled) {
                    Log.e("LogUtils", "getLogFileDir() substitute Exception: " + e);
                }
            }
        }

        // Reached only when the scan found nothing and the fallback threw; logDir is null here, so
        // the caller gets null.
        if (logFileDir == null) {
            return logDir;
        } else {
            // 记录日志文件夹改变情况
            if (logDir == null) { // 刚开始的时候
                logDir = logFileDir;
            } else if (!logDir.equals(logFileDir)) {
                // The note goes into the old directory's file before logDir changes, so a reader
                // of the old file learns where later lines went.
                onDirChange(logDir, logFileDir);

                // 记录到新日志文件夹下
                logDir = logFileDir;
            }
        }

        return logDir;
    }

    private static void onDirChange(File lastDir, File logFileDir) {
        File lastLog = new File(lastDir, logFileName);
        // Passing the old file directly keeps writeLog from calling getLogDir again. Because the
        // note is level 1, a minLevel of 2 or more suppresses it.
        writeLog(1, "LogUtils", formatTagged("onDirChange(last, curr)", "后续log已迁移至： " + logFileDir), lastLog);
    }

    /**
     * 获取日志级别为ERROR模式的状态
     *
     * @return 当前是否为ERROR模式级别
     */
    public static boolean isErrorMode() {
        return errorMode;
    }

    public static boolean isWarnMode() {
        return fallbackWarn;
    }

    /**
     * Returns the first candidate, in listLogDirs order, whose free space meets the threshold;
     * returns null if none does or the list is null.
     */
    private static File findWritableDir(Context context, String folderName, long freeSpace) {
        File[] dirs = listLogDirs(context, folderName);
        if (dirs != null) {
            for (int i = 0;i<dirs.length;i++) {
                File f = dirs[i];
                if (f == null) {
                    continue;
                }
                long free = getFreeSpace(f.getAbsolutePath());
                if (free >= freeSpace) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * For each storage root it uses root/folderName if that exists or can be created and is
     * writable, else root/Android/data/<package>/files/folderName. It then appends the app's
     * external files dirs from the support library. Paths are de-duplicated by absolute path, an
     * error on one root skips only that root, and an empty result comes back as null rather than
     * an empty array.
     */
    private static File[] listLogDirs(Context context, String folderName) {
        File[] result = null;
        try {
            List<File> cdirs = new ArrayList<>();
            List<String> storagePaths = getStorageRoots(context);

            if (storagePaths != null && storagePaths.size() >= 1) {
                for (int i = 0;i<storagePaths.size();i++) {
                    try {
                        String path = storagePaths.get(i);

                        // 在存储根目录下寻找folderName文件夹
                        boolean isWritableDir = false;
                        File dir = new File(path, folderName);
                        if (!dir.exists()) {
                            // The mkdirs result is not checked here; the exists() test below
                            // decides.
                            mkdirs(dir);
                        }
                        if (dir.exists() && dir.canWrite()) {
                            isWritableDir = true;
                        }

                        if (isWritableDir) {
                            addFileUnique(cdirs, dir);
                            continue;
                        }

                        // 在存储的 Android/data/<包名>/files下寻找 folderName文件夹
                        dir = joinPath(new File(path), "Android", "data", context.getPackageName(), "files", folderName);
                        if (!dir.exists()) {
                            mkdirs(dir);
                            if (!dir.exists())
                                continue;
                        }
                        if (dir.canWrite()) {
                            addFileUnique(cdirs, dir);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // 通过support库补充外部文件目录
            if (hasMethod("android.support.v4.content.ContextCompat", "getExternalFilesDirs", Context.class, String.class)) {
                // The reflection check keeps this step from running when the support class or
                // method cannot be found at runtime.
                try {
                    File[] externalDirs = null;
                    try {
                        externalDirs = ContextCompat.getExternalFilesDirs(context, folderName);
                    } catch (Exception e) {
                    }

                    // If the call above threw, externalDirs is null. The outer catch then skips this step.
                    for (int i = 0;i<externalDirs.length;i++) {
                        // addFileUnique skips null entries, which getExternalFilesDirs returns for
                        // storage that is not available.
                        addFileUnique(cdirs, externalDirs[i]);
                    }
                } catch (Exception e) {
                }
            }

            // 拼装
            if (cdirs != null && cdirs.size() > 0) {
                result = new File[cdirs.size()];
                for (int i = 0;i<cdirs.size();i++) {
                    result[i] = cdirs.get(i);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Primary external storage is added first, so it is tried before other volumes; duplicates are
     * dropped by exact string match.
     */
    private static List<String> getStorageRoots(Context context) {
        List<String> storagePaths = null;
        try {
            storagePaths = new ArrayList<>();
            try {
                // 默认的外部存储
                File extStorageDirectory = Environment.getExternalStorageDirectory();
                if (extStorageDirectory != null) {
                    addPathUnique(storagePaths, extStorageDirectory.getAbsolutePath());
                }
            } catch (Exception e) {

            }
            // sd卡列表，有可能包括usb等
            List<String> volumePaths = getVolumePaths(context);
            addAllPaths(storagePaths, volumePaths);
        } catch (Exception e) {

        }
        return storagePaths;
    }

    // 获取所有外部存储列表，可能包括U盘
    private static List<String> getVolumePaths(Context context) {
        List<String> results = null;
        try {
            // Reaches StorageManager.getVolumeList and StorageVolume.getPath through reflection. A
            // failure before the loop yields null, which addAllPaths ignores; a failure inside the
            // loop keeps the paths collected so far.
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method m = storageManager.getClass().getMethod("getVolumeList");
            Object invoke = m.invoke(storageManager);

            Class<?> volumeInfoClass = Class.forName("android.os.storage.StorageVolume");

            m = volumeInfoClass.getMethod("getPath");
            int len = Array.getLength(invoke);
            results = new ArrayList<>();
            for (int i = 0;i<len;i++) {
                addPathUnique(results, (String) m.invoke(Array.get(invoke, i)));
            }
        } catch (Exception e) {

        }
        return results;
    }

    @SuppressLint("NewApi")
    private static long getFreeSpace(String path) {
        long freeSpace = 0;
        try {
            StatFs stat = new StatFs(path);
            // API 18 and later have getAvailableBytes. Older versions multiply block size by
            // available blocks, cast to long first because, for example, 4096 * 600,000 =
            // 2,457,600,000 would overflow an int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                freeSpace = stat.getAvailableBytes();
            } else {
                freeSpace = ((long) stat.getBlockSize()) * stat.getAvailableBlocks();
            }
        } catch (Exception e) {
        }
        // 0 after any error, which callers treat as not enough space.
        return freeSpace;
    }


    /**
     * A null parent makes the first child the root, so joinPath(null, "a", "b") gives a/b; null
     * children after that are skipped.
     */
    public static File joinPath(File parent, String... childs) {
        File result = parent;
        if (childs == null)
            return result;
        for (String child : childs) {
            if (result == null) {
                result = new File(child);
            } else if(child != null) {
                result = new File(result, child);
            }
        }
        return result;
    }

    /**
     * 在文件组中添加不同的文件
     *
     * @param cdirs
     * @param dir
     */
    public static void addFileUnique(List<File> cdirs, File dir) {
        if (cdirs == null || dir == null) {
            return;
        }
        // Comparing absolute paths makes a relative File and an absolute File for the same
        // location count as one; the scan is linear in the list size.
        String path = dir.getAbsolutePath();
        if (path == null) {
            return;
        }
        for (int i = 0;i<cdirs.size();i++) {
            File exist = cdirs.get(i);
            if (exist != null) {
                if (path.equals(exist.getAbsolutePath())) {
                    return;
                }
            }
        }
        cdirs.add(dir);
    }

    private static boolean ensureDirectory(File dir) {
        // Context.class is used as a lock, so directory creation here is serialized with any other
        // code in the process that synchronizes on it.
        return mkdirsLocked(dir, Context.class);
    }

    private static boolean mkdirsLocked(File dir, Object lock) {
        if (dir == null) return false;
        // Checked first because mkdirs returns false for a directory that already exists, which
        // would otherwise look like a failure.
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }
        if (lock == null) {
            return dir.mkdirs();
        } else {
            synchronized (lock) {
                return dir.mkdirs();
            }
        }
    }


    private static boolean mkdirs(File dir) {
        return dir.mkdirs();
    }

    private static void addPathUnique(List<String> storagePaths, String path) {
        if (storagePaths == null || TextUtils.isEmpty(path)) {
            return;
        }
        // contains uses String.equals, so two paths that differ only by a trailing slash are both
        // kept.
        if (storagePaths.contains(path)) {
            return;
        }
        storagePaths.add(path);
    }

    /**
     * 先全部保存， 后续再检查有效性！
     */
    private static void addAllPaths(List<String> results, List<String> volumePaths) {
        // Null lists are ignored, so a failed volume lookup leaves the roots collected so far
        // unchanged.
        if (results == null || volumePaths == null) {
            return;
        }
        for (int i = 0;i<volumePaths.size();i++) {
            addPathUnique(results, volumePaths.get(i));
        }
    }

    private static boolean hasMethod(String classname, String methodName, Class<?>... parameterTypes) {
        try {
            Class<?> clazz = Class.forName(classname);
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones; a missing class or method gives false.
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            if (method != null) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
}
