// Stands in for the androidx.viewbinding artifact, which no registry here serves: its one interface.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
