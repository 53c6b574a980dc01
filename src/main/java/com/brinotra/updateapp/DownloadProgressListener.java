package com.brinotra.updateapp;

/**
 * Progress of a FileDownloader; both methods are called on the download thread.
 */
public interface DownloadProgressListener {
	/** size: bytes in the file so far; length: full size (0 when the server gives none). */
	public void onDownloadSize(int size, int length);

	public void onFinish();
}
