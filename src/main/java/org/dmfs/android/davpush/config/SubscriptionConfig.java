/*
 * Defines the XML model of the stored push subscriptions. One shared Builder serves three element
 * kinds. Topics become Topic objects, authorities become an Object[] of name and topics by URL,
 * and accounts become AccountSubscriptions. reset picks the kind by key; update and writeValues
 * pick it by the object's type. While parsing, reset creates the object, update applies the
 * attributes, and merge folds each finished child into its parent. writeValues walks the same
 * structure back out.
 */
package org.dmfs.android.davpush.config;

import android.accounts.Account;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xml.builder.Extractor;
import org.dmfs.xml.builder.KeyedMapBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * The stored push subscriptions of all accounts: &lt;subscriptions&gt; with an &lt;account name="…" type="…" transport="…"&gt; per account,
 * holding an &lt;authority name="…"&gt; with its &lt;topic url="…" secret="…" refresh-interval="…" last-subscription="…" active="…"/&gt;s and
 * the values of the transport handler as elements of their own.
 */
public final class SubscriptionConfig
{
    /**
     * Element names must be in this namespace to match the keys below.
     */
    private final static String NAMESPACE = "http://dmfs.org/ns/davpush-subscriptions";

    /**
     * The context the keys of this model are created in.
     */
    public final static XmlContext MODEL = new XmlContext();

    /**
     * One instance backs TOPIC, AUTHORITY and ACCOUNT, so each of its methods has to branch on the
     * key or on the object's type.
     */
    private final static Builder BUILDER = new Builder();

    /**
     * The value is a Topic.
     */
    final static DataKey TOPIC = DataKey.create(QualifiedName.get(NAMESPACE, "topic"), BUILDER, MODEL);

    /**
     * The value is an array of the authority and its topics by URL.
     */
    final static DataKey AUTHORITY = DataKey.create(QualifiedName.get(NAMESPACE, "authority"), BUILDER, MODEL);

    /**
     * The value is an AccountSubscription.
     */
    final static DataKey ACCOUNT = DataKey.create(QualifiedName.get(NAMESPACE, "account"), BUILDER, MODEL);

    /**
     * A Map&lt;Account, AccountSubscription&gt;.
     */
    public final static DataKey SUBSCRIPTIONS = DataKey.create(QualifiedName.get(NAMESPACE, "subscriptions"), new KeyedMapBuilder(new Extractor()
    {
        @Override
        public Object extract(Object subscription)
        {
            // Subscriptions are keyed by their Account, which update assembles from the name and
            // type attributes.
            return ((AccountSubscription) subscription).getAccount();
        }
    }, ACCOUNT), MODEL);


    private final static class Builder extends AbstractBuilder
    {
        /**
         * Inside an account element, every child other than authority is a transport handler
         * value. An existing ENCRYPTED key with that name is reused, along with its builder;
         * otherwise a new key reads the element as a string. This method returns no key for
         * anything else.
         */
        @Override
        public DataKey getChildKey(DataKey key, QualifiedName name, ParserContext context)
        {
            if (key == ACCOUNT && !AUTHORITY.name.equals(name))
            {
                // a value of the transport handler
                DataKey valueKey = ConfigKeys.ENCRYPTED.getKey(name);
                return valueKey != null ? valueKey : new DataKey(name, StringObjectBuilder.INSTANCE, ConfigKeys.ENCRYPTED);
            }
            return null;
        }


        @Override
        public Object reset(DataKey key, Object previous, ParserContext context)
        {
            if (key == TOPIC)
            {
                return new Topic();
            }
            if (key == AUTHORITY)
            {
                // Slot 0 receives the name attribute in update; slot 1 collects the topics by URL
                // in merge.
                return new Object[] { null, new HashMap<String, Topic>(16) };
            }
            // Only account elements reach this point; the account itself stays null until the name
            // or type attribute is read.
            return new AccountSubscription(null);
        }


