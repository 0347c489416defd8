package br.com.zenronor.sarandroid;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric gives each test a new Application (with its own database and folders), but lifecycle
 * keeps the first test's Application in AndroidViewModelFactory's static instance, and FileProvider
 * the first test's folders in its static cache: forget both before each test.
 */
public class NovaApplicationPorTeste implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            java.lang.reflect.Field instancia = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            instancia.setAccessible(true);
            instancia.set(null, null);
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
