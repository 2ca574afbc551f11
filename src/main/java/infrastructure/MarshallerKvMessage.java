/*
 * Converts KVMessage objects to indented XML bytes and back with JAXB, and cuts the incoming byte
 * stream into messages by scanning for the closing root tag. Both connection classes receive by
 * calling readBytes and then getKVMessage, and send with getBytes.
 */
package infrastructure;

import common.messages.KVMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class MarshallerKvMessage {
	private Logger logger = LoggingManager.CreateServerLogger(MarshallerKvMessage.class);
	// Every message ends with the line that closes its root element; escaping keeps it out of the text.
	private static final byte[] MESSAGE_END = "</kvMessageImp>\n".getBytes(StandardCharsets.UTF_8);

	private JAXBContext jaxbContext = JAXBContext.newInstance(KVMessageImp.class);
	private Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
	private Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

	public MarshallerKvMessage() throws JAXBException {
		// MESSAGE_END includes the trailing newline of this formatted output, so readBytes depends
		// on this setting.
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	}

	public KVMessage getKVMessage(byte[] bytes) {
		ByteArrayInputStream streamBytesInput = new ByteArrayInputStream(bytes);
		// This fallback is returned when parsing fails, so a malformed message reaches callers as
		// type UNKNOWN with an empty value instead of an exception.
		KVMessage message = new KVMessageImp(KVMessage.MessageType.UNKNOWN, "");

		try {
			// parse without DTDs and external entities
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(streamBytesInput);
			message = (KVMessage) jaxbUnmarshaller.unmarshal(reader);
		} catch (JAXBException e) {
			logger.error(e);
		} catch (XMLStreamException e) {
			logger.error(e);
		}

		try {
			streamBytesInput.close();
		} catch (IOException e) {
			logger.error(e);
		}

		return message;
	}

	public byte[] getBytes(KVMessage message) {
		ByteArrayOutputStream streamBytesOutput = new ByteArrayOutputStream();
		// Stays null when marshalling fails, and that null is what the caller receives.
		byte[] returnBytes = null;

		try {
			jaxbMarshaller.marshal(message, streamBytesOutput);
			returnBytes = streamBytesOutput.toByteArray();
		} catch (JAXBException e) {
			logger.error(e);
		}

		try {
			streamBytesOutput.close();
		} catch (IOException e) {
		}

		return returnBytes;
	}

	/**
	 * Reads one whole message, however the connection splits or joins the bytes, and leaves the
	 * next message in the stream. Returns null at end of stream.
	 */
	public byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		// matched counts how many leading bytes of MESSAGE_END the newest bytes end with; the loop
		// stops once all 16 match.
		for (int matched = 0; matched < MESSAGE_END.length;) {
			int b = input.read();
			if (b < 0)
				return null;
			message.write(b);
			// On a mismatch the count restarts at 1 if the byte could begin the tag, otherwise at
			// 0; e.g. after "</k", a '<' gives 1 and any other byte gives 0.
			matched = b == MESSAGE_END[matched] ? matched + 1 : b == MESSAGE_END[0] ? 1 : 0;
		}
		return message.toByteArray();
	}
}
