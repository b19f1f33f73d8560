/*
 * Checks the formula parser. One formula that uses every node kind and precedence level must parse
 * to a fixed JSON tree, and that tree must come back unchanged after being written out and parsed
 * again. Malformed input must raise ParserError with exact position messages.
 */
package a2u.tn.utils.computer.formula;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FormulaTest {

    @Test
    void parseAndWriteBack() {
        // Keywords are case-insensitive (AND, Not Like, TRUE), and '' inside a quoted string is
        // one quote. -3 is read as a signed number, while null() is a call to a function named
        // null, not the null literal.
        FormulaPart root = new Formula("p[a.b >= -3 AND n Not Like 'O''B \"%' or x != null].q, "
                + "f(1.5, 'x') * (y + 2 - z) / 4 + (c = 1 or d) < 8 in (1, 2) = TRUE, k not in (false) <= null() > m like 'a'").getRootPart();
        // Expected tree: comma binds loosest (addToDim, left-associative), then or, then and, then
        // comparisons including in and like, which chain left to right, then + and -, then * and
        // /. For example, 8 in (1, 2) = TRUE becomes equal(in(less(..., 8), block), true).
        // Parentheses become block nodes, and a.b becomes a value with next. A trailing backslash
        // joins text block lines without a newline.
        String json = """
                {"kind":"operation","command":"addToDim","arg1":{"kind":"operation","command":"addToDim",\
                "arg1":{"kind":"value","fieldName":"p","filter":{"kind":"operation","command":"or",\
                "arg1":{"kind":"operation","command":"and","arg1":{"kind":"operation","command":"greatEqual",\
                "arg1":{"kind":"value","fieldName":"a","filter":null,"next":{"kind":"value","fieldName":"b",\
                "filter":null,"next":null}},"arg2":{"kind":"number","value":-3}},"arg2":{"kind":"operation",\
                "command":"notlike","arg1":{"kind":"value","fieldName":"n","filter":null,"next":null},\
                "arg2":{"kind":"string","value":"O'B \\"%"}}},"arg2":{"kind":"operation","command":"notequal",\
                "arg1":{"kind":"value","fieldName":"x","filter":null,"next":null},"arg2":{"kind":"literal",\
                "value":null}}},"next":{"kind":"value","fieldName":"q","filter":null,"next":null}},\
                "arg2":{"kind":"operation","command":"equal","arg1":{"kind":"operation","command":"in",\
                "arg1":{"kind":"operation","command":"less","arg1":{"kind":"operation","command":"plus",\
                "arg1":{"kind":"operation","command":"div","arg1":{"kind":"operation","command":"mul",\
                "arg1":{"kind":"function","name":"f","params":[{"kind":"number","value":1.5},{"kind":"string",\
                "value":"x"}]},"arg2":{"kind":"block","operation":{"kind":"operation","command":"minus",\
                "arg1":{"kind":"operation","command":"plus","arg1":{"kind":"value","fieldName":"y","filter":null,\
                "next":null},"arg2":{"kind":"number","value":2}},"arg2":{"kind":"value","fieldName":"z",\
                "filter":null,"next":null}}}},"arg2":{"kind":"number","value":4}},"arg2":{"kind":"block",\
                "operation":{"kind":"operation","command":"or","arg1":{"kind":"operation","command":"equal",\
                "arg1":{"kind":"value","fieldName":"c","filter":null,"next":null},"arg2":{"kind":"number",\
                "value":1}},"arg2":{"kind":"value","fieldName":"d","filter":null,"next":null}}}},\
                "arg2":{"kind":"number","value":8}},"arg2":{"kind":"block","operation":{"kind":"operation",\
                "command":"addToDim","arg1":{"kind":"number","value":1},"arg2":{"kind":"number","value":2}}}},\
                "arg2":{"kind":"literal","value":true}}},"arg2":{"kind":"operation","command":"like",\
                "arg1":{"kind":"operation","command":"great","arg1":{"kind":"operation","command":"lessEqual",\
                "arg1":{"kind":"operation","command":"notin","arg1":{"kind":"value","fieldName":"k","filter":null,\
                "next":null},"arg2":{"kind":"block","operation":{"kind":"literal","value":false}}},\
                "arg2":{"kind":"function","name":"null","params":[]}},"arg2":{"kind":"value","fieldName":"m",\
                "filter":null,"next":null}},"arg2":{"kind":"string","value":"a"}}}""";
        assertEquals(json, root.toJson());

        StringBuilder text = new StringBuilder();
        // toFormated writes the tree back as formula text from indent 0; parsing that text must
        // yield identical JSON, so every block and operator order has to survive the write-out.
        root.toFormated(text, 0);
        assertEquals(json, new Formula(text.toString()).getRootPart().toJson());
    }

    @Test
    void syntaxErrors() {
        // Positions are zero-based character offsets: person[age has 10 characters, so the end of
        // the formula is position 10, and in a = #1 the # sits at 4.
        assertEquals("Expected ']' at position 10, found end of formula.",
                assertThrows(ParserError.class, () -> new Formula("person[age")).getMessage());
        assertEquals("Expected ')' at position 10, found end of formula.",
                assertThrows(ParserError.class, () -> new Formula("(a + b * c")).getMessage());
        assertEquals("Unknown symbol '#' at position 4.",
                assertThrows(ParserError.class, () -> new Formula("a = #1")).getMessage());
    }
}
