/*
 * Groups integer constants that other code reads through Id's static fields; the abstract class
 * cannot be instantiated directly. The fields are not final, so they are not compile-time
 * constants. Callers read the current field value at run time rather than having it copied into
 * their own code, and any code could reassign them.
 */
package resources;

public abstract class Id {
    /**
     * Values rise strictly from idA to idRefF, and the idRef names continue the sequence after
     * idZ.
     */
    public static int idA     = 2131361846;
    public static int idB     = 2131361847;
    public static int idC     = 2131361848;
    public static int idD     = 2131361851;
    public static int idE     = 2131361852;
    public static int idF     = 2131361854;
    public static int idG     = 2131361858;
    public static int idH     = 2131361860;
    public static int idI     = 2131361861;
    public static int idJ     = 2131361871;
    public static int idK     = 2131361918;
    public static int idL     = 2131361958;
    public static int idM     = 2131361959;
    public static int idN     = 2131361971;
    public static int idO     = 2131361972;
    public static int idP     = 2131361981;
    public static int idQ     = 2131362113;
    public static int idR     = 2131362213;
    public static int idS     = 2131362299;
    public static int idT     = 2131362347;
    public static int idU     = 2131362348;
    public static int idV     = 2131362349;
    public static int idW     = 2131362369;
    public static int idX     = 2131362382;
    public static int idY     = 2131362387;
    public static int idZ     = 2131362422;
    public static int idRefA  = 2131362446;
    public static int idRefB  = 2131362447;
    public static int idRefC  = 2131362469;
    public static int idRefD  = 2131362470;
    public static int idRefE  = 2131362471;
    public static int idRefF  = 2131362476;

}
