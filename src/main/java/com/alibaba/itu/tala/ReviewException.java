package com.alibaba.itu.tala;

/**
 * Raised when a review view cannot be shown or used.
 */
public class ReviewException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReviewException(String message)
	{
		super(message);
	}
}
