/*
 * Lombok data holder for a numeric ret code and a msg text.
 */
package com.velnelio.service;

import lombok.Data;

@Data
public class ResponseVo {
	private Integer ret;
	private String msg;
}
