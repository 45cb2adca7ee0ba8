package org.dmfs.android.davpush.config;

import android.accounts.Account;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.xml.DataKey;

/**
 * The push state of an account: the topics of each authority, the transport it subscribed with and the values its transport handler keeps.
 */
public final class AccountSubscription
{
    Account account;

    URI transport;

    final Map<String, Map<String, Topic>> topics = new HashMap<String, Map<String, Topic>>(4);

    final Map<DataKey, Object> values = new HashMap<DataKey, Object>(8);


    public AccountSubscription(Account account)
    {
        this.account = account;
    }


    public Account getAccount()
    {
        return account;
    }


    /**
     * @return The registration id the transport handler stored (under a key named "regid"), or null.
     */
    public String getRegistrationId()
    {
        for (Map.Entry<DataKey, Object> entry : values.entrySet())
        {
            if ("regid".equals(entry.getKey().name.name))
            {
                return (String) entry.getValue();
            }
        }
        return null;
    }


    /**
     * @return The topics of the authority by their URLs, or null if it has none.
     */
    public Map<String, Topic> getTopics(String authority)
    {
        return topics.get(authority);
    }


    public void setTopics(String authority, Map<String, Topic> topics)
    {
        this.topics.put(authority, topics);
    }


    public void removeTopics(String authority)
    {
        topics.remove(authority);
    }


    /**
     * @return The URI of the transport of the last subscription, or null.
     */
    public URI getTransport()
    {
        return transport;
    }


    public void setTransport(URI transport)
    {
        this.transport = transport;
    }


    /**
     * @return The value the transport handler stored under the key, or null.
     */
    public Object get(DataKey key)
    {
        return values.get(key);
    }


    public void put(DataKey key, Object value)
    {
        values.put(key, value);
    }


    /**
     * @return The authorities that subscribed to the topic, an empty list if none did.
     */
    public List<String> get(String topic)
    {
        List<String> result = new ArrayList<String>(2);
        for (Map.Entry<String, Map<String, Topic>> entry : topics.entrySet())
        {
            if (entry.getValue().containsKey(topic))
            {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
