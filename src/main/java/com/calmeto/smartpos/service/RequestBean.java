/*
 * Carries the parameters of one payment-terminal request as a mutable Android Parcelable, so it
 * can pass between components through a Parcel. The parameters include amount, business mode and
 * type, void and return references, print options and callback addresses. Callers fill it through
 * the setters, writeToParcel flattens it into a Parcel, and the protected constructor, reached
 * through CREATOR, rebuilds an equal bean from that Parcel. toString renders the string fields as
 * readable text.
 */
package com.calmeto.smartpos.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field is a String or boolean, and each setter stores its argument as given with no parsing
 * or range check, so amounts and codes stay as text exactly as the caller supplied them.
 */
public class RequestBean implements Parcelable {

    private String transAmount; //交易金额
    private String isNeedElectronicSignature = "0"; // 是否需要电子签名：1=是，0=否
    private String printPage = "2"; // 打印页数 1：只打印收银员联 2：打印收银员和商户各一份 n：n 直接打印n 份
    private String businessMode; //业务模式 //含义为调用的哪个框架流程
    private String businessType;  //功能类型 //含义为调用哪个流程下的哪个分支
    private String qrTransType; // 二维码
    private String qrType; //二维码
    private String thirdPartyTransOrderNum;// 兼容别人的订单号
    private String reprintOrder;//重打印 类型  1 :重打印上一笔，2 :重打印 已查询单据
    private String purchaseVoidOrderNo;//消费撤销 关联订单号
    private String purchaseVoidTrackNo;
    private String purchaseVoidbatchNo; // 上笔订单批次号
    private String purchaseVoidAmount;
    /**
     * Fields from here on default to the empty string, while transAmount, businessMode,
     * businessType and the other fields above without an initializer start as null. A getter on an
     * unset field can therefore return either, depending on which group the field belongs to.
     */
    private String returnGoodsNum = "";  //退货订单号
    private String returnGoodsDate = ""; //原消费日期
    private String returnGoodsbatchNum = "";//退货订单批次号
    private String returnGoodsTrackNo = "";
    private String returnGoodsAmount = "";//退货金额
    private String thirdPartyInfo = "";//第三方系统信息（回显）暂时是加库标记信息，"1"标识加库，"10"表示不加库
    private String printOrderType = ""; //打印单据类型//"1":补打上一笔，"2":打印已查询单据
    private String partner = "";//合作方编号
    /**
     * 支付完成回调地址
     */
    private String payCallbackUrl = "";
    /**
     * 清算完成回调地址
     */
    private String settleCallbackUrl = "";
    /**
     * 自定义单号
     */
    private String extraOrderNo = "";
    /**
     * Both flags start false on a new instance and travel as single bytes at the end of the
     * parcel, after all the strings.
     */
    private boolean isSimpleMode;//是否采用简版打印
    private boolean isOpen;//是否是公版

