/*
 * Drives an M1 card through the terminal's card-slot SDK. initCard writes an ASN and per-sector
 * keys into sectors 10 to 15, readCardInfo reads the ASN back, and resetCard restores the initial
 * keys and blanks the data. Each of these three passes its card work as a callback to searchCard.
 * searchCard logs into the device service, waits for an M1 card and calls that work synchronously,
 * then stops the read. The card work logs out in its own finally block. A card must go through
 * initCard before readCardInfo or resetCard can authenticate it, and resetCard leaves it in a
 * state initCard accepts again.
 */
package com.valbeto.upos;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.valbeto.util.DesUtil;
import com.valbeto.util.StringUtil;
import com.ums.upos.sdk.card.m1.AuthEntity;
import com.ums.upos.sdk.card.m1.BlockEntity;
import com.ums.upos.sdk.card.m1.KeyTypeEnum;
import com.ums.upos.sdk.card.m1.M1CardManager;
import com.ums.upos.sdk.cardslot.CardInfoEntity;
import com.ums.upos.sdk.cardslot.CardSlotManager;
import com.ums.upos.sdk.cardslot.CardSlotTypeEnum;
import com.ums.upos.sdk.cardslot.CardTypeEnum;
import com.ums.upos.sdk.cardslot.OnCardInfoListener;
import com.ums.upos.sdk.system.BaseSystemManager;
import com.ums.upos.sdk.system.OnServiceStatusListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every method is static and every card search goes through the one shared cardSlotManager, so the
 * class holds no per-call state.
 */
public class M1CardService {

    /**
     * Keys a sector is expected to hold before initCard, which authenticates with InitKeyA;
     * resetCard writes both back into each sector trailer.
     */
    private static final String InitKeyA = "FFFFFFFFFFFF";
    private static final String InitKeyB = "FFFFFFFFFFFF";
    /**
     * Key prefixes of 11 hex characters; each operation appends a one-digit sector index, 1 for
     * sector 10 up to 6 for sector 15, giving a 12-hex-character, 6-byte key per sector.
     */
    private static final String KeyA = "061684EC5B8";
    private static final String KeyB = "D382C1B54C2";

    /**
     * Inclusive sector range, six sectors in all; a sector's first global block is sector * 4, so
     * sector 10 starts at block 40, where initCard stores the ASN and readCardInfo looks for it.
     */
    public static final int START = 10;
    public static final int END = 15;

    private static final String TAG = "M1CardService";
    /**
     * Used by every searchCard call and by its error path, which calls stopRead on this same
     * instance.
     */
    private static final CardSlotManager cardSlotManager = new CardSlotManager();

    public M1CardService() {
    }

    /**
     * Joins merchantNum and posNum with no separator, so "123" and "45" give "12345", and returns
     * DesUtil.decode of that string with key as the second argument.
     */
    public static String getMifareCardKey(String merchantNum, String posNum, String key) {
        return DesUtil.decode(merchantNum + posNum, key);
    }

