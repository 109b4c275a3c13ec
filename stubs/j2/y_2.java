// Stand-in for androidx.fragment.app.FragmentActivity (served only as an AAR): an Activity subclass.
package j2;

import android.app.Activity;

public class y_2 extends Activity {
}
