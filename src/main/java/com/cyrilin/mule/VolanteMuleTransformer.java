/*
 * Runs a named message flow on a Mule message and builds a new Mule message from its result.
 * transformMessage copies the incoming properties and attachments onto a fresh message and reads
 * three boolean switches from the transformContext map. It then builds the flow's input data
 * object and copies every map entry into a per-call TransformContext. Input field 0 gets the
 * payload converted to the flow's declared type, and later fields come from same-named message
 * properties. On output, field 0 becomes the payload and later fields become outbound properties,
 * unless output-as-xml asks for the whole output and its errors as one XML string. The static
 * helpers convert between Mule payload types (String, byte[], File, InputStream) and the runtime's
 * raw message and designer types.
 */
package com.cyrilin.mule;

import com.tplus.transform.runtime.Binary;
import com.tplus.transform.runtime.ByteArrayInputSource;
import com.tplus.transform.runtime.CachedMessage;
import com.tplus.transform.runtime.DataObject;
import com.tplus.transform.runtime.DataObjectMetaInfo;
import com.tplus.transform.runtime.DataObjectSection;
import com.tplus.transform.runtime.DesignerType;
import com.tplus.transform.runtime.FieldMetaInfo;
import com.tplus.transform.runtime.FileInputSource;
import com.tplus.transform.runtime.InputStreamRawMessage;
import com.tplus.transform.runtime.LookupContext;
import com.tplus.transform.runtime.LookupContextFactory;
import com.tplus.transform.runtime.MessageFlow;
import com.tplus.transform.runtime.RawMessage;
import com.tplus.transform.runtime.Result;
import com.tplus.transform.runtime.StreamInputSource;
import com.tplus.transform.runtime.StringInputSource;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformContextImpl;
import com.tplus.transform.runtime.TransformException;
import com.tplus.transform.runtime.VolanteFlowWrapper;
import com.tplus.transform.runtime.WrapperRawMessage;
import com.tplus.transform.runtime.collection.StringList;
import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.naming.NamingException;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.MuleRuntimeException;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractMessageTransformer;

public class VolanteMuleTransformer extends AbstractMessageTransformer
{
	/**
	 * Shared by all instances; only the failure path of transformMessage writes to it.
	 */
	protected static Log log = LogFactory.getLog(VolanteMuleTransformer.class);
	/**
	 * Flow name from configuration; getMessageFlow resolves it on first use.
	 */
	String messageFlow;
	/**
	 * Cached flow resolved from messageFlow. It stays null until the first transformMessage call,
	 * and setting a new messageFlow afterwards does not clear it.
	 */
	MessageFlow messageFlowObj;


	public void setMessageFlow(String messageFlow)
	{
		this.messageFlow = messageFlow;
	}

	/**
	 * Closes the stream behind input field 0 when that field is a lazily read
	 * InputStreamRawMessage; other body kinds are left alone. It is called right after run in the
	 * non-XML path.
	 */
	private void closeStream(DataObject inputObject)
			throws TransformException, IOException
	{
		Object bodyParam = inputObject.getField(0);
		if (bodyParam != null && bodyParam instanceof InputStreamRawMessage)
		{
			((InputStreamRawMessage)bodyParam).getAsStream().close();
		}
	}

