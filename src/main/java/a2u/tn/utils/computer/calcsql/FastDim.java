package a2u.tn.utils.computer.calcsql;

import java.util.Arrays;

/**
 * Предназначен для быстрой работы в тесных циклах.
 * Хранит элементы в массиве. Поиск по полному набору элементов. Расширяется блоками.
 * Не проверяет на дублирование и на null.
 */
class FastDim {
    private int capacity = 10;
    private Object[] data = new Object[capacity];
    private int ix = -1;

    /** Добавляемый элемент не должен быть null */
    public void add(Object obj) {
        ix++;
        if (ix >= capacity) {
            capacity += 10;
            data = Arrays.copyOf(data, capacity);
        }
        data[ix] = obj;
    }

    public void removeLast() {
        data[ix] = null;
        ix--;
    }

    public boolean contains(Object obj) {
        for (int i = 0; i <= ix; i++) {
            if (data[i].equals(obj)) {
                return true;
            }
        }
        return false;
    }
}
