/*
 * Request body for initOrFindParam: the terminal's POS number and merchant number.
 */
package com.velnelio.service;

import lombok.Data;

@Data
public class InitOrFindParam {

    private String posNum;

    private String merchantNum;
}
