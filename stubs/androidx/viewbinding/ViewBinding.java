// Stand-in for androidx.viewbinding.ViewBinding, which is served only as an .aar this build cannot link.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
