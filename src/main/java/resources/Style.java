/*
 * Eleven int constants read through Style's static, non-final fields. styleB to styleK form one
 * consecutive run of values, and styleA sits apart below it.
 */
package resources;

public abstract class Style {
    public static int styleA = 2131951621;
    public static int styleB = 2131951628;
    public static int styleC = 2131951629;
    public static int styleD = 2131951630;
    public static int styleE = 2131951631;
    public static int styleF = 2131951632;
    public static int styleG = 2131951633;
    public static int styleH = 2131951634;
    public static int styleI = 2131951635;
    public static int styleJ = 2131951636;
    public static int styleK = 2131951637;

}
