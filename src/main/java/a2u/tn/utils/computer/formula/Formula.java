/*
 * Turns formula text into a FormulaPart tree in the constructor: tokenize splits the text, parse
 * descends by operator level and expect("") rejects leftover tokens. All parse methods share the
 * tokens list, the matching positions list and the cursor ix, each reading tokens.get(ix) and
 * moving ix past what it consumes. An empty token marks the end and carries the text length as its
 * position.
 */
package a2u.tn.utils.computer.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Разобранная формула, например person[age > 18].city
 */
public class Formula {
    private final List<String> tokens = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private int ix = 0;
    private final FormulaPart rootPart;

    public Formula(String text) {
        tokenize(text);
        rootPart = parse(0);
        // For a b the parse stops after a and this fails with Expected end of formula at position
        // 2, found 'b'.
        expect("");
    }

    /** @return корневая часть формулы */
    public FormulaPart getRootPart() {
        return rootPart;
    }

    /** Разбивает текст на лексемы; конец текста - пустая лексема */
    private void tokenize(String text) {
        int pos = 0;
        while (true) {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
            positions.add(pos);
            if (pos >= text.length()) break;
            char c = text.charAt(pos);
            int end = pos + 1;
            // A dot joins a number only when a digit follows, so 1.5 is one token while 1.x gives
            // 1, . and x.
            if (Character.isDigit(c)) {
                while (end < text.length() && (Character.isDigit(text.charAt(end))
                        || text.charAt(end) == '.' && end + 1 < text.length() && Character.isDigit(text.charAt(end + 1)))) end++;
            } else if (Character.isLetter(c) || c == '_') {
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) end++;
            } else if (c == '\'') {
                while (end < text.length() && (text.charAt(end) != '\'' || text.startsWith("''", end))) end += text.charAt(end) == '\'' ? 2 : 1;
                if (end++ >= text.length()) throw new ParserError("Unclosed string at position " + pos + ".");
            } else if ((c == '>' || c == '<' || c == '!') && text.startsWith("=", end)) {
                end++;
            } else if ("=><+-*/,.()[]".indexOf(c) < 0) {
                throw new ParserError("Unknown symbol '" + c + "' at position " + pos + ".");
            }
            tokens.add(text.substring(pos, end));
            pos = end;
        }
        tokens.add("");
    }

    /** Разбирает операции уровня level и выше; уровни - FPOperation.Command.level */
    private FormulaPart parse(int level) {
        // Levels run from 0 (comma) to 5; in 1 + 2 * 3 level 5 binds 2 * 3 first, giving 1 + (2 *
        // 3), and equal-level operators nest left.
        if (level > FPOperation.Command.mul.level) return parseOperand();
        FormulaPart result = parse(level + 1);
        for (FPOperation.Command command = operator(level); command != null; command = operator(level))
            result = new FPOperation(command, result, parse(level + 1));
        return result;
    }

    /** Читает оператор уровня level, если он следующий */
    private FPOperation.Command operator(int level) {
        String token = tokens.get(ix).toLowerCase();
        int length = 1;
        // not is merged with the next token, so not in and not like are consumed as one operator;
        // any other pairing matches nothing and leaves ix unchanged.
        if (token.equals("not")) {
            token += " " + tokens.get(ix + 1).toLowerCase();
            length = 2;
        }
        for (FPOperation.Command command : FPOperation.Command.values()) {
            if (command.level == level && command.text.equals(token)) {
                ix += length;
                return command;
            }
        }
        return null;
    }

    private FormulaPart parseOperand() {
        String token = tokens.get(ix++);
        if (token.equals("(")) {
            FormulaPart operation = parse(0);
            expect(")");
            return new FPBlock(operation);
        }
        // A minus sign is unary only before a number; -x reaches the operand error below at the
        // position of the minus.
        if (token.equals("-") && Character.isDigit(tokens.get(ix).charAt(0)))
            return new FPLiteralNumber(new BigDecimal("-" + tokens.get(ix++)));
        if (!token.isEmpty() && Character.isDigit(token.charAt(0)))
            return new FPLiteralNumber(new BigDecimal(token));
        if (token.startsWith("'"))
            return new FPLiteralString(token.substring(1, token.length() - 1).replace("''", "'"));
        if (!isName(token))
            throw error(--ix, "an operand");

        if (tokens.get(ix).equals("(")) {
            ix++;
            List<FormulaPart> params = new ArrayList<>();
            if (!tokens.get(ix).equals(")")) {
                // Parameters start at level 1, so commas separate parameters: f(a, b) has two, and
                // a list must be bracketed, as in f((1, 2)).
                params.add(parse(1));
                while (tokens.get(ix).equals(",")) {
                    ix++;
                    params.add(parse(1));
                }
            }
            expect(")");
            return new FPFunction(token, params);
        }
        // These words become literals whenever no bracket follows, so a field named null, true or
        // false can never head a path.
        switch (token.toLowerCase()) {
            case "null": return new FPLiteral(null);
            case "true": return new FPLiteral(Boolean.TRUE);
            case "false": return new FPLiteral(Boolean.FALSE);
        }
        return parseValue(token);
    }

    /** Разбирает шаг пути: имя, фильтр в квадратных скобках и следующий шаг через точку */
    private FPValue parseValue(String name) {
        FormulaPart filter = null;
        if (tokens.get(ix).equals("[")) {
            ix++;
            filter = parse(0);
            expect("]");
        }
        // After a dot only a name may follow, so a.5 or a trailing dot fails with Expected a field
        // name.
        if (!tokens.get(ix).equals("."))
            return new FPValue(name, filter, null);
        String next = tokens.get(++ix);
        if (!isName(next))
            throw error(ix, "a field name");
        ix++;
        return new FPValue(name, filter, parseValue(next));
    }

    private static boolean isName(String token) {
        return !token.isEmpty() && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_');
    }

    private void expect(String token) {
        if (!tokens.get(ix).equals(token)) throw error(ix, token.isEmpty() ? "end of formula" : "'" + token + "'");
        ix++;
    }

    private ParserError error(int tokenIx, String expected) {
        String found = tokens.get(tokenIx).isEmpty() ? "end of formula" : "'" + tokens.get(tokenIx) + "'";
        return new ParserError("Expected " + expected + " at position " + positions.get(tokenIx) + ", found " + found + ".");
    }

    /** @return строка в кавычках JSON */
    static String jsonString(String str) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : str.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** @return JSON части или null */
    static String toJson(FormulaPart part) {
        return part == null ? "null" : part.toJson();
    }
}
