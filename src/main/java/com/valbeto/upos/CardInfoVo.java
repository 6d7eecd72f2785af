/*
 * Result of a card operation, built through the two factories. Lombok generates the accessors.
 */
package com.valbeto.upos;

import lombok.Data;

/**
 * A card operation's result: ret 0 is success with data, any other ret an error with msg.
 */
@Data
public class CardInfoVo {
    private int ret;
    private String msg;
    private String data;

    public static CardInfoVo getError(String msg) {
        CardInfoVo vo = new CardInfoVo();
        // Errors always use 1. Data stays null.
        vo.setRet(1);
        vo.setMsg(msg);
        return vo;
    }

    public static CardInfoVo getSuccess(String data) {
        CardInfoVo vo = new CardInfoVo();
        // ret keeps the int default 0, which marks success. msg stays null.
        vo.setData(data);
        return vo;
    }
}
