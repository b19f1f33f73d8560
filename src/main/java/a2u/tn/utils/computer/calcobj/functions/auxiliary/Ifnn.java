package a2u.tn.utils.computer.calcobj.functions.auxiliary;

/**
 * Краткий синоним функции IfNotNull.
 */
public class Ifnn extends IfNotNull {
}
