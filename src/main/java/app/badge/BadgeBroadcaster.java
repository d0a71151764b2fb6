/*
 * Sends a badge-update broadcast to every receiver that resolves an intent. queryReceivers turns a
 * null lookup into an empty list. broadcastToReceivers throws BadgeException when nothing
 * resolves; otherwise it sends one copy per receiver. On API 26+, sendBadgeUpdate tries a generic
 * badge action first and uses that exception as the signal to fall back to the caller's own
 * intent.
 */
package app.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import app.shortcut.BadgeException;

public abstract class BadgeBroadcaster {
    public static List queryReceivers(Context context, Intent intent) {
        List<ResolveInfo> queryBroadcastReceivers = context.getPackageManager().queryBroadcastReceivers(
                intent, 0);
        // The null check lets callers call size() and iterate without checking for null
        // themselves.
        return queryBroadcastReceivers != null ? queryBroadcastReceivers : Collections.EMPTY_LIST;
    }

    public static void sendBadgeUpdate(Context context, Intent intent) throws BadgeException {
        // On API 26+ try the generic badge action first, then fall back to the original intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent badgeIntent = new Intent(intent);
            badgeIntent.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
            try {
                broadcastToReceivers(context, badgeIntent);
                // Returns here so a successful generic broadcast never also sends the caller's
                // intent.
                return;
            } catch (BadgeException ignored) {
            }
        }
        broadcastToReceivers(context, intent);
    }

    public static void broadcastToReceivers(Context context, Intent intent) throws BadgeException {
        List queryReceivers = queryReceivers(context, intent);
        // An empty lookup is reported as a BadgeException, which sendBadgeUpdate catches to
        // trigger its fallback.
        if (queryReceivers.size() == 0) {
            throw new BadgeException("unable to resolve intent: " + intent.toString());
        }

        for (ResolveInfo resolveInfo : (List<ResolveInfo>) queryReceivers) {
            // Each receiver gets its own copy, so setting the package never changes the caller's
            // intent or the copies sent to other receivers.
            Intent receiverIntent = new Intent(intent);
            if (resolveInfo != null) {
                receiverIntent.setPackage(resolveInfo.resolvePackageName);
                context.sendBroadcast(receiverIntent);
            }
        }
    }
}
