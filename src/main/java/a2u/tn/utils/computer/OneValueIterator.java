/*
 * Iterator over exactly one lazily computed value: the supplier is called on the first next(), and
 * any later next() throws IndexOutOfBoundsException.
 */
package a2u.tn.utils.computer;

import java.util.Iterator;
import java.util.function.Supplier;

public class OneValueIterator<T> implements Iterator<T> {
    Supplier<T> supplier;

    public OneValueIterator(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    boolean isget = false;

    @Override
    public boolean hasNext() {
        return !isget;
    }

    @Override
    public T next() {
        if (isget) throw new IndexOutOfBoundsException("This is OneValueIterator");
        // Set before supplier.get(), so even a failing supplier ends the iteration.
        isget = true;
        return supplier.get();
    }
}
