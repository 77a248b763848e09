/*
 * Checked exception that carries only a message.
 */
package com.norralin.naturelib;

public class PositionInvalidException extends Exception{
	private static final long serialVersionUID = 2015076514675L;

	public PositionInvalidException(final String msg) {
		super(msg);
	}
}
