/*
 * Drives a terminal through the upos SDK: printing copies of a text, reading the device serial,
 * and reading block 8 of an M1 card. Each operation first logs in to the device service with the
 * Cordova application context and a fixed identifier. It continues in the status listener only for
 * status 0, 2 or UposPrint.LOGIN_SUCCESS_HAS_LOGINED. Serial and card results go to the
 * CallbackContext, so setCallback must come before getPhoneNum or getCardNum. getCardNum creates
 * the CardSlotManager that searchCardInfo and the handler use. Read failures post SEARCHCARDERROR,
 * and the handler then stops the read and searches again.
 */
package com.velnelio.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ums.upos.sdk.card.m1.AuthEntity;
import com.ums.upos.sdk.card.m1.BlockEntity;
import com.ums.upos.sdk.card.m1.KeyTypeEnum;
import com.ums.upos.sdk.card.m1.M1CardManager;
import com.ums.upos.sdk.cardslot.CardInfoEntity;
import com.ums.upos.sdk.cardslot.CardSlotManager;
import com.ums.upos.sdk.cardslot.CardSlotTypeEnum;
import com.ums.upos.sdk.cardslot.CardTypeEnum;
import com.ums.upos.sdk.cardslot.OnCardInfoListener;
import com.ums.upos.sdk.exception.CallServiceException;
import com.ums.upos.sdk.exception.SdkException;
import com.ums.upos.sdk.printer.BoldEnum;
import com.ums.upos.sdk.printer.FontConfig;
import com.ums.upos.sdk.printer.FontSizeEnum;
import com.ums.upos.sdk.printer.OnPrintResultListener;
import com.ums.upos.sdk.printer.PrinterManager;
import com.ums.upos.sdk.system.BaseSystemManager;
import com.ums.upos.sdk.system.OnServiceStatusListener;
import com.ums.upos.sdk.utils.common.ByteUtils;
import com.velnelio.upos.UposPrint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewlandUtil {

    private static final Logger log = LoggerFactory.getLogger(NewlandUtil.class);
    /**
     * Supplies the activity whose application context each login uses.
     */
    private CordovaInterface cordova;
    /**
     * Receives serial and card results; null until setCallback is called.
     */
    private CallbackContext callback;
    /**
     * Created by getCardNum and replaced by stopReadCard. searchCardInfo and the handler call it
     * without a null check, so one of those must run first.
     */
    private CardSlotManager cardSlotManager = null;
    /**
     * The message code the handler reacts to; other messages are ignored.
     */
    private int SEARCHCARDERROR = -1;
    /**
     * Hex of block 8 read with key B; this is the value a successful card read reports.
     */
    private String cardNum = "";
    /**
     * Hex of block 8 read with key A, used only to decide between cardNum and "0".
     */
    private String keyACardNum = "";
    /**
     * Holds the value returned by readSN.
     */
    private String phoneNum = "";
    // 读卡出错时停止读卡并重新寻卡
    private Handler handler = new Handler() {

        // The no-argument Handler is bound to the looper of the thread that constructs this
        // object, so the retry runs there. Errors from stopRead are logged, and the search
        // restarts anyway.
        public void handleMessage(Message msg) {
            if (msg.what == SEARCHCARDERROR) {
                try {
                    cardSlotManager.stopRead();


                } catch (SdkException e) {
                    log.error("", e);
                } catch (CallServiceException e) {
                    log.error("", e);
                }

                searchCardInfo();


            }
        }
    };

    /**
     * Only stores cordova; the callback and card manager are set later.
     */
    public NewlandUtil(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public void setCallback(CallbackContext callback) {
        this.callback = callback;
    }

    /**
     * 新大陆设备打印
     */
    public void doPrint(final String message, final int printNum) {

        try {
            log.info("NewLandPrint 开始打印---：" + printNum);
            try {
                BaseSystemManager.getInstance().deviceServiceLogin(cordova.getActivity().getApplicationContext(), null, "99999998",
                        new OnServiceStatusListener() {
                            @Override
                            public void onStatus(int status) {
                                // Each loop pass builds a fresh PrinterManager, sets the message
                                // in big non-bold text and starts a job. So printNum 2 starts two
                                // jobs, and each job's result logs out once. With printNum 0 or
                                // less no job starts, so no logout follows the login. Other
                                // statuses do nothing.
                                if (status == 0 || 2 == status || UposPrint.LOGIN_SUCCESS_HAS_LOGINED == status) {
                                    try {
                                        int num = 0;
                                        while (num < printNum) {
                                            final PrinterManager printerManager = new PrinterManager();
                                            printerManager.initPrinter();
                                            FontConfig config = new FontConfig();
                                            config.setBold(BoldEnum.NOT_BOLD);
                                            config.setSize(FontSizeEnum.BIG);
                                            printerManager.setPrnText(message, config);
                                            printerManager.startPrint(new OnPrintResultListener() {
                                                @Override
                                                public void onPrintResult(int result) {
                                                    try {
                                                        // The result code is not inspected; each result only
                                                        // triggers a logout.
                                                        BaseSystemManager.getInstance().deviceServiceLogout();
                                                    } catch (SdkException e) {
                                                        log.error("NewLandPrint 退出登录失败", e);
                                                    }
                                                }
                                            });
                                            num++;
                                        }
                                    } catch (Exception ex) {
                                        log.error("NewLandPrint 打印失败1", ex);
                                    }
                                }
                            }
                        });
            } catch (SdkException e) {
                log.error("NewLandPrint 打印失败2", e);
            }


        } catch (Exception ex) {
            log.error("NewLandPrint 打印失败3", ex);
        }
    }

    /**
     * 获取设备序列号
     */
    public void getPhoneNum() {
        try {
            BaseSystemManager.getInstance().deviceServiceLogin(cordova.getActivity().getApplicationContext(), null, "99999998",
                    new OnServiceStatusListener() {
                        @Override
                        public void onStatus(int status) {
                            if (status == 0 || 2 == status || UposPrint.LOGIN_SUCCESS_HAS_LOGINED == status) {
                                try {
                                    phoneNum = BaseSystemManager.getInstance().readSN();
                                    callback.success(phoneNum);
                                } catch (SdkException e) {
                                    log.error("NewLandPrint 获取设备号失败1", e);
                                    callback.error("获取设备号失败");
                                } catch (CallServiceException e) {
                                    log.error("NewLandPrint 获取设备号失败2", e);
                                    callback.error("获取设备号失败");
                                }
                            } else {
                                callback.error("获取设备号失败");
                            }
                        }
                    });
        } catch (SdkException e) {
            log.error("NewLandPrint 获取设备号失败3", e);
            callback.error("获取设备号失败");
        }
    }

    /**
     * 登录设备服务后寻卡取卡号
     */
    public void getCardNum() {
        // The manager is created before login so that it exists when the listener's searchCardInfo
        // and any later handler retry use it. A rejected status reports nothing; only a login
        // exception reports an error.
        cardSlotManager = new CardSlotManager();
        try {
            BaseSystemManager.getInstance().deviceServiceLogin(cordova.getActivity().getApplicationContext(), null, "99999998",
                    new OnServiceStatusListener() {
                        @Override
                        public void onStatus(int status) {
                            if (status == 0 || 2 == status || UposPrint.LOGIN_SUCCESS_HAS_LOGINED == status) {
                                searchCardInfo();
                            }
                        }
                    });
        } catch (SdkException e) {
            log.error("NewLandPrint 获取卡号失败", e);
            callback.error("获取卡号失败");
        }
    }

    /**
     * 寻卡并读取M1卡第8块数据
     */
    public void searchCardInfo() {
        // Searches the RF and ICC1 slots for M1 cards only.
        Set<CardSlotTypeEnum> slotTypeEnums = new HashSet<>();
        slotTypeEnums.add(CardSlotTypeEnum.RF);
        slotTypeEnums.add(CardSlotTypeEnum.ICC1);
        Set<CardTypeEnum> cardTypeEnums = new HashSet<>();
        cardTypeEnums.add(CardTypeEnum.M1CARD);
        try {
            // setConfig runs before every readCard, retries included, with a SWIPE entry whose
            // lrc_check is false.
            Map<CardSlotTypeEnum, Bundle> features = new HashMap<>();
            Bundle swipeBundle = new Bundle();
            swipeBundle.putBoolean("lrc_check", false);
            features.put(CardSlotTypeEnum.SWIPE, swipeBundle);
            cardSlotManager.setConfig(features);
            cardSlotManager.readCard(slotTypeEnums, cardTypeEnums, 0, new OnCardInfoListener() {
                @Override
                public void onCardInfo(int retCode, CardInfoEntity cardInfoEntity) {
                    // Any non-zero return code posts SEARCHCARDERROR, which stops this read and
                    // searches again.
                    if (retCode != 0) {
                        handler.sendEmptyMessage(SEARCHCARDERROR);
                    } else {
                        // Only M1CARD is handled. Any other enter type falls to default, with no
                        // callback and no new search.
                        switch (cardInfoEntity.getActuralEnterType()) {
                            case M1CARD:
                                M1CardManager m1CardManager = new M1CardManager();
                                try {
                                    AuthEntity authEntity = new AuthEntity();
                                    // Authentication names block 8, the block that is read. Both
                                    // use the card serial from the search result.
                                    authEntity.setBlkNo(8);
                                    // Key B uses a fixed 6-byte key parsed from hex.
                                    authEntity.setKeyType(KeyTypeEnum.KEY_B);
                                    authEntity.setPwd(ByteUtils.hexString2ByteArray("ffffffffffff"));
                                    authEntity.setSerialNo(cardInfoEntity.getCardNo());
                                    // Logs the card serial between separator lines.
                                    log.info("================================");
                                    log.info(cardInfoEntity.getCardNo());

                                    log.info("================================");
                                    m1CardManager.authority(authEntity);

                                    BlockEntity blockEntity = new BlockEntity();
                                    // readBlock gets a 16-byte buffer, one M1 block, and
                                    // getBlkData is read after it.
                                    blockEntity.setBlkData(new byte[16]);
                                    blockEntity.setBlkNo(8);
                                    m1CardManager.readBlock(blockEntity);

                                    // The hex of 16 bytes is 32 characters, matching the length of
                                    // the all-zero string it is compared with.
                                    cardNum = ByteUtils.byteArray2HexString(blockEntity.getBlkData());


                                    // An all-zero block reports "0". Otherwise block 8 is read a
                                    // second time after authenticating with key A, and the first
                                    // read's value is reported only if the second read is also
                                    // non-zero.
                                    if (!cardNum.equals("00000000000000000000000000000000")) {
                                        // A new manager and a new AuthEntity are used for the key
                                        // A pass.
                                        m1CardManager = new M1CardManager();
                                        AuthEntity keyAAuthEntity = new AuthEntity();
                                        keyAAuthEntity.setBlkNo(8);
                                        keyAAuthEntity.setKeyType(KeyTypeEnum.KEY_A);
                                        // Key A uses a different fixed 6-byte key, also parsed
                                        // from hex.
                                        keyAAuthEntity.setPwd(ByteUtils.hexString2ByteArray("123456789058"));
                                        keyAAuthEntity.setSerialNo(cardInfoEntity.getCardNo());
                                        m1CardManager.authority(keyAAuthEntity);

                                        blockEntity = new BlockEntity();
                                        blockEntity.setBlkData(new byte[16]);
                                        blockEntity.setBlkNo(8);
                                        m1CardManager.readBlock(blockEntity);
                                        keyACardNum = ByteUtils.byteArray2HexString(blockEntity.getBlkData());

                                        if (!keyACardNum.equals("00000000000000000000000000000000")) {
                                            callback.success(cardNum);
                                        } else {

                                            callback.success("0");
                                        }

                                    } else {

                                        callback.success("0");
                                    }
                                } catch (SdkException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(SEARCHCARDERROR);
                                } catch (CallServiceException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(SEARCHCARDERROR);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }, null);
        } catch (SdkException e) {
            log.error("", e);
        } catch (CallServiceException e) {
            log.error("", e);
        }
    }

    /**
     * 停止索卡线程
     */
    public void stopReadCard() {
        cardSlotManager = new CardSlotManager();
        try {
            cardSlotManager.stopRead();
        } catch (SdkException e) {
            log.error("", e);
        } catch (CallServiceException e) {
            log.error("", e);
        }
    }
}
