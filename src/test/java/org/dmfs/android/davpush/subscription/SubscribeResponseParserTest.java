/*
 * Checks that the subscription response parser throws ProtocolException for a 403 reply whose DAV
 * error body names a condition other than a subscription error.
 */
package org.dmfs.android.davpush.subscription;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dmfs.httpclient.ContentType;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.ResponseEntity;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.junit.Test;


public class SubscribeResponseParserTest
{
	@Test(expected = ProtocolException.class)
	public void forbiddenAnswerOtherThanSubscriptionErrorIsProtocolException() throws Exception
	{
		new SubscribeResponseParser().handleResponse(new HttpResponse()
		{
			@Override
			public int status()
			{
				return 403;
			}


			@Override
			public ResponseEntity responseEntity()
			{
				return new ResponseEntity()
				{
					@Override
					public ContentType contentType()
					{
						return SubscribeRequestBody.CONTENT_TYPE;
					}


					@Override
					public InputStream contentStream()
					{
						// need-privileges is a general DAV access condition, so the expected
						// exception marks this body as not being a subscription error.
						return new ByteArrayInputStream("<error xmlns=\"DAV:\"><need-privileges/></error>".getBytes());
					}
				};
			}
		});
	}
}
