/*
 * Four string fields, the amount included, with accessors generated by Lombok @Data.
 */
package com.velnelio.service;

import lombok.Data;

@Data

public class UposDataDto {
    private String orderId;
    private String batchNumber;
    private String serialNumber;
    private String amount;
}
