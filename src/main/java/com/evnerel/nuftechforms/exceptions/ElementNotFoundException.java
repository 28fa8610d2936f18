/*
 * Checked exception built from one message string; it must be caught or declared.
 */
package com.evnerel.nuftechforms.exceptions;

public class ElementNotFoundException extends Exception
{

	private static final long serialVersionUID = 1L;

	public ElementNotFoundException(String s)
	{
		super(s);
	}
}
