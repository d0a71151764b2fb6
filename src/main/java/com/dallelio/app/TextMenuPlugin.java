/*
 * Lets web code read and extend the text-selection action menu as the "TextMenu" Capacitor plugin.
 * The current ActionMode lives in one field: onTextMenuOpen sets it and emits "open" with the
 * menu's items, and onTextMenuClosed clears it and emits "close". addMenuItems, close and
 * getMenuItems post their work to the UI thread and read the field again there, while isOpen reads
 * it on the calling thread. Each item added through addMenuItems emits "click" with its JSON when
 * tapped.
 */
package com.dallelio.app;

import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import com.caverock.androidsvg.SVG;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "TextMenu")
public class TextMenuPlugin extends Plugin {

    /**
     * Null whenever no text menu is open. Only onTextMenuOpen and onTextMenuClosed write it.
     */
    ActionMode actionMode;

    /**
     * Returns the open menu's items in index order, or an empty array when no mode is set.
     */
    private JSArray getJsonMenuItems() {
        JSArray items = new JSArray();

        if(actionMode != null) {

            Menu menu = actionMode.getMenu();
            int menuLength = menu.size();

            for(int i = 0; i < menuLength; i++) {
                items.put(menuItemToJson(menu.getItem(i)));
            }
        }

        return items;
    }

    private JSObject menuItemToJson(MenuItem menuItem) {
        JSObject json = new JSObject();
        json.put("title", menuItem.getTitle());
        json.put("itemId", menuItem.getItemId());
        json.put("groupId", menuItem.getGroupId());
        json.put("order", menuItem.getOrder());
        json.put("visible", menuItem.isVisible());
        json.put("enabled", menuItem.isEnabled());
        json.put("hasSubmenu", menuItem.hasSubMenu());
        return json;
    }

    @PluginMethod
    public void addMenuItems(PluginCall call) {
        JSArray menuItems = call.getArray("menuItems");

        if(menuItems == null) {
            call.reject("`items` is required!", "badParameters");
            return;
        }

        getActivity().runOnUiThread(
            () -> {
                try {
                    // The field is read once into a local, and later checks compare the field
                    // against it, so a menu that closed or was replaced meanwhile causes a
                    // rejection.
                    final ActionMode currentActionMode = actionMode;
                    if(currentActionMode == null) {
                        call.reject("Menu is not opened!", "noActionMode");
                        return;
                    }

                    JSObject resp = new JSObject();
                    JSONArray newMenuItems = new JSArray();
                    // The array is stored now but filled in the loop below. The response holds the
                    // same object, so the added items still show up in it.
                    resp.put("newMenuItems", newMenuItems);
                    // This list is read before anything is added, so it never includes the new
                    // items.
                    resp.put("menuItems", getJsonMenuItems());
                    resp.put("isOpened", true);

                    final Menu menu = currentActionMode.getMenu();
                    final int itemsLength = menuItems.length();

                    for(int i = 0; i < itemsLength; i++) {
                        if(actionMode != currentActionMode) {
                            call.reject("Menu is not opened!", "noActionMode");
                            return;
                        }

                        JSONObject menuItemJson = menuItems.getJSONObject(i);

                        // A missing key gets an empty or zero default. A non-numeric order,
                        // groupId or itemId throws and ends in the "javaError" rejection.
                        String title = menuItemJson.has("title") ? menuItemJson.getString("title") : "";
                        String svgIcon = menuItemJson.has("icon") ? menuItemJson.getString("icon") : "";
                        int order = menuItemJson.has("order") ? menuItemJson.getInt("order") : 0;
                        int groupId = menuItemJson.has("groupId") ? menuItemJson.getInt("groupId") : 0;
                        int itemId = menuItemJson.has("itemId") ? menuItemJson.getInt("itemId") : 0;

                        // Duplicate item IDs are not checked. Returning true from the listener
                        // marks the click as handled.
                        MenuItem item = menu
                                .add(groupId, itemId, order, title)
                                .setVisible(true)
                                .setEnabled(true)
                                .setOnMenuItemClickListener(
                                        (MenuItem clickedItem) -> {
                                            JSObject data = new JSObject();
                                            data.put("menuItem", menuItemToJson(clickedItem));
                                            notifyListeners("click", data);
                                            return true;
                                        }
                                );

                        if(!svgIcon.isBlank()) {
                            try {
                                // currentColor is always rendered as #808080
                                svgIcon = svgIcon.replaceAll("currentColor", "#808080");

                                // A bad SVG is only logged, and the item stays in the menu without
                                // an icon.
                                SVG svg = SVG.getFromString(svgIcon);
                                PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());
                                item.setIcon(pictureDrawable);
                            } catch (Exception e) {
                                String exceptionMessage = e.getMessage();
                                if(exceptionMessage == null) {
                                    exceptionMessage = "Can not apply menuItem icon";
                                }
                                Log.e("TextMenu", exceptionMessage);
                            }
                        }

                        // Serialized after the icon step, so the JSON shows the item as it now is.
                        newMenuItems.put(menuItemToJson(item));
                    }

                    if(actionMode != currentActionMode) {
                        call.reject("Menu is not opened!", "noActionMode");
                        return;
                    }

                    // The menu is refreshed so the new items appear.
                    currentActionMode.invalidate();
                    call.resolve(resp);

                } catch (Exception e) {
                    String exceptionMessage = e.getMessage();

                    if(exceptionMessage == null) {
                        exceptionMessage = "Can not add text menu items";
                    }

                    call.reject(exceptionMessage, "javaError");
                }
            }
        );
    }

    @PluginMethod
    public void close(PluginCall call) {
        if(actionMode != null) {
            getActivity().runOnUiThread(
                    () -> {
                        // Read again on the UI thread, because the menu may have closed after the
                        // check above.
                        final ActionMode currentActionMode = actionMode;
                        if(currentActionMode != null) {
                            currentActionMode.finish();
                        }
                    }
            );
        }

        call.resolve();
    }

    @PluginMethod
    public void getMenuItems(PluginCall call) {
        // Read on the UI thread, where the menu closes, so the mode can't go away mid-read.
        getActivity().runOnUiThread(
                () -> {
                    // Always resolves. When no menu is open, isOpened is false and menuItems is
                    // empty.
                    JSObject resp = new JSObject();
                    resp.put("isOpened", actionMode != null);
                    resp.put("menuItems", getJsonMenuItems());
                    call.resolve(resp);
                }
        );
    }

    @PluginMethod
    public void isOpen(PluginCall call) {
        JSObject resp = new JSObject();
        // Read without switching to the UI thread, unlike the other methods.
        resp.put("isOpen", actionMode != null);
        call.resolve(resp);
    }

    public void onTextMenuClosed() {
        Log.d("TextMenu", "text menu closed!");
        // Cleared before notifying, so listeners that query the plugin see it as closed. The event
        // carries no data.
        actionMode = null;
        notifyListeners("close", null);
    }

    public void onTextMenuOpen(ActionMode actionMode) {
        Log.d("TextMenu", "text menu opened!");
        // Stored before building the event, so getJsonMenuItems reads the new menu. The parameter
        // hides the field, which is why "this." is needed.
        this.actionMode = actionMode;
        notifyListeners("open", new JSObject().put("menuItems", this.getJsonMenuItems()));
    }

}
