/*
 * Scan payment entry that hands over to UposBankCardPws.execute, naming the transaction 扫码消费.
 */
package com.velnelio.upos;

import com.alibaba.fastjson.JSONObject;
import com.valbeto.util.CallBack;

/**
 * 扫码支付: the scan payment of the UMS payment app, checked, answered and pushed as UposBankCardPws
 * does.
 */
public class UposScan {

    public static void execute(JSONObject obj, CallBack callBack) {
        UposBankCardPws.execute(obj, callBack, "扫码消费");
    }
}
