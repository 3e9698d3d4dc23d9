/*
 * A Robolectric shadow of Resources that lets getIdentifier accept a resource name with a leading
 * '@'.
 */
package it.eng.catalogoverde;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host fix: Android resolves getIdentifier("@drawable/done", null, package) (the leading '@' is
 * skipped), Robolectric's resource table does not. Registered in robolectric.properties.
 */
@Implements(Resources.class)
public class ShadowRisorse extends ShadowResources {

    /**
     * Robolectric injects the real Resources instance being shadowed.
     */
    @RealObject
    Resources risorse;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // Strips a single leading '@' and passes the rest to the real getIdentifier through the
        // @Direct reflector, which skips this shadow and so avoids calling itself again.
        return reflector(RisorseReflector.class, risorse).getIdentifier(name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface RisorseReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
