/*
 * Outer request envelope. systemType selects the branch in execute, requestId is copied into the
 * reply, exchangeName and routingKey say where to publish it, and data holds PortalData as JSON
 * text.
 */
package com.velnelio.rabbitmq;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * MQ请求的基本结构，data的定义根据不同系统去定
 */
@ToString @EqualsAndHashCode @NoArgsConstructor
public class RabbitmqRequest implements Serializable {

    @Getter @Setter
    private String requestId;
    //通过这个字段来区分系统
    @Getter @Setter
    private Integer systemType;

    @Getter @Setter
    private String exchangeName;
    @Getter @Setter
    private String routingKey;

    @Getter @Setter
    private String data; //不同系统数据定义不一样，因此这里是字符串
}
