/*
 * Drives the Sunmi built-in printer. One shared instance binds to the printer service, and the
 * connection callback stores the bound SunmiPrinterService in a static field where the static
 * startPrint methods read it. Each startPrint picks the body text from one of several JSON keys on
 * the caller's thread. It then hands the whole print sequence to the shared thread pool, where
 * alignment and font size are set before each text block, so the order of calls fixes the layout.
 * connectPrintService must have finished binding before any print, since the service field stays
 * null until onConnected runs.
 */
package com.velnelio.util;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.alibaba.fastjson.JSONObject;
import com.sunmi.peripheral.printer.ICallback;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunmiUtil {

    private static final Logger log = LoggerFactory.getLogger(SunmiUtil.class);
    /**
     * Created on the first getInstance call; its constructor also rebuilds the shared static
     * callback.
     */
    private static SunmiUtil instance;
    /**
     * Static so the static startPrint methods can reach the connection made through the instance;
     * innerPrinterCallback writes it on connect and clears it on disconnect.
     */
    private static SunmiPrinterService woyouService = null;
    /**
     * Shared listener passed only to the top feed, body, QR code and bottom feed calls; every
     * other printer call passes null and reports nothing.
     */
    private static ICallback callback = null;

    private SunmiUtil() {
        init();
    }

    /**
     * Builds a callback that only logs each result the service reports; nothing goes back to the
     * caller, so a print failure reported here never reaches the Cordova reply.
     */
    private void init() {
        callback = new ICallback() {
            @Override
            public void onRunResult(boolean isSuccess) throws RemoteException {
                log.info("onRunResult: isSuccess = {}", isSuccess);
            }

            @Override
            public void onReturnString(String result) throws RemoteException {
                log.info("onReturnString: result = {}", result);
            }

            @Override
            public void onRaiseException(int code, String msg) throws RemoteException {
                log.info("onRaiseException: code = {}, msg = {}", code, msg);
            }

            @Override
            public void onPrintResult(int code, String msg) throws RemoteException {
                log.info("onPrintResult: code = {}, msg = {}", code, msg);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
    }

    /**
     * 获取实例
     */
    public static SunmiUtil getInstance() {
        // The first call creates the instance and its callback; later calls return the same
        // object.
        if (instance == null) {
            instance = new SunmiUtil();
        }
        return instance;
    }


    /**
     * 连接打印服务
     */
    public void connectPrintService(Context context) {
        // Binding is asynchronous, so the service is usable only once
        // innerPrinterCallback.onConnected fires; a binding failure is logged and otherwise
        // ignored.
        try {
            InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            log.error("", e);
        }
    }

    /**
     * 断开打印服务
     */
    public void disconnectPrintService(Context context) {
        try {
            // Passes the same innerPrinterCallback object that connectPrintService registered; a
            // failure is logged and ignored.
            InnerPrinterManager.getInstance().unBindService(context, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            log.error("", e);
        }
    }



    /**
     * Prints one receipt from the JSON object and answers the Cordova caller. It reports success
     * once every printer call in the sequence has returned, and an error if any call throws
     * RemoteException. The body text is chosen before the task is queued, but obj is read again on
     * the pool thread, so the caller must not change it afterwards.
     */
    public static void startPrint(JSONObject obj, CallbackContext callbackContext) {

        String istype = obj.getString("istype");
        String content;
        // With istype "1" the body is content, falling back to printStr when content is null. For
        // any other istype, or none, the order is textContent, then printStr, then content. For
        // example {istype:"2", printStr:"A", content:"B"} has no textContent, so printStr gives
        // "A", while istype "1" with the same keys gives "B".
        if (obj.containsKey("istype")) {
            if (istype.equals("1")) {
                if (obj.containsKey("content")) {
                    if (obj.getString("content") != null) {
                        content = obj.get("content").toString();
                    } else {
                        content = obj.getString("printStr");
                    }
                } else {
                    content = obj.getString("printStr");
                }
            } else {
                if (obj.containsKey("textContent")) {
                    if (obj.getString("textContent") != null) {
                        content = obj.get("textContent").toString();
                    } else {
                        if (obj.containsKey("printStr")) {
                            if (obj.getString("printStr") != null) {
                                content = obj.get("printStr").toString();
                            } else {
                                content = obj.get("content").toString();
                            }
                        } else {
                            content = obj.get("content").toString();
                        }
                    }
                } else {
                    if (obj.containsKey("printStr")) {
                        if (obj.getString("printStr") != null) {
                            content = obj.get("printStr").toString();
                        } else {
                            content = obj.get("content").toString();
                        }
                    } else {
                        content = obj.get("content").toString();
                    }
                }
            }
        } else {
            if (obj.containsKey("textContent")) {
                if (obj.getString("textContent") != null) {
                    content = obj.get("textContent").toString();
                } else {
                    if (obj.containsKey("printStr")) {
                        if (obj.getString("printStr") != null) {
                            content = obj.get("printStr").toString();
                        } else {
                            content = obj.get("content").toString();
                        }
                    } else {
                        content = obj.get("content").toString();
                    }
                }
            } else {
                if (obj.containsKey("printStr")) {
                    if (obj.getString("printStr") != null) {
                        content = obj.get("printStr").toString();
                    } else {
                        content = obj.get("content").toString();
                    }
                } else {
                    content = obj.get("content").toString();
                }
            }
        }

        // Runs the print sequence on a pool thread so the calls into the remote service do not
        // block the caller; callbackContext is answered from that thread.
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {

                    woyouService.sendRAWData(new byte[]{}, null);
                    // Alignment 0 with size 26 is the base style that the header block restores
                    // and the body inherits.
                    woyouService.setAlignment(0, null);        // 1 居中
                    woyouService.setFontSize(26f, null);
                    // Four blank lines of top margin; this feed carries the shared callback, so
                    // its outcome is logged.
                    woyouService.printText("\n\n\n\n", callback);
                    if (obj.containsKey("")) {
                        String stationName = obj.getString("stationName");
                        woyouService.printText(stationName + "\n\n", null);
                        // Everything printed from here up to the restore below is centered.
                        woyouService.setAlignment(1, null);
                        if (obj.containsKey("mobilePhone")) {
                            woyouService.setFontSize(34f, null);
                            woyouService.printText(obj.getString("mobilePhone") + "\n\n", null);
                        }
                        // Unless extChangeOfPosition is exactly "true", the size-36 line is
                        // printed here in the header; when it is "true", that line moves below the
                        // body instead.
                        if (!"true".equals(obj.getString("extChangeOfPosition"))) {
                            woyouService.sendRAWData(new byte[]{}, null);
                            woyouService.setFontSize(36f, null);
                            woyouService.printText(obj.getString("") + "\n\n", null);
                        }
                        // Restores left alignment and size 26 so the body prints in the base
                        // style.
                        woyouService.setAlignment(0, null);
                        woyouService.sendRAWData(new byte[]{}, null);
                        woyouService.setFontSize(26f, null);
                    }
                    // 其他内容
                    woyouService.printText(content, callback);
                    // The comparison is case-sensitive, and a missing key counts as not "true", so
                    // the size-36 line then stays in the header position.
                    if ("true".equals(obj.getString("extChangeOfPosition"))) {
                        woyouService.printText("", null);
                        woyouService.setAlignment(1, null);
                        woyouService.sendRAWData(new byte[]{}, null);
                        woyouService.setFontSize(36f, null);
                        woyouService.printText(obj.getString("") + "\n\n", null);
                    }
                    // 二维码功能
                    if (obj.containsKey("invoiceQrCode")) {
                        if (obj.getString("invoiceQrCode") != null) {
                            // The centering set here stays in effect for the bottom feed that
                            // follows.
                            woyouService.setAlignment(1, null);
                            int moduleSize = 5;
                            int errorLevel = 3;
                            // 5:二维码大小   3:纠错级别
                            woyouService.printQRCode(obj.getString("invoiceQrCode"), moduleSize, errorLevel, callback);
                        }
                    }
                    // Six blank lines after the body or QR code end the receipt.
                    woyouService.printText("\n\n\n\n\n\n", callback);
                    // Reached only when every call above returned without RemoteException.
                    // Printer-side results arrive only in the logging callback, not here.
                    callbackContext.success("");
                } catch (RemoteException e) {
                    log.error("", e);
                    // The error reply carries an empty message; the exception detail goes only to
                    // the log.
                    callbackContext.error("");
                }
            }
        });

    }

    /**
     * Same body selection and print sequence as the Cordova overload, for callers that need no
     * reply. A RemoteException here is only logged.
     */
    public static void startPrint(JSONObject obj) {
        String istype = obj.getString("istype");
        String content;
        if (obj.containsKey("istype")) {
            if (istype.equals("1")) {
                if (obj.containsKey("content")) {
                    if (obj.getString("content") != null) {
                        content = obj.get("content").toString();
                    } else {
                        content = obj.getString("printStr");
                    }
                } else {
                    content = obj.getString("printStr");
                }
            } else {
                if (obj.containsKey("textContent")) {
                    if (obj.getString("textContent") != null) {
                        content = obj.get("textContent").toString();
                    } else {
                        if (obj.containsKey("printStr")) {
                            if (obj.getString("printStr") != null) {
                                content = obj.get("printStr").toString();
                            } else {
                                content = obj.get("content").toString();
                            }
                        } else {
                            content = obj.get("content").toString();
                        }
                    }
                } else {
                    if (obj.containsKey("printStr")) {
                        if (obj.getString("printStr") != null) {
                            content = obj.get("printStr").toString();
                        } else {
                            content = obj.get("content").toString();
                        }
                    } else {
                        content = obj.get("content").toString();
                    }
                }
            }
        } else {
            if (obj.containsKey("textContent")) {
                if (obj.getString("textContent") != null) {
                    content = obj.get("textContent").toString();
                } else {
                    if (obj.containsKey("printStr")) {
                        if (obj.getString("printStr") != null) {
                            content = obj.get("printStr").toString();
                        } else {
                            content = obj.get("content").toString();
                        }
                    } else {
                        content = obj.get("content").toString();
                    }
                }
            } else {
                if (obj.containsKey("printStr")) {
                    if (obj.getString("printStr") != null) {
                        content = obj.get("printStr").toString();
                    } else {
                        content = obj.get("content").toString();
                    }
                } else {
                    content = obj.get("content").toString();
                }
            }
        }

        // Queued like the other overload, so this method returns before anything is printed.
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {

                    woyouService.sendRAWData(new byte[]{}, null);
                    woyouService.setAlignment(0, null);        // 1 居中
                    woyouService.setFontSize(26f, null);
                    woyouService.printText("\n\n\n\n", callback);
                    if (obj.containsKey("")) {
                        String stationName = obj.getString("stationName");
                        woyouService.printText(stationName + "\n\n", null);
                        woyouService.setAlignment(1, null);
                        if (obj.containsKey("mobilePhone")) {
                            woyouService.setFontSize(34f, null);
                            woyouService.printText(obj.getString("mobilePhone") + "\n\n", null);
                        }
                        if (!"true".equals(obj.getString("extChangeOfPosition"))) {
                            woyouService.sendRAWData(new byte[]{}, null);
                            woyouService.setFontSize(36f, null);
                            woyouService.printText(obj.getString("") + "\n\n", null);
                        }
                        woyouService.setAlignment(0, null);
                        woyouService.sendRAWData(new byte[]{}, null);
                        woyouService.setFontSize(26f, null);
                    }
                    // 其他内容
                    woyouService.printText(content, callback);
                    if ("true".equals(obj.getString("extChangeOfPosition"))) {
                        woyouService.printText("", null);
                        woyouService.setAlignment(1, null);
                        woyouService.sendRAWData(new byte[]{}, null);
                        woyouService.setFontSize(36f, null);
                        woyouService.printText(obj.getString("") + "\n\n", null);
                    }
                    // 二维码功能
                    if (obj.containsKey("invoiceQrCode")) {
                        if (obj.getString("invoiceQrCode") != null) {
                            woyouService.setAlignment(1, null);
                            int moduleSize = 5;
                            int errorLevel = 3;
                            // 5:二维码大小   3:纠错级别
                            woyouService.printQRCode(obj.getString("invoiceQrCode"), moduleSize, errorLevel, callback);
                        }
                    }
                    woyouService.printText("\n\n\n\n\n\n", callback);
                } catch (RemoteException e) {
                    log.error("", e);
                }
            }
        });

    }





    /**
     * Bridges the binding lifecycle into the static service field so the static print methods
     * always see the latest connection.
     */
    private InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            woyouService = service;
            // Also records print type 3 in Constant each time the binding connects.
            Constant.setPrintType(3);
        }

        @Override
        protected void onDisconnected() {
            // After a disconnect the field is null again, so printing needs a new
            // connectPrintService.
            woyouService = null;
        }
    };
}
