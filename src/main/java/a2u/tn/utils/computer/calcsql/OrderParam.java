/*
 * Holds one sort instruction for a data query: a field path and a direction. Instances come only
 * from the forPath factories, and direction defaults to ascending.
 */
package a2u.tn.utils.computer.calcsql;

/** Вид порядка сортировки. Для вида запроса данных */
public class OrderParam {

    public enum Direct {
        ASC, // по возрастанию
        DESC, // по убыванию
    }

    public String path;
    public Direct direct = Direct.ASC;

    /**
     * Private so every instance is built through a forPath factory, each of which sets both path
     * and direct.
     */
    private OrderParam() {
    }

    public static OrderParam forPath(String path) {
        OrderParam res = new OrderParam();
        res.path = path;
        res.direct = Direct.ASC;
        return res;
    }

    public static OrderParam forPath(String path, boolean ascending) {
        OrderParam res = new OrderParam();
        res.path = path;
        // The boolean maps true to ASC and false to DESC, so forPath("name", false) prints "name
        // DESC".
        res.direct = ascending ? Direct.ASC : Direct.DESC;
        return res;
    }

    public static OrderParam forPath(String path, OrderParam.Direct direct) {
        OrderParam res = new OrderParam();
        res.path = path;
        res.direct = direct;
        return res;
    }

    @Override
    public String toString() {
        // Joins path and direction with a space, e.g. "price ASC".
        return path + " " + direct;
    }

}
