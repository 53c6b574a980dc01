package com.brinotra.svg;

/**
 * Thrown if something goes wrong during parsing or loading of an SVG.
 */
public class SVGParseException extends RuntimeException
{
	/**
	 * Unchecked, so parsing callers need not declare it.
	 */
	public SVGParseException(String message)
	{
		super(message);
	}

	public SVGParseException(String message, Throwable e)
	{
		super(message, e);
	}

	public SVGParseException(Throwable cause)
	{
		super(cause);
	}
}
