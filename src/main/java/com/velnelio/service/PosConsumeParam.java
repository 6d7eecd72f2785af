package com.velnelio.service;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Consume result sent to the backend, keyed in queueList by orderId.
 */
@Data
public class PosConsumeParam {
	private String orderId;//交易订单号	string
	private Integer payType;//交易类型	int
	private Integer cardType;//卡片类型	int
	private String upos;//U设备	string
	private String cardAsn;//ASN	string
	private Long memberAccountType;	//账户类型	long
	private String isInvoice;//是否打印小票	string
	private BigDecimal amount; //实收金额	decimal
}
