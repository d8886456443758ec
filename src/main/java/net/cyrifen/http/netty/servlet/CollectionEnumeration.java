/*
 * Offers a collection through the Enumeration interface by walking one iterator, taken once at
 * construction, so the enumeration can be walked only once.
 */
package net.cyrifen.http.netty.servlet;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class CollectionEnumeration<T> implements Enumeration<T> {

    private Iterator<T> iterator;

    public CollectionEnumeration(Collection<T> collection) {
        this.iterator = collection.iterator();
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    @Override
    public T nextElement() {
        return iterator.next();
    }
}
