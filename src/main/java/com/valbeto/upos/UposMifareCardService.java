/*
 * Reads an M1 card once a card is found. The search callback authenticates each sector from
 * M1CardService.START to M1CardService.END with key A and reads that sector's four blocks. It
 * keeps the length-prefixed payload found in block 40. The listener gets one callback per run,
 * either the data or an error code. The device service is logged out after each outcome.
 */
package com.valbeto.upos;

import android.content.Context;
import android.util.Log;

import com.valbeto.util.StringUtil;
import com.ums.upos.sdk.card.m1.AuthEntity;
import com.ums.upos.sdk.card.m1.BlockEntity;
import com.ums.upos.sdk.card.m1.KeyTypeEnum;
import com.ums.upos.sdk.card.m1.M1CardManager;
import com.ums.upos.sdk.cardslot.CardInfoEntity;
import com.ums.upos.sdk.system.BaseSystemManager;

public class UposMifareCardService {
    private static final String TAG = "UposMifareCardService";

    /**
     * 读取M1卡第10至15扇区数据
     */
    public static void readCardInfo(final Context context, String merchantNum, String posNum, String mifareCardKey, final OnReadCardListener listener) {
        final CardInfoVo cardinfo = new CardInfoVo();
        M1CardService.searchCard(context, new OnSearchCardListener() {
            @Override
            public void callback(CardInfoEntity cardInfoEntity) {
                try {
                    M1CardManager m1CardManager = new M1CardManager();
                    boolean success = true;
                    // Suffix appended to the derived key text. It grows by one per sector, so the
                    // first sector's key ends in "1", the next in "2", and so on.
                    int keyAIndex = 1;

                    String authKey;

                    String blockData = null;
                    for (int num = M1CardService.START; num <= M1CardService.END; num++) {
                        AuthEntity authEntity = new AuthEntity();
                        // Authentication is done on the sector's first block (num = 10 gives block
                        // 40) before its blocks num*4 to num*4+3 are read below.
                        authEntity.setBlkNo(num * 4);
                        authEntity.setKeyType(KeyTypeEnum.KEY_A);
                        authKey = M1CardService.getMifareCardKey(merchantNum, posNum, mifareCardKey) + keyAIndex;
                        authEntity.setPwd(StringUtil.hexStrToBytes(authKey));
                        authEntity.setSerialNo(cardInfoEntity.getCardNo());

                        int authResult = m1CardManager.authority(authEntity);

                        if (authResult != 0) {
                            Log.i(TAG, "【" + num + "】" + "卡片认证失败: " + authResult);
                            listener.callback(CardInfoVo.getError("读卡失败[9]"));
                            success = false;
                            break;
                        }
                        // A failed read sets success to false and reports the error. That stops
                        // the block loop here and the sector loop just below.
                        for (int i = 0; i < 4; i++) {
                            BlockEntity blockEntity = new BlockEntity();
                            blockEntity.setBlkNo(num * 4 + i);

                            int readBlockResult = m1CardManager.readBlock(blockEntity);
                            if (readBlockResult != 0) {
                                Log.i(TAG, "【" + num + "," + i + "】" + "卡片读取数据失败");
                                listener.callback(CardInfoVo.getError("读卡失败[10]"));
                                success = false;
                                break;
                            } else {
                                Log.i(TAG, "【" + num + "," + i + "】卡片读取数据: " + StringUtil.bytesToHexStr(blockEntity.getBlkData(), 0, 16));
                                if (blockEntity.getBlkNo() == 40) {
                                    String blockDataHex = StringUtil.bytesToHexStr(blockEntity.getBlkData(), 0, 16);
                                    // The first byte's hex text is parsed as a decimal count of
                                    // hex characters: "08AABBCCDD..." yields "AABBCCDD". A header
                                    // containing a hex letter makes parseInt throw, which ends in
                                    // the [8] error from the catch block.
                                    blockData = blockDataHex.substring(2, Integer.parseInt(blockDataHex.substring(0, 2)) + 2);
                                    Log.i(TAG, blockData);
                                }
                            }
                        }
                        // The inner break only leaves the block loop. This one stops the sector
                        // loop after the error has already been reported, so no success callback
                        // follows.
                        if (!success) {
                            break;
                        }
                        keyAIndex += 1;
                    }
                    if (success) {
                        // blockData stays null if block 40 was not among the blocks read.
                        cardinfo.setData(blockData);
                        listener.callback(cardinfo);
                    }
                } catch (Throwable e) {
                    try {
                        e.printStackTrace();
                        listener.callback(CardInfoVo.getError("读卡失败[8]"));
                    } catch (Throwable e1) {
                        try {
                            BaseSystemManager.getInstance().deviceServiceLogout();
                        } catch (Throwable e2) {

                        }
                        // If the listener itself throws while the error is being reported, the
                        // device service is logged out first and the listener's exception is
                        // rethrown.
                        throw e1;
                    }
                }

                // Reached after success and after a reported failure. The rethrow path above logs
                // out on its own before leaving.
                try {
                    BaseSystemManager.getInstance().deviceServiceLogout();
                } catch (Throwable e1) {

                }
            }

        }, listener);
    }
}
