/*
 * A binary node of the formula tree; the parser builds left-nested chains, so a - b - c holds (a -
 * b) as arg1 and c as arg2. Command levels drive that parsing, and a comma list is the same node
 * with addToDim.
 */
package a2u.tn.utils.computer.formula;

/**
 * Операция над двумя аргументами.
 */
public class FPOperation implements FormulaPart {

    /** Команда операции: текст оператора и уровень приоритета (0 - самый слабый) */
    public enum Command {
        mul("*", 5), div("/", 5),
        plus("+", 4), minus("-", 4),
        /**
         * All comparisons share level 3, above and, so a = 1 and b = 2 groups as (a = 1) and (b =
         * 2).
         */
        equal("=", 3), notequal("!=", 3), like("like", 3), notlike("not like", 3),
        great(">", 3), greatEqual(">=", 3), less("<", 3), lessEqual("<=", 3),
        in("in", 3), notin("not in", 3),
        and("and", 2),
        or("or", 1),
        addToDim(",", 0);

        public final String text;
        public final int level;

        Command(String text, int level) {
            this.text = text;
            this.level = level;
        }
    }

    private final Command command;
    private final FormulaPart arg1;
    private final FormulaPart arg2;

    public FPOperation(Command command, FormulaPart arg1, FormulaPart arg2) {
        this.command = command;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public Command getCommand() {
        return command;
    }

    public FormulaPart getArg1() {
        return arg1;
    }

    public FormulaPart getArg2() {
        return arg2;
    }

    @Override
    public void toFormated(StringBuilder buffer, int indent) {
        arg1.toFormated(buffer, indent);
        buffer.append(command == Command.addToDim ? ", " : " " + command.text + " ");
        arg2.toFormated(buffer, indent);
    }

    @Override
    public String toJson() {
        // The command appears by its enum constant name, such as greatEqual, not by its text.
        return "{\"kind\":\"operation\",\"command\":\"" + command + "\",\"arg1\":" + arg1.toJson() + ",\"arg2\":" + arg2.toJson() + "}";
    }
}
