/*
 * Unit of background work with a running flag and success, progress and error callbacks.
 */
package com.selleto.gtap.utils;

public interface Task {

  public void execute() throws Exception;

  public boolean isRunning();

  public void setRunning(boolean running);

  public void onSuccess();

  public void onProgress(int progress);

  public void onError(Exception ex);

}
