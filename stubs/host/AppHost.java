// Stand-in for the Android host that starts the app: Robolectric launches the manifest's launcher activity
// against the stand-in site (stubs/site), chooses each section in turn and prints what it lists.
// From the project folder: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
package host;

import static com.velvevia.a01oguogutv.AppTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.velvevia.a01oguogutv.AppTestSupport;
import com.velvevia.a01oguogutv.R;
import com.velvevia.a01oguogutv.activity.MainActivity;
import com.velvevia.a01oguogutv.fragment.FragmentMaru;
import com.velvevia.a01oguogutv.fragment.FragmentMaruSearch;
import com.velvevia.a01oguogutv.fragment.FragmentQoo;
import com.velvevia.a01oguogutv.item.GridDramaItem;
import com.velvevia.a01oguogutv.item.ListDramaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost extends AppTestSupport {
    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Unlike a device launcher, which starts whatever launcher activity the manifest names,
        // this cast throws ClassCastException unless that activity is MainActivity.
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        String[] sections = main.getResources().getStringArray(R.array.section_names);
        for (int i = 0; i < sections.length; i++) {
            Fragment section = choose(main, i);
            System.out.println("== " + sections[i] + " (" + section.getClass().getSimpleName() + ")");
            boolean grid = section instanceof FragmentQoo || section instanceof FragmentMaru;
            AdapterView<?> list = section.requireView().findViewById(grid ? R.id.gridview : R.id.listview);
            if (section instanceof FragmentMaruSearch) {
                search(section, "바다");
                System.out.println("   (searched: 바다)");
            }
            loaded(list, null);
            for (int n = 0; n < list.getCount(); n++) {
                Object item = list.getAdapter().getItem(n);
                System.out.println("   " + (item instanceof GridDramaItem ? ((GridDramaItem) item).getTitle()
                        : item instanceof ListDramaItem ? ((ListDramaItem) item).getTitle() : item));
            }
        }
    }
}
