/*
 * getProvidedPackageNames and getShadows tell Robolectric which class to shadow and with what;
 * shadowOf then reaches that shadow, and reset uses it on the GoogleApiAvailability instance.
 */
package org.robolectric.shadows.gms;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability;

/**
 * Takes the place of shadows-playservices' provider, which lacks the reset(ClassTracker) that
 * Robolectric 4.18.1 calls: registers GoogleApiAvailability's shadow, and each test starts on a
 * device without Play services.
 */
public class Shadows implements ShadowProvider {
    public static ShadowGoogleApiAvailability shadowOf(GoogleApiAvailability availability) {
        // Shadow.extract gives the shadow attached to the object, and the cast holds because
        // getShadows maps GoogleApiAvailability to this shadow class.
        return (ShadowGoogleApiAvailability) Shadow.extract(availability);
    }

    @Override
    public void reset(ClassTracker classTracker) {
        // The result is set on getInstance()'s object, so code under test that asks that instance
        // sees SERVICE_MISSING until a test sets another result.
        shadowOf(GoogleApiAvailability.getInstance()).setIsGooglePlayServicesAvailable(ConnectionResult.SERVICE_MISSING);
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[] {"com.google.android.gms.common"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.<Map.Entry<String, String>>singletonList(new AbstractMap.SimpleImmutableEntry<String, String>(
                "com.google.android.gms.common.GoogleApiAvailability", ShadowGoogleApiAvailability.class.getName()));
    }
}
