/*
 * Carries two string fields; Lombok's @Data generates their accessors and equality.
 */
package com.velnelio.service;

import lombok.Data;

@Data
public class GetTradeInfoParam {

    private String tradeId;

    private String upos;
}
