package com.tplus.transform.util.log;

/**
 * Stand-in for the flow runtime's log: hands on to the commons-logging that Mule brings.
 */
public class Log
{
	private final org.apache.commons.logging.Log log;

	Log(org.apache.commons.logging.Log log)
	{
		this.log = log;
	}

	public void error(String message)
	{
		log.error(message);
	}
}
