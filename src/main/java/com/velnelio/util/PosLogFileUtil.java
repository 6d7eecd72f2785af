/*
 * Lists and uploads log files kept in one directory on external storage. logDirList reports every
 * plain file except the .zip copies, with its size, modification time and a type taken from its
 * name. uploadLogs reads JSON parameters and looks for a "client" file with exactly the requested
 * name. It passes that file to uploadAppLog, which gzips a copy into the same directory and posts
 * it asynchronously with OkHttp. uploadLogs then blocks on a latch until a callback has written
 * the outcome into the returned JSONObject and deleted the copy.
 */
package com.velnelio.util;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosLogFileUtil {

    private static final Logger log = LoggerFactory.getLogger(PosLogFileUtil.class);

    /**
     * Gzip-compresses logFile into the log directory, then posts it as a multipart form
     * asynchronously. If anything fails before the call is queued, callback's onFailure gets the
     * error.
     */
    public static void uploadAppLog(String field, String serverUrl, String posLogId, String posSerialNo, File logFile, Callback callback) {
        try {
            // The compressed copy goes next to the original: "client.log" becomes
            // "client.log.zip". Because it ends in .zip, logDirList leaves it out of its list.
            File zipFile = new File(logPath() + File.separator + logFile.getName() + ".zip");
            FileOutputStream logOutputStream = new FileOutputStream(zipFile);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(logOutputStream);
            FileInputStream fileInputStream = new FileInputStream(logFile);
            byte[] buffer = new byte[2048];// 2k
            int n = 0;
            // read returns the number of bytes filled, up to 2048, or -1 at the end of the file;
            // only those n bytes are compressed.
            while (-1 != (n = fileInputStream.read(buffer))) {
                gzipOutputStream.write(buffer, 0, n);
            }
            // Closing the gzip stream writes its trailer, so the file is complete before the
            // request body reads it from disk.
            gzipOutputStream.close();
            logOutputStream.close();
            fileInputStream.close();
            // The form carries posSerialNo as both terminalNo and stationCode. The file itself is
            // sent under the caller-given field name, with no media type.
            OkHttpClient client = new OkHttpClient();
            // 创建 MultipartBody
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("terminalNo", posSerialNo)
                    .addFormDataPart("stationCode", posSerialNo)
                    .addFormDataPart("fileName", zipFile.getName())
                    .addFormDataPart("posLogId", posLogId)
                    .addFormDataPart(field, zipFile.getName(), RequestBody.create(zipFile, null)).build();
            // The modification time in milliseconds is sent as a decimal string, so 1700000000000
            // becomes "1700000000000".
            String lastModified = logFile.lastModified() + "";
            Request request = new Request.Builder()
                    .addHeader("Connection", "keep-Alive")
                    .addHeader("terminalNo", posSerialNo)
                    .addHeader("stationCode", posSerialNo)
                    .addHeader("fileName", zipFile.getName())
                    .addHeader("lastModified", lastModified)
                    .url(serverUrl)
                    .post(body)
                    .build();
            // enqueue returns at once and the callback runs later on an OkHttp thread. The .zip
            // copy stays on disk for the callback to remove.
            client.newCall(request).enqueue(callback);
        } catch (Throwable e) {
            log.error("上传日志文件失败", e);
            // Any failure before the call is queued still reaches the callback. Call is null here,
            // so a callback must not use it.
            callback.onFailure(null, new IOException(e));
        }
    }

    /**
     * The log directory is "com.velnelio/logs" under the external storage root.
     */
    public static String logPath() {
        // The File is concatenated through its path string, giving "<root>/com.velnelio/logs".
        return Environment.getExternalStorageDirectory() +
                File.separator + "com.velnelio" + File.separator + "logs";
    }

    /**
     * 获取日志文件
     *
     * @param sucess 成功返回标识
     * @return 返回信息(ret: 成功时为sucess, 2:表示失败)
     */
    public static JSONObject logDirList(int sucess) {
        log.info("获取日志文件");
        JSONObject ret = new JSONObject();
        String logPath = logPath();
        File dir = new File(logPath);
        File[] logFiles = dir.listFiles();
        if (logFiles == null) { // 目录不存在或无法读取时得到的是null
            log.info("不存在日志文件");
            ret.put("ret", 2);
            ret.put("msg", "不存在日志文件");
        } else {
            List<Object> datas = new ArrayList<Object>();
            for (int i = 0; i < logFiles.length; i++) {
                // Subdirectories are skipped, so only regular files are listed.
                if (logFiles[i].exists() && logFiles[i].isFile()) {
                    // 不显示已归档文件
                    if (logFiles[i].getName().endsWith(".zip")) {
                        // deleteOnExit only schedules deletion for when the VM terminates. Until
                        // then, leftover copies stay on disk but are hidden from the list.
                        logFiles[i].deleteOnExit();
                    } else {
                        Map<String, Object> data = new HashMap<String, Object>();
                        data.put("name", logFiles[i].getName());
                        data.put("size", logFiles[i].length());
                        data.put("lastModified", logFiles[i].lastModified());
                        // "server" is tested first, so a name holding both words, such as
                        // "server-client.log", gets type 1.
                        if (logFiles[i].getName().indexOf("server") > -1) {
                            data.put("type", 1);
                        } else if (logFiles[i].getName().indexOf("client") > -1) {
                            data.put("type", 2);
                        } else {
                            data.put("type", 0);
                        }
                        datas.add(data);
                    }
                }
            }
            ret.put("datas", datas);
            // Failure is always reported as 2, so a caller needs a sucess value other than 2 to
            // tell the outcomes apart.
            ret.put("ret", sucess);
            ret.put("msg", "获取日志文件成功");
        }
        return ret;
    }

    /**
     * 上传指定日志
     *
     * @param posSerialNo 终端号
     * @param content     json格式的文件上传参数
     * @param sucess      成功返回标识
     * @return 返回信息(ret: 成功时为sucess, 2:表示失败)
     */
    public static JSONObject uploadLogs(String posSerialNo, String content, final int sucess, String field) {
        log.info("上传日志文件");
        Map<String, Object> params = JSON.parseObject(content, Map.class);
        // uploadUrl is chosen whenever its key is present, even with a null value. serverUrl is
        // used only when the key is absent.
        final String serverUrl = (String) (!params.containsKey("uploadUrl") ? params.get("serverUrl") : params.get("uploadUrl"));
        // A missing posLogId is sent as an empty form value.
        String posLogId = params.containsKey("posLogId") ? params.get("posLogId").toString() : "";
        String fileName = (String) params.get("fileName");
        // ret is returned once the upload has finished, with the outcome that the callbacks wrote.
        final JSONObject ret = new JSONObject();
        // One count is enough: names within a directory are unique, so at most one file can match
        // and start an upload.
        final CountDownLatch done = new CountDownLatch(1);
        String logPath = logPath();
        File dir = new File(logPath);
        // 只上传client日志
        File[] logFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File paramFile) {
                return paramFile.getName().indexOf("client") > -1;
            }
        });
        if (logFiles == null) { // 目录不存在或无法读取时得到的是null
            log.info("不存在日志文件");
            ret.put("ret", 2);
            ret.put("msg", "不存在日志文件");
        } else {
            boolean found = false;
            for (int i = 0; i < logFiles.length; i++) {
                log.info("{}-->{}", logFiles[i].getName(), fileName);
                if (logFiles[i].getName().equals(fileName)) {
                    // The file is copied into a final local so the anonymous callback can rebuild
                    // the .zip path for cleanup.
                    final File file = logFiles[i];
                    log.info("upload : {}", logFiles[i].getAbsolutePath());
                    uploadAppLog(field, serverUrl, posLogId, posSerialNo, logFiles[i], new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The copy is deleted on every outcome, whether the failure came from
                            // uploadAppLog's catch or from OkHttp.
                            new File(logPath() + File.separator + file.getName() + ".zip").delete();
                            log.error("上送日志文件失败", e);
                            ret.put("ret", 2);
                            ret.put("msg", "上送日志文件失败");
                            done.countDown();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // OkHttp calls onResponse for any HTTP status; only a 2xx reply counts
                            // as success.
                            new File(logPath() + File.separator + file.getName() + ".zip").delete();
                            // Closing releases the connection. isSuccessful only checks the status
                            // code, so it still works after close.
                            response.close();
                            if (response.isSuccessful()) {
                                log.info("上送日志文件成功");
                                ret.put("ret", sucess);
                                ret.put("msg", "上送日志文件成功");
                            } else {
                                log.error("上送日志文件失败: {}", response.code());
                                ret.put("ret", 2);
                                ret.put("msg", "上送日志文件失败");
                            }
                            done.countDown();
                        }
                    });
                    found = true;
                }
            }
            if (!found) {
                ret.put("ret", 2);
                ret.put("msg", "不存在日志文件");
            } else {
                try {
                    // Blocks the calling thread until either callback counts down, and both
                    // callbacks always do. If interrupted, ret may hold no keys at all.
                    done.await();
                } catch (InterruptedException e) {
                    log.error("上送日志文件失败", e);
                }
            }
        }
        return ret;
    }

}
