package com.tplus.transform.runtime;

/**
 * Stand-in for the flow runtime's field kinds: parses text into a kind's value and formats a value
 * back into text.
 */
public enum DesignerType
{
	DESIGNER_STRING_TYPE, DESIGNER_INTEGER_TYPE, DESIGNER_BINARY_TYPE, DESIGNER_RAW_MESSAGE_TYPE, DESIGNER_SECTION_TYPE;

	public Object parse(String text) throws TransformException
	{
		if (this == DESIGNER_STRING_TYPE)
		{
			return text;
		}
		if (this == DESIGNER_INTEGER_TYPE)
		{
			try
			{
				return Integer.valueOf(text.trim());
			}
			catch (NumberFormatException e)
			{
				throw new TransformException("Not an integer: " + text, e);
			}
		}
		throw new TransformException("Text can't be parsed as " + this);
	}

	public String format(Object value) throws TransformException
	{
		if (this == DESIGNER_STRING_TYPE && value instanceof String || this == DESIGNER_INTEGER_TYPE && value instanceof Integer)
		{
			return value.toString();
		}
		throw new TransformException(value.getClass().getName() + " can't be formatted as " + this);
	}
}
