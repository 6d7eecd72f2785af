/*
 * Plain mutable holder for eight values (merchant number, POS number, start time, init flag,
 * session id, settlement style, customer id and batch number), each reached through a plain getter
 * and setter with no validation or defaults, so every field stays null until it is set.
 */
package com.velnelio.service;

public class TradesParam {

    private String merchantNum;

    private String posNum;

    private String startTime;

    /**
     * Boxed Boolean, so besides true and false it is null when never set; unboxing getIsInit()
     * directly then throws NullPointerException.
     */
    private Boolean isInit;

    private String sessionId;
    private String settlementStyle;
    private String custId;
    private String batchNum;
    public String getMerchantNum() {
        return merchantNum;
    }

    public String getPosNum() {
        return posNum;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setMerchantNum(String merchantNum) {
        this.merchantNum = merchantNum;
    }

    public void setPosNum(String posNum) {
        this.posNum = posNum;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public Boolean getIsInit() {
        return isInit;
    }

    public void setIsInit(Boolean isInit) {
        this.isInit = isInit;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSettlementStyle() {
        return settlementStyle;
    }

    public void setSettlementStyle(String settlementStyle) {
        this.settlementStyle = settlementStyle;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public void setBatchNum(String batchNum) {
        this.batchNum = batchNum;
    }
}
