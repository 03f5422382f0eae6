/*
 * Starts one Mule context for the whole class, sends each message through a flow looked up by name
 * in its registry, and checks the payload, properties and attachments of the message the flow
 * returns. Failing sends go through failure, which digs the runtime's own error out of Mule's
 * wrapping so tests can compare its type or text. One test builds a second context from the
 * example configuration and reads each transformer's private transformContext by reflection.
 */
package com.cyrilin.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tplus.transform.runtime.LookupContextFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.activation.DataHandler;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transformer.TransformerMessagingException;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.message.ds.StringDataSource;
import org.mule.util.IOUtils;

/**
 * Sends messages through the Mule flows of transformer-test.xml, each holding one transformer.
 */
public class VolanteMuleTransformerTest
{
	/**
	 * Shared by all tests and helpers; startMule sets it before the first test and stopMule
	 * disposes it after the last.
	 */
	private static MuleContext muleContext;

	@BeforeClass
	public static void startMule() throws Exception
	{
		muleContext = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("transformer-test.xml"));
		muleContext.start();
	}

	@AfterClass
	public static void stopMule()
	{
		muleContext.dispose();
	}

	private static DefaultMuleMessage message(Object payload, String header, Object value)
	{
		// The single header becomes an inbound property; outbound properties and attachments start
		// empty, and tests add them afterwards.
		return new DefaultMuleMessage(payload, Collections.singletonMap(header, value), null, null, muleContext);
	}

	private static MuleMessage send(String flowName, Object payload) throws Exception
	{
		// A payload that is already a message is sent as it is, so tests can preset its properties
		// and attachments; anything else is wrapped in a bare message.
		MuleMessage message = payload instanceof MuleMessage ? (MuleMessage) payload : new DefaultMuleMessage(payload, muleContext);
		Flow flow = (Flow) muleContext.getRegistry().lookupFlowConstruct(flowName);
		// A request-response event is processed, and the message of the resulting event is what
		// the tests inspect.
		return flow.process(new DefaultMuleEvent(message, MessageExchangePattern.REQUEST_RESPONSE, flow)).getMessage();
	}

	// The error that ended the message in a TransformerException, which Mule wraps.
	private static Throwable failure(String flowName, Object payload) throws Exception
	{
		try
		{
			send(flowName, payload);
		}
		catch (TransformerMessagingException e)
		{
			Throwable cause = e;
			// Walks down the cause chain, which must hold a TransformerException somewhere below
			// Mule's wrapper.
			while (!(cause instanceof TransformerException))
			{
				cause = cause.getCause();
			}
			// Returns the TransformerException's own cause, such as the NamingException of a
			// failed lookup or the runtime's TransformException whose message the tests compare.
			return cause.getCause();
		}
		// Reached only when the flow returned normally; exceptions other than
		// TransformerMessagingException reach the test unchanged.
		throw new AssertionError("no exception from " + flowName);
	}

	private static InputStream stream(String text)
	{
		// getBytes uses the platform's default charset, which gives the same bytes for the ASCII
		// texts passed here.
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	public void exampleConfigBuildsTransformersWithTheirContext() throws Exception
	{
		// A separate context from the example configuration; it is never started, only read, and
		// disposed once the map is built.
		MuleContext example = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("example/mule-config.xml"));
		// getDeclaredField finds the field only when VolanteMuleTransformer itself declares it,
		// and setAccessible lets get read it whatever its access.
		Field transformContext = VolanteMuleTransformer.class.getDeclaredField("transformContext");
		transformContext.setAccessible(true);
		Map<String, String> transformers = new TreeMap<String, String>();
		for (FlowConstruct flow : example.getRegistry().lookupFlowConstructs())
		{
			for (MessageProcessor processor : ((Flow) flow).getMessageProcessors())
			{
				if (processor instanceof VolanteMuleTransformer)
				{
					Map context = (Map) transformContext.get(processor);
					// Maps the flow name to the message flow followed by its context sorted by
					// key, or nothing when the context is null; for example, flow plain gives
					// "repeat{separator=-}".
					transformers.put(flow.getName(), ((VolanteMuleTransformer) processor).messageFlow + (context == null ? "" : new TreeMap(context)));
				}
			}
		}
		example.dispose();
		assertEquals("{plain=repeat{separator=-}, pojo=inspect{input-as-pojo=true}, raw=upper, xml-in=repeat{input-as-xml=true}, "
				+ "xml-out=repeat{output-as-xml=true, separator=-}}", transformers.toString());
	}

	@Test
	public void plainRunFillsFieldsFromPayloadAndProperties() throws Exception
	{
		// Inbound times is 9, but the outbound 3 set next is the one the run uses, so three copies
		// come out.
		DefaultMuleMessage in = message("ab", "times", "9");
		in.setOutboundProperty("times", "3");
		DataHandler note = new DataHandler(new StringDataSource("hi", "note", "text/plain"));
		in.addOutboundAttachment("note", note);
		MuleMessage out = send("plain", in);
		// "ab" three times joined by "-" is "ab-ab-ab", eight characters, which the length output
		// checks.
		assertEquals("ab-ab-ab", out.getPayload());
		assertEquals((Object) 8, out.getOutboundProperty("length"));
		// Comparing with String.valueOf(muleContext) shows the flow received this test's running
		// context.
		assertEquals(String.valueOf(muleContext), out.getOutboundProperty("muleContext"));
		assertEquals("9", out.getInboundProperty("times"));
		// assertSame: the attachment object itself reaches the reply, not a copy.
		assertSame(note, out.getOutboundAttachment("note"));

		// With no outbound times, the inbound 2 is used: two copies.
		assertEquals("ab-ab", send("plain", message("ab", "times", "2")).getPayload());
	}

	@Test
	public void errorsEndTheMessageInTransformerException() throws Exception
	{
		assertTrue(failure("unknown", "ab") instanceof NamingException);
		// Repeated, so a second send to the unknown flow meets the same NamingException as the
		// first.
		assertTrue(failure("unknown", "ab") instanceof NamingException);
		// "x" fails to parse as the integer field times.
		assertEquals("Not an integer: x", failure("plain", message("ab", "times", "x")).getMessage());
		// -1 parses, but the flow itself rejects a negative count.
		assertEquals("times must not be negative: -1", failure("plain", message("ab", "times", "-1")).getMessage());
	}

	@Test
	public void firstFieldTakesThePayloadInItsKind() throws Exception
	{
		// A byte array or stream payload fills the string first field as text.
		assertEquals("ab", send("plain", "ab".getBytes()).getPayload());
		assertEquals("ab", send("plain", stream("ab")).getPayload());
		// The hex flow's binary field takes the bytes of "hi", 0x68 and 0x69, giving "6869".
		assertEquals("6869", send("hex", "hi").getPayload());
		assertEquals("6869", send("hex", stream("hi")).getPayload());
		// A data object made by the repeat flow, with its two fields, passes as it is, and the
		// fields flow counts them, giving "2".
		Object record = LookupContextFactory.getLookupContext().lookupMessageFlow("repeat").createInputDataObject();
		assertEquals("2", send("fields", record).getPayload());
		// A stream can't fill the data object field, so the run fails with this message.
		assertEquals("Data Object type expected.", failure("fields", stream("ab")).getMessage());
	}

	@Test
	public void xmlInputFillsTheFieldsItNames() throws Exception
	{
		// text ab and times 2 come from the elements named after them; with no separator the
		// result is "abab".
		assertEquals("abab", send("xml-in", "<in><text>ab</text><times>2</times></in>").getPayload());
		// Truncated XML fails in parsing, before any field is set.
		assertTrue(failure("xml-in", "<in><text>").getMessage().startsWith("Input XML can't be parsed"));
	}

	@Test
	public void xmlOutputCarriesOutputsOrTheError() throws Exception
	{
		String xml = (String) send("xml-out", message("ab", "times", "2")).getPayload();
		assertTrue(xml, xml.startsWith("<output><text>abab</text><length>4</length><muleContext>"));
		// When the flow fails, xml-out answers with an error element instead of failing the
		// message, and no output field appears.
		assertEquals("<output><error>times must not be negative: -1</error></output>", send("xml-out", message("ab", "times", "-1")).getPayload());
	}

	@Test
	public void objectReachesTheFlowUnchanged() throws Exception
	{
		Date object = new Date();
		MuleMessage out = send("pojo", object);
		// With input-as-pojo, the Date reaches the flow unwrapped and comes back as the same
		// object.
		assertSame(object, out.getPayload());
		assertEquals("java.util.Date", out.getOutboundProperty("type"));
	}

	@Test
	public void rawMessageFlowGetsHeadersAndAttachmentsAndFillsItsReply() throws Exception
	{
		File file = Files.write(Files.createTempFile("raw", ".txt"), "hello".getBytes()).toFile();
		// A one-element array, so the anonymous stream can record that close was called.
		final boolean[] closed = {false};
		InputStream stream = new ByteArrayInputStream("hello".getBytes())
		{
			public void close()
			{
				closed[0] = true;
			}
		};
		// The same reply is expected for a text, bytes, a file and a stream; the stream is sent
		// only once, in the last round.
		for (Object payload : new Object[] {"hello", "hello".getBytes(), file, stream})
		{
			DefaultMuleMessage in = message(payload, "originalFilename", "a.txt");
			in.addOutboundAttachment("note", new DataHandler(new StringDataSource("hi", "note", "text/plain")));
			MuleMessage out = send("raw", in);
			// The reply holds the upper-cased message, then one line per attachment, name and
			// upper-cased contents.
			assertEquals("HELLO\nnote: HI", IOUtils.toString((InputStream) out.getPayload()));
			// The filename property is the originalFilename header with ".upper" appended.
			assertEquals("a.txt.upper", out.getOutboundProperty("filename"));
			assertEquals((Object) 1, out.getOutboundProperty("attachments"));
		}
		// Reading the stream payload closed it.
		assertTrue(closed[0]);
	}
}
