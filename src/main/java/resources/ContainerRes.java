package resources;

/** Ids of the views that host fragments. */
public final class ContainerRes {
    public static final int fragmentContainer = org.cyvoza.mediamanager.R.id.fragment_container;
}
