// Stand-in for the UMS payment app interface (not vendor code): receives a transaction's result.
package com.ums.anypay.service;

public interface IOnTransEndListener {
    /** result is JSON: {"resultCode":int,"resultMsg":String,"transData":{...}}. */
    void onEnd(String result);
}
