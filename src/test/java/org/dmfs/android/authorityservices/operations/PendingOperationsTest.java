/*
 * Tests that PendingOperations reads its XML form, where registered keys give typed values and an
 * unregistered element keeps its text. It also checks that after a change the object writes bytes,
 * plain or gzip, that parse back to an equal object. A second test feeds three unreadable inputs
 * and expects each one to fail with an IOException caused by a ParserException.
 */
package org.dmfs.android.authorityservices.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xmlobjects.pull.ParserException;
import org.junit.Test;


public class PendingOperationsTest
{
	/**
	 * Three elements in three namespaces; the &amp; entity checks that parsed text is unescaped,
	 * so the display name must come back as "Work & more".
	 */
	private final static String STORED = "<pending-operations xmlns=\"http://dmfs.org/ns/dav-entity-operations\""
		+ " xmlns:a=\"http://dmfs.org/ns/android-authority-services\" xmlns:d=\"DAV:\">"
		+ "<a:synchronization>true</a:synchronization><a:visibility>false</a:visibility><d:displayname>Work &amp; more</d:displayname>"
		+ "</pending-operations>";


	@Test
	public void storedOperationsChangeAndWriteBack() throws IOException
	{
		PendingOperations operations = new PendingOperations().parse(DataKey.DEFAULT, STORED.getBytes("UTF-8"));
		// The count includes the display name, which has no registered key.
		assertEquals(3, operations.size());
		assertEquals(Boolean.TRUE, operations.getOperation(AuthorityKeys.synchronization));
		assertEquals(Boolean.FALSE, operations.getOperation(AuthorityKeys.visibility));
		// an element without a registered key keeps its text, found by any key of that name
		DataKey displayName = new DataKey(QualifiedName.get("DAV:", "displayname"), null, DataKey.DEFAULT);
		assertEquals("Work & more", operations.getOperation(displayName));

		// The value is changed before the round trip, so toBytes must write the current state and
		// not the parsed input.
		operations.putOperation(AuthorityKeys.visibility, Boolean.TRUE);
		for (boolean gzip : new boolean[] { false, true })
		{
			byte[] bytes = operations.toBytes(DataKey.DEFAULT, gzip);
			// A gzip stream begins with the byte 0x1f, while plain XML here begins with '<', so
			// the first byte shows whether compression was applied.
			assertEquals(gzip, bytes[0] == (byte) 0x1f);
			// The same parse call must take both the plain and the gzip form.
			PendingOperations again = new PendingOperations().parse(DataKey.DEFAULT, bytes);
			assertEquals(operations, again);
			assertEquals(Boolean.TRUE, again.getOperation(AuthorityKeys.visibility));
		}
	}


	@Test
	public void unreadableOperationsRaiseParserException() throws IOException
	{
		// A truncated document, a root element with the wrong name, and empty input.
		for (String text : new String[] { "<pending-operations xmlns=\"http://dmfs.org/ns/dav-entity-operations\"><visibility>",
			"<operations/>", "" })
		{
			try
			{
				new PendingOperations().parse(DataKey.DEFAULT, text.getBytes("UTF-8"));
				fail(text);
			}
			catch (IOException e)
			{
				// The failing input doubles as the assertion message, so a failure names the text
				// that was accepted.
				assertTrue(text, e.getCause() instanceof ParserException);
			}
		}
	}
}
