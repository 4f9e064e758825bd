// Stand-in for androidx.multidex (not served on the registries here): a plain Application, since
// one dex file needs no extra loading.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
