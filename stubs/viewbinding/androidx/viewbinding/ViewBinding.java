// Stand-in for androidx.viewbinding:viewbinding, which no registry serves: only what the binding classes call.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
