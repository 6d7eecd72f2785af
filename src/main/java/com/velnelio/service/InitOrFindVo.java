/*
 * Extends WrapperRspEntity with five string values, each read and written only through its own
 * plain getter and setter. No equals, hashCode or toString is declared here, so those are
 * inherited.
 */
package com.velnelio.service;

import com.valbeto.util.WrapperRspEntity;

public class InitOrFindVo extends WrapperRspEntity {

    /**
     * All five fields start null, and the setters store their arguments as given, with no
     * validation or trimming.
     */
    private String workKey;
    private String appId;
    private String style;
    private String rabbitmqCfg;
    private String pushType;


    public String getWorkKey() {
        return workKey;
    }

    public void setWorkKey(String workKey) {
        this.workKey = workKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getRabbitmqCfg() {
        return rabbitmqCfg;
    }

    public void setRabbitmqCfg(String rabbitmqCfg) {
        this.rabbitmqCfg = rabbitmqCfg;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }
}
