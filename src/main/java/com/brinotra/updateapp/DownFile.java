package com.brinotra.updateapp;

/**
 * State of one download: bytes written so far and the full length (0 while unknown).
 * FileDownloader keeps it up to date.
 */
public class DownFile {

	int downSize;
	int length;

	public int getDownSize() {
		return downSize;
	}

	public int getLength() {
		return length;
	}
}
