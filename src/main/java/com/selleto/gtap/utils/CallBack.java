/*
 * Callback for dialog buttons: CommonUtility.showAlert passes null params and ignores the boolean
 * result.
 */
package com.selleto.gtap.utils;

import java.util.HashMap;

public interface CallBack {
   public boolean execute(HashMap<String, Object> params) throws RuntimeException;
}
