/*
 * Lets the web app read the system dark flag and palette, apply window colors that are remembered
 * for the next launch, and receive "systemAppearance" events when MainActivity reports a
 * configuration change.
 */
package com.quatevik.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;

@CapacitorPlugin(name = "ProductWindow")
public class ProductWindowPlugin extends Plugin {
    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(state(ProductWindow.systemDark(getContext())));
    }

    @PluginMethod
    public void apply(PluginCall call) {
        // A missing "dark" means light, and a missing "background" is "".
        final boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        final String background = call.getString("background", "");
        // Remember the applied values so the next launch starts with them.
        ProductWindow.rememberBackground(getContext(), dark, background);
        // Window changes run on the UI thread, and the call resolves only after they are applied.
        getActivity().runOnUiThread(() -> {
            ProductWindow.apply(getActivity(), dark, background);
            call.resolve();
        });
    }

    void systemAppearanceChanged(boolean dark) {
        notifyListeners("systemAppearance", state(dark), true);
    }

    private JSObject state(boolean dark) {
        JSObject state = new JSObject();
        state.put("dark", dark);
        String[] palette = ProductWindow.systemPalette(getContext());
        // The palette key is omitted when ProductWindow returns null.
        if (palette != null) state.put("palette", new JSArray(Arrays.asList(palette)));
        return state;
    }
}
