package com.tplus.transform.runtime;

import com.tplus.transform.runtime.collection.StringList;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the flow runtime's raw message: contents read as a stream, bytes, text or object,
 * with properties (headers) and named attachments.
 */
public abstract class RawMessage
{
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private final Map<String, RawMessage> attachments = new LinkedHashMap<String, RawMessage>();
	protected String encoding = "UTF-8";

	public abstract InputStream getAsStream() throws IOException;

	/**
	 * Reads the whole stream and closes it.
	 */
	public byte[] getAsBytes() throws IOException
	{
		InputStream in = getAsStream();
		try
		{
			return IOUtils.toByteArray(in);
		}
		finally
		{
			in.close();
		}
	}

	public String getAsString() throws IOException
	{
		return new String(getAsBytes(), encoding);
	}

	public Object getAsObject() throws TransformException
	{
		try
		{
			return new Binary(getAsBytes());
		}
		catch (IOException e)
		{
			throw new TransformException("Error reading message", e);
		}
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public StringList getPropertyNames()
	{
		StringList names = new StringList();
		names.addAll(properties.keySet());
		return names;
	}

	public void addAttachment(String name, RawMessage attachment)
	{
		attachments.put(name, attachment);
	}

	public Map<String, RawMessage> getAttachments()
	{
		return attachments;
	}
}
