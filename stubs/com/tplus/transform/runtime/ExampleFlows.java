package com.tplus.transform.runtime;

import static com.tplus.transform.runtime.DesignerType.DESIGNER_BINARY_TYPE;
import static com.tplus.transform.runtime.DesignerType.DESIGNER_INTEGER_TYPE;
import static com.tplus.transform.runtime.DesignerType.DESIGNER_RAW_MESSAGE_TYPE;
import static com.tplus.transform.runtime.DesignerType.DESIGNER_SECTION_TYPE;
import static com.tplus.transform.runtime.DesignerType.DESIGNER_STRING_TYPE;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the deployed flows of the runtime: those that the example and the tests name.
 */
final class ExampleFlows
{
	static final Map<String, MessageFlow> FLOWS = new HashMap<String, MessageFlow>();

	private static DataObjectMetaInfo fields(FieldMetaInfo... fields)
	{
		return new DataObjectMetaInfo(fields);
	}

	private static FieldMetaInfo field(String name, DesignerType type, String scope)
	{
		return new FieldMetaInfo(name, type, scope);
	}

	static
	{
		// "text" "times" times (once when absent), joined by the context entry "separator".
		FLOWS.put("repeat", new MessageFlow(
				fields(field("text", DESIGNER_STRING_TYPE, "in"), field("times", DESIGNER_INTEGER_TYPE, "in")),
				fields(field("text", DESIGNER_STRING_TYPE, "out"), field("length", DESIGNER_INTEGER_TYPE, "out"),
						field("muleContext", DESIGNER_STRING_TYPE, "out")))
		{
			protected void execute(DataObject input, DataObject output, TransformContext context) throws TransformException
			{
				Integer times = (Integer) input.getField(1);
				if (times != null && times < 0)
				{
					throw new TransformException("times must not be negative: " + times);
				}
				Object separator = context.getProperty("separator");
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < (times == null ? 1 : times); i++)
				{
					text.append(i > 0 && separator != null ? separator : "").append(input.getField(0));
				}
				output.setField(0, text.toString());
				output.setField(1, text.length());
				output.setField(2, String.valueOf(context.getProperty("mule.context")));
			}
		});
		// "data" in hexadecimal.
		FLOWS.put("hex", new MessageFlow(
				fields(field("data", DESIGNER_BINARY_TYPE, "in")),
				fields(field("hex", DESIGNER_STRING_TYPE, "out")))
		{
			protected void execute(DataObject input, DataObject output, TransformContext context)
			{
				byte[] data = (byte[]) input.getField(0);
				StringBuilder hex = new StringBuilder();
				for (byte b : data)
				{
					hex.append(String.format("%02x", b));
				}
				output.setField(0, hex.toString());
			}
		});
		// "message" and its attachments in upper case, written into the in-out "reply".
		FLOWS.put("upper", new MessageFlow(
				fields(field("message", DESIGNER_RAW_MESSAGE_TYPE, "in"), field("reply", DESIGNER_RAW_MESSAGE_TYPE, "inout")),
				fields(field("reply", DESIGNER_RAW_MESSAGE_TYPE, "out"), field("attachments", DESIGNER_INTEGER_TYPE, "out")))
		{
			protected void execute(DataObject input, DataObject output, TransformContext context) throws IOException
			{
				RawMessage message = (RawMessage) input.getField(0);
				CachedMessage reply = (CachedMessage) input.getField(1);
				reply.write(message.getAsString().toUpperCase());
				for (Map.Entry<String, RawMessage> attachment : message.getAttachments().entrySet())
				{
					reply.write("\n" + attachment.getKey() + ": " + attachment.getValue().getAsString().toUpperCase());
				}
				reply.setProperty("filename", message.getProperty("originalFilename") + ".upper");
				output.setField(0, reply);
				output.setField(1, message.getAttachments().size());
			}
		});
		// Hands on "message", an object wrapped as it is, with the object's class.
		FLOWS.put("inspect", new MessageFlow(
				fields(field("message", DESIGNER_RAW_MESSAGE_TYPE, "in")),
				fields(field("message", DESIGNER_RAW_MESSAGE_TYPE, "out"), field("type", DESIGNER_STRING_TYPE, "out")))
		{
			protected void execute(DataObject input, DataObject output, TransformContext context)
			{
				WrapperRawMessage message = (WrapperRawMessage) input.getField(0);
				output.setField(0, message);
				output.setField(1, message.getObject().getClass().getName());
			}
		});
		// How many fields the data object "record" has, or data objects the section.
		FLOWS.put("fields", new MessageFlow(
				fields(field("record", DESIGNER_SECTION_TYPE, "in")),
				fields(field("count", DESIGNER_INTEGER_TYPE, "out")))
		{
			protected void execute(DataObject input, DataObject output, TransformContext context)
			{
				Object record = input.getField(0);
				output.setField(0, record instanceof DataObject ? ((DataObject) record).getFieldCount() : ((DataObjectSection) record).size());
			}
		});
	}
}