    /**
     * 寻卡
     */
    public static void searchCard(Context mContext, final OnSearchCardListener callback, final OnReadCardListener readCardListener) {
        // Returns at once; results arrive through the login and card listeners. callback must be
        // non-null and is handed only M1 cards found in the RF or ICC1 slot, while
        // readCardListener may be null and gets each failure as an error tagged [1] to [4] by
        // where it happened.
        final Set<CardSlotTypeEnum> supportSlotSet = new HashSet<CardSlotTypeEnum>();
        supportSlotSet.add(CardSlotTypeEnum.RF);
        supportSlotSet.add(CardSlotTypeEnum.ICC1);

        final Set<CardTypeEnum> enabledCardSet = new HashSet<CardTypeEnum>();
        enabledCardSet.add(CardTypeEnum.M1CARD);

        try {

            // Login takes an empty Bundle and a fixed id string, and all reading happens inside
            // onStatus; status 0, 2 and 100 go on to reading, and any other status reports [1].
            BaseSystemManager.getInstance().deviceServiceLogin(mContext, new Bundle(), "99999998", new OnServiceStatusListener() {
                @Override
                public void onStatus(int status) {
                    Log.i(TAG, "SDK登录状态：" + status);
                    if (status == 0
                            || status == 2
                            || status == 100) {
                        try {
                            //关闭刷卡LRC校验
                            Map<CardSlotTypeEnum, Bundle> param = new HashMap<CardSlotTypeEnum, Bundle>();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("lrc_check", false);
                            param.put(CardSlotTypeEnum.SWIPE, bundle);
                            cardSlotManager.setConfig(param);

                            // 开始遍寻,读卡
                            cardSlotManager.readCard(supportSlotSet, enabledCardSet, 30, new OnCardInfoListener() {
                                @Override
                                public void onCardInfo(int retCode, CardInfoEntity cardInfoEntity) {
                                    // On retCode 0 with an M1 card, callback runs first; in the
                                    // three callers it does all card I/O and logs out before
                                    // returning, and only then is stopRead called. Another card
                                    // type reports [3] and still stops reading, while a nonzero
                                    // retCode reports [4] without calling stopRead.
                                    if (retCode == 0) {
                                        CardTypeEnum cardType = cardInfoEntity.getActuralEnterType();
                                        switch (cardType) {
                                            case M1CARD:
                                                callback.callback(cardInfoEntity);
                                                break;
                                            default:
                                                if (readCardListener != null) {
                                                    readCardListener.callback(CardInfoVo.getError("读卡失败[3]"));
                                                }
                                                break;
                                        }
                                        try {
                                            cardSlotManager.stopRead();
                                        } catch (Throwable t) {
                                        }
                                    } else {
                                        if (readCardListener != null) {
                                            readCardListener.callback(CardInfoVo.getError("读卡失败[4]"));
                                        }
                                    }
                                }
                            }, null);
                        } catch (Throwable t) {
                            // Reached when setConfig or readCard throws; the error is reported as
                            // [2].
                            t.printStackTrace();
                            if (readCardListener != null) {
                                readCardListener.callback(CardInfoVo.getError("读卡失败[2]"));
                            }
                        }
                    } else {
                        if (readCardListener != null) {
                            readCardListener.callback(CardInfoVo.getError("读卡失败[1]"));
                        }
                    }
                }
            });
        } catch (Throwable t) {
            // Only a failed login call ends the session here; after a login the callbacks above
            // stop reading and log out themselves.
            t.printStackTrace();
            try {
                cardSlotManager.stopRead();
            } catch (Throwable t1) {
            }
            try {
                BaseSystemManager.getInstance().deviceServiceLogout();
            } catch (Throwable t1) {
            }
            if (readCardListener != null) {
                readCardListener.callback(CardInfoVo.getError("读卡失败[1]"));
            }
        }
    }

