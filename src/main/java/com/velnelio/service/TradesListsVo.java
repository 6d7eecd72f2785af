/*
 * Lombok data holder pairing an occurTime string with a content string.
 */
package com.velnelio.service;

import lombok.Data;

@Data
public class TradesListsVo {
	private String occurTime;
	private String content;
}
