/*
 * Keeps a parenthesized sub-expression as one node, so its grouping survives into evaluation, text
 * and JSON.
 */
package a2u.tn.utils.computer.formula;

/**
 * Часть формулы в круглых скобках.
 */
public class FPBlock implements FormulaPart {
    private final FormulaPart operation;

    public FPBlock(FormulaPart operation) {
        this.operation = operation;
    }

    public FormulaPart getOperation() {
        return operation;
    }

    /** Условие с and / or пишется на своих строках с отступом по глубине вложенности */
    @Override
    public void toFormated(StringBuilder buffer, int indent) {
        // Only an and/or directly inside the brackets is split onto lines, four spaces per depth:
        // a > 1 and b < 2 at indent 0 prints as (, then four spaces and the condition, then ) on
        // its own line.
        FPOperation.Command command = operation instanceof FPOperation ? ((FPOperation) operation).getCommand() : null;
        if (command != FPOperation.Command.and && command != FPOperation.Command.or) {
            buffer.append('(');
            operation.toFormated(buffer, indent);
            buffer.append(')');
            return;
        }
        buffer.append("(\n").append("    ".repeat(indent + 1));
        operation.toFormated(buffer, indent + 1);
        buffer.append('\n').append("    ".repeat(indent)).append(')');
    }

    @Override
    public String toJson() {
        return "{\"kind\":\"block\",\"operation\":" + operation.toJson() + "}";
    }
}
