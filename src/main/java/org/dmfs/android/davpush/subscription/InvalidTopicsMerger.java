package org.dmfs.android.davpush.subscription;

import java.util.Set;

import org.dmfs.r.a.a_2;

final class InvalidTopicsMerger extends a_2
{

    @Override
    public final Object a(Object object, org.dmfs.r.a_2 key, Object value, org.dmfs.r.b.a callback)
    {
        Set<String> target = (Set<String>) object;
        if (key == DavPushXml.INVALID_TOPICS)
        {
            Set<String> newSet = ((Set<String>) value);
            // The first set found becomes the result itself.
            if (target == null)
            {
                return newSet;
            }

            // Later sets are added to the first and also handed to the callback. Other keys leave
            // the target unchanged.
            target.addAll(newSet);
            // if there are multiple sets of invalid topics, we return them all
            callback.a(DavPushXml.INVALID_TOPICS, newSet);
        }

        return target;
    }

}
