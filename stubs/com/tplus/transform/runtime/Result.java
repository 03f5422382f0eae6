package com.tplus.transform.runtime;

import java.util.List;

/**
 * Stand-in for the flow runtime's result of a run: the output and the exceptions the run raised.
 */
public class Result
{
	private final Object output;
	private final List exceptions;

	public Result(Object output, List exceptions)
	{
		this.output = output;
		this.exceptions = exceptions;
	}

	public Object getOutput()
	{
		return output;
	}

	public List getExceptions()
	{
		return exceptions;
	}
}
