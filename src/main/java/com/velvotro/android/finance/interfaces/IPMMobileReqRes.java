/*
 * Declares one method that returns an instance of the implementing type.
 */
package com.velvotro.android.finance.interfaces;

public interface IPMMobileReqRes {

	IPMMobileReqRes getInstance();


}
