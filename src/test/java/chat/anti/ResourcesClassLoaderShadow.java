package chat.anti;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix for the tests: Resources made without a class loader (appcompat's TintResources) take
 * the system class loader, which under Robolectric holds the uninstrumented framework jar, so
 * framework drawables such as the ProgressBar's cannot be inflated. They get the sandbox's loader.
 */
@Implements(Resources.class)
public class ResourcesClassLoaderShadow extends ShadowResources {
    @RealObject private Resources resources;

    @Implementation
    protected void __constructor__(ClassLoader classLoader) {
        Shadow.invokeConstructor(Resources.class, resources, ClassParameter.from(ClassLoader.class,
                classLoader == null ? Resources.class.getClassLoader() : classLoader));
    }
}
