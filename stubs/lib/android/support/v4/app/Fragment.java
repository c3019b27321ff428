// Stand-in for the pre-AndroidX support Fragment (com.android.support, excluded from the build):
// the Facebook SDK 5.15.3 overloads ShareDialog, MessageDialog and LoginManager on it, and javac
// needs the class to resolve the app's Activity overloads. The app never uses it.
package android.support.v4.app;

public class Fragment {
}