    /**
     * 卡片初始化写入 ASN 由以下组成：长度(1个字节) + 编号asn
     */
    public static void initCard(final Context mContext, final String asn, final OnReadCardListener callback) {
        // For each sector, authenticates with KEY_A and InitKeyA, then writes three data blocks
        // and the trailer. The trailer holds KeyA plus the sector index, fixed access bytes and
        // KeyB plus the same index, which readCardInfo and resetCard later authenticate with.
        searchCard(mContext, new OnSearchCardListener() {

            @Override
            public void callback(CardInfoEntity cardInfoEntity) {
                try {
                    M1CardManager m1CardManager = new M1CardManager();
                    // Both indexes advance once per sector, so they run 1 to 6 as the sector runs
                    // 10 to 15, staying equal to sector - 9, the same index the other two
                    // operations compute.
                    int keyAIndex = 1;
                    int keyBIndex = 1;
                    // A break in the block loop only leaves that loop; success carries the failure
                    // out of the sector loop and stops the success message from also going out
                    // after an error was reported.
                    boolean success = true;
                    for (int sector = START; sector <= END; sector++) {
                        //认证密码
                        AuthEntity authEntity = new AuthEntity();
                        authEntity.setBlkNo(sector * 4);//此处为块号，并非扇区号
                        authEntity.setKeyType(KeyTypeEnum.KEY_A);//密钥类型，KEY_A或KEY_B
                        authEntity.setPwd(StringUtil.hexStrToBytes(InitKeyA));//密钥字符串
                        authEntity.setSerialNo(cardInfoEntity.getCardNo());//卡片序列号
                        int ret = m1CardManager.authority(authEntity);
                        if (ret != 0) {
                            Log.i(TAG, "【" + sector + "】卡片认证失败: " + ret);
                            callback.callback(CardInfoVo.getError("【" + sector + "】卡片认证失败: " + ret));
                            success = false;
                            break;
                        }
                        String[] block = new String[4];
                        // Only sector 10's block 0, global block 40, carries data: two length
                        // digits, then the ASN, brought to 32 hex characters (16 bytes) with 'F'.
                        // That leaves 30 characters for the ASN, and readCardInfo reads the two
                        // digits back as a decimal count.
                        if (sector == START) {
                            block[0] = StringUtil.lengthFix(StringUtil.lengthFix(asn.length() + "", 2, '0', false) + asn, 32, 'F', true);//长度(1个字节) + 编号asn
                        } else {
                            block[0] = "00000000000000000000000000000000";
                        }
                        block[1] = "00000000000000000000000000000000";
                        block[2] = "00000000000000000000000000000000";
                        // Adds up to 32 hex characters, 11 + 1 + 8 + 11 + 1, while the index stays
                        // one digit; because the key suffix follows the sector, each sector gets
                        // its own key pair.
                        block[3] = KeyA + (keyAIndex++) + "7F078869" + KeyB + (keyBIndex++);

                        // Data blocks 0 to 2 are written before the trailer in each sector. If any
                        // write fails, sectors before it already carry the new keys while later
                        // sectors keep the initial ones.
                        for (int i = 0; i < 4; i++) {
                            // 尾块含密钥，不写入日志
                            Log.i(TAG, "【" + sector + "," + i + "】写入数据：" + (i == 3 ? "********" : block[i]));
                            BlockEntity blockEntity = new BlockEntity();
                            blockEntity.setBlkNo(sector * 4 + i);//此处的块号为全局块号，如扇区2的块0，其块号为2*4+0=8;扇区3的块1，其块号为3*4+1=13
                            blockEntity.setBlkData(StringUtil.hexStrToBytes(block[i]));//长度须为16字节
                            ret = m1CardManager.writeBlock(blockEntity);
                            if (ret != 0) {
                                Log.i(TAG, "【" + sector + "," + i + "】卡片写入失败: " + ret);
                                callback.callback(CardInfoVo.getError("【" + sector + "," + i + "】卡片写入失败: " + ret));
                                success = false;
                                break;
                            }
                        }

                        if (!success) {
                            break;
                        }
                    }
                    // The success message goes out only when all 24 blocks of sectors 10 to 15
                    // were written.
                    if (success) {
                        callback.callback(CardInfoVo.getSuccess("[智慧加油]储值卡初始化成功"));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    callback.callback(CardInfoVo.getError("[智慧加油]储值卡初始化失败"));
                } finally {
                    try {
                        // Runs after success, reported failure or an exception alike, ending the
                        // login searchCard opened; searchCard calls stopRead only after this
                        // callback returns.
                        BaseSystemManager.getInstance().deviceServiceLogout();
                    } catch (Throwable t) {
                    }
                }
            }
        }, callback);
    }

    /**
     * 读取卡片信息 <br/>
     * 返回第40块中记录的编号asn
     */
    public static void readCardInfo(final Context mContext, final OnReadCardListener callback) {
        // For each sector, authenticates with KEY_A and KeyA plus the sector index set by
        // initCard, then reads and logs all four blocks, though only block 40 feeds the result.
        // Authentication failures report [6], read failures [7], and anything thrown, including a
        // malformed block 40, reports [5].
        searchCard(mContext, new OnSearchCardListener() {

            @Override
            public void callback(CardInfoEntity cardInfoEntity) {
                try {
                    // Block 40 is the first block read, so any run that reaches the success
                    // callback has set this.
                    String data = null;

                    M1CardManager m1CardManager = new M1CardManager();
                    int keyAIndex = 1;
                    boolean success = true;
                    for (int sector = START; sector <= END; sector++) {
                        //认证密码
                        AuthEntity authEntity = new AuthEntity();
                        authEntity.setBlkNo(sector * 4);//此处为块号，并非扇区号
                        authEntity.setKeyType(KeyTypeEnum.KEY_A);//密钥类型，KEY_A或KEY_B
                        authEntity.setPwd(StringUtil.hexStrToBytes(KeyA + (keyAIndex++)));//密钥字符串
                        authEntity.setSerialNo(cardInfoEntity.getCardNo());//卡片序列号
                        int ret = m1CardManager.authority(authEntity);
                        if (ret != 0) {
                            Log.i(TAG, "【" + sector + "】卡片认证失败: " + ret);
                            callback.callback(CardInfoVo.getError("读卡失败[6]"));
                            success = false;
                            break;
                        }
                        for (int i = 0; i < 4; i++) {
                            BlockEntity blockEntity = new BlockEntity();
                            blockEntity.setBlkNo(sector * 4 + i);//此处的块号为全局块号，如扇区2的块0，其块号为2*4+0=8;扇区3的块1，其块号为3*4+1=13
                            ret = m1CardManager.readBlock(blockEntity);
                            if (ret != 0) {
                                Log.i(TAG, "【" + sector + "," + i + "】卡片读取数据失败");
                                callback.callback(CardInfoVo.getError("读卡失败[7]"));
                                success = false;
                                break;
                            }
                            Log.i(TAG, "【" + sector + "," + i + "】卡片读取数据: " + StringUtil.bytesToHexStr(blockEntity.getBlkData(), 0, 16));
                            if (blockEntity.getBlkNo() == 40) {
                                String block40 = StringUtil.bytesToHexStr(blockEntity.getBlkData(), 0, 16);
                                // The first two hex characters are a decimal count of the ASN
                                // characters that follow; a block starting "041234FF" yields
                                // "1234". Non-decimal characters there make parseInt throw, and a
                                // count above 30 makes substring run past the 32 characters; both
                                // end as [5].
                                int dataSize = Integer.parseInt(block40.substring(0, 2));
                                data = block40.substring(2, 2 + dataSize);
                                Log.i(TAG, data);
                            }
                        }

                        if (!success) {
                            break;
                        }
                    }
                    if (success) {
                        // data is the ASN text taken from block 40, as hex characters.
                        callback.callback(CardInfoVo.getSuccess(data));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    callback.callback(CardInfoVo.getError("读卡失败[5]"));
                } finally {
                    try {
                        BaseSystemManager.getInstance().deviceServiceLogout();
                    } catch (Throwable t) {
                    }
                }

            }
        }, callback);
    }

    /**
     * 卡片重置
     */
    public static void resetCard(final Context mContext, final OnReadCardListener callback) {
        // For each sector, authenticates with KEY_B and KeyB plus the index initCard wrote. It
        // then zeroes the three data blocks, which erases the ASN in block 40, and puts the
        // initial keys back in the trailer so that initCard can authenticate the card again.
        searchCard(mContext, new OnSearchCardListener() {

            @Override
            public void callback(CardInfoEntity cardInfoEntity) {
                try {
                    M1CardManager m1CardManager = new M1CardManager();
                    int keyBIndex = 1;
                    boolean success = true;
                    for (int sector = START; sector <= END; sector++) {
                        //认证密码
                        AuthEntity authEntity = new AuthEntity();
                        authEntity.setBlkNo(sector * 4);//此处为块号，并非扇区号
                        authEntity.setKeyType(KeyTypeEnum.KEY_B);//密钥类型，KEY_A或KEY_B
                        authEntity.setPwd(StringUtil.hexStrToBytes(KeyB + (keyBIndex++)));//密钥字符串
                        authEntity.setSerialNo(cardInfoEntity.getCardNo());//卡片序列号
                        int ret = m1CardManager.authority(authEntity);
                        if (ret != 0) {
                            Log.i(TAG, "【" + sector + "】卡片认证失败: " + ret);
                            callback.callback(CardInfoVo.getError("【" + sector + "】卡片认证失败: " + ret));
                            success = false;
                            break;
                        }
                        String[] block = new String[4];
                        block[0] = "00000000000000000000000000000000";
                        block[1] = "00000000000000000000000000000000";
                        block[2] = "00000000000000000000000000000000";
                        // 12 + 8 + 12 = 32 hex characters; unlike initCard's trailer, the keys
                        // here are the same for every sector, and the access bytes differ from
                        // initCard's.
                        block[3] = InitKeyA + "FF078069" + InitKeyB;

                        for (int i = 0; i < 4; i++) {
                            Log.i(TAG, "【" + sector + "," + i + "】写入数据：" + block[i]);
                            BlockEntity blockEntity = new BlockEntity();
                            blockEntity.setBlkNo(sector * 4 + i);//此处的块号为全局块号，如扇区2的块0，其块号为2*4+0=8;扇区3的块1，其块号为3*4+1=13
                            blockEntity.setBlkData(StringUtil.hexStrToBytes(block[i]));
                            ret = m1CardManager.writeBlock(blockEntity);
                            if (ret != 0) {
                                Log.i(TAG, "【" + sector + "," + i + "】卡片写入失败: " + ret);
                                callback.callback(CardInfoVo.getError("【" + sector + "," + i + "】卡片写入失败: " + ret));
                                success = false;
                                break;
                            }
                        }

                        if (!success) {
                            break;
                        }
                    }
                    // Sent only when all six sectors were authenticated and all 24 blocks
                    // rewritten.
                    if (success) {
                        callback.callback(CardInfoVo.getSuccess("[智慧加油]储值卡重置成功"));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    callback.callback(CardInfoVo.getError("[智慧加油]储值卡重置失败"));
                } finally {
                    // The logout ends the session on every path, as in the other two operations.
                    try {
                        BaseSystemManager.getInstance().deviceServiceLogout();
                    } catch (Throwable t) {
                    }
                }
            }
        }, callback);
    }


}
