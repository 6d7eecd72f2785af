/*
 * Lombok's @Data generates accessors, equals, hashCode and toString for these seven fields.
 */
package com.velnelio.service;

import lombok.Data;

@Data
public class EmptyGunVo {

    private String uid;

    private Long merchantId;

    private String fulePoint;

    private String oilId;

    private String physOilGun;

    private String gunAlias;

    private String stationCode;

}
