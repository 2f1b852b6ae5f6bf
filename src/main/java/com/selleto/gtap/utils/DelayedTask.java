package com.selleto.gtap.utils;

/**
 * A Task that only has to supply execute, for work scheduled with setTimeout. The callbacks do
 * nothing, and running is a plain flag.
 */
public abstract class DelayedTask implements Task {

	private boolean running;

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void onSuccess() {
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onError(Exception ex) {
	}

}
