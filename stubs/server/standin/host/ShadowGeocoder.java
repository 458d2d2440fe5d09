// Host stand-in: the device's forward geocoding (android.location.Geocoder.getFromLocationName), which Robolectric
// lacks: the named points of streets.csv (as State loads them) whose street contains the name. Registered for the tests
// and the start command in src/test/resources/robolectric.properties.
package standin.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.dispatch.State;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (State.Street s : State.streets) {
            if (found.size() < maxResults && s.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                Address a = new Address(Locale.getDefault());
                a.setAddressLine(0, s.name);
                a.setLatitude(s.lat);
                a.setLongitude(s.lon);
                found.add(a);
            }
        }
        // Nothing matching gives an empty list here, never null, unlike Android's Geocoder, which
        // may return null.
        return found;
    }
}
