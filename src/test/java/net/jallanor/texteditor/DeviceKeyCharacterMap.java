package net.jallanor.texteditor;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;

/**
 * The device's key character map for a hardware keyboard: a key pressed with Ctrl, Alt or Meta gives no character, as
 * the device's generic key map (which has no such behaviour for a printable key) answers, so a text field leaves
 * Ctrl+key to the window's shortcut handling. Robolectric's map gives the plain character whatever the modifiers.
 * Installed for the tests and the launcher by robolectric.properties.
 */
@Implements(KeyCharacterMap.class)
public class DeviceKeyCharacterMap extends ShadowKeyCharacterMap {
    @Implementation
    protected static char nativeGetCharacter(long ptr, int keyCode, int metaState) {
        if ((metaState & (KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON | KeyEvent.META_META_ON)) != 0) {
            return 0;
        }
        return ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
    }
}
