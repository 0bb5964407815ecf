package com.quarivex.parent;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * What each test starts from: the app's preference singleton bound to this test's application.
 */
final class TestApp {

    private TestApp() {
    }

    static SharedPrefManager prefs() {
        try {
            Field instance = SharedPrefManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
    }
}
