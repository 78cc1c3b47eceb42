// Stand-in for AndroidX's androidx.viewbinding.ViewBinding (published with the Android Gradle plugin,
// not served here): the type that every generated view binding implements.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
