package app.mtool.mtoolmobile.seldalix;

import org.seldalix.android.RuntimeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Makes a runtime pack for a version from the native stand-ins that the build puts in
 * target/native: each library of the version is an empty library, but the last, the engine's
 * entry, which is the engine stand-in; beside them a runtime file, a game/ folder and main.py.
 * The libraries go under this machine's ABI. The README's recipe runs main(version, zip).
 */
public final class RuntimePacks {
    public static final File NATIVE_DIR = new File(System.getProperty("seldalix.native.dir", "target/native"));

    private RuntimePacks() {}

    public static String hostAbi() {
        String arch = System.getProperty("os.arch");
        return arch.equals("aarch64") || arch.equals("arm64") ? "arm64-v8a" : "x86_64";
    }

    public static File make(String version, File zip) throws IOException {
        String[] libs = RuntimeManager.LIB_MAP.get(version);
        if (libs == null) {
            throw new IllegalArgumentException("No libraries are known for version " + version);
        }
        String prefix = "runtimes/" + version + "/";
        zip.getAbsoluteFile().getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < libs.length; i++) {
                String stub = i == libs.length - 1 ? "libseldalix_engine.so" : "libmtool_client.so";
                put(out, prefix + "jniLibs/" + hostAbi() + "/lib" + libs[i] + ".so",
                        Files.readAllBytes(new File(NATIVE_DIR, stub).toPath()));
            }
            put(out, prefix + "runtimeLibs/game/", null);
            put(out, prefix + "runtimeLibs/runtime.txt", ("runtime files for " + version + "\n").getBytes(StandardCharsets.UTF_8));
            put(out, prefix + "main.py", ("# main script for " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    /** Adds one entry; null data makes a folder entry of a name ending in '/'. */
    public static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        if (data != null) {
            out.write(data);
        }
        out.closeEntry();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Runtime pack for " + args[0] + ": " + make(args[0], new File(args[1])).getAbsolutePath());
    }
}
