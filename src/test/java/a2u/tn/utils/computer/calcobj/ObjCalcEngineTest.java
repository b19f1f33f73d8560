/*
 * Runs ObjCalcEngine over nested maps, lists and plain objects, checking one filtered path result
 * and which exception type each kind of failure raises.
 */
package a2u.tn.utils.computer.calcobj;

import a2u.tn.utils.computer.calculator.IllegalOperationException;
import a2u.tn.utils.computer.formula.Formula;
import a2u.tn.utils.computer.formula.FormulaException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ObjCalcEngineTest {

    /**
     * Plain object reached by the path city.name; it exposes its name only through getName.
     */
    public static class City {
        private final String name;

        City(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Test
    void calcOverMapsListsAndObjects() {
        Map<String, Object> data = Map.of("people", List.of(
                Map.of("name", "Ann", "age", 30, "city", new City("Moscow")),
                Map.of("name", "Bob", "age", 10, "city", new City("Minsk")),
                Map.of("name", "Eve", "age", 41, "city", new City("Madrid"), "nick", "evil"),
                Map.of("name", "Kim", "age", 50, "city", new City("Oslo"))));
        // Trace: age * 2 - 1 gives 59, 19, 81 and 99, so Bob drops out; Oslo fails like 'M_%', so
        // Kim drops out; Ann passes the in-list by her name, and Eve, the only entry with a nick,
        // passes by 'evil'.
        Formula formula = new Formula("people[age * 2 - 1 > 20 and city.name like 'M_%' and ifnn(nick, nick, name) in ('Ann', 'evil')].city.name");
        assertEquals(List.of("Moscow", "Madrid"), new ObjCalcEngine().calc(formula, data));
    }

    @Test
    void errors() {
        // An unknown function name fails as FormulaException, while multiplying a string fails as
        // IllegalOperationException.
        assertThrows(FormulaException.class, () -> new ObjCalcEngine().calc(new Formula("nofn(1)"), Map.of()));
        assertThrows(IllegalOperationException.class, () -> new ObjCalcEngine().calc(new Formula("'abc' * 2"), Map.of()));
    }
}
