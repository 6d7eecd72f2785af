/*
 * A list of trades kept as raw fastjson objects, with their fields left untyped.
 */
package com.velnelio.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class TradesVo {
    private List<JSONObject> list;
}
