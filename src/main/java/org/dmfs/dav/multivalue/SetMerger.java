/*
 * Accumulates the values of one set-valued XML property into a single set while parsing, and
 * writes such a set back out one element at a time. The parser calls reset to get an empty
 * container, which reuses and clears an existing one, then calls merge for each parsed value.
 * writeValues reverses this by emitting each member as its own property element.
 */
package org.dmfs.dav.multivalue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Merges multiply set properties into one set.
 * 
 * 
 */
public final class SetMerger extends AbstractBuilder
{
    private final DataKey property;


    public SetMerger(DataKey props)
    {
        // New sets start with an initial capacity of 16.
        this(props, 16);
    }


    /**
     * 
     * @param props
     *            the set properties
     * @param initialCapacity
     *            the initial capacity of the created sets
     */
    private SetMerger(DataKey props, int initialCapacity)
    {
        property = props;
        capacity = initialCapacity;
    }


    private final int capacity;


    @SuppressWarnings("unchecked")
    @Override
    public final Object merge(Object container, DataKey key, Object value, ParserContext context)
    {
        Set<Object> result = (Set<Object>) container;

        // Keys are compared by identity, so only the exact DataKey instance given to the
        // constructor is merged; null values and other keys leave the set unchanged.
        if (key == property && value != null)
        {
            result.addAll((Set<Object>) value);
            context.notifyValue(key, value);
        }
        return result;
    }


    @Override
    public Object reset(DataKey key, Object container, ParserContext context)
    {
        if (container != null)
        {
            @SuppressWarnings("unchecked")
            Set<Object> set = (Set<Object>) container;
            set.clear();
            return set;
        }
        else
        {
            return new HashSet<Object>(capacity);
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void writeValues(DataKey key, Object values, ElementWriter writer, SerializerContext context) throws IOException, SerializerException
    {
        Set<Object> set = (Set<Object>) values;
        if (set != null)
        {
            // One single-element set is reused for every member and cleared before each write, so
            // each written element carries exactly one value.
            Set<Object> pSet = new HashSet<Object>(1);
            for (Object value : set)
            {
                pSet.clear();
                pSet.add(value);
                writer.writeElement(property, pSet, context);
            }
        }
    }
}
