package a2u.tn.utils.computer;

import java.util.Iterator;
import java.util.function.Supplier;

public class OneValueIterator<T> implements Iterator<T> {
    Supplier<T> suplier;

    public OneValueIterator(Supplier<T> suplier) {
        this.suplier = suplier;
    }

    boolean isget = false;

    @Override
    public boolean hasNext() {
        return !isget;
    }

    @Override
    public T next() {
        if (isget) throw new IndexOutOfBoundsException("This is OneValueIterator");
        isget = true;
        return suplier.get();
    }
}
