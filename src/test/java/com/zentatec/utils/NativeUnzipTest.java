/*
 * Builds a zip in a temporary folder holding a small CSV, a 70000-byte binary and an entry whose
 * name climbs out of the destination, then unzips it through NativeUnzip. It checks that the two
 * files arrive byte for byte and that nothing is written above the destination.
 */
package com.zentatec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unzip library libskounzip behind NativeUnzip, which installs the downloaded voice packs and maps. */
@RunWith(RobolectricTestRunner.class)
public class NativeUnzipTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aZipIsUnzippedIntoItsFoldersAndNoEntryLeavesTheDestination() throws IOException {
        // Each byte is i × 31 cut to its low 8 bits, a non-text pattern larger than 64 KiB.
        byte[] sound = new byte[70000];
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) (i * 31);
        }
        File zip = zip("pack.zip", new String[] {"advisor_configfiles/general.csv", "sound_files/turn_left.mp3",
                "../outside.txt"}, new byte[][] {"turn_left;1\n".getBytes(StandardCharsets.UTF_8), sound, {1}});
        // Unzipping into root/de/ makes "../outside.txt" resolve to root/outside.txt, which is the
        // file checked at the end.
        File destination = new File(folder.getRoot(), "de/");

        // The destination is passed with a trailing separator.
        new NativeUnzip().unzipFile(zip, destination.getPath() + "/", true);

        assertEquals("turn_left;1\n", new String(Files.readAllBytes(
                new File(destination, "advisor_configfiles/general.csv").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(sound, Files.readAllBytes(new File(destination, "sound_files/turn_left.mp3").toPath()));
        // an entry naming a place outside the destination stops the unzip there
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
    }

    /**
     * Writes one entry per name, holding the content at the same index. A contents array shorter
     * than entries throws ArrayIndexOutOfBoundsException, and newFile throws if the name already
     * exists.
     */
    private File zip(String name, String[] entries, byte[][] contents) throws IOException {
        File zip = folder.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i++) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(contents[i]);
                out.closeEntry();
            }
        }
        return zip;
    }
}
