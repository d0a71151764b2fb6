/*
 * Holds integer values in public static fields of an abstract class, for other code to read by
 * name without making an instance. There are no methods, so the only code that runs is the field
 * initialisers when the class loads.
 */
package resources;

/**
 * These fields are non-final statics rather than compile-time constants. Other classes therefore
 * read the current value at run time instead of a copy inlined when they were compiled. A
 * reassignment at run time is seen by every reader.
 */
public abstract class Attr {
    /**
     * The values rise strictly from attrA down to attrRefL, so all are distinct. Code comparing an
     * int against these fields therefore matches at most one of them, and a new field that
     * repeated a value would break that.
     */
    public static int attrA        = 2130968580;
    public static int attrB        = 2130968581;
    public static int attrC        = 2130968583;
    public static int attrD        = 2130968587;
    public static int attrE        = 2130968588;
    public static int attrF        = 2130968602;
    public static int attrG        = 2130968606;
    public static int attrH        = 2130968609;
    public static int attrI        = 2130968610;
    public static int attrJ        = 2130968620;
    public static int attrK        = 2130968621;
    public static int attrL        = 2130968622;
    public static int attrM        = 2130968641;
    public static int attrN        = 2130968741;
    public static int attrO        = 2130968770;
    public static int attrP        = 2130968782;
    public static int attrQ        = 2130968841;
    public static int attrR        = 2130968843;
    public static int attrS        = 2130968847;
    public static int attrT        = 2130968848;
    public static int attrU        = 2130968849;
    public static int attrV        = 2130968850;
    public static int attrW        = 2130968876;
    public static int attrX        = 2130968901;
    public static int attrY        = 2130969003;
    public static int attrZ        = 2130969032;
    /**
     * The fields named with Ref continue the same rising sequence after attrZ, and they are read
     * exactly like the single-letter fields.
     */
    public static int attrRefA     = 2130969038;
    public static int attrRefB     = 2130969232;
    public static int attrRefC     = 2130969389;
    public static int attrRefD     = 2130969390;
    public static int attrRefE     = 2130969579;
    public static int attrRefF     = 2130969629;
    public static int attrRefG     = 2130969631;
    public static int attrRefH     = 2130969668;
    public static int attrRefI     = 2130969735;
    public static int attrRefJ     = 2130969909;
    public static int attrRefK     = 2130969961;
    public static int attrRefL     = 2130969962;
}
