package com.brinotra.util;

import java.io.InputStream;

public interface FileCache$InputStreamReader {
	public Object read(InputStream inputStream);
}
