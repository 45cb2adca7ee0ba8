package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.e.l;
import org.dmfs.e.n;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InvalidTopicsHandler implements n
{
    final SubscribeRequestHandler owner;

    InvalidTopicsHandler(SubscribeRequestHandler owner)
    {
        this.owner = owner;
    }


    /**
     * Expects a body like {"error": {"invalid_topics": ["a", "b"]}}. Returns null when there is no
     * entity or stream.
     */
    private static Set<String> parseInvalidTopics(org.dmfs.e.k response) throws IOException, org.dmfs.e.a.e
    {
        l httpEntity = response.b();

        if (httpEntity != null)
        {

            InputStream input = httpEntity.c();
            if (input != null)
            {
                try
                {
                    // No charset is given, so the platform default decodes the body.
                    InputStreamReader reader = new InputStreamReader(input);
                    StringBuilder builder = new StringBuilder();
                    char[] b = new char[10240];
                    int s;
                    while ((s = reader.read(b)) > 0)
                    {
                        builder.append(b, 0, s);
                    }

                    JSONObject json = new JSONObject(builder.toString());
                    // A missing error or invalid_topics key raises JSONException, which is
                    // rethrown below.
                    JSONObject errorJson = json.getJSONObject("error");
                    JSONArray invaltiTopicsJson = errorJson.getJSONArray("invalid_topics");

                    // Duplicate topics collapse into one entry.
                    Set<String> result = new HashSet<String>(invaltiTopicsJson.length() * 2);
                    for (int r = 0, e = invaltiTopicsJson.length(); r < e; ++r)
                    {
                        result.add(invaltiTopicsJson.getString(r));
                    }
                    return result;
                }
                catch (JSONException e)
                {
                    throw new org.dmfs.e.a.e("can't decode JSON", e);
                }
                finally
                {
                    // The stream is closed on every path, including JSON errors.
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
    public final Object a(org.dmfs.e.k response) throws IOException, org.dmfs.e.a.e
    {
        return parseInvalidTopics(response);
    }
}
