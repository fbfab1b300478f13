/*
 * Checks the SrbUtil listing and counting helpers against a grid in a temporary folder. One
 * SRBFileSystem is opened before each test and closed after it. The tests cover trailing slashes,
 * null and empty paths, listings beyond 300 entries, recursive file counts, and zone and resource
 * lists.
 */
package edu.miridex.srb.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.miridex.srb.TestGrid;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SrbUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestGrid grid;
    private SRBFileSystem sfs;

    @Before
    public void connect() throws Exception {
        grid = new TestGrid(folder.getRoot());
        sfs = new SRBFileSystem(grid.account());
    }

    @After
    public void close() throws Exception {
        sfs.close();
    }

    @Test
    public void listsADirectoryWithOrWithoutATrailingSlash() throws Exception {
        grid.write("/zone/home/d/a", "a");
        grid.write("/zone/home/d/b", "b");
        grid.write("/zone/home/d/sub/c", "c");

        // The same directory with and without a trailing slash must give the same result.
        for (String dir : Arrays.asList("/zone/home/d", "/zone/home/d/")) {
            List<String> files = SrbUtil.listFilesInDirectory(sfs, dir);
            Collections.sort(files);
            // File listing returns bare names of direct children only, so sub/c is not included;
            // the names are sorted because their order is not fixed.
            assertEquals(Arrays.asList("a", "b"), files);
            // Directory listing returns full paths, unlike the file listing.
            assertEquals(Arrays.asList("/zone/home/d/sub"), SrbUtil.listDirectoriesInDirectory(sfs, dir));
            assertEquals(2, SrbUtil.listFilesAndChecksumsInDirectory(sfs, dir).size());
        }
    }

    @Test(expected = NullPointerException.class)
    public void refusesANullDirectory() throws Exception {
        // A null directory throws NullPointerException.
        SrbUtil.listFilesInDirectory(sfs, null);
    }

    @Test(expected = NullPointerException.class)
    public void refusesAnEmptyDirectory() throws Exception {
        // An empty path is refused the same way as null, with NullPointerException.
        SrbUtil.listFilesAndChecksumsInDirectory(sfs, "");
    }

    @Test
    public void followsPagesPastThreeHundredFiles() throws Exception {
        // 650 files span three pages of 300 entries (300, 300, 50), so all pages must be followed
        // to reach the full count.
        for (int i = 0; i < 650; i++) {
            grid.write("/zone/home/many/f" + i, "");
        }
        assertEquals(650, SrbUtil.listFilesInDirectory(sfs, "/zone/home/many").size());
    }

    @Test
    public void countsTheFilesOfNestedCollections() throws Exception {
        grid.write("/zone/home/t/a", "a");
        grid.write("/zone/home/t/sub/b", "b");
        grid.write("/zone/home/t/sub/deep/c", "c");
        // t2 is a sibling whose name begins like t; the count must be 3, not 4.
        grid.write("/zone/home/t2/not-counted", "d");
        assertEquals(3, SrbUtil.getFileCount(new SRBFile(sfs, "/zone/home/t")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesToCountADataFile() throws Exception {
        grid.write("/zone/home/file", "x");
        // Counting is only for collections; a data file throws IllegalArgumentException.
        SrbUtil.getFileCount(new SRBFile(sfs, "/zone/home/file"));
    }

    @Test
    public void listsZonesAndResourcesAndNullWhenNoneComesBack() throws Exception {
        grid.write("/other/home/x", "x");
        // Zones are returned in sorted order: "other" from the file written above, and "zone" from
        // TestGrid.
        assertArrayEquals(new String[] {"other", "zone"}, SrbUtil.getZoneList(sfs));
        assertArrayEquals(new String[] {"disk1", "disk2"}, SrbUtil.getResourceList(sfs));

        // With an empty resources setting the helper returns null, not an empty array; the next
        // test's TestGrid sets the property back.
        System.setProperty("srb.resources", "");
        assertNull(SrbUtil.getResourceList(sfs));
    }
}
