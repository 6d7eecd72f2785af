/*
 * Lombok data holder pairing a goods code and name with a price kept as a string.
 */
package com.velnelio.service;

import lombok.Data;

@Data
class OilInfoVo {
	private String goodsCode;
	private String goodsName;
	private String goodsPrice;
}
