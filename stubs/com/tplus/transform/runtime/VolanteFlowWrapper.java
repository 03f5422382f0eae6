package com.tplus.transform.runtime;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the flow runtime's XML mapping of data objects: an element per field, named after it.
 */
public class VolanteFlowWrapper
{
	// Sets each field that an element is named after, parsed by the field's kind.
	public static void parseInputObjectFromXML(DataObject input, RawMessage xml) throws TransformException
	{
		Element root;
		try
		{
			InputStream in = xml.getAsStream();
			try
			{
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			throw new TransformException("Input XML can't be parsed: " + e.getMessage(), e);
		}
		DataObjectMetaInfo metaInfo = input.getMetaInfo();
		for (int i = 0; i < metaInfo.getFieldCount(); i++)
		{
			FieldMetaInfo field = metaInfo.getFieldMetaInfo(i);
			NodeList elements = root.getElementsByTagName(field.getName());
			if (elements.getLength() > 0)
			{
				input.setField(i, field.getDesignerType().parse(elements.item(0).getTextContent()));
			}
		}
	}

	// Writes the fields that have a value, formatted by their kind, then the error's message.
	public static String mapOutputDataObjectToXML(DataObject output, TransformException error) throws TransformException
	{
		StringBuilder xml = new StringBuilder("<output>");
		DataObjectMetaInfo metaInfo = output.getMetaInfo();
		for (int i = 0; i < metaInfo.getFieldCount(); i++)
		{
			Object value = output.getField(i);
			if (value != null)
			{
				appendElement(xml, metaInfo.getFieldMetaInfo(i).getName(), output.getFieldDesignerType(i).format(value));
			}
		}
		if (error != null)
		{
			appendElement(xml, "error", String.valueOf(error.getMessage()));
		}
		return xml.append("</output>").toString();
	}

	private static void appendElement(StringBuilder xml, String name, String text)
	{
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
	}
}
