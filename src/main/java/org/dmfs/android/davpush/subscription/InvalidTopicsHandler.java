/*
 * Reads the JSON body of a 404 subscribe response and returns the topics the server lists under
 * error.invalid_topics. The whole body is read into a string before parsing. A missing entity or
 * stream gives null, and malformed JSON or a missing key becomes a ProtocolException.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.ResponseEntity;
import org.dmfs.httpclient.ResponseHandler;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InvalidTopicsHandler implements ResponseHandler
{
    final SubscribeRequestHandler owner;

    InvalidTopicsHandler(SubscribeRequestHandler owner)
    {
        this.owner = owner;
    }


    private static Set<String> parseInvalidTopics(HttpResponse response) throws IOException, ProtocolException
    {
        ResponseEntity httpEntity = response.responseEntity();

        if (httpEntity != null)
        {

            InputStream input = httpEntity.contentStream();
            if (input != null)
            {
                try
                {
                    // No charset is given, so the body is decoded with the platform's default
                    // charset.
                    InputStreamReader reader = new InputStreamReader(input);
                    StringBuilder builder = new StringBuilder();
                    char[] buffer = new char[10240];
                    int count;
                    while ((count = reader.read(buffer)) > 0)
                    {
                        builder.append(buffer, 0, count);
                    }

                    JSONObject json = new JSONObject(builder.toString());
                    JSONObject errorJson = json.getJSONObject("error");
                    // Expects a body such as {"error":{"invalid_topics":["a","b"]}}, which gives
                    // the set {a, b}. Duplicate topic names collapse into one entry.
                    JSONArray invalidTopicsJson = errorJson.getJSONArray("invalid_topics");

                    // The capacity is twice the array length, which keeps the set below the
                    // default load factor.
                    Set<String> result = new HashSet<String>(invalidTopicsJson.length() * 2);
                    for (int i = 0, length = invalidTopicsJson.length(); i < length; ++i)
                    {
                        result.add(invalidTopicsJson.getString(i));
                    }
                    return result;
                }
                catch (JSONException e)
                {
                    throw new ProtocolException("can't decode JSON", e);
                }
                finally
                {
                    // The stream is closed both on success and when JSON parsing fails.
                    if (input != null)
                    {
                        input.close();
                    }
                }
            }
        }
        return null;
    }


    @Override
    public final Object handleResponse(HttpResponse response) throws IOException, ProtocolException
    {
        return parseInvalidTopics(response);
    }
}
