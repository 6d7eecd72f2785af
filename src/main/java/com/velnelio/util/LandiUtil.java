/*
 * Wraps eptapi device services behind a lazily created singleton. It can read the device serial
 * number, read the UID of an S50 or S70 contactless card, and print a ticket laid out from a
 * fastjson object. Card reads and prints log in to DeviceService with the stored Context before
 * touching hardware, and log out when the operation ends. Outcomes go back through a CallBack or a
 * Cordova CallbackContext. Print outcomes also update the static print-tracking fields of
 * UposPrint, clearing them on success and incrementing printTime on each failure.
 */
package com.velnelio.util;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.velnelio.upos.UposPrint;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.card.RFCardReader;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.utils.QrCode;
import com.landicorp.android.eptapi.utils.SystemInfomation;
import com.valbeto.util.CallBack;
import com.valbeto.util.StringUtil;

import org.apache.cordova.CallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LandiUtil {

    private static final Logger log = LoggerFactory.getLogger(LandiUtil.class);
    /**
     * Prefix for the print log messages.
     */
    private static final String TAG="联迪设备-->";
    /**
     * Read once when the singleton is created. It stays null if that read failed, which makes both
     * getDeviceNum variants report failure.
     */
    private SystemInfomation.DeviceInfo deviceInfo;
    /**
     * Holds the most recent print job; each startProgressPrint call replaces it before starting.
     */
    private Printer.Progress progress;
    /**
     * Taken from Constant at creation and passed to each DeviceService.login call in this class.
     */
    private Context context;
    private Printer printer = Printer.getInstance();

    public static final int SUCCESS = 0x00;
    public static final int FAIL = 0xFF;
    /**
     * Seconds the reader waits for a card.
     */
    public static final int READ_CARD_TIMEOUT = 30;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private LandiUtil() {
    }
    private static LandiUtil instance = null;

    /**
     * Creates the instance on the first call only. Because instance is assigned before the device
     * info and context are read, an exception there is logged and the partly filled instance is
     * still returned. Later calls return it as is, without reading again.
     */
    public static LandiUtil getInstance() {
        try {
            if (instance == null) {
                instance = new LandiUtil();
                instance.deviceInfo = SystemInfomation.getDeviceInfo();
                instance.context = Constant.getContext();
            }
        } catch (Exception e) {
            log.error("连接LANDI服务失败", e);
        }
        return instance;
    }

    /**
     * 获取设备序列号
     */
    public void getDeviceNum(CallBack callback) {
        // Reports the serial number through success when device info was read at creation,
        // otherwise reports an error. No DeviceService login happens here.
        if (deviceInfo != null) {
            String serialNo = deviceInfo.getSerialNo();
            callback.success(serialNo);
        } else {
            callback.error("获取设备编号失败");
        }
    }

    /**
     * Returns the serial number or null. Only when a non-null serial is found does it also record
     * print type 2 in Constant. Any exception is logged and yields null.
     */
    public String getDeviceNum() {
        try {
            if (deviceInfo != null) {
                String serialNo = deviceInfo.getSerialNo();
                if (serialNo != null) {
                    Constant.setPrintType(2);
                    return serialNo;
                }

            }
        } catch (Exception e) {
            log.error("连接LANDI服务失败", e);
        }
        return null;
    }

    /**
     * 设备读卡接口
     */
    public void startReadCard(final CallBack callBack) {
        // Same as activate, using the 30-second READ_CARD_TIMEOUT.
        activate(callBack, READ_CARD_TIMEOUT);
    }

    /**
     * 设备激活接口
     */
    public void activate(final CallBack callBack,final int outTime) {
        // If login throws, the error is reported and the search with its logout calls is skipped.
        try {
            DeviceService.login(context);
        } catch (Exception e) {
            log.error("读卡失败", e);
            callBack.error("读卡失败,可能该设备不支持读卡");
            return;
        }
        // An M1 card is opened with its driver and answered with its serial number in hex.
        RFCardReader.getInstance().searchCard(outTime, new RFCardReader.OnSearchListener() {
            @Override
            public void onCardPass(int cardType) {
                // Only S50 and S70 types map to a driver. Any other type yields an empty name, so
                // the service is logged out and the card is rejected before activation.
                String driverName = getM1DriverName(cardType);
                if (driverName.isEmpty()) {
                    DeviceService.logout();
                    callBack.error("不支持的卡片类型");
                    return;
                }
                RFCardReader.getInstance().activate(driverName, new RFCardReader.OnActiveListener() {
                    @Override
                    public void onCardActivate(byte[] uid) {
                        DeviceService.logout();
                        // The whole UID array is converted to a hex string. Logout comes before
                        // the callback here and on both failure paths.
                        callBack.success(StringUtil.bytesToHexStr(uid, 0, uid.length));
                    }

                    @Override
                    public void onFail(int error) {
                        DeviceService.logout();
                        callBack.error("读卡失败: " + error);
                    }
                });
            }

            @Override
            public void onFail(int error) {
                DeviceService.logout();
                // A timeout gets its own message; other codes are reported with the number
                // appended.
                callBack.error(error == RFCardReader.ERROR_TIMEOUT ? "读卡超时" : "读卡失败: " + error);
            }
        });
    }

    /**
     * Maps a detected card type to the driver name that activate passes to RFCardReader.activate.
     */
    private String getM1DriverName(int selectedModule) {
        String driverName = "";
        if (selectedModule == RFCardReader.S50_CARD) {
            driverName = "S50";
        } else if (selectedModule == RFCardReader.S70_CARD) {
            driverName = "S70";
        }
        return driverName;
    }

    /**
     * 设备打印接口
     */
    public void startProgressPrint(final JSONObject obj, final CallbackContext callbackContext) {
        // Chooses the body text. With istype "1" it takes content when present and non-null, else
        // printStr. Otherwise it tries textContent, then printStr, then content. For example,
        // {istype:"2", printStr:"A"} skips the first branch, finds no textContent and selects "A".
        String textContent="";
        String istype = obj.getString("istype");
        if(obj.containsKey("istype") && istype.equals("1")){
            if(obj.containsKey("content") &&  obj.getString("content") != null){
                textContent = obj.get("content").toString();
            }else{
                textContent = obj.getString("printStr");
            }
        }else if(obj.containsKey("textContent") && obj.getString("textContent") != null){
            textContent=obj.get("textContent").toString();
        }else if(obj.containsKey("printStr") && obj.getString("printStr") != null){
            textContent=obj.get("printStr").toString();
        } else{
            textContent = obj.get("content").toString();//打印内容
        }


        // Copied into a final local so the anonymous Progress below can capture it.
        final String finalTextContent = textContent;//打印内容
        // doPrint lays out the ticket when the job runs; onFinish or onCrash then reports the
        // outcome.
        progress = new Printer.Progress() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.setAutoTrunc(false);

                printer.printText("\n\n");

                Printer.Alignment center = Printer.Alignment.CENTER;
                // Two layouts. This one needs both stationName and ext to be non-null; otherwise
                // the else branch is used.
                if(obj.getString("stationName") !=null &&  obj.getString("ext") !=null){
                    Printer.Format format = new Printer.Format();
                    // Printed before any setFormat call in this job, so it uses whatever format
                    // the printer currently has.
                    printer.printText(obj.getString("stationName")+"\n\n");//线路和站点名称

                    // The phone line uses 1x2 ASCII and 2x2 Chinese scaling. The same format
                    // object is reset and reused for ext below.
                    if(obj.containsKey("mobilePhone")){
                        format.setAscScale(Printer.Format.ASC_SC1x2);
                        format.setAscSize(Printer.Format.ASC_DOT5x7);
                        format.setHzScale(Printer.Format.HZ_SC2x2);
                        format.setHzSize(Printer.Format.HZ_DOT16x16);
                        printer.setFormat(format);
                        printer.printText(center,obj.getString("mobilePhone")+"\n");//手机号
                    }

                    // Unless extChangeOfPosition is the string "true", ext prints here, above the
                    // body, at 2x2 ASCII and 3x3 Chinese scale. With "true" it moves below the
                    // body, after a dashed rule.
                    if(!"true".equals(obj.getString("extChangeOfPosition"))){
                        format.setAscScale(Printer.Format.ASC_SC2x2);
                        format.setAscSize(Printer.Format.ASC_DOT7x7);
                        format.setHzScale(Printer.Format.HZ_SC3x3);
                        format.setHzSize(Printer.Format.HZ_DOT16x16);
                        printer.setFormat(format);
                        printer.printText(center,obj.getString("ext")+"\n");//扩展字段
                    }
                    //其他信息
                    Printer.Format format1 = new Printer.Format();
                    format1.setAscScale(Printer.Format.ASC_SC1x1);
                    format1.setAscSize(Printer.Format.ASC_DOT24x12);
                    format1.setHzScale(Printer.Format.HZ_SC1x1);
                    format1.setHzSize(Printer.Format.HZ_DOT24x24);
                    printer.setFormat(format1);
                    // A textContent key is printed as given, without the leading newline, even
                    // when istype "1" chose content or printStr as finalTextContent.
                    if(obj.containsKey("textContent") && obj.getString("textContent") !=null){
                        printer.printText(obj.getString("textContent"));//其他信息
                    }else{
                        printer.printText("\n"+ finalTextContent);//其他信息
                    }
                    if("true".equals(obj.getString("extChangeOfPosition"))){
                        printer.printText(center,"-----------------------------\n\n\n");

                        // The same large format as the upper position.
                        format.setAscScale(Printer.Format.ASC_SC2x2);
                        format.setAscSize(Printer.Format.ASC_DOT7x7);
                        format.setHzScale(Printer.Format.HZ_SC3x3);
                        format.setHzSize(Printer.Format.HZ_DOT16x16);
                        printer.setFormat(format);
                        printer.printText(center,obj.getString("ext")+"\n");//扩展字段
                    }

                    // The QR code is printed centred only when invoiceQrCode is present and
                    // non-null.
                    if(obj.containsKey("invoiceQrCode") && obj.getString("invoiceQrCode") !=null){
                        //二维码
                        printer.printQrCode(center,new QrCode(obj.getString("invoiceQrCode"), 2), 350);
                    }

                    // Line feeds after the last item, as in the else branch.
                    printer.printText("\r\n\r\n\r\n\r\n\r\n\n\n");



                }else{
                    // Without a stationName, no format is set before the body, so it prints in the
                    // printer's current format. Example: {content:"X"} skips the istype branch and
                    // falls through to content, printing two blank lines, a newline and X, then
                    // the trailing feeds.
                    Printer.Format format = new Printer.Format();
                    if(obj.getString("stationName") !=null){
                        printer.printText(obj.getString("stationName") + "\n\n");//线路和站点名称
                        // In this layout the phone and ext share one format: 1x2 ASCII with 3x3
                        // Chinese scale.
                        format.setAscScale(Printer.Format.ASC_SC1x2);
                        format.setAscSize(Printer.Format.ASC_DOT5x7);
                        format.setHzScale(Printer.Format.HZ_SC3x3);
                        format.setHzSize(Printer.Format.HZ_DOT16x16);
                        printer.setFormat(format);

                        if(obj.containsKey("mobilePhone")){
                            printer.printText(center, obj.getString("mobilePhone") + "\n");//手机号
                        }

                        if(!"true".equals(obj.getString("extChangeOfPosition"))){
                            printer.printText(center, obj.getString("ext") + "\n");//扩展字段
                        }

                        //其他信息
                        Printer.Format format1 = new Printer.Format();
                        format1.setAscScale(Printer.Format.ASC_SC1x1);
                        format1.setAscSize(Printer.Format.ASC_DOT24x12);
                        format1.setHzScale(Printer.Format.HZ_SC1x1);
                        format1.setHzSize(Printer.Format.HZ_DOT24x24);
                        printer.setFormat(format1);
                    }

                    // The body here always uses finalTextContent; the textContent key is not
                    // consulted again.
                    printer.printText("\n"+ finalTextContent);//其他信息
                    // A moved ext uses the 1x2 and 3x3 format here. It prints even when
                    // stationName is null, because this check sits outside the stationName test.
                    if("true".equals(obj.getString("extChangeOfPosition"))){
                        printer.printText(center, "-----------------------------\n\n\n");
                        format.setAscScale(Printer.Format.ASC_SC1x2);
                        format.setAscSize(Printer.Format.ASC_DOT5x7);
                        format.setHzScale(Printer.Format.HZ_SC3x3);
                        format.setHzSize(Printer.Format.HZ_DOT16x16);
                        printer.setFormat(format);
                        printer.printText(center, obj.getString("ext") + "\n");
                    }

                    if(obj.containsKey("invoiceQrCode") && obj.getString("invoiceQrCode") !=null){
                        //二维码
                        printer.printQrCode(center,new QrCode(obj.getString("invoiceQrCode"), 2), 350);
                    }
                    printer.printText("\r\n\r\n\r\n\r\n\r\n\n\n");
                }

            }


            @Override
            public void onFinish(int code) {
                // Logs out before reporting, for both outcomes.
                DeviceService.logout();

                // Code 0 clears the ticket held in UposPrint and resets its counters and
                // isPrinting flag. Any other code only increments printTime, leaving the ticket
                // and isPrinting as they were.
                if (code == 0) {
                    log.info(TAG+"打印成功");
                    UposPrint.currentPrintTicket=null;
                    UposPrint.printTime=0;
                    UposPrint.printStartTime=0;
                    UposPrint.isPrinting=false;
                    // callbackContext may be null, in which case the outcome is only logged.
                    if (callbackContext != null) {
                        callbackContext.success("打印成功");
                    }
                } else {
                    log.error(TAG+"打印失败: {}",code);
                    UposPrint.printTime+=1;
                    if (callbackContext != null) {
                        callbackContext.error("打印失败");
                    }
                }
            }
            @Override
            public void onCrash() {
                log.error(TAG+"设备服务崩溃");
                UposPrint.printTime+=1;
                if (callbackContext != null) {
                    callbackContext.error("打印失败");
                }

                DeviceService.logout();
            }
        };
        // Login must precede start. If either throws, the failure is counted, the service is
        // logged out and an error is reported.
        try {
            DeviceService.login(context);
            progress.start();
        } catch (Exception e) {
            log.error("打印失败", e);
            UposPrint.printTime+=1;
            DeviceService.logout();
            if (callbackContext != null) {
                callbackContext.error("打印失败,可能该设备不支持打印");
            }
        }
    }
}
