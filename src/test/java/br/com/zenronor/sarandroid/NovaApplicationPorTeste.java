package br.com.zenronor.sarandroid;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric gives each test a new Application (and so a new database), but lifecycle keeps the
 * first test's Application in AndroidViewModelFactory's static instance: forget it before each test.
 */
public class NovaApplicationPorTeste implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            java.lang.reflect.Field instancia = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            instancia.setAccessible(true);
            instancia.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