    /**
     * Leaves every field at its initializer value; the caller sets the rest before the bean is
     * written to a Parcel.
     */
    public RequestBean() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, because a Parcel carries no
     * field names and inserting a value in one method but not the other shifts every later read.
     * For example, an extra string written after partner but not read here would land in
     * payCallbackUrl and push the real callback into settleCallbackUrl. The remaining bytes would
     * then be misread as the flags.
     */
    protected RequestBean(Parcel in) {
        // These reads run after the field initializers, so a null written by the sender arrives as
        // null, even for fields whose default is the empty string.
        transAmount = in.readString();
        isNeedElectronicSignature = in.readString();
        printPage = in.readString();
        businessMode = in.readString();
        businessType = in.readString();
        qrTransType = in.readString();
        qrType = in.readString();
        thirdPartyTransOrderNum = in.readString();
        reprintOrder = in.readString();
        purchaseVoidOrderNo = in.readString();
        purchaseVoidTrackNo = in.readString();
        purchaseVoidbatchNo = in.readString();
        purchaseVoidAmount = in.readString();
        returnGoodsNum = in.readString();
        returnGoodsDate = in.readString();
        returnGoodsbatchNum = in.readString();
        returnGoodsTrackNo = in.readString();
        returnGoodsAmount = in.readString();
        thirdPartyInfo = in.readString();
        printOrderType = in.readString();
        partner = in.readString();
        payCallbackUrl = in.readString();
        settleCallbackUrl = in.readString();
        extraOrderNo = in.readString();
        // Any nonzero byte counts as true, and writeToParcel only ever writes 1 or 0 here.
        isSimpleMode = in.readByte() != 0;
        isOpen = in.readByte() != 0;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getThirdPartyTransOrderNum() {
        return thirdPartyTransOrderNum;
    }

    public void setThirdPartyTransOrderNum(String thirdPartyTransOrderNum) {
        this.thirdPartyTransOrderNum = thirdPartyTransOrderNum;
    }

    public String getThirdPartyInfo() {
        return thirdPartyInfo;
    }

    public void setThirdPartyInfo(String thirdPartyInfo) {
        this.thirdPartyInfo = thirdPartyInfo;
    }

    public String getReturnGoodsAmount() {
        return returnGoodsAmount;
    }

    public void setReturnGoodsAmount(String returnGoodsAmount) {
        this.returnGoodsAmount = returnGoodsAmount;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public String getReturnGoodsNum() {
        return returnGoodsNum;
    }

    public void setReturnGoodsNum(String returnGoodsNum) {
        this.returnGoodsNum = returnGoodsNum;
    }

    public String getReturnGoodsDate() {
        return returnGoodsDate;
    }

    public void setReturnGoodsDate(String returnGoodsDate) {
        this.returnGoodsDate = returnGoodsDate;
    }

    public String getReturnGoodsbatchNum() {
        return returnGoodsbatchNum;
    }

    public void setReturnGoodsbatchNum(String returnGoodsbatchNum) {
        this.returnGoodsbatchNum = returnGoodsbatchNum;
    }

    public String getReturnGoodsTrackNo() {
        return returnGoodsTrackNo;
    }

    public void setReturnGoodsTrackNo(String returnGoodsTrackNo) {
        this.returnGoodsTrackNo = returnGoodsTrackNo;
    }

    public String getReprintOrder() {
        return reprintOrder;
    }

    public void setReprintOrder(String reprintOrder) {
        this.reprintOrder = reprintOrder;
    }

    public String getIsNeedElectronicSignature() {
        return isNeedElectronicSignature;
    }

    public void setIsNeedElectronicSignature(String isNeedElectronicSignature) {
        this.isNeedElectronicSignature = isNeedElectronicSignature;
    }

    public String getPrintPage() {
        return printPage;
    }

    public void setPrintPage(String printPage) {
        this.printPage = printPage;
    }

    public String getBusinessMode() {
        return businessMode;
    }

    public void setBusinessMode(String transmode) {
        this.businessMode = transmode;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String transType) {
        this.businessType = transType;
    }

    public String getQrTransType() {
        return qrTransType;
    }

    public void setQrTransType(String qrTransType) {
        this.qrTransType = qrTransType;
    }

    public String getQrType() {
        return qrType;
    }

    public void setQrType(String qrType) {
        this.qrType = qrType;
    }

    public String getPurchaseVoidOrderNo() {
        return purchaseVoidOrderNo;
    }

    public void setPurchaseVoidOrderNo(String purchaseVoidOrderNo) {
        this.purchaseVoidOrderNo = purchaseVoidOrderNo;
    }

    public String getPurchaseVoidTrackNo() {
        return purchaseVoidTrackNo;
    }

    public void setPurchaseVoidTrackNo(String purchaseVoidTrackNo) {
        this.purchaseVoidTrackNo = purchaseVoidTrackNo;
    }

    public String getPurchaseVoidbatchNo() {
        return purchaseVoidbatchNo;
    }

    public void setPurchaseVoidbatchNo(String purchaseVoidbatchNo) {
        this.purchaseVoidbatchNo = purchaseVoidbatchNo;
    }

    public String getPurchaseVoidAmount() {
        return purchaseVoidAmount;
    }

    public void setPurchaseVoidAmount(String purchaseVoidAmount) {
        this.purchaseVoidAmount = purchaseVoidAmount;
    }

    public String getPrintOrderType() {
        return printOrderType;
    }

    public void setPrintOrderType(String printOrderType) {
        this.printOrderType = printOrderType;
    }

    public String getPayCallbackUrl() {
        return payCallbackUrl;
    }

    public void setPayCallbackUrl(String payCallbackUrl) {
        this.payCallbackUrl = payCallbackUrl;
    }

    public String getSettleCallbackUrl() {
        return settleCallbackUrl;
    }

    public void setSettleCallbackUrl(String settleCallbackUrl) {
        this.settleCallbackUrl = settleCallbackUrl;
    }

    public String getExtraOrderNo() {
        return extraOrderNo;
    }

    public void setExtraOrderNo(String extraOrderNo) {
        this.extraOrderNo = extraOrderNo;
    }

    public boolean isSimpleMode() {
        return isSimpleMode;
    }

    public void setSimpleMode(boolean simpleMode) {
        isSimpleMode = simpleMode;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * Returns the same static CREATOR instance the framework uses, for callers that want it
     * through a method rather than the field.
     */
    public static Creator<RequestBean> getCreator() {
        return CREATOR;
    }

    @Override
    public String toString() {
        // Each string field is quoted, so a null shows as 'null' and an empty string as ''. The
        // two boolean flags are not part of this text.
        return "RequestBean{" +
                "transAmount='" + transAmount + '\'' +
                ", isNeedElectronicSignature='" + isNeedElectronicSignature + '\'' +
                ", printPage='" + printPage + '\'' +
                ", businessMode='" + businessMode + '\'' +
                ", businessType='" + businessType + '\'' +
                ", qrTransType='" + qrTransType + '\'' +
                ", qrType='" + qrType + '\'' +
                ", thirdPartyTransOrderNum='" + thirdPartyTransOrderNum + '\'' +
                ", reprintOrder='" + reprintOrder + '\'' +
                ", purchaseVoidOrderNo='" + purchaseVoidOrderNo + '\'' +
                ", purchaseVoidTrackNo='" + purchaseVoidTrackNo + '\'' +
                ", purchaseVoidbatchNo='" + purchaseVoidbatchNo + '\'' +
                ", purchaseVoidAmount='" + purchaseVoidAmount + '\'' +
                ", returnGoodsNum='" + returnGoodsNum + '\'' +
                ", returnGoodsDate='" + returnGoodsDate + '\'' +
                ", returnGoodsbatchNum='" + returnGoodsbatchNum + '\'' +
                ", returnGoodsTrackNo='" + returnGoodsTrackNo + '\'' +
                ", returnGoodsAmount='" + returnGoodsAmount + '\'' +
                ", thirdPartyInfo='" + thirdPartyInfo + '\'' +
                ", printOrderType='" + printOrderType + '\'' +
                ", partner='" + partner + '\'' +
                ", payCallbackUrl='" + payCallbackUrl + '\'' +
                ", settleCallbackUrl='" + settleCallbackUrl + '\'' +
                ", extraOrderNo='" + extraOrderNo + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the 24 string fields in declaration order, then the two flags; the flags argument
        // is never consulted. Parcel.writeString accepts null, so the fields that start as null
        // can be written without a check.
        dest.writeString(transAmount);
        dest.writeString(isNeedElectronicSignature);
        dest.writeString(printPage);
        dest.writeString(businessMode);
        dest.writeString(businessType);
        dest.writeString(qrTransType);
        dest.writeString(qrType);
        dest.writeString(thirdPartyTransOrderNum);
        dest.writeString(reprintOrder);
        dest.writeString(purchaseVoidOrderNo);
        dest.writeString(purchaseVoidTrackNo);
        dest.writeString(purchaseVoidbatchNo);
        dest.writeString(purchaseVoidAmount);
        dest.writeString(returnGoodsNum);
        dest.writeString(returnGoodsDate);
        dest.writeString(returnGoodsbatchNum);
        dest.writeString(returnGoodsTrackNo);
        dest.writeString(returnGoodsAmount);
        dest.writeString(thirdPartyInfo);
        dest.writeString(printOrderType);
        dest.writeString(partner);
        dest.writeString(payCallbackUrl);
        dest.writeString(settleCallbackUrl);
        dest.writeString(extraOrderNo);
        dest.writeByte((byte) (isSimpleMode ? 1 : 0));
        dest.writeByte((byte) (isOpen ? 1 : 0));
    }

    /**
     * Returns 0 because the bean holds only strings and booleans, with no file descriptors that
     * would need the CONTENTS_FILE_DESCRIPTOR bit.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds the Parcelable factory through a public static field with this exact name, so
     * renaming it breaks unparceling.
     */
    public static final Creator<RequestBean> CREATOR = new Creator<RequestBean>() {
        @Override
        public RequestBean createFromParcel(Parcel in) {
            // Delegates to the protected constructor, which consumes the parcel from its current
            // read position.
            return new RequestBean(in);
        }

        @Override
        public RequestBean[] newArray(int size) {
            // Returns an array of the requested size whose elements all start as null.
            return new RequestBean[size];
        }
    };
}