        @SuppressWarnings("unchecked")
        @Override
        public Object update(DataKey key, Object object, QualifiedName attribute, String value, ParserContext context)
        {
            String name = attribute.name;
            if (object instanceof Topic)
            {
                Topic topic = (Topic) object;
                if ("url".equals(name))
                {
                    topic.url = value;
                }
                else if ("secret".equals(name))
                {
                    topic.secret = value;
                }
                else if ("refresh-interval".equals(name))
                {
                    // Integer.parseInt and Long.parseLong below throw NumberFormatException on
                    // non-numeric text.
                    topic.refreshInterval = Integer.parseInt(value);
                }
                else if ("last-subscription".equals(name))
                {
                    topic.lastSubscription = Long.parseLong(value);
                }
                else if ("active".equals(name))
                {
                    // Only "true", in any letter case, sets the topic active.
                    topic.active = Boolean.parseBoolean(value);
                }
            }
            else if (object instanceof Object[])
            {
                ((Object[]) object)[0] = "name".equals(name) ? value : ((Object[]) object)[0];
            }
            else
            {
                // For an authority array, the branch above stores only the name attribute in slot
                // 0 and ignores all others.
                AccountSubscription subscription = (AccountSubscription) object;
                Account account = subscription.account;
                // the account is complete once both name and type were read
                if ("name".equals(name))
                {
                    // "-" stands in for the part not yet read, since Account rejects an empty name
                    // or type. Example: name="user" then type="t" gives Account("user","-") and
                    // then Account("user","t").
                    subscription.account = new Account(value, account == null ? "-" : account.type);
                }
                else if ("type".equals(name))
                {
                    subscription.account = new Account(account == null ? "-" : account.name, value);
                }
                else if ("transport".equals(name))
                {
                    // URI.create throws IllegalArgumentException for a malformed transport
                    // attribute.
                    subscription.transport = URI.create(value);
                }
            }
            return object;
        }


        @SuppressWarnings("unchecked")
        @Override
        public Object merge(Object object, DataKey childKey, Object childValue, ParserContext context)
        {
            // A topic goes into its authority's map under its url, so a later topic with the same
            // url replaces the earlier one. A finished authority goes into the account's topics
            // under its name, again replacing any duplicate. Any other child of an account is
            // stored as a handler value under its key.
            if (childKey == TOPIC)
            {
                ((Map<String, Topic>) ((Object[]) object)[1]).put(((Topic) childValue).url, (Topic) childValue);
            }
            else if (childKey == AUTHORITY)
            {
                ((AccountSubscription) object).topics.put((String) ((Object[]) childValue)[0], (Map<String, Topic>) ((Object[]) childValue)[1]);
            }
            else if (object instanceof AccountSubscription)
            {
                ((AccountSubscription) object).values.put(childKey, childValue);
            }
            return object;
        }


        @Override
        public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException, SerializerException
        {
            // url, refresh-interval, last-subscription and active are always written; secret is
            // left out when null. Numbers are written as decimal text, which update parses back.
            if (object instanceof Topic)
            {
                Topic topic = (Topic) object;
                writer.writeAttribute(QualifiedName.get("url"), topic.url, context);
                if (topic.secret != null)
                {
                    writer.writeAttribute(QualifiedName.get("secret"), topic.secret, context);
                }
                writer.writeAttribute(QualifiedName.get("refresh-interval"), Integer.toString(topic.refreshInterval), context);
                writer.writeAttribute(QualifiedName.get("last-subscription"), Long.toString(topic.lastSubscription), context);
                writer.writeAttribute(QualifiedName.get("active"), Boolean.toString(topic.active), context);
            }
            else if (object instanceof Object[])
            {
                // The name becomes an attribute, and each topic is written as a child TOPIC
                // element, which goes back to the Topic branch above.
                writer.writeAttribute(QualifiedName.get("name"), (String) ((Object[]) object)[0], context);
                for (Object topic : ((Map<?, ?>) ((Object[]) object)[1]).values())
                {
                    writer.writeElement(TOPIC, topic, context);
                }
            }
            else
            {
                AccountSubscription subscription = (AccountSubscription) object;
                // A placeholder "-" left from parsing is written out as is.
                writer.writeAttribute(QualifiedName.get("name"), subscription.account.name, context);
                writer.writeAttribute(QualifiedName.get("type"), subscription.account.type, context);
                // Optional; update sets the transport again only if the attribute is present.
                if (subscription.transport != null)
                {
                    writer.writeAttribute(QualifiedName.get("transport"), subscription.transport.toString(), context);
                }
                for (Map.Entry<String, Map<String, Topic>> authority : subscription.topics.entrySet())
                {
                    // Each authority is wrapped back into the same [name, topics] array that reset
                    // and merge build, so the Object[] branch writes it.
                    writer.writeElement(AUTHORITY, new Object[] { authority.getKey(), authority.getValue() }, context);
                }
                for (Map.Entry<DataKey, Object> value : subscription.values.entrySet())
                {
                    // Handler values are written under their own keys, so parsing them again goes
                    // through getChildKey.
                    writer.writeElement(value.getKey(), value.getValue(), context);
                }
            }
        }
    }
}
