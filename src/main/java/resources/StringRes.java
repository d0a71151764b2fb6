/*
 * Six int constants read through StringRes's static fields; the abstract class serves only as a
 * holder.
 */
package resources;

public abstract class StringRes {
    public static int stringA  = 2132017156;
    public static int stringB  = 2132017639;
    public static int stringC  = 2132017791;
    public static int stringD  = 2132017803;
    public static int stringE  = 2132017804;
    public static int stringF  = 2132018029;
}
