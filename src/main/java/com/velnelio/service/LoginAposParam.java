/*
 * Six string fields whose accessors, equals, hashCode and toString are generated by Lombok's
 * @Data.
 */
package com.velnelio.service;

import lombok.Data;

@Data
public class LoginAposParam {

    private String loginName;

    private String posNum;

    private String merchantNum;

    private String password;

    private String serialNum;

    private String appVersion;

}
