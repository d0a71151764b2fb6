/*
 * Ids of the container views in the app module's layouts, into which fragments are placed by these
 * ids.
 */
package resources;

/** Ids of the views that host fragments. */
public final class ContainerRes {
    public static final int fragmentContainer = org.cyvoza.mediamanager.R.id.fragment_container;
    public static final int crop_container = org.cyvoza.mediamanager.R.id.crop_container;
    public static final int player_container = org.cyvoza.mediamanager.R.id.player_container;
}
