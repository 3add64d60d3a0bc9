/*
 * Callback interface for reporting download progress as one integer value per update.
 */
package com.renvibex.sdk.down;

public interface DownloadProgressListener {
	public void onProgress(int progress);
}