	/**
	 * Copies every configured entry into the per-call runtime context as a property. With no map
	 * configured, the context starts empty.
	 */
	private void fillTransformContext(TransformContext volanteRuntimeContext)
	{
		if (transformContext != null){
			for(Map.Entry<String, String> entry : transformContext.entrySet()){
				volanteRuntimeContext.setProperty(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Switches live in the same map, so their keys are also passed to the flow as context
	 * properties. A missing map or key gives false, and any value other than a case-insensitive
	 * "true" also gives false, e.g. "yes" -> false.
	 */
	private boolean getBooleanParameter(String parameterName)
	{
		if (transformContext != null)
		{
			String boolStr = transformContext.get(parameterName);
			if (boolStr != null)
				return Boolean.valueOf(boolStr);
		}
		return false;
	}
	
	/**
	 * Folds the flow's error list into one exception for the XML renderer. A null or empty list
	 * gives null, meaning no error. A single TransformException is returned unchanged. Anything
	 * else, e.g. two errors or one error of another class, is wrapped in a new TransformException.
	 */
	private static TransformException toTransformException(List exceptions)
	{
		if (exceptions != null && exceptions.size() > 0)
		{
			if (exceptions.size() == 1 && exceptions.get(0) instanceof TransformException)
			{
				return (TransformException) exceptions.get(0);
			}
			else
			{
				return new TransformException(exceptions);
			}
		}
		return null;
	}

	/**
	 * Builds a new message instead of changing the incoming one. Any Throwable from lookup,
	 * conversion or the flow is rethrown as a TransformerException that carries the original
	 * cause.
	 */
	public Object transformMessage(MuleMessage message, String encoding)
			throws TransformerException
	{
		MuleMessage out = null;
		try
		{
			out = new DefaultMuleMessage(null, message.getMuleContext());
			copyMessagePropertiesAndAttachments(message, out);
			// The payload is set only after the flow runs, so a non-XML output with zero fields
			// returns the copied properties with a null payload.
			out.setPayload(null);
			boolean outputAsXML = getBooleanParameter("output-as-xml");
			boolean inputAsXML = getBooleanParameter("input-as-xml");
			boolean inputAsPOJO = getBooleanParameter("input-as-pojo");

			MessageFlow messageFlow = getMessageFlow();
			DataObject inputObject = prepareInputParameters(message, messageFlow, inputAsXML, inputAsPOJO);
			
			TransformContext volanteRuntimeContext = new TransformContextImpl();
			fillTransformContext(volanteRuntimeContext);
			// Set after the configured entries, so a configured key named mule.context is
			// overwritten by the Mule context.
			volanteRuntimeContext.setProperty("mule.context", message.getMuleContext());
			
			if (outputAsXML)
			{
				// run2 returns the output together with a list of exceptions, and both are handed
				// to the XML renderer below.
				Result result = messageFlow.run2(inputObject, volanteRuntimeContext);

				DataObject outputObject = (DataObject) result.getOutput();
				
				List exceptions = result.getExceptions();
				String outXML = VolanteFlowWrapper.mapOutputDataObjectToXML(outputObject, toTransformException(exceptions));
				out.setPayload(outXML);
			}
			else
			{
				// run returns the output object directly; the input body stream is closed only
				// after it returns.
				DataObject outputObject = messageFlow.run(inputObject, volanteRuntimeContext);
				closeStream(inputObject);

				if (outputObject.getFieldCount() > 0)
				{
					Object firstOutput = outputObject.getField(0);
					Object outBody = prepareOutputBody(firstOutput, outputObject.getFieldDesignerType(0));
					out.setPayload(outBody);
	
					// Headers of a raw message body become outbound properties first, then the
					// remaining output fields are added. Because both use setOutboundProperty, an
					// output field with the same name as a header replaces it.
					copyHeader(firstOutput, out);
					prepareOutputParameters(out, outputObject);
				}
	
				}
		}
		catch (Throwable e)
		{
			log.error("Exception caught in volante transformation");
			throw new TransformerException(this, e);
		}
		return out;
	}

	/**
	 * Copies non-null inbound and outbound properties, keeping each in its original scope, then
	 * copies the outbound attachments. An IllegalArgumentException while copying one scope is
	 * swallowed, so the other scope is still copied.
	 */
	private void copyMessagePropertiesAndAttachments(MuleMessage in, MuleMessage out)
	{
		for (PropertyScope scope : new PropertyScope[]{PropertyScope.INBOUND, PropertyScope.OUTBOUND} )
		{
			try
			{
				for (String name : in.getPropertyNames(scope))
				{
					Object value = in.getProperty(name, scope);
					if (value != null)
					{
						out.setProperty(name, value, scope);
					}
				}
			}
			catch (IllegalArgumentException iae)
			{
			}
		}
		copyAttachments(in, out);
	}

	/**
	 * A failure reading any attachment aborts the transformation with a MuleRuntimeException that
	 * names that attachment.
	 */
	private void copyAttachments(MuleMessage in, MuleMessage out)
	{
		if (in.getOutboundAttachmentNames().size() > 0)
		{
			for (String name : in.getOutboundAttachmentNames())
			{
				try
				{
					out.addOutboundAttachment(name, in.getOutboundAttachment(name));
				}
				catch (Exception e)
				{
					throw new MuleRuntimeException(CoreMessages.failedToReadAttachment(name), e);
				}
			}
		}
	}

	/**
	 * Maps output fields 1..n-1 to outbound properties named after their field metadata. Field 0
	 * is skipped because it is the payload, and null values are not set. E.g. fields [body,
	 * status="OK", ref=null] yield only the property status=OK.
	 */
	static void prepareOutputParameters(MuleMessage out, DataObject outputs)
			throws NamingException, RemoteException, TransformException
	{
		DataObjectMetaInfo metaInfo = outputs.getMetaInfo();
		for (int i = 1; i < metaInfo.getFieldCount(); i++)
		{
			FieldMetaInfo fieldMetaInfo = metaInfo.getFieldMetaInfo(i);
			String name = fieldMetaInfo.getName();
			Object value = outputs.getField(i);
			if (value != null)
			{
				out.setOutboundProperty(name, value);
			}
		}
	}

	/**
	 * A CachedMessage, the kind prepareInputParameters gives to in-out raw message fields, is
	 * returned as its stream; anything else goes through toPayload.
	 */
	static Object prepareOutputBody(Object output, DesignerType type) throws IOException, TransformException
	{
		Object outBody;
		if (output instanceof CachedMessage)
		{
			CachedMessage outputMessage = (CachedMessage) output;
			outBody = outputMessage.getAsStream();
		}
		else
		{
			outBody = toPayload(output, type);
		}
		return outBody;
	}


	/**
	 * Chooses the payload form. Raw messages are unwrapped to their inner object, and a Binary
	 * inside becomes byte[]. Byte arrays, data objects and sections pass through unchanged. Any
	 * other value is formatted to text by its declared designer type.
	 */
	private static Object toPayload(Object body, DesignerType type) throws TransformException
	{
		if (body instanceof RawMessage)
		{
			Object object = null;
			if (body instanceof WrapperRawMessage)
			{
				object = ((WrapperRawMessage)body).getObject();
			}
			else
			{
				object = ((RawMessage)body).getAsObject();
			}
			if (object instanceof String)
			{
				return object;
			}
			else if (object instanceof byte[])
			{
				return object;
			}
			else if (object instanceof Binary)
			{
				return ((Binary)object).getAsBytes();
			}
			else
			{
				return object;
			}
		}
		else if (body instanceof byte[])
		{
			return body;
		}
		else if (body instanceof DataObject)
		{
			return body;
		}
		else if (body instanceof DataObjectSection)
		{
			return body;
		}
		else
		{
			return type.format(body);
		}
	}



	/**
	 * Builds the flow's input object in one of two ways. With input-as-xml, the whole payload is
	 * parsed against the input schema and no field is filled by name. Otherwise field 0 gets the
	 * converted body, and when that body is a raw message the inbound properties and outbound
	 * attachments are copied into it. Each later field is then filled by name.
	 */
	static DataObject prepareInputParameters(MuleMessage in, MessageFlow flow, boolean inputAsXML, boolean inputAsPOJO)
			throws NamingException, IOException, TransformException
	{
		DataObject inputDataObject = flow.createInputDataObject();

		if (inputAsXML) //if it is XML input then parse it using the input Data Object schema
		{
			VolanteFlowWrapper.parseInputObjectFromXML(inputDataObject, toRawMessage(in.getPayload()));
		}
		else //input is not XML, first parameter is always body(payload), the others are optional
		{
			DataObjectMetaInfo metaInfo = inputDataObject.getMetaInfo();

			DesignerType firstParamType = metaInfo.getFieldMetaInfo(0).getDesignerType();
			Object bodyParam = getBody(in, firstParamType, inputAsPOJO);
			copyHeader(in, bodyParam);
			copyAttachments(in, bodyParam);
			inputDataObject.setField(0, bodyParam);
			for (int i = 1; i < metaInfo.getFieldCount(); i++)
			{
				FieldMetaInfo fieldMetaInfo = metaInfo.getFieldMetaInfo(i);

				String name = fieldMetaInfo.getName();

				// inout raw message parameters get an empty message to be filled by the flow
				if (isInOut(fieldMetaInfo) && fieldMetaInfo.getDesignerType() == DesignerType.DESIGNER_RAW_MESSAGE_TYPE)
				{
					CachedMessage outputStreamRawMessage = new CachedMessage(in.getEncoding());
					inputDataObject.setField(i, outputStreamRawMessage);
				}
				else
				{
					// Outbound properties win over inbound ones of the same name. If neither
					// exists the field is set to null, since toType passes null through.
					Object paramValue = in.getOutboundProperty(name);
					if (paramValue == null)
					{
						paramValue = in.getInboundProperty(name);
					}
					Object param = toType(paramValue, fieldMetaInfo.getDesignerType());
					inputDataObject.setField(i, param);
				}
			}
		}
		return inputDataObject;
	}

	/**
	 * A field counts as in-out when its scope property contains "out" in any case, e.g. "InOut" or
	 * "out"; "in" alone does not match.
	 */
	private static boolean isInOut(FieldMetaInfo fieldMetaInfo) {
		String scope = fieldMetaInfo.getStringProperty("scope");
		return scope.toLowerCase().indexOf("out") != -1;
	}

	/**
	 * Every inbound property becomes a property of a raw message body; other body kinds get
	 * nothing.
	 */
	private static void copyHeader(MuleMessage in, Object bodyParam)
			throws IOException
	{
		if (bodyParam instanceof RawMessage)
		{
			RawMessage rawMessage = (RawMessage)bodyParam;
			Set<String> inboundPropertyNames = in.getInboundPropertyNames();
			Iterator<String> iterator = inboundPropertyNames.iterator();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				rawMessage.setProperty(key, in.getInboundProperty(key));
			}
		}
	}

	/**
	 * Each outbound attachment is added to a raw message body by name, as a stream source over the
	 * attachment's input stream.
	 */
	private static void copyAttachments(MuleMessage in, Object bodyParam)
			throws IOException
	{
		if (bodyParam instanceof RawMessage)
		{
			RawMessage rawMessage = (RawMessage)bodyParam;
			
			Set<String> attachmentNames = in.getOutboundAttachmentNames();
			for (String attachmentName : attachmentNames)
			{
				DataHandler outboundAttachment = in.getOutboundAttachment(attachmentName);
				StreamInputSource attachmentMessage = new StreamInputSource(outboundAttachment.getInputStream(), true);
				rawMessage.addAttachment(attachmentName, attachmentMessage);
			}
		}
	}

	/**
	 * Copies all properties of a raw message output to outbound properties on the result. Unlike
	 * prepareOutputParameters, it passes values to setOutboundProperty even when they are null.
	 */
	static void copyHeader(Object bodyParam, MuleMessage out)
	{
		if (bodyParam instanceof RawMessage)
		{
			RawMessage raw = (RawMessage)bodyParam;
			StringList propertyNames = raw.getPropertyNames();
			for (int i = 0; i < propertyNames.size(); i++)
			{
				String name = propertyNames.get(i);
				Object value = raw.getProperty(name);
				out.setOutboundProperty(name, value);
			}
		}
	}

	/**
	 * Convert mule body to expected payload type.
	 * Some types may not be correctly converted to native mule payload (byte[] from String cannot be converted to String without specifying encoding)
	 */
	private static Object getBody(MuleMessage in, DesignerType firstParamType, boolean inputAsPOJO)
			throws TransformException
	{
		Object body = in.getPayload();
		if (body instanceof InputStream) //input stream for later lazy processing
		{
			// Streams go to toType whatever the declared type, so a raw message field gets a
			// lazily read wrapper while a binary field reads the whole stream into bytes.
			return toType(body, firstParamType);
		}
		else if (firstParamType == DesignerType.DESIGNER_STRING_TYPE)
		{
			// A String field asks Mule to convert any non-String payload. A conversion failure
			// becomes a TransformException that names the payload class.
			if (!(body instanceof String))
			{
				try
				{
					body = in.getPayloadAsString();
				}
				catch (Exception ex)
				{
					throw new TransformException("Conversion error found class "+body.getClass().getName()+". Cannot convert to byte[] or String");
				}
			}
		}
		else if (firstParamType == DesignerType.DESIGNER_BINARY_TYPE)
		{
			// Same as the String case, but asks Mule for bytes when the payload is not already
			// byte[].
			if (!(body instanceof byte[]))
			{
				try
				{
					body = in.getPayloadAsBytes();
				}
				catch (Exception ex)
				{
					throw new TransformException("Conversion error found class "+body.getClass().getName()+". Cannot convert to byte[] or String");
				}
			}
		}
		else if (firstParamType == DesignerType.DESIGNER_RAW_MESSAGE_TYPE)
		{
			// For a raw message field, it first wraps a RawMessage, String, byte[] or File
			// directly. Otherwise, with input-as-pojo, it wraps the object itself, and failing
			// that it asks Mule for bytes and then for a string.
			RawMessage rawMessage = toRawMessage(body);
			if (rawMessage != null)
			{
				body = rawMessage;
			}
			else if (inputAsPOJO)
			{
				body = new WrapperRawMessage(body);
			}
			else
			{
				try
				{
					byte[] bodyBytes = in.getPayloadAsBytes();
					if (bodyBytes != null)
					{
						body = new ByteArrayInputSource(bodyBytes);
					}
					else
					{
						String bodyString = in.getPayloadAsString();
						if (bodyString != null)
						{
							body = new StringInputSource(bodyString);
						}
						else
						{
							throw new TransformException("Conversion error found class "+body.getClass().getName()+". Cannot convert to byte[] or String");
						}
					}
				}
				catch (Exception ex)
				{
					throw new TransformException("Conversion error found class "+body.getClass().getName()+". Cannot convert to byte[] or String");
				}
			}
		}
		else if (body instanceof DataObject)
		{
			// Data objects and sections are accepted by toType only for a section field; for other
			// declared types they cannot be read as text, so toType throws.
			return toType(body, firstParamType);
		}
		else if (body instanceof DataObjectSection)
		{
			return toType(body, firstParamType);
		}
		// Any other payload is returned unchanged, e.g. an Integer for a numeric field is passed
		// on without parsing.
		return body;
	}

	/**
	 * Converts a property or payload to a field's designer type; null passes through. Raw message
	 * fields try toRawMessage, binary fields read files and streams fully into bytes, and section
	 * fields require a data object or section. Anything not handled falls back to text: a String,
	 * stream or byte[] is turned into a string and parsed by the type. Other objects, such as a
	 * Long property for a numeric field, reach the final throw.
	 */
	private static Object toType(Object value, DesignerType type) throws TransformException
	{
		if (value == null)
		{
			return value;
		}
		if (type == DesignerType.DESIGNER_RAW_MESSAGE_TYPE)
		{
			RawMessage rawMessage = toRawMessage(value);
			if (rawMessage != null)
			{
				return rawMessage;
			}
		}
		else if (type == DesignerType.DESIGNER_BINARY_TYPE)
		{
			if (value instanceof File)
			{
				try
				{
					return (new FileInputSource(((File)value).getAbsolutePath())).getAsBytes();
				}
				catch (IOException e)
				{
					throw new TransformException("Error reading input stream", e);
				}
			}
			else if (value instanceof byte[])
			{
				return value;
			}
			else if (value instanceof InputStream)
			{
				try
				{
					return (new StreamInputSource((InputStream)value, true)).getAsBytes();
				}
				catch (IOException e)
				{
					throw new TransformException("Error reading input stream", e);
				}
			}
			else if (value instanceof String)
			{
				return ((String)value).getBytes(); //uses the platform default encoding
			}
		}
		else if (type == DesignerType.DESIGNER_SECTION_TYPE)
		{
			if (value instanceof DataObject || value instanceof DataObjectSection)
			{
				return value;
			}
			throw new TransformException("Data Object type expected.");
		}
		String str = toText(value);
		if (str != null)
		{
			return type.parse(str);
		}
		throw new TransformException("Error converting parameter to type "+type);
	}

	/**
	 * Returns null for types it cannot read as text, which toType turns into an error. Streams are
	 * read fully here.
	 */
	private static String toText(Object body) throws TransformException
	{
		if (body instanceof String)
		{
			return (String)body;
		}
		else if (body instanceof InputStream)
		{
			try
			{
				return new StreamInputSource((InputStream)body, true).getAsString();
			}
			catch (IOException e)
			{
				throw new TransformException("Error reading input stream", e);
			}
		}
		else if (body instanceof byte[])
		{
			return new String((byte[])body); //uses the platform default encoding
		}
		return null;
	}

	/**
	 * Wraps a value as a raw message. String and byte[] get in-memory sources, a File gets a file
	 * source, and an InputStream gets a lazily opened source. Other types return null so callers
	 * can try another route.
	 */
	private static RawMessage toRawMessage(Object body) throws TransformException
	{
		RawMessage rawMessage = null;
		if (body instanceof RawMessage)
		{
			rawMessage = (RawMessage)body;
		}
		else if (body instanceof String)
		{
			return new StringInputSource((String)body);
		}
		else if (body instanceof byte[])
		{
			return new ByteArrayInputSource((byte[])body);
		}
		else if (body instanceof File)
		{
			try
			{
				rawMessage = new FileInputSource(((File)body).getAbsolutePath());
			}
			catch (IOException e)
			{
				throw new TransformException(e.getMessage(), e);
			}
		}
		else if (body instanceof InputStream)
		{
			try //process body stream later
			{
				// createStream hands back the Mule payload stream itself, which is the stream
				// closeStream later closes.
				rawMessage = new InputStreamRawMessage(true) {
					protected InputStream createStream() throws IOException
					{
						return (InputStream) body;
					}
				};
			}
			catch (Exception e)
			{
				throw new TransformException("Error reading input stream", e);
			}
		}
		return rawMessage;
	}
	
	/**
	 * Resolves the flow name through the lookup context on the first call and reuses the result
	 * afterwards. If the lookup returns null, it is tried again on the next call.
	 */
	private MessageFlow getMessageFlow() throws NamingException
	{
		if (messageFlowObj == null)
		{
			LookupContext lookupContext = LookupContextFactory.getLookupContext();
			messageFlowObj = lookupContext.lookupMessageFlow(messageFlow);
		}
		return messageFlowObj;
	}

	/**
	 * Configured key/value pairs. They are copied into every runtime context and also read for the
	 * input-as-xml, input-as-pojo and output-as-xml switches. The field stays null when none are
	 * configured.
	 */
	private Map<String, String> transformContext;
	
	/**
	 * Receives the map built from transform-context entries and keeps that same map by reference.
	 */
	public void setTransformContext(Map<String, String> transContext) {
		System.out.println("transform context set");
				
		transformContext = transContext;
	}

	/**
	 * @return the transformContext
	 */
	private Map<String, String> getTransformContext() {
		return transformContext;
	}

}
