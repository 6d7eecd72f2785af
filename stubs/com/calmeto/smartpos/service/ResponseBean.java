/*
 * Stand-in for the Yeepay smart-POS SDK (not vendor code): ResponseBean, the result of a
 * transaction. A plain bean; its getters are its JSON fields (responseCode, responsMsg,
 * customerOrderNumber, amount, businessType, referenceNo).
 */
package com.calmeto.smartpos.service;

public class ResponseBean {
    private String responseCode;
    private String responsMsg;
    private String customerOrderNumber;
    private String amount;
    private String businessType;
    private String referenceNo;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponsMsg() {
        return responsMsg;
    }

    public void setResponsMsg(String responsMsg) {
        this.responsMsg = responsMsg;
    }

    public String getCustomerOrderNumber() {
        return customerOrderNumber;
    }

    public void setCustomerOrderNumber(String customerOrderNumber) {
        this.customerOrderNumber = customerOrderNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    @Override
    public String toString() {
        return "ResponseBean{responseCode='" + responseCode + "', responsMsg='" + responsMsg
                + "', customerOrderNumber='" + customerOrderNumber + "', amount='" + amount
                + "', businessType='" + businessType + "', referenceNo='" + referenceNo + "'}";
    }
}
