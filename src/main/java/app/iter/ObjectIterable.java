/*
 * A Kotlin Sequence over a stored object. With type 0 the object is an Iterable and each call gets
 * a new iterator; otherwise the stored Iterator itself is returned every time.
 */
package app.iter;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class ObjectIterable implements Sequence {
    public final int type;
    public final Object source;

    public ObjectIterable(Object source, int type) {
        this.type = type;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        switch (type) {
            case 0:
                return ((Iterable) source).iterator();
            default:
                return (Iterator) source;
        }
    }
}
