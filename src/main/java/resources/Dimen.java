/*
 * Holds nine int values as public static fields of an abstract class, read by name; the class
 * cannot be instantiated directly.
 */
package resources;

public abstract class Dimen {
    public static int dimenA = 2131165207;
    public static int dimenB = 2131165208;
    public static int dimenC = 2131165244;
    public static int dimenD = 2131165245;
    public static int dimenE = 2131165246;
    public static int dimenF = 2131166280;
    public static int dimenG = 2131166281;
    public static int dimenH = 2131166283;
    public static int dimenI = 2131166284;
}
