package edu.miridex.srb;

import edu.sdsc.grid.io.srb.SRBAccount;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A stand-in grid in a folder, with the settings that point the stand-in at it: srb.root, and the
 * resources disk1 and disk2. The account's home is /zone/home.
 */
public class TestGrid {

    public final File root;

    public TestGrid(File root) {
        this.root = root;
        System.setProperty("srb.root", root.getPath());
        System.setProperty("srb.resources", "disk1,disk2");
        new File(root, "zone/home").mkdirs();
    }

    public static SRBAccount account(String home) {
        return new SRBAccount("localhost", 5544, "user", "password", home, "domain", "disk1", "zone");
    }

    public SRBAccount account() {
        return account("/zone/home");
    }

    public void write(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
    }
}
