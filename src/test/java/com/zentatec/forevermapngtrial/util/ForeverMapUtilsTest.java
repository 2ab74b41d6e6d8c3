/*
 * Checks that copying the routing files writes one file per name in ForeverMapUtils.routeFilesName
 * into a temporary folder, and that each file's bytes equal those of the raw resource named after
 * it: the part before the first dot, lower-cased.
 */
package com.zentatec.forevermapngtrial.util;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.content.res.Resources;

import com.google.common.io.ByteStreams;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ForeverMapUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachRoutingFileGetsTheRawResourceNamedForIt() throws IOException {
        // A bare Robolectric Activity supplies the Context whose resources and package name both
        // the copy and the lookup use.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ForeverMapUtils.copyRoutingTextures(activity, folder.getRoot().getPath() + File.separator);

        Resources res = activity.getResources();
        for (String fileName : ForeverMapUtils.routeFilesName) {
            // skRoutingProfile_AT.txt comes from raw/skroutingprofile_at, barriers.csv from raw/barriers
            String rawName = fileName.substring(0, fileName.indexOf('.')).toLowerCase(Locale.US);
            // getIdentifier returns 0 when no raw resource has the derived name, and
            // openRawResource then throws, so a name with no matching resource fails here; a name
            // without a dot already throws in substring.
            InputStream raw = res.openRawResource(res.getIdentifier(rawName, "raw", activity.getPackageName()));
            assertArrayEquals(fileName, ByteStreams.toByteArray(raw),
                    Files.readAllBytes(new File(folder.getRoot(), fileName).toPath()));
            raw.close();
        }
    }
}
