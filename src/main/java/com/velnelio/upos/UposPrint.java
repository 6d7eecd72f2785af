/*
 * Prints a ticket: each print logs into the device service, builds a script from the ticket JSON
 * with buildText, and hands it to a new PrinterManager. It logs out again once the printer reports
 * a result or an SDK call fails. The one-argument startPrint reports only through shared static
 * fields, while the two-argument form reports through a Cordova callback. Both return as soon as
 * login is requested, and the rest runs in the listeners.
 */
package com.velnelio.upos;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.util.Constant;
import com.ums.upos.sdk.exception.CallServiceException;
import com.ums.upos.sdk.exception.SdkException;
import com.ums.upos.sdk.printer.OnPrintResultListener;
import com.ums.upos.sdk.printer.PrinterManager;
import com.ums.upos.sdk.system.BaseSystemManager;
import com.ums.upos.sdk.system.OnServiceStatusListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UposPrint {

    /**
     * A login status accepted as ready, alongside 0 and 2. Any other status skips printing.
     */
    public static final int LOGIN_SUCCESS_HAS_LOGINED = 100;

    private static final Logger log = LoggerFactory.getLogger(UposPrint.class);

    public static Queue<JSONObject> messagelist = new ConcurrentLinkedQueue<>();

    /**
     * Print state shared with listener threads, hence volatile. printTime counts failures for the
     * current ticket. Each failure branch of the one-argument startPrint adds 1, and a successful
     * print resets printTime together with currentPrintTicket, printStartTime and isPrinting.
     */
    public static volatile Boolean isPrinting = false;
    public static volatile long printStartTime = 0l;
    public static volatile long printTime = 0l;
    public static volatile JSONObject currentPrintTicket = null;

    /**
     * Errors never reach the caller, only printTime. Example: a login status of 3 adds 1 to
     * printTime without printing and without logging out.
     */
    public static void startPrint(JSONObject posTickObj) {
        try {
            BaseSystemManager.getInstance().deviceServiceLogin(Constant.getContext(), null, "99999999", new OnServiceStatusListener() {
                @Override
                public void onStatus(int status) {
                    log.info("UPOS\u6253\u5370\u767b\u5f55\uff1a{}", status);
                    if (status == 0 || 2 == status || LOGIN_SUCCESS_HAS_LOGINED == status) {
                        try {
                            PrinterManager printerManager = new PrinterManager();
                            // A fresh PrinterManager is created and initialised for every ticket,
                            // then loaded with the script built from posTickObj before printing
                            // starts.
                            printerManager.initPrinter();
                            printerManager.setPrnScript(buildText(posTickObj), "384");
                            printerManager.startPrint(new OnPrintResultListener() {
                                @Override
                                public void onPrintResult(int result) {
                                    log.info("\u6253\u5370\u7ed3\u679c: {}", result);
                                    // Result 0 is the only success; any other code counts as one
                                    // failure. Logout follows in both cases.
                                    if (result == 0) {
                                        currentPrintTicket = null;
                                        printTime = 0l;
                                        printStartTime = 0l;
                                        isPrinting = false;
                                    } else {
                                        printTime ++;
                                    }
                                    deviceServiceLogout();
                                }
                            });
                        } catch (CallServiceException e) {
                            log.error("\u6253\u5370\u5931\u8d251", e);
                            printTime ++;
                            deviceServiceLogout();
                        } catch (SdkException e) {
                            log.error("\u6253\u5370\u5931\u8d252", e);
                            printTime ++;
                            deviceServiceLogout();
                        }
                    } else {
                        printTime ++;
                    }
                }
            });
        } catch (SdkException e) {
            log.error("\u6253\u5370\u5931\u8d253", e);
            printTime ++;
        }
    }

    /**
     * Uses printStr when istype is "1", and content otherwise. The containsKey test comes first,
     * so a missing istype falls through to content instead of calling equals on null. Text is
     * split on CRLF only: "A\r\nB" gives two left-aligned lines, while "A\nB" stays one line. A
     * centred QR code of size 180 is added only when posTicketQrcode is not blank.
     */
    public static String buildText(JSONObject posTickObj) {
        String istype = posTickObj.getString("istype");
        String printStr = (posTickObj.containsKey("istype") && istype.equals("1")) ? posTickObj.getString("printStr")
                : posTickObj.get("content").toString();

        String[] lines = printStr.split("\r\n");

        // 获取小票二维码内容
        String url = posTickObj.getString("posTicketQrcode");

        // 初始化打印内容
        PrintScriptUtil printUtil = new PrintScriptUtil();

        // 设置格式
        printUtil.setNextFormat(ScriptConstant.NORMAL, ScriptConstant.NORMAL);
        // 添加正文
        for (String line : lines) {
            printUtil.addText(ScriptConstant.LEFT, line);
        }
        // 添加小票二维码
        if (Constant.isNotBlank(url)) {
            printUtil.setQrqodeSize(180).addQrcode(ScriptConstant.CENTER, url);
        }

        return printUtil.getString();
    }

    /**
     * Same flow as the one-argument form, but every outcome goes to callbackContext and the shared
     * print fields are left untouched. Errors are told apart by suffix: the printer result code, A
     * or B for SDK exceptions, the login status, or C when login cannot be requested.
     */
    public static void startPrint(JSONObject posTickObj, CallbackContext callbackContext) {
        try {
            BaseSystemManager.getInstance().deviceServiceLogin(Constant.getContext(), null, "99999999", new OnServiceStatusListener() {
                @Override
                public void onStatus(int status) {
                    log.info("UPOS\u6253\u5370\u767b\u5f55\uff1a{}", status);
                    if (status == 0 || 2 == status || LOGIN_SUCCESS_HAS_LOGINED == status) {
                        try {
                            PrinterManager printerManager = new PrinterManager();
                            printerManager.initPrinter();
                            printerManager.setPrnScript(buildText(posTickObj), "384");
                            printerManager.startPrint(new OnPrintResultListener() {
                                @Override
                                public void onPrintResult(int result) {
                                    log.info("\u6253\u5370\u7ed3\u679c: {}", result);
                                    if (result == 0) {
                                        callbackContext.success("\u6253\u5370\u6210\u529f");
                                    } else {
                                        callbackContext.error("\u6253\u5370\u5931\u8d25-" + result);
                                    }
                                    deviceServiceLogout();
                                }
                            });
                        } catch (CallServiceException e) {
                            log.error("\u6253\u5370\u5931\u8d251", e);
                            callbackContext.error("\u6253\u5370\u5931\u8d25-A");
                            deviceServiceLogout();
                        } catch (SdkException e) {
                            log.error("\u6253\u5370\u5931\u8d252", e);
                            callbackContext.error("\u6253\u5370\u5931\u8d25-B");
                            deviceServiceLogout();
                        }
                    } else {
                        callbackContext.error("\u6253\u5370\u5931\u8d25-" + status);
                    }
                }
            });
        } catch (SdkException e) {
            log.error("\u6253\u5370\u5931\u8d253", e);
            callbackContext.error("\u6253\u5370\u5931\u8d25-C");
        }
    }

    /**
     * Logout failures are logged and swallowed, so they never replace a print outcome that was
     * already reported.
     */
    private static void deviceServiceLogout() {
        try {
            BaseSystemManager.getInstance().deviceServiceLogout();
        } catch (SdkException e) {
            log.error("UPos\u6253\u5370\u9000\u51fa\u767b\u5f55\u5931\u8d25\uff1a{}", e.getMessage());
        }

    }
}
