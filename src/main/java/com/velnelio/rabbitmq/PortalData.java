/*
 * Inner payload of a request, parsed from RabbitmqRequest.data. type picks the operation within
 * the request's systemType, and data holds operation-specific text; the same object is reused to
 * carry the reply.
 */
package com.velnelio.rabbitmq;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 该消息还需要根据最外层的systemType来决定是哪个系统，type表示该系统里面的业务类型
 */
@ToString @EqualsAndHashCode @NoArgsConstructor
public class PortalData {
    @Getter @Setter
    private String stationCode;

    @Getter @Setter
    private Integer type;
    @Getter @Setter
    private String requestId;
    @Getter @Setter
    private String data; //不同系统的数据定义不一样
}
