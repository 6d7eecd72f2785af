/*
 * Reply envelope: requestId is copied from the request for correlation, and data holds the
 * PortalData JSON carrying the result.
 */
package com.velnelio.rabbitmq;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * MQ响应的基本结构
 */
@ToString @EqualsAndHashCode @NoArgsConstructor
public class RabbitmqResponse implements Serializable {

    @Getter @Setter
    private String requestId;

    @Getter @Setter
    private String data; //不同系统数据定义不一样，因此这里是字符串
}
