package com.tplus.transform.util.log;

/**
 * Stand-in for the flow runtime's log factory: one commons-logging log per class.
 */
public class LogFactory
{
	public static Log getLog(Class type)
	{
		return new Log(org.apache.commons.logging.LogFactory.getLog(type));
	}
}
