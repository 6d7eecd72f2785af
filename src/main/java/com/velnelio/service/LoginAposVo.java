/*
 * Carries the values sent back after a backend login as a plain data object; Lombok's @Data
 * generates its getters, setters, equals, hashCode and toString, so the class has no logic of its
 * own.
 */
package com.velnelio.service;

import java.util.List;

import lombok.Data;

/**
 * 后台登录返回内容
 */
@Data
public class LoginAposVo {
    /**
     * Every field is a wrapper type rather than a primitive, so any of them can stay null when
     * unset.
     */
    private String token;
    private Integer batchNum;
    private Boolean hasGun;
    private String canCancel;
    private Boolean isSettlement;
    private Boolean hasSaleCard;
    private Boolean pickupStatus;
    private Boolean canModifyPrice;
    private Boolean hasGroup;
    private Boolean maxVoice;
    private Boolean hasCoupon;
    private Integer settlementPosBatchNum;
    private String posNum;
    private String merchantNum;
    private String merchantName;
    /**
     * The generated getter and setter pass this list by reference, so callers share one instance.
     */
    private List<OilInfoVo> oilList;
    private Boolean admin;
    private Boolean searchTrades;
    private Boolean isCompanyCarMerchant;
    private Boolean isCarNumberMerchant;
    private Boolean showRechargeDetails;
    private Boolean showOilPriceChange;
    private Boolean showCashier;
    private Boolean isScanPay;
    private Boolean oilThenGun;
    private Boolean mutiTradeConsume;
    private String mifareCardKey;
    private String consumeType;
    private String isCloudPrint;
    private String stationAccessType;
    private String rabbitmqCfg;
    private String name;
    private String custId;
    private String roleName;
    /**
     * Nothing here keeps role and roleName consistent with each other.
     */
    private Integer role;
    private Integer settlementStyle;
    private String startSettlementTime;
}
