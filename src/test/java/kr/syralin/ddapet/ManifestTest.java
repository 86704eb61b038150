/*
 * Checks what the packaged manifest declares. It checks that exactly one service answers the
 * wallpaper service intent, and that this service is PetWallpaperService with the wp_desc
 * description. It also checks that the launcher intent opens MainActivity, which then shows one
 * content view. Both tests read the real application context and package manager, so they fail
 * when those manifest entries or the wallpaper meta-data change.
 */
package kr.syralin.ddapet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wallpaperPickerListsThePet() throws Exception {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // Exactly one, so declaring a second wallpaper service also fails this test.
        assertEquals(1, found.size());
        // WallpaperInfo reads the wallpaper meta-data from the service, which is why the query
        // above asks for GET_META_DATA.
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(PetWallpaperService.class.getName(), info.getServiceName());
        assertEquals(context.getString(R.string.wp_desc), info.loadDescription(pm));
    }

    @Test
    public void launcherOpensMainActivity() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // setup() runs create, start and resume, so one child under android.R.id.content shows the
        // layout was set.
        assertEquals(1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
    }
}
