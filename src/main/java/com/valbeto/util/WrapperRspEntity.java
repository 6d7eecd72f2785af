/*
 * Generic envelope for the backend's JSON replies. fastjson fills the Lombok accessors.
 */
package com.valbeto.util;

import lombok.Data;

/**
 * The backend's answer: ret 1 is success, 3 an invalid token; msg explains; data is the payload.
 */
@Data
public class WrapperRspEntity<T> {
    private int ret;
    private String msg;
    private T data;
}
