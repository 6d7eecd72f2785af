/*
 * Wraps the Sunmi PaySDK card reader in a lazily created singleton. connectPaySDKService binds
 * asynchronously and stores the reader only in onConnectPaySDK, so readCardInfo needs that
 * callback to have run first. onDisconnectPaySDK clears the reader. readCardInfo waits for a
 * MIFARE card and authenticates each sector from M1CardService.START to END. It reads block 40 and
 * extracts a length-prefixed card number. The listener receives either the number or an error, and
 * the swipe-card hint dialog is dismissed in both reader callbacks.
 */
package com.velnelio.util;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.valbeto.upos.CardInfoVo;
import com.valbeto.upos.M1CardService;
import com.valbeto.upos.OnReadCardListener;
import com.valbeto.util.StringUtil;
import com.sunmi.SunmiPayKernel;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.ums.upos.sdk.card.m1.KeyTypeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunmiCardUtil {

    private static final String TAG = "SunmiCardUtil";

    private static SunmiCardUtil instance;

    private ReadCardOptV2 readCardOptV2;

    private static final Logger log = LoggerFactory.getLogger(SunmiCardUtil.class);

    private SunmiCardUtil() {
    }

    public static SunmiCardUtil getInstance() {
        if (instance == null) {
            instance = new SunmiCardUtil();
        }
        return instance;
    }

    public ReadCardOptV2 getReadCardOptV2() {
        return readCardOptV2;
    }

    /**
     * initPaySDK returns before binding finishes. readCardOptV2 stays null until onConnectPaySDK
     * runs.
     */
    public void connectPaySDKService(Context context) {
        try {
            SunmiPayKernel payKernel = SunmiPayKernel.getInstance();
            payKernel.initPaySDK(context.getApplicationContext(), new SunmiPayKernel.ConnectCallback() {

                @Override
                public void onConnectPaySDK() {
                    log.info("onConnectPaySDK...");
                    // 绑定成功后,获取商米PaySDK提供的基础支付服务管理类
                    readCardOptV2 = payKernel.mReadCardOptV2;
                }

                @Override
                public void onDisconnectPaySDK() {
                    log.info("onDisconnectPaySDK...");
                    readCardOptV2 = null;
                    log.info("onDisconnectPaySDK...successful");
                }
            });
        } catch (Exception e) {
            log.error("连接商米PaySDK服务失败", e);
        }
    }

    public void disconnectPaySDKService() {
        try {
            SunmiPayKernel payKernel = SunmiPayKernel.getInstance();
            payKernel.destroyPaySDK();
        } catch (Exception e) {
            log.error("断开商米PaySDK服务失败", e);
        }
    }

    /**
     * Cancelling before a connection is a no-op, and errors are only logged.
     */
    public void cancelCheckCard() {
        try {
            if (readCardOptV2 != null) {
                readCardOptV2.cancelCheckCard();
            }
        } catch (Throwable e) {
            Log.e("", "", e);
        }
    }

    /**
     * readCardOptV2 must already be set by onConnectPaySDK. The last argument, 60, is passed to
     * checkCard as its timeout.
     */
    public void readCardInfo(final String pwdKey, final OnReadCardListener listener) throws RemoteException {
        readCardOptV2.checkCard(AidlConstants.CardType.MIFARE.getValue(), new CheckCardCallbackV2Wrapper() {
            @Override
            public void findRFCardEx(Bundle bundle) throws RemoteException {
                Log.e(TAG, "findRFCardEx:" + Utility.bundle2String(bundle));
                CardInfoVo result = new CardInfoVo();
                try {
                    int code;
                    byte[] readRawData;
                    String cardNum = null;
                    // count rises by one per sector, so the first sector's key gets the suffix "1"
                    // and the second "2". From the tenth sector on, two digits are appended.
                    int count = 1;
                    boolean isContinue = true;
                    for (int i = M1CardService.START; i <= M1CardService.END; i++) {
                        if (!isContinue) {
                            // 已经返回错误，跳出循环
                            break;
                        }
                        String blockPassWord = pwdKey + count;
                        // Key A is authenticated against block i*4, the first block of sector i. A
                        // result of 0 means success.
                        code = readCardOptV2.mifareAuth(KeyTypeEnum.KEY_A.toInt(), i * 4,
                                StringUtil.hexStrToBytes(blockPassWord));
                        // After an auth error the listener gets error [9], and isContinue=false
                        // keeps the success callback from firing.
                        if (0 != code) {
                            Log.i(TAG, "【" + i + "】卡片认证失败: " + code);
                            listener.callback(CardInfoVo.getError("读卡失败[9]"));
                            isContinue = false;
                            break;
                        }
                        for (int j = 0; j < 4; j++) {
                            // Only absolute block 40 is read, at i=10 and j=0; the other j values
                            // do nothing. If START..END excludes sector 10, cardNum stays null and
                            // the reported data is null.
                            if ((i * 4 + j) == 40) {
                                readRawData = new byte[128];
                                code = readCardOptV2.mifareReadBlock((i * 4 + j), readRawData);
                                // Return values from 0 to 16 are accepted; anything else reports
                                // error [10].
                                if (code < 0 || code > 16) {
                                    Log.i(TAG, "【" + i + "," + j + "】卡片读取数据失败");
                                    listener.callback(CardInfoVo.getError("读卡失败[10]"));
                                    isContinue = false;
                                    // This break only leaves the inner loop. The outer loop stops
                                    // at its isContinue check on the next pass.
                                    break;
                                }
                                Log.i(TAG, "【" + i + "," + j + "】卡片读取数据: " + StringUtil.bytesToHexStr(readRawData, 0, 16));
                                // The first 16 bytes become 32 hex characters. The first two are
                                // parsed as a decimal length: "12..." yields characters 2 to 13. A
                                // non-decimal prefix or a length over 30 throws and is reported as
                                // error [8].
                                cardNum = StringUtil.bytesToHexStr(readRawData, 0, 16);
                                cardNum = cardNum.substring(2, Integer.parseInt(cardNum.substring(0, 2)) + 2);
                                Log.i(TAG, cardNum);
                            }
                        }
                        count++;
                    }
                    // Success is reported only when every sector authenticated and the block read
                    // was accepted.
                    if (isContinue) {
                        result.setData(cardNum);
                        listener.callback(result);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    listener.callback(CardInfoVo.getError("读卡失败[8]"));
                } finally {
                    // The hint dialog is dismissed on success, on failure and on exceptions alike.
                    DialogUtils.dismissSwingCardHintDialog();
                }
            }

            @Override
            public void onErrorEx(Bundle bundle) throws RemoteException {
                Log.e(TAG, "onErrorEx:" + Utility.bundle2String(bundle));
                DialogUtils.dismissSwingCardHintDialog();
            }
        }, 60);
    }

}
