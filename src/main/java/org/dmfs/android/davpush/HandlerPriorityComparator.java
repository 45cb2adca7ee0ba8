package org.dmfs.android.davpush;

import java.util.Comparator;

import org.dmfs.android.davpush.config.PushHandlerConfig.Handler;

/**
 * Orders handlers by there priority. Handler with higher values are sorted to the front.
 */
final class HandlerPriorityComparator implements Comparator<Handler>
{
    final PushService pushService;


    HandlerPriorityComparator(PushService pushService)
    {
        this.pushService = pushService;
    }


    @Override
    public final int compare(Handler lhs, Handler rhs)
    {
        // Reversed operands give descending order: priorities 5 and 2 compare as -3, so 5 comes
        // first.
        return rhs.priority - lhs.priority;
    }
}
