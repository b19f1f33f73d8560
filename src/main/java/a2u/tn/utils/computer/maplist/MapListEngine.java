/*
 * Deprecated subclass declaring no members, so all behaviour is inherited from ObjCalcEngine.
 */
package a2u.tn.utils.computer.maplist;

import a2u.tn.utils.computer.calcobj.ObjCalcEngine;

@Deprecated
public class MapListEngine extends ObjCalcEngine {
}
