/*
 * Merges invalid-topics sets inside a subscription-error. The first set becomes the result. Each
 * later set is added into it and also reported through notifyValue. Any other child leaves the
 * result unchanged.
 */
package org.dmfs.android.davpush.subscription;

import java.util.Set;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;

final class InvalidTopicsMerger extends AbstractBuilder
{

    @Override
    public final Object merge(Object object, DataKey key, Object value, ParserContext callback)
    {
        Set<String> target = (Set<String>) object;
        if (key == DavPushXml.INVALID_TOPICS)
        {
            Set<String> newSet = ((Set<String>) value);
            if (target == null)
            {
                return newSet;
            }

            target.addAll(newSet);
            // if there are multiple sets of invalid topics, we return them all
            callback.notifyValue(DavPushXml.INVALID_TOPICS, newSet);
        }

        return target;
    }

}
