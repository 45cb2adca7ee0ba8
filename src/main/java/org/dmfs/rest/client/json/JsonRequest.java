package org.dmfs.rest.client.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.httpclient.ClientRequest;
import org.dmfs.httpclient.Entities;
import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.RequestEntity;
import org.dmfs.httpclient.ResponseEntity;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.RedirectionException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET whose answer is a JSON object (whatever content type the server names).
 */
public class JsonRequest implements ClientRequest
{
	@Override
	public final HttpMethod method()
	{
		return HttpMethod.GET;
	}


	@Override
	public final void updateRequest(HttpRequest request)
	{
		applyHeaders(request);
	}


	/**
	 * Adds headers to the request; adds none by default.
	 */
	public void applyHeaders(HttpRequest request)
	{
	}


	@Override
	public final RequestEntity requestEntity()
	{
		return null;
	}


	@Override
	public Object handleResponse(HttpResponse response) throws IOException, ProtocolException, UnexpectedStatusException
	{
		ResponseEntity entity = response.responseEntity();
		if (response.status() != 200)
		{
			Entities.drain(entity);
			if (response.status() >= 300 && response.status() < 400)
			{
				throw new RedirectionException(response.status(), "redirection not followed");
			}
			throw new UnexpectedStatusException(response.status(), "unexpected status " + response.status());
		}
		InputStream in = entity == null ? null : entity.contentStream();
		if (in == null)
		{
			throw new ProtocolException("no content");
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) >= 0)
		{
			content.write(buffer, 0, read);
		}
		in.close();
		try
		{
			return new JSONObject(content.toString(entity.contentType() == null ? "UTF-8" : entity.contentType().charset("UTF-8")));
		}
		catch (JSONException e)
		{
			throw new ProtocolException("invalid JSON", e);
		}
	}
}
