package com.tplus.transform.runtime;

import java.util.List;

/**
 * Stand-in for the flow runtime's error. Made from a list, it carries the messages of the list.
 */
public class TransformException extends Exception
{
	public TransformException(String message)
	{
		super(message);
	}

	public TransformException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public TransformException(List exceptions)
	{
		super(messagesOf(exceptions));
	}

	private static String messagesOf(List exceptions)
	{
		StringBuilder messages = new StringBuilder();
		for (Object exception : exceptions)
		{
			messages.append(messages.length() > 0 ? "; " : "").append(((Throwable) exception).getMessage());
		}
		return messages.toString();
	}
}
